/*
 * Builds a modal in-app message dialog on the activity's UI thread and reports impression and
 * click events for it. show picks a layout from the message type, then fills it through showImage,
 * bindTexts and setupButton, styles the close button, sizes the modal with adjustModalSize and
 * shows the dialog. When the bitmap for the current orientation is missing, showImage starts a
 * CountDownTimer, kept in imageTimer, that polls the dao on its executor. A successful load, a
 * closing click or onDismissed cancels that timer and clears it. Events go through dispatchEvent
 * to the observers list, which the constructor seeds with EventController.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.EventController;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one imageTimer reference, so a second showImage call that has no bitmap overwrites the
 * reference to the earlier timer.
 */
public final class InAppMessageHandler implements MessageViewFactory {

    /**
     * Used by the image retry to fetch image info and reach its executor, and handed to every
     * ButtonClickListener this class creates.
     */
    InAppMessageDao inAppManager;
    /**
     * Null whenever no image poll is running. It is written on the UI thread and read from the dao
     * executor task, and every stop path cancels it before setting it to null.
     */
    CountDownTimer imageTimer;
    /**
     * Filled once in the constructor and only read afterwards, by dispatchEvent.
     */
    private List<IObserver<TrackedEvent>> observers;

    public InAppMessageHandler(InAppMessageDao manager) {
        observers = new ArrayList<>();
        observers.add(EventController.getInstance());
        inAppManager = manager;
    }

    /**
     * Measures against 85% of the default display width with AT_MOST and an unspecified height, so
     * the result is the height of the wrapped text. For example, a 1080 px wide display gives a
     * 918 px limit, the same width adjustModalSize gives a portrait modal. A null view throws a
     * NullPointerException, which adjustModalSize catches.
     */
    private static int measureTextHeight(final TextView textView) {
        WindowManager wm = (WindowManager) textView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = (int) (size.x * 0.85);
        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return textView.getMeasuredHeight();
    }

