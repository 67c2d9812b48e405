/*
 * Handles an opened deeplink, from an Activity or an Intent, in the same steps: check for selvedex
 * parameters, read the URI, parse its parameters, let the DeeplinkValidator veto, then build a
 * deeplink_open event. The event's id is stored as both the last deeplink id and the last open id
 * before observers and the StringNotifier singleton are told. The Activity path hands removal of
 * tracking parameters to MiscUtils.stripAbxParams. The Intent path rewrites the intent's data
 * itself, removing abx_tid and abx_tracker_id and, for selvedex hosts, adding
 * is_used_abx_applink=true.
 */
package io.selvedex.sdk.autoevent;

import static io.selvedex.sdk.param.DataKey.STRING_APPKEY;
import static io.selvedex.sdk.param.DataKey.STRING_LAST_DEEPLINK_ID;
import static io.selvedex.sdk.param.DataKey.STRING_LAST_OPEN_ID;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.event.DeeplinkValidator;
import io.selvedex.sdk.event.StringNotifier;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Turns selvedex deeplinks into deeplink_open events and removes tracking parameters from the link
 * the app receives.
 */
public class DeeplinkHandler {
    public DataRegistry storage;
    public DeeplinkValidator filter;

    /**
     * Receivers of every deeplink_open event built here; filled through addObserver and called in
     * insertion order.
     */
    public List<IObserver<TrackedEvent>> observers;

    public DeeplinkHandler(DataRegistry registry, DeeplinkValidator filter) {
        this.storage = registry;
        this.filter = filter;
        observers = new ArrayList<>();
    }

    public void addObserver(IObserver<TrackedEvent> observer) {
        this.observers.add(observer);
    }


    /**
     * Method for deeplink in Activity
     *
     * @param activity event call Activity
     */
    public void handleActivityDeeplink(final Activity activity) {
        if (!MiscUtils.isSelvedexActivityLink(activity, storage)) {
            // Selvedex trackable deeplink is not clicked.
            AbxLog.d("Check selvedex Parameters :: There is no selvedex deeplink parameter in Activity!", true);
            return;
        }
        Uri uri = MiscUtils.getActivityUri(activity, true);
        if (uri == null) {
            AbxLog.d("deeplink uri is null", true);
            // deeplink parameter가 없는 경우
            return;
        }
        Map<String, Object> eventParams = MiscUtils.parseDeeplinkParams(uri.toString());
        // A true result from validate ends handling, so no id is stored and no observer is called.
        if (filter.validate(eventParams)) {
            return;
        }
        TrackedEvent trackedEvent = new TrackedEvent("abx", "deeplink_open", CommonUtils.parseValueWithDataType(eventParams, CommonUtils.FixType.PREFIX), 0, 0);
        // Both ids are written before any observer runs, so storage already holds this event's id
        // when observers are notified.
        storage.put(new TypedParam(STRING_LAST_DEEPLINK_ID, trackedEvent.eventId, 5, DeeplinkHandler.class.getName(), true));
        storage.put(new TypedParam(STRING_LAST_OPEN_ID, trackedEvent.eventId, 5, DeeplinkHandler.class.getName(), true));
        for (IObserver<TrackedEvent> o : observers) {
            o.update(trackedEvent);
        }
        // StringNotifier observers get the URI read with false, while the event parameters came
        // from the URI read with true.
        StringNotifier.InstanceHolder.instance.notifyObservers(MiscUtils.getActivityUri(activity, false).toString());
        // 딥링크 파라미터 제거 부분
        MiscUtils.stripAbxParams(activity, storage.getString(STRING_APPKEY, null));
    }

