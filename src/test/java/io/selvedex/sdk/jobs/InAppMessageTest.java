/*
 * Tests in-app messages end to end against a local server and the SDK's own SQLite rows.
 * campaignsStored runs its setup once per JVM: it stores the config flag and token, registers
 * three campaigns on the server, attaches observers for fetch results and actions, and resumes an
 * activity whose session start fetches the campaigns. The static fields therefore carry over
 * between test methods, so a method that changes the stored rows restores them before it ends.
 * Helpers wait for the manager's current view to hold a given campaign, call the WebViewClient and
 * bridge the way the page's script would, and read the stored rows through controller commands.
 */
package io.selvedex.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;

import com.igaworks.v2.core.AbxCommerce;
import com.igaworks.v2.core.AbxGame;
import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SelfServeInAppMessage;
import io.selvedex.sdk.event.ActionNotifier;
import io.selvedex.sdk.event.EmptyResultNotifier;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.inappmessage.InAppMessageView;
import io.selvedex.sdk.inappmessage.bridge.InAppMessageBridge;
import io.selvedex.sdk.inappmessage.bridge.InAppWebController;
import io.selvedex.sdk.inappmessage.bridge.InAppWebView;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.RepositoryImpl;
import io.selvedex.sdk.ui.inappmessage.InAppMessageRepository;
import io.selvedex.stub.SdkServerStub;
import io.selvedex.testhost.SdkHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * Campaigns fetched at the session start into SQLite, shown in a WebView on their trigger
 * event, clicks sent as events and to the app's observers, open by id, the lists and clearing.
 * The page's script does not run under Robolectric, so the tests call what it would call: the
 * SDK's WebViewClient and the bridge's invoke. The methods share one SDK; each closes what it shows.
 */
public class InAppMessageTest extends SdkHost {
    /**
     * Stays null until the first campaignsStored call, which uses it as its once-per-JVM guard and
     * keeps the resumed activity here for the content-view check.
     */
    private static ActivityController<Activity> activity;
    /**
     * Every fetch result passed to the EmptyResultNotifier observer; the first entry comes from
     * the session-start fetch, which campaignsStored waits for.
     */
    private static final List<Result<Empty>> fetchResults = new ArrayList<>();
    /** What ActionNotifier gave its observer on the main thread. */
    private static final List<Map<String, Object>> actions = new ArrayList<>();

    @Test
    public void campaignsFetchedAtSessionStartShowOnTheirTriggerAndCloseClickReachesTheObserver() throws Exception {
        campaignsStored();
        // The first request on the in-app path is the session-start fetch; it carries the stored
        // token as its Authorization header and an empty checksum, so the server answers with the
        // full list.
        SdkServerStub.Received fetch = server.requests(SdkServerStub.IN_APP_MESSAGE_PATH).get(0);
        assertEquals("iam-token", fetch.header("Authorization"));
        assertTrue(fetch.json().has("common"));
        assertEquals("", fetch.json().getJSONObject("in_app_message").getString("checksum"));
        assertTrue(fetchResults.get(0).isSucceeded());
        // A TreeSet sorts the ids, so the expected string holds whatever order the rows come back
        // in.
        TreeSet<String> ids = new TreeSet<>();
        for (DfnInAppMessage message : allMessages()) ids.add(message.getCampaignId());
        assertEquals("[c-self, c-today, c-trigger]", ids.toString());

        // viewHome matches c-trigger's "abx:view_home" trigger, so that campaign is chosen to be
        // shown.
        AbxCommerce.viewHome();
        InAppWebView web = shownWebView("c-trigger");
        // The WebView is added straight into the activity's android.R.id.content frame.
        assertSame(activity.get().findViewById(android.R.id.content), web.getParent());
        loadComplete(web);
        click(web, "close", "btn-close", "");
        // actions only holds deliveries made on the main looper, so this wait also shows the
        // observer was called on the main thread.
        Map<String, Object> action = awaitAction("btn-close");
        assertEquals("close", action.get("actionType"));
        assertEquals(true, action.get("isClosed"));
        await("message closed", 5000, () -> web.getParent() == null);

        // Flushing uploads the queued events; the upload is asynchronous, so the next line polls
        // the server's received events.
        controller().submit(SdkController.Command.FLUSH_ALL_EVENTS, (Object) null);
        await("impression and click events", 10000, () -> sent("impression", "c-trigger") && sent("click", "c-trigger"));
    }

