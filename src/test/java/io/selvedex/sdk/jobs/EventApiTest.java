/*
 * Calls the public commerce, common and game event methods, flushes, and reads back what the
 * server received, checking each event's name and its typed abx: values. Helpers build products,
 * flush with a wait and filter the server's events by name. Values come back as type-prefixed
 * strings such as string:, double:, long: and boolean:, and item lists come back as JSON text.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.igaworks.v2.core.AbxCommerce;
import com.igaworks.v2.core.AbxCommon;
import com.igaworks.v2.core.AbxGame;
import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.testhost.SdkHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The public event API of AbxCommerce, AbxCommon and AbxGame reaches the server
 * stand-in through the SDK's chain with each event's name and abx: keys, and the app's listener
 * is told of each event. The methods share one SDK.
 */
public class EventApiTest extends SdkHost {
    @Before
    public void startAndResume() throws Exception {
        startSessionOnce();
    }

    /**
     * Every product has price 1000, quantity 2, currency KRW and category shoes; only the id and
     * the name made from it differ, which is why tests check items by product id.
     */
    private static SelveDexRm.CommerceProductModel product(String id) {
        return new SelveDexRm.CommerceProductModel().setProductID(id).setProductName("name-" + id)
                .setPrice(1000).setQuantity(2).setCurrency("KRW")
                .setCategory(new SelveDexRm.CommerceCategoriesModel().setCategory("shoes"));
    }

    /** Runs the SDK's flush command and waits until the server has answered it. */
    private static void flush() throws InterruptedException {
        // The completion's result is ignored, so a failed send also ends the wait; the test fails
        // only if nothing answers within 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        controller().submit(SdkController.Command.FLUSH_ALL_EVENTS, (Completion<?>) result -> done.countDown());
        assertTrue("flush answered", done.await(10, TimeUnit.SECONDS));
    }

