/*
 * Static entry point that holds the SDK's single PushBridge, along with the app key, an optional
 * event listener and an optional parent view for in-app messages. init builds the bridge once. The
 * posting, in-app message and deeplink methods then pass their work to the SdkController behind
 * it, either as a TrackedEvent or as a submitted command. The nested models collect the app's
 * attributes and build JSON from them on demand, cut to the property limit that the bridge
 * supplies. postAbxEvent, postSameAbxEvent and the in-app message methods read pushBridge
 * directly, so init must have created it before they are called.
 */
package com.igaworks.v2.core;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.igaworks.v2.core.result.GetAttributionDataResult;
import com.igaworks.v2.core.result.GetSubscriptionStatusResult;
import com.igaworks.v2.core.result.OnLocalPushClickResult;
import com.igaworks.v2.core.result.OnRemotePushClickResult;
import com.igaworks.v2.core.result.SetCiProfileResult;
import com.igaworks.v2.core.result.SetSubscriptionStatusResult;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.DisabledSelveDexApi;
import io.selvedex.sdk.controller.PushBridge;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.domain.CompatConstants;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SelfServeInAppMessage;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.EventDataUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's static facade. init creates the one PushBridge, which builds the SDK's container and
 * controller and starts initialization, and keeps it here; the public API classes (AbxCommerce,
 * AbxCommon, AbxGame, the deeplink activity) post their events through it. Until init has created
 * the bridge, the SDK counts as disabled.
 */
public class SelveDexRm {
    /**
     * The SDK's bridge, created once by init. It stays null when init was never called or failed.
     */
    public static PushBridge pushBridge = null;

    /**
     * When set, in-app messages are shown in this view instead of the activity's content view.
     */
    public static ViewGroup customInAppMessageParentView = null;

    /**
     * Written by init before the bridge is built, so getAppKey returns the key even when
     * construction threw.
     */
    private static String appKey = null;
    /**
     * Global and not tied to the bridge: it survives a failed init and is replaced by each
     * setEventListener call.
     */
    private static EventListener eventListener = null;

    /**
     * Creates the PushBridge with ADID tracking enabled. A second call keeps the first bridge.
     */
    public static void init(Context context, String appKey, String secretKey) {
        // Only a bridge that was actually created blocks a second call. After a failed
        // construction pushBridge is still null, so the next init tries again and overwrites the
        // stored app key.
        if (pushBridge != null) {
            AbxLog.w("SelveDexRm is already initialized", true);
            return;
        }
        SelveDexRm.appKey = appKey;
        try {
            // The application context is passed so that the static bridge does not keep whatever
            // context the caller handed in, such as an activity.
            pushBridge = new PushBridge(context.getApplicationContext(), appKey, secretKey, null, true);
        } catch (Exception e) {
            // Any exception during construction is logged and swallowed rather than thrown to the
            // app. pushBridge stays null, so isSelvedexDisabled keeps returning true.
            AbxLog.e("SelveDexRm initialization failed: ", e, true);
        }
    }

    /**
     * True before init, once the controller runs on a DisabledSelveDexApi (a wrong key, a failed
     * start or a stop), and while the SDK is paused, stopped or forgotten (GDPR).
     */
    public static boolean isSelvedexDisabled() {
        // The null test must come first, because the || short-circuits before the controller is
        // read. As everywhere in this class, the controller is cast to SdkController.
        return pushBridge == null || ((SdkController) pushBridge.controller).abxContext instanceof DisabledSelveDexApi
                || pushBridge.isSdkUnavailable();
    }

    /**
     * Turns the JSON into a map and logs it as an event in the "abx" category. It needs the bridge
     * from init.
     */
    public static void postAbxEvent(String name, JSONObject param) {
        TrackedEvent event = new TrackedEvent("abx", name, CommonUtils.getMapFromJSONObject(param), 0L, 0L);
        ((SdkController) pushBridge.controller).logEvent(event);
    }