    /**
     * Method for deeplink in Intent
     *
     * @param intent event call Intent
     */
    public void handleIntentDeeplink(Intent intent) {
        // Unlike the Activity path, a missing selvedex parameter here is logged as an error, not
        // at debug level.
        if (!MiscUtils.isSelvedexIntentLink(intent, storage)) {
            AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Intent!", true);
            return;
        }

        Uri uri = MiscUtils.getIntentUri(intent, true);

        if (uri == null) {
            AbxLog.d("deeplink uri is null", true);
            return;
        }

        Map<String, Object> eventParams = MiscUtils.parseDeeplinkParams(uri.toString());

        if (filter.validate(eventParams)) {
            return;
        }
        TrackedEvent trackedEvent = new TrackedEvent("abx", "deeplink_open", CommonUtils.parseValueWithDataType(eventParams, CommonUtils.FixType.PREFIX), 0, 0);
        storage.put(new TypedParam(STRING_LAST_DEEPLINK_ID, trackedEvent.eventId, 5, DeeplinkHandler.class.getName(), true));
        storage.put(new TypedParam(STRING_LAST_OPEN_ID, trackedEvent.eventId, 5, DeeplinkHandler.class.getName(), true));
        for (IObserver<TrackedEvent> o : observers) {
            o.update(trackedEvent);
        }
        StringNotifier.InstanceHolder.instance.notifyObservers(MiscUtils.getIntentUri(intent, false).toString());

        String appKey = storage.getString(STRING_APPKEY, null);
        // The event has already been sent by this point; everything below only rewrites the
        // intent's data.
        if (intent != null && intent.getData() != null) {

            // intentUri > adbrix가 추가된 uri. 실제 딥링크에서는 (abx_tid, abx_tracker_id와 같은 query parameter) 빼고 처리 되어야 한다.
            Uri intentUri = Uri.parse(Uri.decode(intent.getData().toString()));
            // Uri.parse treats the first '#' as the start of the fragment, so any query parameter
            // after it would be hidden from getQueryParameter; turning each '#' into %23 keeps
            // those parameters readable.
            if (intentUri.toString().indexOf('#') != -1) {
                String temp = intentUri.toString().replaceAll("\\#", "%23");
                intentUri = Uri.parse(temp);
            }

            // deeplink url 원본
            String deepLinkUri = intent.getDataString();

            // getQueryParameter throws on non-hierarchical URIs such as mailto:x, so those links
            // are left unchanged.
            if (intentUri != null && intentUri.isHierarchical()) {

                if (intentUri.getQueryParameter("abx_tid") != null) {

                    // The pair is looked up in the raw data string, because deepLinkUri, which is
                    // the string edited below, is that raw string and not the decoded intentUri.
                    String queryParameter = MiscUtils.findEncodedPair(intent.getDataString(), "abx_tid", intentUri.getQueryParameter("abx_tid"));
                    String replaceString = "";
                    if (deepLinkUri != null && deepLinkUri.endsWith("?" + queryParameter)) {
                        // Pattern.quote makes replaceFirst match the pair literally, since a value
                        // may contain regex characters such as '.' or '+'.
                        replaceString = "\\?" + Pattern.quote(queryParameter);
                    } else if (deepLinkUri != null && deepLinkUri.length() - queryParameter.length() == deepLinkUri.indexOf(queryParameter)) {
                        // 마지막 파라미터인경우
                        replaceString = "&" + Pattern.quote(queryParameter);
                    } else {
                        replaceString = Pattern.quote(queryParameter) + "&";
                    }

                    // 딥링크에 파라미터를 제거한다. ex.abx_tid=abx_123_456, abx_tracker_id=trackerId
                    if (!CommonUtils.isNullOrEmpty(deepLinkUri)) {
                        // Only the first occurrence of the pair is removed.
                        deepLinkUri = deepLinkUri.replaceFirst(replaceString, "");
                    }
                } else {
                    AbxLog.w("abx_tid doesn't exist", true);
                }

                // Works on deepLinkUri after abx_tid has already been removed, so the shape checks
                // read the shortened link.
                if (intentUri.getQueryParameter("abx_tracker_id") != null) {
                    String queryParameter = MiscUtils.findEncodedPair(intent.getDataString(), "abx_tracker_id", intentUri.getQueryParameter("abx_tracker_id"));
                    String replaceString = "";
                    if (deepLinkUri != null && deepLinkUri.endsWith("?" + queryParameter)) {
                        replaceString = "\\?" + Pattern.quote(queryParameter);
                    } else if (deepLinkUri != null && deepLinkUri.length() - queryParameter.length() == deepLinkUri.indexOf(queryParameter)) {
                        // 마지막 파라미터인경우
                        replaceString = "&" + Pattern.quote(queryParameter);
                    } else {
                        replaceString = Pattern.quote(queryParameter) + "&";
                    }

                    if (!CommonUtils.isNullOrEmpty(deepLinkUri)) {
                        // 딥링크에 파라미터를 제거한다. ex.abx_tid=abx_123_456, abx_tracker_id=trackerId
                        deepLinkUri = deepLinkUri.replaceFirst(replaceString, "");
                    }
                } else {
                    AbxLog.w("abx_tracker_id doesn't exist", true);
                }


                // Adds is_used_abx_applink=true only for selvedex host links that do not already
                // carry it.
                if (MiscUtils.isSelvedexHost(intentUri, appKey) && !CommonUtils.isNullOrEmpty(deepLinkUri) && intentUri.getQueryParameter("is_used_abx_applink") == null) {
                    // 실제 딥링크 쿼리에 is_used_abx_applink 붙이기
                    deepLinkUri = Uri.parse(deepLinkUri)
                            .buildUpon()
                            .appendQueryParameter("is_used_abx_applink", "true")
                            .build()
                            .toString();
                }

                if (deepLinkUri != null) {

                    // The intent data is replaced only when a tracking parameter was found or the
                    // host is selvedex's. Otherwise the intent is left unchanged.
                    if (intentUri.getQueryParameter("abx_tid") != null
                            || intentUri.getQueryParameter("abx_tracker_id") != null
                            || MiscUtils.isSelvedexHost(intentUri, appKey)) {

                        intent.setData(Uri.parse(deepLinkUri));
                    } else {
                        AbxLog.w("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                    }
                } else {
                    AbxLog.w("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                }

            }

        }
    }



}