    /** The params of the events with this name that the server kept, oldest first. */
    private static List<JSONObject> sent(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.events()) {
            // Only events in the abx group count, and an event without a param adds null.
            if ("abx".equals(event.optString("group")) && name.equals(event.optString("event_name"))) {
                found.add(event.optJSONObject("param"));
            }
        }
        return found;
    }

    private static JSONObject sentOnce(String name) {
        List<JSONObject> found = sent(name);
        // Fails unless exactly one event of that name is on the server.
        assertEquals(name + " sent once", 1, found.size());
        return found.get(0);
    }

    private static String firstItemProductId(JSONObject param) throws Exception {
        // abx:items holds a JSON array as text, so it is parsed again; the id keeps its string:
        // prefix.
        return new JSONArray(param.getString("abx:items")).getJSONObject(0).getString("abx:product_id");
    }

    @Test
    public void commerceEventsReachTheServerWithTheirKeysAndItems() throws Exception {
        // Calling setCategory twice fills two levels, which are sent as abx:category1 and
        // abx:category2.
        SelveDexRm.CommerceCategoriesModel category = new SelveDexRm.CommerceCategoriesModel().setCategory("shoes").setCategory("boots");
        AbxCommerce.viewHome();
        AbxCommerce.categoryView(category, product("c1"));
        AbxCommerce.productView(product("p1"));
        AbxCommerce.addToCart(product("a1"));
        AbxCommerce.addToWishList(product("w1"));
        // The discount of 100 and the delivery charge of 2500 are passed as ints but arrive as
        // doubles, double:100.0 and double:2500.0.
        AbxCommerce.reviewOrder("order-7", product("r1"), 100, 2500);
        AbxCommerce.refund("order-7", product("f1"), 300);
        AbxCommerce.search("sneakers", product("s1"));
        AbxCommerce.share(new SelveDexRm.CommerceSharingChannel("Kakao"), product("h1"));
        AbxCommerce.listView(product("l1"));
        AbxCommerce.cartView(product("v1"));
        AbxCommerce.paymentInfoAdded();
        flush();

        // view_home carries no checked values; only its single arrival is asserted.
        sentOnce("view_home");
        JSONObject categoryView = sentOnce("category_view");
        assertEquals("string:shoes", categoryView.getString("abx:category1"));
        assertEquals("string:boots", categoryView.getString("abx:category2"));
        assertEquals("string:c1", firstItemProductId(categoryView));
        assertEquals("string:p1", firstItemProductId(sentOnce("product_view")));
        assertEquals("string:a1", firstItemProductId(sentOnce("add_to_cart")));
        assertEquals("string:w1", firstItemProductId(sentOnce("add_to_wishlist")));
        JSONObject reviewOrder = sentOnce("review_order");
        assertEquals("string:order-7", reviewOrder.getString("abx:order_id"));
        assertEquals("double:100.0", reviewOrder.getString("abx:discount"));
        assertEquals("double:2500.0", reviewOrder.getString("abx:delivery_charge"));
        assertEquals("string:r1", firstItemProductId(reviewOrder));
        JSONObject refund = sentOnce("refund");
        assertEquals("string:order-7", refund.getString("abx:order_id"));
        assertEquals("double:300.0", refund.getString("abx:penalty_charge"));
        assertEquals("string:sneakers", sentOnce("search").getString("abx:keyword"));
        assertEquals("string:Kakao", sentOnce("share").getString("abx:sharing_channel"));
        assertEquals("string:l1", firstItemProductId(sentOnce("list_view")));
        assertEquals("string:v1", firstItemProductId(sentOnce("cart_view")));
        sentOnce("paymentinfo_added");
    }

    @Test
    public void aLongProductListIsSentAsNumberedPagesOfItems() throws Exception {
        List<SelveDexRm.CommerceProductModel> products = new ArrayList<>();
        // 150 products exceed one page: the purchase is split into a page of 100 items and a page
        // of 50, numbered 1 and 2.
        for (int i = 0; i < 150; i++) {
            products.add(product("item" + i));
        }
        // Discount and delivery charge are zero; only the paging is checked.
        AbxCommon.purchase("order-150", products, 0, 0, new SelveDexRm.CommercePaymentMethod("BankTransfer"));
        flush();

        List<JSONObject> pages = new ArrayList<>();
        // Both purchase tests send purchase events, so pages are picked by this order id.
        for (JSONObject page : sent("purchase")) {
            if ("string:order-150".equals(page.getString("abx:order_id"))) {
                pages.add(page);
            }
        }
        assertEquals(2, pages.size());
        assertEquals("long:1", pages.get(0).getString("abx:page"));
        assertEquals(100, new JSONArray(pages.get(0).getString("abx:items")).length());
        assertEquals("long:2", pages.get(1).getString("abx:page"));
        JSONArray secondItems = new JSONArray(pages.get(1).getString("abx:items"));
        assertEquals(50, secondItems.length());
        // The second page starts at item100, so the items keep their order across pages.
        assertEquals("string:item100", secondItems.getJSONObject(0).getString("abx:product_id"));
    }

    @Test
    public void commonEventsReachTheServerWithTheirKeys() throws Exception {
        AbxCommon.signUp(new SelveDexRm.CommonSignUpChannel("Google"));
        SelveDexRm.CommonProperties.UseCredit credit = new SelveDexRm.CommonProperties.UseCredit();
        // A custom attribute keeps its own key, credit, with no abx: prefix, and the int 30
        // arrives as long:30.
        credit.setAttrs("credit", 30);
        AbxCommon.useCredit(credit);
        AbxCommon.appUpdate(new SelveDexRm.CommonProperties.AppUpdate().setPrevVer("1.0").setCurrVer("1.1"));
        AbxCommon.invite(new SelveDexRm.CommonInviteChannel("Line"));
        AbxCommon.purchase("order-1", product("b1"), 1200, 2500, new SelveDexRm.CommercePaymentMethod("CreditCard"));
        flush();

        assertEquals("string:Google", sentOnce("sign_up").getString("abx:sign_channel"));
        assertEquals("long:30", sentOnce("use_credit").getString("credit"));
        JSONObject appUpdate = sentOnce("app_update");
        assertEquals("string:1.0", appUpdate.getString("abx:prev_ver"));
        assertEquals("string:1.1", appUpdate.getString("abx:curr_ver"));
        assertEquals("string:Line", sentOnce("invite").getString("abx:invite_channel"));
        JSONObject purchase = null;
        // If several pages match, the last one is kept.
        for (JSONObject page : sent("purchase")) {
            if ("string:order-1".equals(page.optString("abx:order_id"))) {
                purchase = page;
            }
        }
        // Fails here, rather than with a NullPointerException below, when no page matches.
        assertNotNull("purchase order-1 sent", purchase);
        assertEquals("double:1200.0", purchase.getString("abx:discount"));
        assertEquals("double:2500.0", purchase.getString("abx:delivery_charge"));
        assertEquals("string:CreditCard", purchase.getString("abx:payment_method"));
        assertEquals("string:b1", firstItemProductId(purchase));
    }

    @Test
    public void gameEventsReachTheServerWithTheirKeys() throws Exception {
        // A boolean true arrives as boolean:true, and level 7 arrives as long:7.
        AbxGame.tutorialComplete(new SelveDexRm.GameProperties.TutorialComplete().setIsSkip(true));
        AbxGame.levelAchieved(new SelveDexRm.GameProperties.LevelAchieved().setLevel(7));
        AbxGame.characterCreated();
        AbxGame.stageCleared(new SelveDexRm.GameProperties.StageCleared().setStage("1-3"));
        flush();

        assertEquals("boolean:true", sentOnce("tutorial_completed").getString("abx:is_skip"));
        assertEquals("long:7", sentOnce("level_achieved").getString("abx:level"));
        sentOnce("character_created");
        assertEquals("string:1-3", sentOnce("stage_cleared").getString("abx:stage"));
    }

    @Test
    public void theAppsEventListenerIsToldOfEachEvent() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        SelveDexRm.setEventListener(eventData -> heard.add(eventData.getEventName()));
        try {
            AbxGame.characterCreated();
            // A cart view of two products is one event, so the listener hears two names in all.
            AbxCommerce.cartView(Arrays.asList(product("x1"), product("x2")));
            flush();
        } finally {
            // Cleared in finally, so the listener cannot outlive this test even when a call
            // throws.
            SelveDexRm.setEventListener(null);
        }
        // The listener gets names with the abx: prefix, while the server's event_name has none.
        assertEquals(Arrays.asList("abx:character_created", "abx:cart_view"), heard);
    }
}