    /**
     * Posts one event per page of at most MAX_PRODUCT_LIST_LENGTH products, each with the shared
     * attributes and its products under abx:items. An empty list gives one page without items.
     */
    public static void postSameAbxEvent(List<CommerceProductModel> productList, String name, JSONObject attributes) {
        // The shared attributes are converted once, with the PREFIX fix type. Each page then works
        // on its own clone, so the items put into one page never show up in another.
        JSONObject reservedAttributes = CommonUtils.parseValueWithDataType(attributes, CommonUtils.FixType.PREFIX);
        List<JSONObject> pageList = new ArrayList<>();
        // Pages keep the list's order. For example, with a page limit of 10, 25 products would
        // give pages of 10, 10 and 5, each carrying the same attributes.
        for (List<CommerceProductModel> page : CommonUtils.split(productList, CompatConstants.MAX_PRODUCT_LIST_LENGTH)) {
            JSONObject pageAttributes = EventDataUtils.cloneJsonObject(reservedAttributes);
            // A null clone is replaced by an empty object so that the page still carries its
            // items.
            if (pageAttributes == null) pageAttributes = new JSONObject();
            try {
                pageList.add(EventDataUtils.putItems(EventDataUtils.toProductJsonArray(page), pageAttributes));
            } catch (JSONException e) {
                // A page whose items fail to go into JSON is logged and left out, so fewer pages
                // than splits can be submitted.
                AbxLog.e(e, true);
            }
        }
        ((SdkController) pushBridge.controller).submit(SdkController.Command.LOG_SAME_EVENT_WITH_PAGING, name, "abx", pageList);
    }

    /**
     * The logged-in user's id without its type prefix, or "" when there is none.
     */
    public static String getUserId() {
        // Without a bridge the empty string is returned instead of calling through, so this can be
        // called before init.
        if (pushBridge == null) return "";
        return pushBridge.getUserId();
    }

    /**
     * The app key given to init.
     */
    public static String getAppKey() {
        return appKey;
    }

    /**
     * Fetches the in-app message campaigns unless the stored ones are still fresh.
     */
    public static void fetchInAppMessage(Completion<? super Result<Empty>> completion) {
        ((SdkController) pushBridge.controller).submit(SdkController.Command.FETCH_IN_APP_MESSAGE, false, completion);
    }

