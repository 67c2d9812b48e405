/*
 * Builds a sticky banner in-app message as a dialog pinned to the top or bottom edge of an
 * activity, with an image, body text and a tap action, and reports impression and click events.
 * show inflates the layout, then on the UI thread skips the banner if the manager's shown flag is
 * set, builds the click action, styles text and window, shows the dialog and sends an impression
 * event before handing the dialog to the caller's observer. setupImage picks the portrait or
 * landscape bitmap; when it is missing it shows a progress view and retries the load through the
 * repository's executor on a countdown timer kept in the timer field. dismiss clears the shown
 * flag, cancels that timer and notifies the observer with null. Events reach every registered
 * observer through notifyObservers.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.event.ActionNotifier;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One timer field serves every show call made on the same instance, so a dismiss or a successful
 * image load stops whichever retry timer was started last.
 */
public final class StickyBannerMessageViewFactory implements MessageViewFactory {
    /**
     * Compared with the button's "align" value; any other value, including an empty one, gives
     * bottom placement.
     */
    private final String TOP_ALIGN = "top";

    /**
     * Supplies the executor and getAndSaveImageInfo used to reload a missing image, and is passed
     * on to the image click listener.
     */
    InAppMessageDao repository;
    /**
     * The constructor adds the EventController singleton, and it is the only entry this class ever
     * adds.
     */
    private List<IObserver<TrackedEvent>> observers = new ArrayList<>();

    /**
     * Set by setupImage when no bitmap is available; set back to null by a successful reload, by
     * dismiss and by closing image clicks, and the background reload checks it for null to stop
     * after cancellation.
     */
    CountDownTimer timer;

    public StickyBannerMessageViewFactory(InAppMessageDao repository) {
        observers.add(io.selvedex.sdk.configuration.EventController.getInstance());
        this.repository = repository;
    }