    @Test
    public void dontShowTodayKeepsTheCampaignHidden() throws Exception {
        campaignsStored();
        // characterCreated matches c-today's "abx:character_created" trigger.
        AbxGame.characterCreated();
        InAppWebView web = shownWebView("c-today");
        loadComplete(web);
        click(web, "dont_show_me_today_and_close", "btn-today", "");
        await("message closed", 5000, () -> web.getParent() == null);

        AbxGame.characterCreated();
        allMessages(); // a later command: the event before it has been matched
        // After the same trigger again, the manager is not in progress and holds no view, so the
        // hidden campaign did not start to show.
        assertFalse(InAppMessageManager.getInstance().isInProgress.get());
        assertNull(InAppMessageManager.getInstance().viewFactoryRef);

        // a week later, on the same weekday, it shows again
        ContentValues weekAgo = new ContentValues();
        // Backdates the hidden-until row by 7 × 24 × 3600 × 1000 = 604,800,000 ms, so the stored
        // time is exactly one week before now.
        weekAgo.put("UnavailableTime", System.currentTimeMillis() - 7 * 24 * 3600 * 1000L);
        ((RepositoryImpl) container().sessionManager).inAppMessageDao.dbHelper.getWritableDatabase()
                .update("UnAvailableTimeTable", weekAgo, "CampaignId = ?", new String[]{"c-today"});
        // The same trigger as before, now with the backdated row, shows c-today again.
        AbxGame.characterCreated();
        InAppWebView again = shownWebView("c-today");
        // This click comes without loadComplete, and the close still removes the view.
        click(again, "close", "btn-close", "");
        await("message closed", 5000, () -> again.getParent() == null);
    }

    @Test
    public void weblinkAndCloseReportsItsOwnTypeAndDecodedLink() throws Exception {
        campaignsStored();
        AbxCommerce.viewHome();
        InAppWebView web = shownWebView("c-trigger");
        loadComplete(web);
        click(web, "weblink_and_close", "btn-web", "https%3A%2F%2Fexample.com%2Fa");
        Map<String, Object> action = awaitAction("btn-web");
        assertEquals("weblink_and_close", action.get("actionType"));
        assertEquals("https://example.com/a", action.get("actionArg"));
        await("message closed", 5000, () -> web.getParent() == null);
    }

