/*
 * Declares the contract for showing an in-app message, plus the shared pieces its implementations
 * use. ButtonClickListener carries one button's or image's action. On click it performs that
 * action, clears the manager's isShown flag for the closing actions, runs a callback and reports
 * to ActionNotifier. The nested enums map the string values found in message data and in the
 * repository's image map.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.event.ActionNotifier;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 인앱 메시지 화면을 생성해 띄우는 팩토리.
 */
public interface MessageViewFactory {
    /**
     * Implementations pass the dialog to dialogCalled once it is set up and pass null once it
     * closes, as FullscreenMessageViewFactory does.
     */
    void show(Activity activity,
              final InAppMessage inAppMessage,
              final IObserver<InAppMessageDialog> dialogCalled);

    /**
     * Holds the data for one clickable item; the fields are set once in the constructor and only
     * read in onClick.
     */
    final class ButtonClickListener implements View.OnClickListener {
        InAppMessageDao repository;
        String actionId;
        String buttonAction;
        String url;
        Dialog dialog;
        Runnable callback;
        String campaignId;

        public ButtonClickListener(String campaignId, String actionId, String buttonAction,
                                   String url, Dialog dialog, Runnable callback, InAppMessageDao repository) {
            this.actionId = actionId;
            this.buttonAction = buttonAction;
            this.url = url;
            this.dialog = dialog;
            this.callback = callback;
            this.repository = repository;
            this.campaignId = campaignId;
        }

        @Override
        public final void onClick(View interactiveView) {
            // Dispatches on buttonAction, where the closing actions dismiss the dialog and reset
            // isShown to false. WEBLINK opens the URL and leaves the dialog and the flag
            // untouched. For the link-and-close actions the dialog is dismissed before the URL is
            // opened. A URL with no activity to handle it is only logged.
            try {
                if (ButtonAction.CLOSE.value.equals(this
                        .buttonAction)) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    InAppMessageManager.getInstance()
                            .isShown.getAndSet(false);
                } else if (ButtonAction.WEBLINK.value.equals(this
                        .buttonAction)) {
                    Intent urlIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(this.url));
                    try {
                        interactiveView.getContext().startActivity(urlIntent);
                    } catch (ActivityNotFoundException e) {
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + this.url, true);
                    }
                } else if (ButtonAction.DEEPLINK_AND_CLOSE.value.equals(this.buttonAction) ||
                            ButtonAction.WEBLINK_AND_CLOSE.value.equals(this.buttonAction)) {
                    Intent urlIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(this.url));
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    try {
                        interactiveView.getContext().startActivity(urlIntent);
                    } catch (ActivityNotFoundException e) {
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + this.url, true);
                    }
                    InAppMessageManager.getInstance()
                            .isShown.getAndSet(false);
                } else if (ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(this.buttonAction)) {
                    // "EE" with Locale.ENGLISH formats the current time as a short English weekday
                    // name such as "Mon". The long value is the current epoch time plus the
                    // default zone's raw offset, without daylight saving; a zone at UTC+9 adds
                    // 32,400,000 ms.
                    SimpleDateFormat formatter = new SimpleDateFormat("EE", Locale.ENGLISH);
                    long aDayInMs = System.currentTimeMillis()+TimeZone.getDefault().getRawOffset();
                    String day = formatter.format(System.currentTimeMillis());
                    // The repository records this campaign as unavailable using that weekday and
                    // time, before the dialog is dismissed.
                    repository.updateUnavailableTime(campaignId, day, aDayInMs);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    InAppMessageManager.getInstance().isShown.getAndSet(false);
                } else {
                    // Any other action string is only logged; the callback and ActionNotifier
                    // below still run.
                    AbxLog.d("messageViewFactory: unknown button action '" +
                            this.buttonAction + "'", true);
                }
                // The callback runs after the action in every branch. ActionNotifier then receives
                // the action id, type and URL, plus a flag that is true for the four closing
                // actions.
                if (null != callback) callback.run();
                ActionNotifier.InstanceHolder.INSTANCE.notifyAction(this.actionId, this.buttonAction, this.url,
                        ButtonAction.CLOSE.value.equals(this.buttonAction) ||
                                ButtonAction.DEEPLINK_AND_CLOSE.value.equals(this.buttonAction)  ||
                                ButtonAction.WEBLINK_AND_CLOSE.value.equals(this.buttonAction) ||
                                ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(this.buttonAction));

            } catch (NullPointerException ignored) {
                // A NullPointerException anywhere above, including inside the callback, skips the
                // remaining steps and is only logged, so the click event or the ActionNotifier
                // call can be lost.
                AbxLog.d("NullPointerException in inAppMessage click action : " + ignored.toString(), true);
            }
        }
    }

    /**
     * String values compared against a message's imageUrl to choose the layout and whether text is
     * bound.
     */
    enum MessageType {
         IMAGE("image")
        ,IMAGE_AND_TEXT("image_and_text")
        ,TEXT("text");;
        final String value;

        MessageType(String value) {
            this.value = value;
        }
    }

    /**
     * Values written under "abx:gf:event_type" in tracked in-app message events.
     */
    enum EventType {
         IMPRESSION("impression")
        ,CLICK("click");
        final String value;

        EventType(String value) {
            this.value = value;
        }
    }

    /**
     * Matched against a message's align; any other value leaves the layout's gravity.
     */
    enum TextAlignment {
         CENTER("center")
        ,RIGHT("right")
        ,LEFT("left");
        final String value;

        TextAlignment(String value) {
            this.value = value;
        }
    }

    /**
     * Keys for reading the map returned by the repository's image re-fetch: bitmap, URL, download
     * flag and click action.
     */
    enum MessageField {
        IMAGE_BITMAP("imageBitmap"),
        IMAGE_URL("imageURL"),
        IS_DOWNLOADED("isDownLoaded"),
        CLICK_ACTION("clickAction");

        final String key;

        MessageField(String key) {
            this.key = key;
        }
    }
}