    @Override
    public final void show(final Activity activity, final InAppMessage inAppMessage, final IObserver<InAppMessageDialog> observer) {
        // Inflated with the activity's inflater and no parent before the work is posted to the UI
        // thread; the dialog adopts it as its content.
        final View view =
                activity.getLayoutInflater().inflate(R.layout.layout_slideup_message, null);

        activity.runOnUiThread(() -> {
            // While the shown flag is set the banner is dropped and the observer is not told; this
            // class only clears the flag, in dismiss.
            if (InAppMessageManager.getInstance().isShown.get()) {
                AbxLog.d("InAppMessage already shown", true);
                return;
            }
            try {
                /* 1. 다이얼로그를 생성한다. */
                final InAppMessageDialog dialog = new InAppMessageDialog(activity);
                dialog.setContentView(view);
                // Outside touches do not cancel the dialog; TooltipTouchListener decides what
                // happens to them instead.
                dialog.setCanceledOnTouchOutside(false);

                /* 2. 다이얼로그의 꺼짐 이벤트를 설정한다. */
                dialog.setOnCancelListener(dialogInterface -> dismiss(observer));
                // Both routes end in dismiss(observer), so the shown flag and retry timer are
                // cleared however the dialog goes away.
                dialog.setOnDismissListener(dialogInterface -> dismiss(observer));

                int orientation = activity.getResources().getConfiguration().orientation;
                // Any orientation other than portrait, including undefined, counts as landscape
                // and selects secondImage both here and in the impression event.
                boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);


                /* 3. 이미지를 세팅한다. */
                setupImage(view, isPortrait, inAppMessage, dialog, activity);

                // Kept when the action type matches none of the handled types, so tapping the
                // banner then only logs.
                Runnable buttonClick = () -> AbxLog.d("StickyBanner : unknown button action", true);

                // Click event Init
                if (ButtonAction.CLOSE.value.equals(inAppMessage.getButtonActionType())) {
                    /* 1. 닫기 버튼 */
                    buttonClick = () -> {
                        // Dismissing first fires the dismiss listener, which clears the shown flag
                        // and timer before the click event is sent.
                        dialog.dismiss();

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("abx:gf:event_type", EventType.CLICK.value);
                        map.put("abx:gf:campaign_id", inAppMessage.messageId);
                        map.put("abx:gf:action_id", inAppMessage.getButtonActionId());
                        // The event carries event type, campaign id and action id, key-prefixed by
                        // parseValueWithDataType, with 0 for both long arguments.
                        notifyObservers(new TrackedEvent("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(map, CommonUtils.FixType.PREFIX), 0L, 0L));
                        // The final true is passed as-is with the raw action id, type and
                        // argument.
                        ActionNotifier.InstanceHolder.INSTANCE.notifyAction(inAppMessage.getButtonActionId(), inAppMessage.getButtonActionType(), inAppMessage.getButtonActionArg(), true);
                    };
                } else if (ButtonAction.DEEPLINK_AND_CLOSE.value.equals(inAppMessage.getButtonActionType()) ||
                        ButtonAction.WEBLINK.value.equals(inAppMessage.getButtonActionType()) ||
                        ButtonAction.WEBLINK_AND_CLOSE.value.equals(inAppMessage.getButtonActionType())) {
                    /* 2. 딥링크 클릭 */
                    buttonClick = () -> {
                        final String url = inAppMessage.getButtonActionArg();
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("abx:gf:event_type", EventType.CLICK.value);
                        map.put("abx:gf:campaign_id", inAppMessage.messageId);
                        map.put("abx:gf:action_id", inAppMessage.getButtonActionId());
                        notifyObservers(new TrackedEvent("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(map, CommonUtils.FixType.PREFIX), 0L, 0L));

                        try {
                            // The context is the one the activity's inflater gave the view; when
                            // no app handles the intent, the failure is only logged and the notify
                            // and close steps still run.
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + url, true);
                        }
                        ActionNotifier.InstanceHolder.INSTANCE.notifyAction(inAppMessage.getButtonActionId(), inAppMessage.getButtonActionType(), inAppMessage.getButtonActionArg(), true);
                        // Plain WEBLINK keeps the banner open; DEEPLINK_AND_CLOSE and
                        // WEBLINK_AND_CLOSE close it after launching.
                        if (!ButtonAction.WEBLINK.value.equals(inAppMessage.getButtonActionType())) {
                            dialog.dismiss();
                        }
                    };
                } else {
                    // buttonClick keeps the logging default from above.
                    AbxLog.d("StickyBannerMessageViewFactory: unknown button action '" + inAppMessage.getButtonActionType() + "'", true);
                }

                // Content
                TextView textView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);
                textView.setText(inAppMessage.body);
                textView.setTextColor(Color.parseColor(inAppMessage.bodyColor));

                // setTextAlignment exists from API 17; older devices and any align value other
                // than the three keep the layout's alignment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (TextAlignment.CENTER.value.equals(inAppMessage.align)) {
                        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    } else if (TextAlignment.RIGHT.value.equals(inAppMessage.align)) {
                        // VIEW_END and VIEW_START follow layout direction, so under right-to-left
                        // layout "right" lands on the left edge.
                        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
                    } else if (TextAlignment.LEFT.value.equals(inAppMessage.align)) {
                        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
                    }
                }

                // The background colour is applied to this frame rather than to the dialog window.
                LinearLayout imageSlideUpLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_frame);
                imageSlideUpLayout.setBackgroundColor(Color.parseColor(inAppMessage.backgroundColor));

                Window window;
                WindowManager.LayoutParams params;

                /*4. Layout을 설정한다. */
                // 4-1. 레이아웃 Gravity와 애니메이션 설정
                if (TOP_ALIGN.equals(inAppMessage.button.optString("align"))) {
                    window = dialog.getWindow();
                    // The animation is written into the live attributes before they are fetched
                    // again below.
                    window.getAttributes().windowAnimations = R.style.TopSlideUpAnimation;    // 내가만든 애니메이션을 적용함

                    // 터치 리스너 설정
                    window.getDecorView().setOnTouchListener(
                            new StickyBannerMessageViewFactory.TooltipTouchListener(
                                    StickyBannerMessageViewFactory.this, dialog, observer, buttonClick
                            )
                    );

                    params = window.getAttributes();
                    params.gravity = Gravity.TOP;
                    // Clearing the dim flag leaves the activity behind the banner undimmed.
                    params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                    // Not-touch-modal lets touches outside the banner's bounds go to the activity
                    // underneath while the banner stays up.
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    // Full screen width, with height fitted to the content.
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                } else {
                    // DEFAULT : BOTTOM
                    window = dialog.getWindow();
                    // Mirrors the top branch except for the animation style and BOTTOM gravity.
                    window.getAttributes().windowAnimations = R.style.BottomSlideUpAnimation;    // 내가만든 애니메이션을 적용함

                    // 터치 리스너 설정
                    window.getDecorView().setOnTouchListener(
                            new StickyBannerMessageViewFactory.TooltipTouchListener(
                                    StickyBannerMessageViewFactory.this, dialog, observer, buttonClick
                            )
                    );

                    params = window.getAttributes();
                    params.gravity = Gravity.BOTTOM;
                    params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                }

                // 5. 팝업 다이얼로그를 보여준다.
                dialog.show();

                // If show did not leave the dialog showing, no impression is sent and the observer
                // is not updated.
                if (!dialog.isShowing()) {
                    return;
                }


                /*6. 팝업 노출 시 노티파이어 */
                // 팝업 노출
                HashMap<String, Object> map = new HashMap<>();
                // The impression always has event type and campaign id; image fields are added
                // only when the bitmap for the current orientation exists.
                map.put("abx:gf:event_type", EventType.IMPRESSION.value);
                map.put("abx:gf:campaign_id", inAppMessage.messageId);

                // null checking
                if (isPortrait) {
                    if (inAppMessage.image != null) {
                        map.put("abx:gf:image_url", inAppMessage.imagePath);
                        // Reports the stored download flag, which the reload path in setupImage
                        // overwrites on success.
                        map.put("abx:gf:is_image_downloaded", inAppMessage.isImageSet());

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // From API 19 the allocation size is reported, which can exceed
                            // getByteCount for a reused bitmap.
                            map.put("abx:gf:image_size", inAppMessage.image.getAllocationByteCount());
                        } else {
                            map.put("abx:gf:image_size", inAppMessage.image.getByteCount());
                        }
                    }
                } else {
                    if (inAppMessage.secondImage != null) {
                        map.put("abx:gf:image_url", inAppMessage.secondImagePath);
                        map.put("abx:gf:is_image_downloaded", inAppMessage.isSecondImageSet());

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            map.put("abx:gf:image_size", inAppMessage.secondImage.getAllocationByteCount());
                        } else {
                            map.put("abx:gf:image_size", inAppMessage.secondImage.getByteCount());
                        }
                    }
                }
                notifyObservers(new TrackedEvent("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(map, CommonUtils.FixType.PREFIX), 0L, 0L));

                // The observer receives the live dialog here and null later from dismiss.
                observer.update(dialog);
            } catch (NullPointerException npe) {
                // Only NullPointerException is caught; when it happens later steps are skipped and
                // the observer is not updated, even if the dialog was already shown.
                AbxLog.d("CreateInAppMessage : nullPointerException\n " + npe, true);
            }
        });
    }

    /**
     * Each call either shows the bitmap and stops the retry timer, or shows the progress view and
     * starts a new timer; it is re-entered from the reload callback and from the retry tap.
     */
    private void setupImage(final View view,
                            boolean isPortrait,
                            final InAppMessage message,
                            final InAppMessageDialog dialog,
                            final Activity activity) {
        /* 1. 이미지 세팅 */
        Bitmap bitmap = isPortrait ? message.image : message.secondImage;
        final ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
        final FrameLayout progressLayout = view.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout);
        final FrameLayout defaultImageLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout);

        if (bitmap == null) {
            progressLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageLayout.setVisibility(View.GONE);

            // With 9000 ms total and a 3000 ms interval, onTick runs at about 0, 3 and 6 seconds,
            // giving roughly three reload attempts before onFinish near 9 seconds.
            timer = new CountDownTimer(9000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks after the banner is gone start no more reloads.
                    if (dialog == null || !dialog.isShowing()) {
                        return;
                    }

                    // 이미지 다시 로드
                    repository.executor.submit(() -> {
                        // Null means a reload already succeeded or the banner was dismissed, so a
                        // task still queued does no work.
                        if (timer == null)
                            return;

                        // A null result leaves the timer running, so the next tick tries again.
                        HashMap<String, Object> map = repository.getAndSaveImageInfo(message.messageId, isPortrait ? "portrait" : "landscape", true);

                        if (map != null) {
                            if (isPortrait) {
                                // Message fields are updated on the executor thread; only the view
                                // update is posted to the UI thread.
                                message.image = (Bitmap) map.get(MessageField.IMAGE_BITMAP.key);
                                message.imagePath = (String) map.get(MessageField.IMAGE_URL.key);
                                message.hasImage = (Boolean) map.get(MessageField.IS_DOWNLOADED.key);
                            } else {
                                message.secondImage = (Bitmap) map.get(MessageField.IMAGE_BITMAP.key);
                                message.secondImagePath = (String) map.get(MessageField.IMAGE_URL.key);
                                message.hasSecondImage = (Boolean) map.get(MessageField.IS_DOWNLOADED.key);
                            }

                            // The reloaded info also replaces the message's image click action.
                            message.setAction((String) map.get(MessageField.CLICK_ACTION.key));
                            activity.runOnUiThread(() -> {
                                // With the bitmap now set, this call shows the image, wires its
                                // click and cancels the timer.
                                setupImage(view, isPortrait, message, dialog, activity);
                            });

                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    });
                }

                @Override
                public void onFinish() {
                    // All attempts failed: the default image becomes a tap-to-retry control whose
                    // click runs setupImage again and starts a fresh 9-second timer.
                    if (dialog != null && dialog.isShowing()) {
                        activity.runOnUiThread(() -> {
                            defaultImageLayout.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);
                        });
                        defaultImageLayout.setOnClickListener(
                                clickedView -> activity.runOnUiThread(() -> setupImage(view, isPortrait, message, dialog, activity))
                        );
                    }
                    // The field still points at this finished timer until dismiss, a success or
                    // the next setupImage replaces it.
                    cancel();
                }
            }.start();
            // Returning here leaves the image view without a click listener until a bitmap
            // arrives.
            return;
        }

        // A bitmap is present, so any pending retry timer is stopped and cleared.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        progressLayout.setVisibility(View.GONE);

        imageView.setVisibility(View.VISIBLE);
        defaultImageLayout.setVisibility(View.GONE);
        imageView.setImageBitmap(bitmap);

        // image click action
        if (message.getActionId() != null) {
            imageView.setOnClickListener(new MessageViewFactory.ButtonClickListener(
                    message.messageId,
                    message.getActionId(),
                    message.getActionType(),
                    message.getActionArg(),
                    dialog,
                    () -> {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("abx:gf:action_id", message.getActionId());
                        map.put("abx:gf:event_type", EventType.CLICK.value);
                        map.put("abx:gf:campaign_id", message.messageId);
                        notifyObservers(new TrackedEvent("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(map, CommonUtils.FixType.PREFIX), 0L, 0L));

                        // For the four closing action types the retry timer is also cleared, since
                        // the banner is expected to close.
                        if (ButtonAction.CLOSE.value.equals(message.getActionType()) ||
                                ButtonAction.WEBLINK_AND_CLOSE.value.equals(message.getActionType()) ||
                                ButtonAction.DEEPLINK_AND_CLOSE.value.equals(message.getActionType()) ||
                                ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.value.equals(message.getActionType())) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }, repository));
        }

    }

    /**
     * Can run more than once per banner, through the cancel and dismiss listeners and the touch
     * listener; repeats clear nothing new but send update(null) again.
     */
    final void dismiss(IObserver<InAppMessageDialog> observer) {
        // 노출 상태를 해제한다.
        InAppMessageManager.getInstance().isShown.getAndSet(false);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (observer != null) {
            observer.update(null);
        }
    }

    // 배경 레이어를 통과시키는 터치 리스너
    private static class TooltipTouchListener implements View.OnTouchListener {
        /**
         * Weak references keep the decor view's listener from holding the factory, dialog and
         * observer alive.
         */
        private final WeakReference<StickyBannerMessageViewFactory> fragmentWeakReference;

        private final WeakReference<InAppMessageDialog> dialogWeakReference;

        private final WeakReference<IObserver<InAppMessageDialog>> observerWeakReference;

        // Held strongly: the click action has no other owner, so a weak reference would let the
        // GC collect it while the banner is shown.
        private final Runnable buttonClickAction;

        private TooltipTouchListener(StickyBannerMessageViewFactory fragment,
                                     InAppMessageDialog dialog,
                                     IObserver<InAppMessageDialog> observer,
                                     Runnable buttonClick) {
            fragmentWeakReference = new WeakReference<>(fragment);
            dialogWeakReference = new WeakReference<>(dialog);
            observerWeakReference = new WeakReference<>(observer);
            buttonClickAction = buttonClick;
        }

        public boolean onTouch(View view, MotionEvent motionEvent) {
            StickyBannerMessageViewFactory fragment = fragmentWeakReference.get();
            InAppMessageDialog dialog = dialogWeakReference.get();
            IObserver<InAppMessageDialog> observer = observerWeakReference.get();
            Runnable buttonClick = buttonClickAction;

            // Once the factory or dialog has been collected, touches are passed through unhandled;
            // a null observer is accepted by dismiss.
            if (fragment == null || dialog == null) {
                return false;
            }

            // y is relative to the decor view: negative above the banner and greater than its
            // height below it.
            int y = (int) motionEvent.getY();
            int height = view.getHeight();

            // A DOWN or UP outside the banner only runs dismiss state cleanup and returns false so
            // the touch is not consumed; performClick pairs the touch handling with a click for
            // accessibility services.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && y < 0) {
                fragment.dismiss(observer);
                view.performClick();
                return false;
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && y > height) {
                fragment.dismiss(observer);
                view.performClick();
                return false;
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP && y < 0) {
                fragment.dismiss(observer);
                view.performClick();
                return false;
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP && y > height) {
                fragment.dismiss(observer);
                view.performClick();
                return false;
            }

            // 배너 영역 안에서 손을 떼면 클릭 동작을 실행한다.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && buttonClick != null) {
                // An UP inside the banner runs the action; with height 200, UP at y=150 runs it
                // while y=250 dismisses instead.
                buttonClick.run();
            }
            // DOWN, MOVE and UP inside the banner are consumed.
            return true;
        }
    }

    /**
     * Observers are called in insertion order, on the caller's thread.
     */
    private void notifyObservers(TrackedEvent message) {
        for (IObserver<TrackedEvent> observer : observers) {
            observer.update(message);
        }
    }
}