    /**
     * Submits the campaign id and the completion as OPEN_IN_APP_MESSAGE. Like the fetch above, it
     * needs the bridge from init.
     */
    public static void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        ((SdkController) pushBridge.controller).submit(SdkController.Command.OPEN_IN_APP_MESSAGE, campaignId, completion);
    }

    /**
     * Reports the activity's deeplink. Before the first open it is left to the session start,
     * which sends first_open.
     */
    public static void deeplinkEvent(Activity activity) {
        // Returns without effect when the SDK is disabled, including before init, so the bridge is
        // known to exist in the lines below.
        if (isSelvedexDisabled()) return;
        if (pushBridge.isFirstOpen() == false) {
            ((SdkController) pushBridge.controller).submit(SdkController.Command.DEEPLINK, activity);
        }
    }

    public static EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Replaces any earlier listener; passing null leaves none set.
     */
    public static void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /**
     * The property limit of the remote config; without a bridge nothing is cut.
     */
    private static int getMaxPropertyKeys() {
        // Integer.MAX_VALUE stands for no limit, so attributes built before init keep all their
        // keys.
        return pushBridge != null ? pushBridge.getMaxPropertyKeys() : Integer.MAX_VALUE;
    }

    /**
     * The app's own attributes of an event or product. When the JSON is built, "abx:" keys are kept
     * as they are, other keys get their dashes turned into underscores and must match [a-z0-9_],
     * and at most the SDK's property limit of keys are kept.
     */
    public static class AttrModel {
        /**
         * Filled by setAttrs, where a repeated key replaces the earlier value. JSON is built from
         * it only when toJSONObject is called.
         */
        private final JSONObject attrs = new JSONObject();

        public AttrModel setAttrs(String key, Object value) {
            try {
                // Under org.json, a null value removes the key, and a NaN or infinite number
                // throws JSONException. In that case the pair is logged and skipped, and the chain
                // goes on.
                attrs.put(key, value);
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
            return this;
        }

        public JSONObject toJSONObject(String keyType) {
            // The limit is read on every call, so the same model can be cut differently before and
            // after init. keyType is handed to the filter unchanged.
            return EventDataUtils.filterCustomProperties(attrs, keyType, getMaxPropertyKeys());
        }
    }

    /**
     * A product line for commerce events, filled through chained setters. Numbers left unset stay
     * 0 and objects stay null.
     */
    public static class CommerceProductModel {
        private String productID;
        private String productName;
        private double price;
        private double discount;
        private int quantity;
        private String currency;
        private CommerceCategoriesModel category;
        /**
         * Held by reference. Attributes added to the model after setAttrs still appear, because
         * getAttrs builds the JSON each time.
         */
        private AttrModel attrModel;

        public String getProductID() {
            return productID;
        }

        public CommerceProductModel setProductID(String productID) {
            this.productID = productID;
            return this;
        }

        public String getProductName() {
            return productName;
        }

        public CommerceProductModel setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public double getPrice() {
            return price;
        }

        public CommerceProductModel setPrice(double price) {
            this.price = price;
            return this;
        }

        /**
         * Discount per unit.
         */
        public double getDiscount() {
            return discount;
        }

        public CommerceProductModel setDiscount(double discount) {
            this.discount = discount;
            return this;
        }

        public int getQuantity() {
            return quantity;
        }

        public CommerceProductModel setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        /**
         * Currency code, for example "KRW".
         */
        public String getCurrency() {
            return currency;
        }

        public CommerceProductModel setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public CommerceCategoriesModel getCategory() {
            return category;
        }

        public CommerceProductModel setCategory(CommerceCategoriesModel category) {
            this.category = category;
            return this;
        }

        /**
         * A new object built from the product's attributes on each call, or null when it has none.
         */
        public JSONObject getAttrs() {
            if (attrModel == null) return null;
            return attrModel.toJSONObject("productAttrs");
        }

        public CommerceProductModel setAttrs(AttrModel attrModel) {
            this.attrModel = attrModel;
            return this;
        }
    }

    /**
     * Categories from the top level down, sent as abx:category1, abx:category2 and so on.
     */
    public static class CommerceCategoriesModel {
        /**
         * Each setCategory call appends, so the calls must go from the top level down. Nothing
         * here removes entries or limits how many there are.
         */
        public LinkedList<String> categoriesLinkedList = new LinkedList<>();

        public CommerceCategoriesModel setCategory(String category) {
            categoriesLinkedList.add(category);
            return this;
        }
    }

    /**
     * Wraps a payment method name, and toString returns it unchanged. It is null if null was
     * passed.
     */
    public static class CommercePaymentMethod {
        private final String method;

        public CommercePaymentMethod(String method) {
            this.method = method;
        }

        @Override
        public String toString() {
            return method;
        }
    }

    /**
     * Same shape as CommercePaymentMethod, for a sharing channel name.
     */
    public static class CommerceSharingChannel {
        private final String channel;

        public CommerceSharingChannel(String channel) {
            this.channel = channel;
        }

        @Override
        public String toString() {
            return channel;
        }
    }

    /**
     * Same shape as CommercePaymentMethod, for a sign-up channel name.
     */
    public static class CommonSignUpChannel {
        private final String channel;

        public CommonSignUpChannel(String channel) {
            this.channel = channel;
        }

        @Override
        public String toString() {
            return channel;
        }
    }

    /**
     * Same shape as CommercePaymentMethod, for an invite channel name.
     */
    public static class CommonInviteChannel {
        private final String channel;

        public CommonInviteChannel(String channel) {
            this.channel = channel;
        }

        @Override
        public String toString() {
            return channel;
        }
    }

    /**
     * Extra properties of the common events. The reserved keys of purchase, sign_up and invite are
     * added by AbxCommon; app_update carries its versions here.
     */
    public static class CommonProperties {
        /**
         * Each of these subclasses only fixes the keyType that AttrModel.toJSONObject passes to
         * the filter; Purchase uses "purchase".
         */
        public static class Purchase extends AttrModel {
            public JSONObject toJSONObject() {
                return toJSONObject("purchase");
            }
        }

        public static class SignUp extends AttrModel {
            public JSONObject toJSONObject() {
                return toJSONObject("signUp");
            }
        }

        public static class Invite extends AttrModel {
            public JSONObject toJSONObject() {
                return toJSONObject("invite");
            }
        }

        /**
         * UseCredit adds no reserved keys of its own.
         */
        public static class UseCredit extends AttrModel {
            public JSONObject toJSONObject() {
                return toJSONObject("useCredit");
            }
        }

        public static class AppUpdate extends AttrModel {
            /**
             * Stored as given. A null version is left out of the JSON, because put with null
             * removes the key.
             */
            String prevVer;
            String currVer;

            public String getPrevVer() {
                return prevVer;
            }

            public AppUpdate setPrevVer(String prevVer) {
                this.prevVer = prevVer;
                return this;
            }

            public String getCurrVer() {
                return currVer;
            }

            public AppUpdate setCurrVer(String currVer) {
                this.currVer = currVer;
                return this;
            }

            public JSONObject toJSONObject() {
                // The versions are put in after filtering, so they skip the key rules and the
                // property limit and are never cut.
                JSONObject json = toJSONObject("appUpdate");
                try {
                    json.put(CompatConstants.ABX_APP_PREV_VER, prevVer);
                    json.put(CompatConstants.ABX_APP_CURR_VER, currVer);
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                }
                return json;
            }
        }
    }

    /**
     * Properties of the game events with their reserved keys; a value never set is left out.
     */
    public static class GameProperties {
        public static class TutorialComplete extends AttrModel {
            /**
             * Boxed so that a value never set (null) is different from false; setIsSkip(false)
             * does send false.
             */
            private Boolean isSkip;

            public TutorialComplete setIsSkip(boolean isSkip) {
                this.isSkip = isSkip;
                return this;
            }

            public JSONObject toJSONObject() {
                JSONObject json = toJSONObject("tutorialComplete");
                try {
                    // A null isSkip makes put remove the key, which is how an unset value is left
                    // out. Like the other reserved keys here, it is added after filtering, so the
                    // limit never drops it.
                    json.put(CompatConstants.ABX_GAME_IS_SKIP, isSkip);
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                }
                return json;
            }
        }

        public static class LevelAchieved extends AttrModel {
            /**
             * Boxed for the same reason as isSkip: a level of 0 is sent, an unset level is not.
             */
            private Integer level;

            public LevelAchieved setLevel(int level) {
                this.level = level;
                return this;
            }

            public JSONObject toJSONObject() {
                JSONObject json = toJSONObject("levelAchieved");
                try {
                    json.put(CompatConstants.ABX_GAME_LEVEL, level);
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                }
                return json;
            }
        }

        public static class CharacterCreated extends AttrModel {
            public JSONObject toJSONObject() {
                return toJSONObject("characterCreated");
            }
        }

        public static class StageCleared extends AttrModel {
            /**
             * A null stage is left out in the same way.
             */
            private String stage;

            public StageCleared setStage(String stage) {
                this.stage = stage;
                return this;
            }

            public JSONObject toJSONObject() {
                JSONObject json = toJSONObject("stageCleared");
                try {
                    json.put(CompatConstants.ABX_GAME_STAGE_NAME, stage);
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                }
                return json;
            }
        }
    }

    /**
     * User properties collected into propertiesJson.
     */
    public static class UserProperties {
        /**
         * Public and unfiltered. Unlike AttrModel, keys and values go in as given, with no key
         * rules or limit applied here.
         */
        public JSONObject propertiesJson = new JSONObject();

        public UserProperties setAttrs(String key, Object value) {
            try {
                propertiesJson.put(key, value);
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
            return this;
        }
    }

    public enum PushColor {
        BLACK,
        RED,
        BLUE,
        GREEN,
        WHITE,
        YELLOW
    }

    /**
     * Told of every event the SDK sends, except its internal ones.
     */
    public interface EventListener {
        /**
         * Called with the data of each event; the listener is set through setEventListener.
         */
        void onEvent(EventData eventData);
    }

    /**
     * This and the interfaces below are the listeners and callbacks through which results are
     * handed back to the app, each receiving one result object.
     */
    public interface onLocalPushClickListener {
        void onClick(OnLocalPushClickResult result);
    }

    public interface onRemotePushClickListener {
        void onClick(OnRemotePushClickResult result);
    }

    public interface GetAttributionDataCallback {
        void onCallback(GetAttributionDataResult result);
    }

    public interface GetSubscriptionStatusCallback {
        void onCallback(GetSubscriptionStatusResult result);
    }

    public interface SetSubscriptionStatusCallback {
        void onCallback(SetSubscriptionStatusResult result);
    }

    public interface SetCiProfileCallback {
        void onCallback(SetCiProfileResult result);
    }

    /**
     * Receives the self-serve in-app messages as a list.
     */
    public interface GetSelfServeInAppMessagesCallback {
        void onCallback(List<SelfServeInAppMessage> messages);
    }
}