    @Test
    public void openByIdAndListsAnswerFromTheStoredRowsUntilCleared() throws Exception {
        campaignsStored();
        // Only c-self has a self_trigger trigger, so the self-serve list holds exactly that one
        // campaign, with its ext_attr name.
        List<SelfServeInAppMessage> selfServe = selfServeMessages();
        assertEquals(1, selfServe.size());
        assertEquals("c-self", selfServe.get(0).getCampaignId());
        assertEquals("c-self", selfServe.get(0).getExtAttr().getString("name"));

        List<Result<Empty>> opened = new ArrayList<>();
        // Opening by id shows the campaign without any trigger event; the completion is checked
        // only after the view is up.
        SelveDexRm.openInAppMessage("c-self", opened::add);
        InAppWebView web = shownWebView("c-self");
        await("open completion", 5000, () -> !opened.isEmpty());
        assertTrue(opened.get(0).isSucceeded());
        click(web, "close", "btn-self", "");
        await("message closed", 5000, () -> web.getParent() == null);

        // Clears the rows and the stored checksum, so both lists come back empty until the next
        // fetch.
        controller().submit(SdkController.Command.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
        assertTrue(allMessages().isEmpty());
        assertTrue(selfServeMessages().isEmpty());
        // the cleared checksum makes the next fetch get the whole list again, not "unchanged"
        List<Result<Empty>> fetched = new ArrayList<>();
        SelveDexRm.fetchInAppMessage(fetched::add);
        await("fetch", 10000, () -> !fetched.isEmpty());
        // A fetch after clearing stores all three campaigns again.
        assertEquals(3, allMessages().size());
    }

    @Test
    public void aBadCampaignIsSkippedAnOpenEndedOneKeepsItsCountsAndNoActiveCampaignClearsThem() throws Exception {
        campaignsStored();
        InAppMessageRepository dao = ((RepositoryImpl) container().sessionManager).inAppMessageDao;
        // "soon" cannot be read as a date, and the test expects this campaign to be left out of
        // the saved rows.
        JSONObject bad = campaign("c-bad", "self_trigger", null).put("start_datetime", "soon");
        JSONObject openEnded = campaign("c-open", "self_trigger", null);
        // Without end_datetime the campaign has no end and is still saved.
        openEnded.remove("end_datetime");
        try {
            // A "changed" response replaces what was stored: the three fetched campaigns go and
            // only c-open is left, and the response's checksum k1 is kept in the key-value store.
            dao.saveApiResponse(new JSONObject().put("data", new JSONObject().put("status", "changed").put("checksum", "k1")
                    .put("in_app_messages", new JSONArray().put(bad).put(openEnded))).toString(), "");
            assertEquals(1, allMessages().size());
            assertEquals("c-open", allMessages().get(0).getCampaignId());
            assertEquals("k1", container().keyValueStore.getString(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null));
            // Saving also creates c-open's frequency and unavailable-time rows, keyed by its
            // identifier type "adid".
            assertTrue(dao.isCurrentFrequencyExist("c-open", "adid", ""));
            assertTrue(dao.isUnavailableInfoExist("c-open", "adid", ""));

            // A "changed" status whose checksum is "__no_active_campaign__" clears every stored
            // campaign.
            dao.saveApiResponse("{\"data\":{\"status\":\"changed\",\"checksum\":\"__no_active_campaign__\"}}", "");
            assertTrue(allMessages().isEmpty());
        } finally {
            // the stand-in's campaigns again, for the other methods
            controller().submit(SdkController.Command.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
            // Runs in the finally block, even after a failed assertion, so later methods in the
            // same JVM again see the three server campaigns.
            List<Result<Empty>> fetched = new ArrayList<>();
            SelveDexRm.fetchInAppMessage(fetched::add);
            await("fetch", 10000, () -> !fetched.isEmpty());
            assertEquals(3, allMessages().size());
        }
    }

    /**
     * Once per JVM: in-app messages allowed and a token stored, as a received config and the
     * app's token would have stored them (the config key is coded); the stand-in holds three
     * campaigns, and the first activity's session start fetches them.
     */
    private static void campaignsStored() throws Exception {
        started();
        // The block runs once; calling it again would add the campaigns and observers a second
        // time and double every entry in the lists.
        if (activity == null) {
            container().keyValueStore.put(new TypedParam<>(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, 1L, 5,
                    S3ConfigHandler.class.getName(), true));
            container().keyValueStore.put(new TypedParam<>(DataKey.STRING_IN_APP_MESSAGE_TOKEN, "iam-token", 5,
                    SelveDexRm.class.getName(), true));
            server.addCampaign(campaign("c-trigger", "inappevent", "abx:view_home"));
            server.addCampaign(campaign("c-today", "inappevent", "abx:character_created"));
            server.addCampaign(campaign("c-self", "self_trigger", null));
            EmptyResultNotifier.InstanceHolder.INSTANCE.observers.add(fetchResults::add);
            ActionNotifier.InstanceHolder.INSTANCE.observers.add(map -> {
                // Deliveries on other threads are dropped, so a found action also proves it
                // reached the observer on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) actions.add(map);
            });
            // Resuming the first activity starts the session, and that start fetches the
            // campaigns.
            activity = resumeActivity();
        }
        // Runs on every call; after the first fetch the list is not empty, so the wait returns at
        // once.
        await("session start fetch", 10000, () -> !fetchResults.isEmpty());
    }

    /** A campaign as the repository reads it: always available, no caps, one trigger. */
    private static JSONObject campaign(String id, String triggerType, String event) throws JSONException {
        // The window from 2000 to 2099 contains the current time; ext_attr's name repeats the id,
        // which the self-serve test reads back.
        return new JSONObject()
                .put("campaign_id", id)
                .put("identifier_type", "adid")
                .put("type", "modal")
                .put("timezone_type", "Local")
                .put("start_datetime", "2000-01-01T00:00:00")
                .put("end_datetime", "2099-12-31T23:59:59")
                .put("last_updated_datetime", "2024-01-01T00:00:00.0000000Z")
                .put("contents", new JSONObject().put("html", "<div>" + id + "</div>"))
                .put("ext_attr", new JSONObject().put("name", id))
                .put("triggers", new JSONArray().put(new JSONObject().put("type", triggerType).put("evt", event)));
    }

    /** The message's WebView once the manager has put it into a parent view. */
    private static InAppWebView shownWebView(String campaignId) {
        InAppMessageManager manager = InAppMessageManager.getInstance();
        await(campaignId + " shown", 5000, () -> {
            // viewFactoryRef can be null, or hold a reference whose view is gone, so both are
            // checked before the campaign id is compared.
            InAppMessageView view = manager.viewFactoryRef == null ? null : manager.viewFactoryRef.get();
            return view != null && campaignId.equals(view.getMessage().getCampaignId())
                    && ((InAppWebController) view).webView != null && ((InAppWebController) view).webView.getParent() != null;
        });
        // The view's WebView is the one the await saw attached to a parent.
        return ((InAppWebController) manager.viewFactoryRef.get()).webView;
    }

    /** What a loaded page does: the SDK's WebViewClient finishes the blank page, the page's script reports it loaded. */
    private static void loadComplete(InAppWebView web) {
        // Finishing about:blank through the SDK's client starts the same handling a real page load
        // would.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        ((InAppMessageBridge) shadowOf(web).getJavascriptInterface("selvedexBridge")).invoke("{\"method_name\":\"loadComplete\"}");
        // The manager sets isShown once the bridge gets loadComplete, so clicks that follow act on
        // a shown message.
        await("load complete", 5000, () -> InAppMessageManager.getInstance().isShown.get());
    }

    /** A button click as the page's script reports it to the bridge. */
    private static void click(InAppWebView web, String actionType, String actionId, String actionArg) throws JSONException {
        ((InAppMessageBridge) shadowOf(web).getJavascriptInterface("selvedexBridge")).invoke(new JSONObject()
                .put("method_name", "onClick").put("action_type", actionType).put("action_id", actionId)
                .put("action_arg", actionArg).toString());
    }

    /**
     * Returns the first recorded action with this action id, after waiting for it to arrive on the
     * main thread.
     */
    private static Map<String, Object> awaitAction(String actionId) {
        await("action " + actionId, 5000, () -> actions.stream().anyMatch(a -> actionId.equals(a.get("actionId"))));
        return actions.stream().filter(a -> actionId.equals(a.get("actionId"))).findFirst().get();
    }

    /**
     * Event params hold typed values with a "string:" prefix; an event matches when it is an
     * in_app_message_action with both the event type and the campaign id.
     */
    private static boolean sent(String eventType, String campaignId) {
        for (JSONObject event : server.events()) {
            JSONObject param = event.optJSONObject("param");
            if ("in_app_message_action".equals(event.optString("event_name")) && param != null
                    && ("string:" + eventType).equals(param.optString("abx:gf:event_type"))
                    && ("string:" + campaignId).equals(param.optString("abx:gf:campaign_id"))) {
                return true;
            }
        }
        return false;
    }

    private static List<DfnInAppMessage> allMessages() {
        List<Result<List<DfnInAppMessage>>> got = new ArrayList<>();
        // The Completion cast chooses which callback type the command gets; getOrDefault(null)
        // gives null if the query fails.
        controller().submit(SdkController.Command.GET_ALL_IN_APP_MESSAGE, (Completion<Result<List<DfnInAppMessage>>>) got::add);
        await("all in-app messages", 5000, () -> !got.isEmpty());
        return got.get(0).getOrDefault(null);
    }

    private static List<SelfServeInAppMessage> selfServeMessages() {
        List<List<SelfServeInAppMessage>> got = new ArrayList<>();
        // The callback cast makes the command deliver the self-serve list itself, with no Result
        // wrapper.
        controller().submit(SdkController.Command.GET_SELF_SERVE_IN_APP_MESSAGES, (SelveDexRm.GetSelfServeInAppMessagesCallback) got::add);
        await("self-serve in-app messages", 5000, () -> !got.isEmpty());
        return got.get(0);
    }
}
