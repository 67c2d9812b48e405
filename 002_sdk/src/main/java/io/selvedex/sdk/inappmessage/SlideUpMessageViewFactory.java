/*
 * Builds a slide-up in-app message banner, shows it as a dialog pinned to the top or bottom edge
 * of an activity, and reports its impressions and clicks as events. show inflates the layout. On
 * the UI thread it then builds the dialog, binds text, colors and image, picks the click action,
 * positions the window and wires up swipe and tap handling before showing it. bindImage either
 * displays the bitmap for the current orientation or starts a countdown that retries loading it
 * through the repository's executor. The shared autoDismissTimer field links those retries to
 * onDismissed, which stops them and clears the SDK-wide shown flag when the banner closes.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.core.SdkHolder;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ActionTracker;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.SdkConfiguration;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SlideUpMessageViewFactory implements InAppMessageContract {
    private final String alignTop = "top";
    /**
     * Supplies the executor and the loadImages call that bindImage uses to fetch a missing image.
     */
    InAppMessageConfig repository;
    /**
     * One countdown per factory instance. bindImage and its retry tasks write it, and onDismissed
     * or an arriving image cancels it. Null means no retry cycle is running.
     */
    CountDownTimer autoDismissTimer;
    /**
     * Holds only the SdkConfiguration singleton added by the constructor, so every impression and
     * click event goes to it.
     */
    private List<IObserver<EventData>> observers = new ArrayList<>();

    public SlideUpMessageViewFactory(InAppMessageConfig repository) {
        SdkConfiguration configuration = SdkConfiguration.getInstance();
        this.observers.add(configuration);
        this.repository = repository;
    }

    /**
     * Inflation happens on the calling thread, and all dialog work is posted to the UI thread. The
     * observer receives the dialog once it is showing, and receives null from onDismissed when it
     * closes.
     */
    @Override
    public final void show(final Activity activity, final InAppMessage message, final IObserver<InAppMessageDialog> dialogIObserver) {
        final View view = activity.getLayoutInflater().inflate(R.layout.layout_slideup_message, null);

        activity.runOnUiThread(() -> {
            // Returns without showing when the SDK-wide flag says a message is already on screen.
            // onDismissed is where this class clears that flag.
            if (SdkHolder.INSTANCE.getInstance().inAppMessageShown.get()) {
                AbxLog.d("InAppMessage already shown", true);
                return;
            }

            // Only NullPointerException is caught. It is logged and the banner is not shown.
            try {
                final InAppMessageDialog dialog = new InAppMessageDialog(activity);
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(false);

                // Cancel and dismiss both lead to onDismissed, so closing by either path stops
                // image retries and releases the shown flag.
                dialog.setOnCancelListener(dialog1 -> onDismissed(dialogIObserver));

                dialog.setOnDismissListener(dialog12 -> onDismissed(dialogIObserver));

                // Check if portrait
                boolean isPort = activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT;
                // Fills the image area for the current orientation, or starts the retry countdown
                // when that bitmap is not loaded yet.
                bindImage(view, isPort, message, dialog, activity);

                // Fallback for action types not matched below. A tap only logs, and the tap
                // handler still cancels the banner afterwards.
                Runnable actionTask = () -> {
                    AbxLog.d("SlideUp : unknown button action", true);
                };

                // Setup onClickAction and onClickAction text

                if (ButtonAction.CLOSE.value.equals(message.getClickActionType())) {
                    // CLOSE dismisses first, which reaches onDismissed through the dismiss
                    // listener. It then reports the click and passes the action to ActionTracker.
                    actionTask = () -> {
                        dialog.dismiss();

                        final HashMap<String, Object> param = new HashMap<>();
                        param.put("abx:gf:event_type", EventType.CLICK.value);
                        param.put("abx:gf:campaign_id", message.campaignId);
                        param.put("abx:gf:action_id", message.getClickActionId());

                        // The abx:gf: keyed map goes through parseValueWithDataType in PREFIX
                        // mode, as it does for every click and impression event in this class.
                        EventData eData = new EventData("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(param, CommonUtils.FIX_TYPE.PREFIX), 0L, 0L);
                        dispatchEvent(eData);

                        ActionTracker.getInstance().track(message.getClickActionId(), message.getClickActionType(), message.getClickActionArg(), true);
                    };
                } else if (ButtonAction.DEEPLINK_AND_CLOSE.value.equals(message.getClickActionType())
                        || ButtonAction.WEBLINK.value.equals(message.getClickActionType())
                        || ButtonAction.WEBLINK_AND_CLOSE.value.equals(message.getClickActionType())) {
                    // The three link types share one path: report the click, then open the action
                    // argument as an ACTION_VIEW URI. This task does not dismiss the dialog
                    // itself. The tap handler cancels the dialog right after running it, including
                    // for the non-closing WEBLINK type.
                    actionTask = () -> {
                        final String deeplinkUri = message.getClickActionArg();
                        final Intent intentDeeplink = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUri));

                        final HashMap<String, Object> param = new HashMap<>();
                        param.put("abx:gf:event_type", EventType.CLICK.value);
                        param.put("abx:gf:campaign_id", message.campaignId);
                        param.put("abx:gf:action_id", message.getClickActionId());

                        EventData eData = new EventData("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(param, CommonUtils.FIX_TYPE.PREFIX), 0L, 0L);
                        dispatchEvent(eData);

                        try {
                            // A URI with no activity to handle it is only logged, so the tracker
                            // call below still runs.
                            view.getContext().startActivity(intentDeeplink);
                        } catch (ActivityNotFoundException e) {
                            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + deeplinkUri, true);
                        }
                        ActionTracker.getInstance().track(message.getClickActionId(), message.getClickActionType(), message.getClickActionArg(), true);
                    };
                } else {
                    // An unmatched type keeps the logging fallback, and the banner is still shown.
                    AbxLog.d("SlideUpMessageViewFactory: unknown button action '" + message.getClickActionType() + "'", true);
                }

                final InAppMessage messageHolder = message;
                final TextView textView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);
                textView.setText(messageHolder.body);
                // Color.parseColor throws IllegalArgumentException on a malformed color string,
                // and the NullPointerException handler below does not catch it.
                textView.setTextColor(Color.parseColor(messageHolder.bodyColor));
                // setTextAlignment exists from API 17. On older devices, or when align is none of
                // the three values, the layout's default alignment stays. RIGHT and LEFT map to
                // VIEW_END and VIEW_START, so they follow layout direction and swap in
                // right-to-left locales.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (Alignment.CENTER.value.equals(messageHolder.align))
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    else if (Alignment.RIGHT.value.equals(messageHolder.align))
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    else if (Alignment.LEFT.value.equals(messageHolder.align))
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                }

                LinearLayout mainLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_frame);
                mainLayout.setBackgroundColor(Color.parseColor(messageHolder.backgroundColor));


                // optString yields an empty string when the key is missing, so only an explicit
                // "top" pins the banner to the top. Everything else takes the bottom branch, which
                // differs only in animation and gravity.
                if (this.alignTop.equals(message.externalAttributes.optString("align"))) {
                    // Effectively-final copies let the anonymous listener capture the chosen task
                    // and dialog.
                    final Runnable localActionTask = actionTask;
                    final InAppMessageDialog localDialog = dialog;

                    final Window window = dialog.getWindow();

                    // Set on the attributes before show so that the enter animation uses it.
                    window.getAttributes().windowAnimations = R.style.TopSlideUpAnimation;

                    // The whole window surface takes touches: a horizontal swipe cancels the
                    // banner, and a tap runs the click action and then cancels it. Each path also
                    // calls onDismissed directly, in addition to the cancel listener.
                    window.getDecorView().setOnTouchListener(new SwipeDismissListener() {
                        @Override
                        public void onSwipedLeft() {
                            if (localDialog != null)
                                localDialog.cancel();
                            onDismissed(dialogIObserver);
                        }

                        @Override
                        public void onSwipedRight() {
                            if (localDialog != null)
                                localDialog.cancel();
                            onDismissed(dialogIObserver);
                        }

                        @Override
                        public void onTap() {
                            super.onTap();
                            if (localActionTask != null) localActionTask.run();
                            if (localDialog != null)
                                localDialog.cancel();

                            onDismissed(dialogIObserver);
                        }
                    });

                    final WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.TOP;
                    // Clearing the dim flag leaves the activity behind undarkened.
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    // With FLAG_NOT_TOUCH_MODAL, touches outside the banner's bounds go to the
                    // activity instead of the dialog.
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    // Full screen width and content height keep the banner a strip along the
                    // chosen edge.
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                } else {
                    final Runnable localActionTask = actionTask;
                    final InAppMessageDialog localDialog = dialog;

                    final Window window = dialog.getWindow();

                    // Same setup as the top branch, with the bottom animation and bottom gravity.
                    window.getAttributes().windowAnimations = R.style.BottomSlideUpAnimation;

                    window.getDecorView().setOnTouchListener(new SwipeDismissListener() {
                        @Override
                        public void onSwipedLeft() {
                            if (localDialog != null)
                                localDialog.cancel();
                            onDismissed(dialogIObserver);
                        }

                        @Override
                        public void onSwipedRight() {
                            if (localDialog != null)
                                localDialog.cancel();
                            onDismissed(dialogIObserver);
                        }

                        @Override
                        public void onTap() {
                            super.onTap();
                            if (localActionTask != null) localActionTask.run();
                            if (localDialog != null)
                                localDialog.cancel();

                            onDismissed(dialogIObserver);
                        }
                    });

                    final WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.BOTTOM;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                }

                dialog.show();

                // No impression event and no observer call happen unless the dialog is actually
                // showing.
                if (!dialog.isShowing()) return;

                final HashMap<String, Object> imageProp = new HashMap<>();
                imageProp.put("abx:gf:event_type", EventType.IMPRESSION.value);
                imageProp.put("abx:gf:campaign_id", message.campaignId);

                // Impression properties always carry the event type and campaign id. Image fields
                // are added only when the bitmap for the current orientation is loaded. For
                // example, a landscape impression with a null landscapeImage reports just those
                // two keys.
                if (isPort) {
                    if (message.portraitImage != null) {
                        // bindImage's reload stores the portrait image URL in externalAttr and the
                        // landscape one in type, so those fields are read back here as the image
                        // URL.
                        imageProp.put("abx:gf:image_url", message.externalAttr);
                        imageProp.put("abx:gf:is_image_downloaded", message.isPortraitAvailable());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // getAllocationByteCount exists from API 19 and can exceed
                            // getByteCount for a reused bitmap. Older devices report getByteCount.
                            imageProp.put("abx:gf:image_size", message.portraitImage.getAllocationByteCount());
                        } else {
                            imageProp.put("abx:gf:image_size", message.portraitImage.getByteCount());
                        }
                    }
                } else {
                    if (message.landscapeImage != null) {
                        imageProp.put("abx:gf:image_url", message.type);
                        imageProp.put("abx:gf:is_image_downloaded", message.isLandscapeAvailable());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            imageProp.put("abx:gf:image_size", message.landscapeImage.getAllocationByteCount());
                        } else {
                            imageProp.put("abx:gf:image_size", message.landscapeImage.getByteCount());
                        }
                    }
                }

                EventData eData = new EventData("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(imageProp, CommonUtils.FIX_TYPE.PREFIX), 0L, 0L);
                dispatchEvent(eData);

                // On Present observer method
                dialogIObserver.update(dialog);
            } catch (NullPointerException ne) {
                AbxLog.d("CreateInAppMessage : nullPointerException\n " + ne, true);
            }
        });
    }

    // Shows the image for the current orientation, or a progress view while the image is reloaded periodically
    private void bindImage(View view, final boolean isPortrait, final InAppMessage message, final InAppMessageDialog dialog1, final Activity activity) {
        final Bitmap bitmap;
        // Picks the bitmap matching the orientation that show measured.
        bitmap = isPortrait
                ? message.portraitImage
                : message.landscapeImage;

        final ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
        final FrameLayout progressBarLayout = view.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout);
        final FrameLayout defaultImageLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout);

        // With no bitmap yet, the progress view is shown and the image is polled for.
        if (bitmap == null) {
            progressBarLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageLayout.setVisibility(View.GONE);
            // CountDownTimer calls onTick right away and then about every 3 seconds until 9
            // seconds have passed, so roughly three reload attempts occur before onFinish.
            autoDismissTimer = new CountDownTimer(9000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks after the banner closes do nothing. onDismissed also cancels the
                    // timer.
                    if (dialog1 != null && dialog1.isShowing()) {
                        repository.executor.submit(() -> {
                            // Runs on the executor thread. A null field means an earlier attempt
                            // succeeded or the banner closed, so this queued attempt is dropped.
                            if (autoDismissTimer == null) return;

                            // A null result means the image is not loaded yet, and the next tick
                            // tries again.
                            final HashMap<String, Object> result = repository.loadImages(message.campaignId, isPortrait ? "portrait" : "landscape", true);
                            if (result != null) {
                                if (isPortrait) {
                                    message.portraitImage = (Bitmap) result.get(MessageKey.IMAGE_BITMAP.key);
                                    message.externalAttr = (String) result.get(MessageKey.IMAGE_URL.key);
                                    message.portraitAvailable = (Boolean) result.get(MessageKey.IS_DOWNLOADED.key);
                                } else {
                                    message.landscapeImage = (Bitmap) result.get(MessageKey.IMAGE_BITMAP.key);
                                    message.type = (String) result.get(MessageKey.IMAGE_URL.key);
                                    message.landscapeAvailable = (Boolean) result.get(MessageKey.IS_DOWNLOADED.key);
                                }

                                // The image's click action comes with the reload result and is
                                // stored on the message for the rebind.
                                message.setAction((String) result.get(MessageKey.CLICK_ACTION.key));
                                // Rebinding on the UI thread shows the new bitmap and attaches the
                                // image click listener. If the result carried a null bitmap, the
                                // rebind starts a fresh 9-second cycle instead.
                                activity.runOnUiThread(() -> bindImage(view, isPortrait, message, dialog1, activity));
                                // Just resetting the timer
                                if (autoDismissTimer != null) {
                                    // Stops the remaining ticks now that a result has arrived.
                                    autoDismissTimer.cancel();
                                    autoDismissTimer = null;
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    // All attempts failed. If the banner is still showing, the default image
                    // replaces the progress view.
                    if (dialog1 != null && dialog1.isShowing()) {
                        activity.runOnUiThread(() -> {
                            defaultImageLayout.setVisibility(View.VISIBLE);
                            progressBarLayout.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);
                        });
                        // Tapping the default image calls bindImage again, which starts another
                        // polling cycle while the bitmap is still null.
                        defaultImageLayout.setOnClickListener(v -> {
                            activity.runOnUiThread(() -> bindImage(view, isPortrait, message, dialog1, activity));
                        });
                    }
                    this.cancel();
                }
            }.start();
        } else {
            // An image is present, so any polling left over from an earlier cycle is stopped.
            if (autoDismissTimer != null) {
                autoDismissTimer.cancel();
                autoDismissTimer = null;
            }
            progressBarLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            defaultImageLayout.setVisibility(View.GONE);
            imageView.setImageBitmap(bitmap);


            // The image becomes clickable only when the message has an image action id. The
            // callback given to ButtonClickListener reports the click event.
            if (message.getActionId() != null)
                imageView.setOnClickListener(
                        new ButtonClickListener(message.campaignId, message.getActionId(),
                                message.getActionType(),
                                message.getActionArg(),
                                dialog1, () -> {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("abx:gf:action_id", message.getActionId());
                            params.put("abx:gf:event_type", EventType.CLICK.value);
                            params.put("abx:gf:campaign_id", message.campaignId);
                            dispatchEvent(new EventData("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(params, CommonUtils.FIX_TYPE.PREFIX), 0L, 0L));
                            // For closing action types, the polling timer is also cancelled here.
                            if (ButtonAction.CLOSE.value.equals(message.getActionType())
                                    || ButtonAction.WEBLINK_AND_CLOSE.value.equals(message.getActionType())
                                    || ButtonAction.DEEPLINK_AND_CLOSE.value.equals(message.getActionType())
                                    || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(message.getActionType())) {
                                if (autoDismissTimer != null) {
                                    autoDismissTimer.cancel();
                                    autoDismissTimer = null;
                                }
                            }
                        }, repository)
                );
        }
    }

    /**
     * Reached from the cancel and dismiss listeners and from the swipe and tap handlers, so it can
     * run more than once for one banner. The timer is null-checked, and resetting the flag to
     * false repeats harmlessly.
     */
    final void onDismissed(final IObserver<InAppMessageDialog> observer) {
        // Releases the SDK-wide flag that show checks before displaying anything.
        SdkHolder.INSTANCE.getInstance().inAppMessageShown.getAndSet(false);
        if (autoDismissTimer != null) {
            autoDismissTimer.cancel();
            autoDismissTimer = null;
        }
        // Null tells the observer the banner is gone, pairing with the dialog it received when the
        // banner appeared.
        if (observer != null) {
            observer.update(null);
        }
    }

    /**
     * Delivers synchronously, in list order, on whatever thread calls it.
     */
    private void dispatchEvent(EventData eventData) {
        for (IObserver<EventData> o : observers) {
            o.update(eventData);
        }
    }
}