    /**
     * Returns at once, because all view work is posted to the UI thread. Nothing is built if the
     * manager's isShown flag is already set.
     */
    @Override
    public final void show(Activity activity, InAppMessage message, IObserver<InAppMessageDialog> hostViewUpdate) {
        activity.runOnUiThread(() -> {
            if (InAppMessageManager.getInstance().isShown.get()) {
                AbxLog.d("InAppMessage already shown", true);
                return;
            }
            InAppMessageDialog dialog;
            try {
                // The theme resource id is passed as a literal integer rather than through R.
                dialog = new InAppMessageDialog(activity, 16973841);
                dialog.setCanceledOnTouchOutside(false);
                // Cancel and dismiss both go to onDismissed, so the shown flag resets and the
                // image timer stops however the dialog closes.
                dialog.setOnCancelListener(dialog1 -> {
                    onDismissed(hostViewUpdate);
                });
                dialog.setOnDismissListener(dialog1 -> {
                    onDismissed(hostViewUpdate);
                });

                // Orientation decides which bitmap is used (portrait uses image, any other
                // orientation uses secondImage) and which dimension adjustModalSize fixes.
                boolean isInPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                View messageView;
                // The type string is compared to the enum values. An unknown type logs and returns
                // before anything is shown, and hostViewUpdate is never called.
                if (MessageType.IMAGE_AND_TEXT.value.equals(message.type)) {
                    messageView = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image_and_text, null);
                    showImage(messageView, isInPortrait,
                            message,
                            dialog,
                            activity);
                    bindTexts(messageView, message);
                } else if (MessageType.IMAGE.value.equals(message.type)) {
                    messageView = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image, null);
                    showImage(messageView, isInPortrait,
                            message,
                            dialog,
                            activity);
                } else if (MessageType.TEXT.value.equals(message.type)) {
                    messageView = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_text, null);
                    bindTexts(messageView, message);
                } else {
                    AbxLog.d("createInAppMessage: unknown modal layout type", true);
                    return;
                }

                // The content view is set before the findViewById lookups below, but the lookups
                // go through messageView directly.
                dialog.setContentView(messageView);
                RelativeLayout layout = messageView.findViewById(R.id.com_selvedex_inappmessage_modal_container);
                // Color.parseColor throws IllegalArgumentException on a malformed string. The
                // outer catch logs it, so the dialog is never shown and the host is not notified.
                layout.setBackgroundColor(Color.parseColor(message.borderColor));

                LinearLayout oneButtonLayout;
                LinearLayout twoButtonLayout;
                Button btn_a;
                // itemCount picks the button layout. 0 hides both layouts, 1 shows the single
                // layout, 2 shows the dual layout, and any other count hides both and logs an
                // error.
                switch (message.itemCount) {
                    case 0:
                        hideButtonLayouts(messageView);
                        break;
                    case 1:
                        oneButtonLayout = messageView.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
                        twoButtonLayout = messageView.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
                        oneButtonLayout.setVisibility(View.VISIBLE);
                        twoButtonLayout.setVisibility(View.GONE);
                        btn_a = messageView.findViewById(R.id.com_selvedex_inappmessage_modal_button_single);
                        setupButton(dialog, btn_a, message, 0);
                        break;
                    case 2:
                        oneButtonLayout = messageView.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
                        twoButtonLayout = messageView.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
                        oneButtonLayout.setVisibility(View.GONE);
                        twoButtonLayout.setVisibility(View.VISIBLE);
                        btn_a = messageView.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first);
                        Button btn_b = messageView.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second);
                        setupButton(dialog, btn_a, message, 0);
                        setupButton(dialog, btn_b, message, 1);
                        break;
                    default:
                        hideButtonLayouts(messageView);
                        AbxLog.e("CreateInAppMessage : Invalid button number!", true);
                        break;
                }

                ImageButton closeButton = messageView.findViewById(R.id.com_selvedex_inappmessage_modal_close_button);
                // Calling dismiss also fires the dismiss listener, so onDismissed runs twice on
                // this path. The second run finds the timer already null and sends null to the
                // host again.
                closeButton.setOnClickListener(v -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    onDismissed(hostViewUpdate);
                });
                int closeButtonColorInt = Color.parseColor(message.closeButtonColor);
                // PorterDuff is used before API 29 and BlendModeColorFilter from Q on. SRC_IN
                // keeps the icon's shape and replaces its color with the configured one.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    closeButton.setColorFilter(closeButtonColorInt, PorterDuff.Mode.SRC_IN);
                }else{
                    closeButton.setColorFilter(new BlendModeColorFilter(closeButtonColorInt, BlendMode.SRC_IN));
                }

                int backgroundColorInt = Color.parseColor(message.closeButtonBorderColor);
                // The border drawable is tinted the same way, with the version split below, and is
                // then set as the close button's background.
                Drawable backgroundDrawable = messageView.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    backgroundDrawable.setColorFilter(backgroundColorInt, PorterDuff.Mode.SRC_IN);
                }else{
                    backgroundDrawable.setColorFilter(new BlendModeColorFilter(backgroundColorInt, BlendMode.SRC_IN));
                }
                closeButton.setBackgroundDrawable(backgroundDrawable);

                // Sizing runs after the content is bound and before show, so the new layout params
                // apply on the first layout pass.
                adjustModalSize(messageView, isInPortrait, activity, message);
                dialog.show();

                // The impression is recorded only when the dialog actually reports that it is
                // showing.
                if (dialog.isShowing()) {
                    HashMap<String, Object> inAppMessageInfo = new HashMap<>();
                    inAppMessageInfo.put("abx:gf:event_type", EventType.IMPRESSION.value);
                    inAppMessageInfo.put("abx:gf:campaign_id", message.messageId);

                    // Image keys are added only for non-text types and only when the bitmap for
                    // the current orientation is already loaded. A still-loading image adds no
                    // image fields.
                    if (!message.type.equals(MessageViewFactory.MessageType.TEXT.value)) {
                        if (isInPortrait && message.image != null) {
                            inAppMessageInfo.put("abx:gf:image_url", message.imagePath);
                            inAppMessageInfo.put("abx:gf:is_image_downloaded", message.isImageSet());
                            // getAllocationByteCount exists from API 19. Older versions fall back
                            // to getByteCount.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                inAppMessageInfo.put("abx:gf:image_size", message.image.getAllocationByteCount());
                            }else{
                                inAppMessageInfo.put("abx:gf:image_size", message.image.getByteCount());
                            }
                        }else if(!isInPortrait && message.secondImage != null){
                            inAppMessageInfo.put("abx:gf:image_url", message.secondImagePath);
                            inAppMessageInfo.put("abx:gf:is_image_downloaded", message.isSecondImageSet());
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                inAppMessageInfo.put("abx:gf:image_size", message.secondImage.getAllocationByteCount());
                            }else{
                                inAppMessageInfo.put("abx:gf:image_size", message.secondImage.getByteCount());
                            }
                        }
                    }
                    // Keys carry the "abx:gf:" prefix and are converted by parseValueWithDataType
                    // with FixType.PREFIX. Both long arguments are passed as 0.
                    dispatchEvent(new TrackedEvent("abx", "in_app_message_action",
                            CommonUtils.parseValueWithDataType(inAppMessageInfo, CommonUtils.FixType.PREFIX), 0L, 0L));
                }
                // The host gets the dialog whenever no exception occurred, even if isShowing
                // returned false.
                hostViewUpdate.update(dialog);
            } catch (Exception ex) {
                AbxLog.e("CreateInAppMessage : exception\n ".concat(String.valueOf(ex)), true);
            }
        });
    }

    /**
     * In portrait, width is 85% of the screen width. Text types start square and grow to 1.5 times
     * that width when the texts are tall, while image-only portrait keeps the height from the
     * layout. In landscape, height is 85% of the screen height. Width is then square for text
     * types, follows secondImage's aspect ratio for image-only, or is square when no bitmap
     * exists. Example: a 1080 px landscape height gives 918, and a 1600x900 bitmap gives a width
     * of (int)(1.7778*918) = 1632.
     */
    public static void adjustModalSize(final View messageView, boolean isInPortrait, Activity activity, InAppMessage message) {
        RelativeLayout modalLayout = messageView.findViewById(R.id.com_selvedex_inappmessage_modal);

        int displayWidth;
        int displayHeight;

        if (isInPortrait) {
            displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int layoutWidth = (int) (displayWidth * 0.85);
            modalLayout.getLayoutParams().width = layoutWidth;
            if (MessageType.IMAGE_AND_TEXT.value.equals(message.type) || MessageType.TEXT.value.equals(message.type)) {
                modalLayout.getLayoutParams().height = layoutWidth;
                TextView header = messageView.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
                TextView text = messageView.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);
                int headerHeight = 0;
                int textHeight = 0;
                // If a layout lacks a text view, its measurement throws and the remaining height
                // stays 0, so the modal keeps its square size.
                try {
                    headerHeight = measureTextHeight(header);
                    textHeight = measureTextHeight(text);
                } catch (NullPointerException nex) {
                    AbxLog.d("InAppMessage setText : ".concat(String.valueOf(nex)), true);
                }

                // Example with a 918 px width: TEXT grows once header plus body exceeds 642.6 px,
                // and IMAGE_AND_TEXT once it exceeds 550.8 px. Both grow to (int)(918*1.5) = 1377.
                if (headerHeight + textHeight > layoutWidth * 0.7 && MessageType.TEXT.value.equals(message.type)) {
                    modalLayout.getLayoutParams().height = (int) (layoutWidth * 1.5);
                } else if (headerHeight + textHeight > layoutWidth * 0.6 && MessageType.IMAGE_AND_TEXT.value.equals(message.type)) {
                    modalLayout.getLayoutParams().height = (int) (layoutWidth * 1.5);
                }
            }
        } else {
            displayHeight = activity.getResources().getDisplayMetrics().heightPixels;
            int layoutHeight = (int) (displayHeight * 0.85);
            modalLayout.getLayoutParams().height = layoutHeight;
            if (MessageType.IMAGE_AND_TEXT.value.equals(message.type) || MessageType.TEXT.value.equals(message.type)) {
                modalLayout.getLayoutParams().width = layoutHeight;
            } else if (message.secondImage != null) {
                // The float cast keeps this from being integer division, which would truncate a
                // 1600/900 ratio to 1.
                float aspectRatio = message.secondImage.getWidth() / (float) message.secondImage.getHeight();
                modalLayout.getLayoutParams().width = (int) (aspectRatio * layoutHeight);
            } else {
                modalLayout.getLayoutParams().width = layoutHeight;
            }
        }
    }

    // 이미지를 화면에 표시 및 이미지가 없음 기본 이미지 처리
    public final void showImage(final View view, boolean isPortrait, final InAppMessage message, final InAppMessageDialog dialog, final Activity activity) {
        // Portrait uses image and any other orientation uses secondImage, matching show and the
        // retry below.
        Bitmap bitmap = isPortrait ? message.image : message.secondImage;

        ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        ProgressBar progressBar = view.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar);
        ImageView defaultImageView = view.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview);
        LinearLayout defaultImageViewLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview_layout);
        FrameLayout progressBarLayout = view.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar_layout);

        // With no bitmap, only the spinner is visible. The timer runs for 9000 ms with a tick
        // every 3000 ms, so CountDownTimer polls about every three seconds until it finishes or is
        // cancelled.
        if (bitmap == null) {
            progressBarLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            imageView.setVisibility(View.GONE);
            defaultImageViewLayout.setVisibility(View.GONE);

            imageTimer = new CountDownTimer(9000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // A tick polls only while the dialog is showing, so a dismissed dialog
                    // triggers no fetch.
                    if (null != dialog && dialog.isShowing()) {
                        // The fetch runs on the dao's executor, away from the UI thread.
                        inAppManager.executor.submit(() -> {
                            // This is checked again inside the task, because a dismiss or a
                            // closing click may have cleared the timer between submit and run.
                            if (imageTimer == null) {
                                return;
                            }
                            // The key is "portrait" or "landscape" to match the bitmap being
                            // waited for. A null result leaves everything as is, so the next tick
                            // tries again.
                            HashMap imageInfo = inAppManager.getAndSaveImageInfo(message.messageId, isPortrait ? "portrait" : "landscape", true);
                            if (imageInfo != null) {
                                if (isPortrait) {
                                    // Results are written back into the message, so the posted
                                    // adjustModalSize and showImage calls below read the new
                                    // bitmap, path and flag.
                                    message.image = (Bitmap) imageInfo.get(MessageField.IMAGE_BITMAP.key);
                                    message.imagePath = (String) imageInfo.get(MessageField.IMAGE_URL.key);
                                    message.hasImage = (Boolean) imageInfo.get(MessageField.IS_DOWNLOADED.key);
                                } else {
                                    message.secondImage = (Bitmap) imageInfo.get(MessageField.IMAGE_BITMAP.key);
                                    message.secondImagePath = (String) imageInfo.get(MessageField.IMAGE_URL.key);
                                    message.hasSecondImage = (Boolean) imageInfo.get(MessageField.IS_DOWNLOADED.key);
                                }
                                // The click action is taken from the same image info, so a later
                                // image tap uses this action.
                                message.setAction((String) imageInfo.get(MessageField.CLICK_ACTION.key));

                                // Resizing here lets an image-only landscape modal take the aspect
                                // ratio of the newly loaded image.
                                // Re-entering showImage with the bitmap now set takes the display
                                // branch, and that branch cancels the timer so later ticks stop.
                                activity.runOnUiThread(() -> {
                                    adjustModalSize(view, isPortrait, activity, message);
                                    showImage(view, isPortrait, message, dialog, activity);
                                });
                                // Cancelling on the executor thread as well stops further ticks
                                // even before the posted UI task runs.
                                if (imageTimer != null) {
                                    imageTimer.cancel();
                                    imageTimer = null;
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    // After 9 seconds with no image, the placeholder replaces the spinner, but
                    // only while the dialog is still showing.
                    if (null != dialog && dialog.isShowing()) {
                        activity.runOnUiThread(() -> {
                            defaultImageViewLayout.setVisibility(View.VISIBLE);
                            progressBarLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);
                        });

                        // Tapping the placeholder re-enters showImage. With the bitmap still null,
                        // that starts a fresh 9 second poll. If the bitmap arrived meanwhile, it
                        // is displayed.
                        defaultImageView.setOnClickListener(v -> activity.runOnUiThread(() -> showImage(view, isPortrait, message, dialog, activity)));
                    }
                    this.cancel();
                }
            };
            imageTimer.start();
        } else {
            // The display branch stops any pending poll so no later tick overwrites a shown image.
            if (imageTimer != null) {
                imageTimer.cancel();
                imageTimer = null;
            }
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
            defaultImageViewLayout.setVisibility(View.GONE);

            // CENTER_CROP fills the view while keeping the bitmap's aspect ratio, cropping
            // whatever overflows.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(bitmap);

            // The image becomes clickable only when the message has an action id.
            if (message.getActionId() != null) {
                // The callback records a click event with the action id and campaign id. For the
                // four closing action types it also stops the image timer, so no retry runs after
                // the dialog closes.
                imageView.setOnClickListener(new ButtonClickListener(message.messageId, message.getActionId(),
                        message.getActionType(), message.getActionArg(), dialog, () -> {
                        HashMap<String, Object> inAppMessageInfo = new HashMap<>();
                        inAppMessageInfo.put("abx:gf:action_id", message.getActionId());
                        inAppMessageInfo.put("abx:gf:event_type", EventType.CLICK.value);
                        inAppMessageInfo.put("abx:gf:campaign_id", message.messageId);

                        dispatchEvent(new TrackedEvent("abx", "in_app_message_action",
                                CommonUtils.parseValueWithDataType(inAppMessageInfo, CommonUtils.FixType.PREFIX), 0L, 0L));

                        if (ButtonAction.CLOSE.value.equals(message.getActionType()) || ButtonAction.WEBLINK_AND_CLOSE.value.equals(message.getActionType())
                                || ButtonAction.DEEPLINK_AND_CLOSE.value.equals(message.getActionType()) || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(message.getActionType())) {
                            if (imageTimer != null) {
                                imageTimer.cancel();
                                imageTimer = null;
                            }
                        }
                    }, inAppManager));
            }
        }
    }

    /**
     * Sets the title and body text and colors. An align value other than center, right or left
     * keeps the layout's own gravity. The background color goes on the text-and-button container,
     * not on the modal border.
     */
    private static void bindTexts(final View view, InAppMessage message) {
        RelativeLayout textView = view.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);

        TextView header = view.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
        TextView text = view.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);

        header.setText(message.title);
        header.setVisibility(View.VISIBLE);
        header.setTextColor(Color.parseColor(message.titleColor));

        text.setText(message.body);
        text.setVisibility(View.VISIBLE);
        text.setTextColor(Color.parseColor(message.bodyColor));

        if (MessageViewFactory.TextAlignment.CENTER.value.equals(message.align)) {
            header.setGravity(Gravity.CENTER);
            text.setGravity(Gravity.CENTER);
        } else if (MessageViewFactory.TextAlignment.RIGHT.value.equals(message.align)) {
            header.setGravity(Gravity.RIGHT);
            text.setGravity(Gravity.RIGHT);
        } else if (MessageViewFactory.TextAlignment.LEFT.value.equals(message.align)) {
            header.setGravity(Gravity.LEFT);
            text.setGravity(Gravity.LEFT);
        }

        textView.setBackgroundColor(Color.parseColor(message.backgroundColor));
    }

    /**
     * Hides both button layouts. show uses it for zero buttons and for any count it does not
     * support.
     */
    private static void hideButtonLayouts(final View view) {
        LinearLayout singleButtonLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout twoButtonLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
        singleButtonLayout.setVisibility(View.GONE);
        twoButtonLayout.setVisibility(View.GONE);
    }

    /**
     * index selects the item (0 or 1) in each of the message's per-item getters. The stroke width
     * of 5 is in pixels, since GradientDrawable.setStroke takes pixels.
     */
    private void setupButton(InAppMessageDialog dialog, Button button, InAppMessage message, int index) {
        String text = message.getItemText(index);
        button.setText(text);
        button.setTextColor(Color.parseColor(message.getItemTextColor(index)));
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setStroke(5, Color.parseColor(message.getItemBorderColor(index)));
        shape.setColor(Color.parseColor(message.getItemBgColor(index)));

        // setBackground exists from API 16. Older versions use the equivalent
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(shape);
        } else {
            button.setBackgroundDrawable(shape);
        }

        // The click event reads the action id for the same index. Closing action types also stop
        // the image timer, as the image click does.
        button.setOnClickListener(new ButtonClickListener(message.messageId, message.getItemActionId(index),
                message.getItemActionType(index), message.getItemActionArg(index), dialog, () -> {
                HashMap<String, Object> inAppMessageInfo = new HashMap<>();
                inAppMessageInfo.put("abx:gf:event_type", EventType.CLICK.value);
                inAppMessageInfo.put("abx:gf:action_id", message.getItemActionId(index));
                inAppMessageInfo.put("abx:gf:campaign_id", message.messageId);

                dispatchEvent(new TrackedEvent("abx", "in_app_message_action",
                        CommonUtils.parseValueWithDataType(inAppMessageInfo, CommonUtils.FixType.PREFIX), 0L, 0L));

                if (ButtonAction.CLOSE.value.equals(message.getItemActionType(index)) || ButtonAction.WEBLINK_AND_CLOSE.value.equals(message.getItemActionType(index))
                        || ButtonAction.DEEPLINK_AND_CLOSE.value.equals(message.getItemActionType(index)) || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(message.getItemActionType(index))) {
                    if (imageTimer != null) {
                        imageTimer.cancel();
                        imageTimer = null;
                    }
                }
            }, inAppManager));
    }

    /**
     * Resetting isShown lets the next show call proceed. The timer is stopped so no tick fetches
     * images for a closed dialog, and the host receives null to mark that no dialog is active.
     */
    private void onDismissed(IObserver<InAppMessageDialog> hostViewUpdate) {
        InAppMessageManager.getInstance().isShown.getAndSet(false);
        if (imageTimer != null) {
            imageTimer.cancel();
            imageTimer = null;
        }
        if (hostViewUpdate != null) {
            hostViewUpdate.update(null);
        }
    }

    /**
     * Events are delivered synchronously on the caller's thread. The only observer is the
     * EventController registered in the constructor.
     */
    private void dispatchEvent(TrackedEvent event) {
        // Observers are called in the order they were added, and an exception from one stops
        // delivery to the rest.
        for (IObserver<TrackedEvent> observer : observers) {
            observer.update(event);
        }
    }

}
