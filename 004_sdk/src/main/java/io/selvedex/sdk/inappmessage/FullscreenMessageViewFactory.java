/*
 * Builds and shows a full-screen in-app message dialog from an InAppMessage, and reports
 * impression and click events as TrackedEvents to the observers list. show inflates one of two
 * layouts. Then, on the UI thread, it binds the image for the current orientation, up to two
 * buttons, optional title and body text and a tinted close button, shows the dialog and reports
 * the impression. When the bitmap is missing, bindImage polls the repository on its executor
 * through a CountDownTimer held in a field, which show's click callbacks and dismiss cancel and
 * clear. dismiss resets the manager's shared isShown flag and passes null to the caller's
 * observer.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FullscreenMessageViewFactory implements MessageViewFactory {
  /**
   * Receivers of every impression and click event built here; notifyObservers walks this list in
   * insertion order.
   */
  private List<IObserver<TrackedEvent>> observers = new ArrayList<>();
  /**
   * Supplies the executor and the image re-fetch used while polling for a missing bitmap, and is
   * handed on to each ButtonClickListener.
   */
  InAppMessageDao repository;
  /**
   * The single retry timer per factory instance, where null means no polling is running. It is
   * read and cleared both on the UI thread and inside executor jobs, and a queued re-fetch job
   * returns early once it finds null.
   */
  CountDownTimer countDownTimer;

  /**
   * Click and impression events go to the EventController instance, which is the only observer ever
   * added.
   */
  public FullscreenMessageViewFactory(InAppMessageDao repository) {
    this.observers.add(EventController.getInstance());
    this.repository = repository;
  }

  @Override
  public final void show(Activity activity, final InAppMessage inAppMessage,
                   final IObserver<InAppMessageDialog> dialogCalled) {
    // Inflation happens on the calling thread, but every view binding and the dialog itself are
    // handled inside runOnUiThread below.
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    View view;
    // The layout is chosen by comparing imageUrl against MessageType values: exactly "image"
    // selects the image-only layout, and any other string selects the layout with a text area.
    if (inAppMessage.imageUrl.equals(MessageType.IMAGE.value))
      view = layoutInflater
          .inflate(R.layout.layout_full_message_image, null);
    else view = layoutInflater
        .inflate(R.layout.layout_full_message_image_with_text, null);

    activity.runOnUiThread(() -> {
      //1) 이미 inAppMessage를 띄웠는지 확인 (이미 띄운 경우 return)
      AtomicBoolean isMessageOnScreen = InAppMessageManager.getInstance().isShown;
      // When the manager's isShown flag is already true, the message is skipped with only a debug
      // log and dialogCalled is not updated.
      if (isMessageOnScreen.get()) {
        AbxLog.d("InAppMessage already shown", true);
        return;
      }
      // Any exception from here on, such as IllegalArgumentException from Color.parseColor on a
      // malformed color string, lands in the catch below, so the dialog is never shown and
      // dialogCalled is not updated.
      try {
        InAppMessageDialog dialog = new InAppMessageDialog(activity, 16973836);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Both listeners route to dismiss. A cancel also dismisses the dialog, so dismiss can run
        // more than once per close; this is harmless because each of its steps only clears state
        // or reports null.
        dialog.setOnCancelListener((d) -> dismiss(dialogCalled));
        dialog.setOnDismissListener((d) -> dismiss(dialogCalled));

        // 2) 화면 방향에 따라 다른 이미지 출력
        boolean isPortrait = activity
            .getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT;
        // Portrait binds image and landscape binds secondImage; the same flag later decides which
        // image is described in the impression event.
        bindImage(view, isPortrait, inAppMessage, dialog, activity);

        // 3) 버튼 총 개수에 따라 버튼 정보 바인딩
        switch (inAppMessage.itemCount) {
          case 0: // 버튼 총 개수가 0개 => 버튼을 숨김
            hideButtons(view);
            break;
          case 1: // 버튼 총 개수가 1개 => 단일버튼 활성화
            LinearLayout singleContainer =
                view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
            LinearLayout dualContainer =
                view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
            dualContainer.setVisibility(View.GONE);
            singleContainer.setVisibility(View.VISIBLE);
            Button singleButton = view.findViewById(
                R.id.com_selvedex_inappmessage_fullscreen_button_single);
            setupButton(dialog, singleButton, inAppMessage, 0);
            break;
          case 2: // 버튼 총 개수가 2개 => 이중버튼 활성화
            LinearLayout singleContainer2 =
                view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
            LinearLayout dualContainer2 =
                view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
            dualContainer2.setVisibility(View.VISIBLE);
            singleContainer2.setVisibility(View.GONE);
            final Button dualButton1 =
                view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first);
            final Button dualButton2 =
                view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second);
            setupButton(dialog, dualButton1, inAppMessage, 0);
            setupButton(dialog, dualButton2, inAppMessage, 1);
            break;
          default:
            hideButtons(view);
            AbxLog.e("createInAppMessage: " + "Invalid button number!", true);
        }

        // 4) image_and_text 타입인 경우 텍스트 바인딩
        if (inAppMessage.imageUrl.equals(MessageType.IMAGE_AND_TEXT.value)) {
          RelativeLayout textContainer = view
              .findViewById(R.id.com_selvedex_inappmessage_text_layout);

          TextView titleView =
              view.findViewById(R.id.com_selvedex_inappmessage_title);
          titleView.setText(inAppMessage.title);
          titleView.setTextColor(Color.parseColor(
              inAppMessage.titleColor));

          TextView contentView =
              view.findViewById(R.id.com_selvedex_inappmessage_body);
          contentView.setText(inAppMessage.body);
          contentView.setTextColor(Color.parseColor(inAppMessage.bodyColor));

          // An align value matching none of the three constants leaves the gravity set in the
          // layout.
          if (TextAlignment.CENTER.value.equals(inAppMessage.align)) {
            titleView.setGravity(Gravity.CENTER);
            contentView.setGravity(Gravity.CENTER); // 중앙 정렬
          } else if (TextAlignment.RIGHT.value.equals(inAppMessage.align)) {
            titleView.setGravity(Gravity.RIGHT);
            contentView.setGravity(Gravity.RIGHT); // 오른쪽 정렬
          } else if (TextAlignment.LEFT.value.equals(inAppMessage.align)) {
            titleView.setGravity(Gravity.LEFT);
            contentView.setGravity(Gravity.LEFT); // 왼쪽 정렬
          }

          textContainer.setBackgroundColor(Color
              .parseColor(inAppMessage.backgroundColor));
        }

        // 5) CloseButton 정보 바인딩
        ImageButton closeButton = view
            .findViewById(R.id.com_selvedex_inappmessage_fullscreen_close_button);
        // Dialog.cancel also fires the cancel and dismiss listeners set above, so the explicit
        // dismiss call repeats work that only clears already-cleared state.
        closeButton.setOnClickListener(v -> {
          if (dialog != null) {
            dialog.cancel();
          }
          dismiss(dialogCalled);
        });

        int color = Color.parseColor(inAppMessage.closeButtonColor);

        int sdkVersion = Build.VERSION.SDK_INT;
        // BlendModeColorFilter needs API 29 (Q), so older versions use the PorterDuff SRC_IN
        // overload; both paint the icon's opaque pixels in closeButtonColor.
        if (sdkVersion < Build.VERSION_CODES.Q) {
          closeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
          closeButton.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
        }

        int borderColor = Color.parseColor(inAppMessage.closeButtonBorderColor);

        // The border drawable comes from resources and is tinted with closeButtonBorderColor the
        // same way. It is then set as the close button's background, behind the tinted icon.
        Drawable crossButtonImage = view.getResources().getDrawable(
            R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);

        if (sdkVersion < Build.VERSION_CODES.Q) {
          crossButtonImage.setColorFilter(borderColor, PorterDuff.Mode.SRC_IN);
        } else {
          crossButtonImage.setColorFilter(new BlendModeColorFilter(borderColor, BlendMode.SRC_IN));
        }

        closeButton.setBackgroundDrawable(crossButtonImage);

        // 6) Dialog 띄우기
        dialog.show();

        // 7) inAppMessage가 최종적으로 띄워졌는지 확인 후 impression notify
        if (dialog.isShowing()) {
          HashMap<String, Object> data = new HashMap<>();
          data.put("abx:gf:event_type", EventType.IMPRESSION.value);
          data.put("abx:gf:campaign_id", inAppMessage.messageId);
          if (isPortrait) {
            if (inAppMessage.image != null) {   // 없는 경우 이미지 URL 로그를 남기지 않습니다.
              data.put("abx:gf:image_url", inAppMessage.imagePath);
              data.put("abx:gf:is_image_downloaded", inAppMessage.isImageSet());
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                data.put("abx:gf:image_size", inAppMessage.image.getAllocationByteCount());
              else data.put("abx:gf:image_size", inAppMessage.image.getByteCount());
            }
          } else {
            if (inAppMessage.secondImage != null) {   // 없는 경우 이미지 URL 로그를 남기지 않습니다.
              data.put("abx:gf:image_url", inAppMessage.secondImagePath);
              data.put("abx:gf:is_image_downloaded", inAppMessage.isSecondImageSet());
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                data.put("abx:gf:image_size", inAppMessage.secondImage.getAllocationByteCount());
              else data.put("abx:gf:image_size", inAppMessage.secondImage.getByteCount());
            }
          }
          // The map is passed through parseValueWithDataType with FixType.PREFIX before the event
          // is sent, with both long arguments zero.
          notifyObservers(new TrackedEvent("abx", "in_app_message_action",
                  CommonUtils.parseValueWithDataType(data, CommonUtils.FixType.PREFIX), 0L, 0L));
        }

        // Called whether or not the dialog ended up showing; dismiss later sends null through the
        // same observer.
        dialogCalled.update(dialog);
      } catch (Exception e) {
        AbxLog.e("createInAppMessage: " + Arrays.toString(e.getStackTrace()) + "\n" + e, true);
      }
    });
  }

  /**
   * Either shows the bitmap for the current orientation or, when it is null, shows the progress
   * bar and starts the retry timer. It is called again from the retry success path and from a tap
   * on the default image, always through runOnUiThread, because it touches views and creates the
   * timer.
   */
  private void bindImage(View view, boolean isPortrait, InAppMessage inAppMessage,
                         InAppMessageDialog dialog, Activity activity) {
    ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview);
    ProgressBar progressBar = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar);
    FrameLayout progressBarLayout = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar_layout);
    ImageView defaultImageView = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview);
    LinearLayout defaultImageViewLayout = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview_layout);

    Bitmap image;
    if (isPortrait) image = inAppMessage.image;
    else image = inAppMessage.secondImage;

    // 이미지가 없는 경우 - progressBar 노출시키기
    if (image == null) {

      progressBar.setVisibility(View.VISIBLE);
      progressBarLayout.setVisibility(View.VISIBLE);
      imageView.setVisibility(View.GONE);
      defaultImageViewLayout.setVisibility(View.GONE);

      // Ticks arrive about every 3000 ms until 9000 ms have passed, the first one right after
      // start, so a missing image is re-requested a few times before onFinish falls back to the
      // default image.
      countDownTimer = new CountDownTimer(9000, 3000) {
        @Override
        public void onTick(long l) {
          // Ticks do nothing once the dialog is no longer showing; each live tick submits the
          // fetch to the repository's executor, off the UI thread.
          if (dialog != null && dialog.isShowing()) {
            //get image info
            repository.executor.submit(() -> {
              //타이머가 이미 해제된 경우 종료
              if (countDownTimer == null) return;
              // The orientation string asks the repository for the portrait or landscape image. A
              // null result means this attempt failed, and the next tick tries again.
              HashMap<String, Object> imageInfo = repository.getAndSaveImageInfo(inAppMessage.messageId,
                      ((isPortrait) ? "portrait" : "landscape"), true);
              if (imageInfo != null) {  // 리트라이 성공
                if (isPortrait) {
                  // The fetched bitmap, URL and download flag replace only the fields for the
                  // bound orientation. The click action from the same result is applied before
                  // rebinding, so the image's click listener uses it.
                  inAppMessage.image = (Bitmap) imageInfo.get(MessageField.IMAGE_BITMAP.key);
                  inAppMessage.imagePath = (String) imageInfo.get(MessageField.IMAGE_URL.key);
                  inAppMessage.hasImage = (Boolean) imageInfo.get(MessageField.IS_DOWNLOADED.key);
                } else {
                  inAppMessage.secondImage = (Bitmap) imageInfo.get(MessageField.IMAGE_BITMAP.key);
                  inAppMessage.secondImagePath = (String) imageInfo.get(MessageField.IMAGE_URL.key);
                  inAppMessage.hasSecondImage = (Boolean) imageInfo.get(MessageField.IS_DOWNLOADED.key);
                }
                inAppMessage.setAction((String) imageInfo.get(MessageField.CLICK_ACTION.key));  // 클릭 액션 갱신

                // With the image now non-null, the rebind takes the else branch, which swaps the
                // progress bar for the image and attaches the click listener.
                activity.runOnUiThread(() -> {
                  bindImage(view, isPortrait, inAppMessage, dialog, activity);  // re trial 성공 시 이미지 출력
                });

                // Clearing the field also stops jobs already queued by earlier ticks, since each
                // checks for null before fetching.
                if (countDownTimer != null) {
                  countDownTimer.cancel();
                  countDownTimer = null;
                }
              }
            });
          }
        }

        @Override
        public void onFinish() {
          if (dialog != null && dialog.isShowing()) {  // 모든 과정 실패 시 기본 이미지 출력 + 기본 이미지 클릭 이벤트 바인딩
            activity.runOnUiThread(() -> {
              defaultImageViewLayout.setVisibility(View.VISIBLE);
              progressBarLayout.setVisibility(View.GONE);
              progressBar.setVisibility(View.GONE);
              imageView.setVisibility(View.GONE);
            });

            // Tapping the default image calls bindImage again. With the image still null, this
            // shows the progress bar and starts a fresh 9-second timer for another round of
            // retries.
            defaultImageView.setOnClickListener(v -> activity.runOnUiThread(() -> {
              bindImage(view, isPortrait, inAppMessage, dialog, activity);
            }));
          }
          // The field still refers to this finished timer until dismiss or a later bindImage
          // clears or replaces it.
          cancel();
        }
      };
      countDownTimer.start();
    } else {   // 이미지가 있는 경우
      // A timer left from an earlier missing-image bind is stopped as soon as a bitmap is
      // available.
      if (countDownTimer != null) {
        countDownTimer.cancel();
        countDownTimer = null;
      }
      progressBar.setVisibility(View.GONE);
      progressBarLayout.setVisibility(View.GONE);
      imageView.setVisibility(View.VISIBLE);
      defaultImageViewLayout.setVisibility(View.GONE);

      imageView.setImageBitmap(image);
      // CENTER_CROP scales the bitmap to fill the view and crops the overflow.
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

      // The image is clickable only when the message carries an action id. The listener performs
      // the action and then runs the callback that reports a click event.
      if (inAppMessage.getActionId() != null) {
        imageView.setOnClickListener(new ButtonClickListener(inAppMessage.messageId,
            inAppMessage.getActionId(), inAppMessage.getActionType(),
            inAppMessage.getActionArg(), dialog, () -> {
          HashMap<String, Object> data = new HashMap<>();
          data.put("abx:gf:action_id", inAppMessage.getActionId());
          data.put("abx:gf:event_type", EventType.CLICK.value);
          data.put("abx:gf:campaign_id", inAppMessage.messageId);
          notifyObservers(new TrackedEvent("abx", "in_app_message_action",
                  CommonUtils
                      .parseValueWithDataType(data, CommonUtils.FixType.PREFIX), 0L, 0L));
          // For the four closing actions the retry timer is stopped as well, since the dialog is
          // going away.
          if (ButtonAction.CLOSE.value
              .equals(inAppMessage.getActionType())
              || ButtonAction.WEBLINK_AND_CLOSE.value
              .equals(inAppMessage.getActionType())
              || ButtonAction.DEEPLINK_AND_CLOSE.value
              .equals(inAppMessage.getActionType())
              || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.value
              .equals(inAppMessage.getActionType())) {
            if (countDownTimer != null) {
              countDownTimer.cancel();
              countDownTimer = null;
            }
          }
        }, repository));
      }
    }
  }

  /**
   * Used for zero buttons and for an invalid count, leaving the dialog with no action buttons.
   */
  private static void hideButtons(View view) {
    LinearLayout singleContainer =
        view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
    LinearLayout dualContainer =
        view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
    singleContainer.setVisibility(View.GONE);
    dualContainer.setVisibility(View.GONE);
  }

  /**
   * Styles one button from the item at index (0 for the single or first button, 1 for the second)
   * and wires its click to that item's action. The click callback reports a click carrying that
   * item's action id and, for closing actions, stops the retry timer.
   */
  private void setupButton(InAppMessageDialog dialog, Button button,
                           InAppMessage inAppMessage, int index) {
    button.setText(inAppMessage.getItemText(index));
    button.setTextColor(Color.parseColor(inAppMessage.getItemTextColor(index)));
    GradientDrawable buttonGradient = new GradientDrawable();
    buttonGradient.setShape(GradientDrawable.RECTANGLE);
    // The background is a rectangle with a 5-pixel border in the item's border color, filled with
    // its background color. setBackground exists from API 16, and setBackgroundDrawable covers
    // older versions.
    buttonGradient.setStroke(5, Color.parseColor(inAppMessage.getItemBorderColor(index)));
    buttonGradient.setColor(Color.parseColor(inAppMessage.getItemBgColor(index)));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      button.setBackground(buttonGradient);
    } else {
      button.setBackgroundDrawable(buttonGradient);
    }
    button.setOnClickListener(
            new ButtonClickListener(inAppMessage.messageId,
                    inAppMessage.getItemActionId(index),
                    inAppMessage.getItemActionType(index),
                    inAppMessage.getItemActionArg(index),
                    dialog, () -> {
              HashMap<String, Object> data = new HashMap<>();
              data.put("abx:gf:event_type", EventType.CLICK.value);
              data.put("abx:gf:action_id",
                      inAppMessage.getItemActionId(index));
              data.put("abx:gf:campaign_id", inAppMessage.messageId);
              notifyObservers(new TrackedEvent("abx", "in_app_message_action",
                      CommonUtils
                              .parseValueWithDataType(data, CommonUtils.FixType.PREFIX), 0L, 0L));
              if (ButtonAction.CLOSE.value
                      .equals(inAppMessage.getItemActionType(index))
                      || ButtonAction.WEBLINK_AND_CLOSE.value
                      .equals(inAppMessage.getItemActionType(
                              index))
                      || ButtonAction.DEEPLINK_AND_CLOSE.value
                      .equals(inAppMessage.getItemActionType(
                              index))
                      || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE
                      .value
                      .equals(inAppMessage.getItemActionType(
                              index))) {
                if (countDownTimer != null) {
                  countDownTimer.cancel();
                  countDownTimer = null;
                }
              }
            }, repository));
  }

  /**
   * Called from the dialog's cancel and dismiss listeners and from the close button. It sets
   * isShown to false so another message may be shown, stops and clears any retry timer, and
   * reports null to the caller's observer.
   */
  private void dismiss(IObserver<InAppMessageDialog> dialogCalled) {
    InAppMessageManager.getInstance().isShown.getAndSet(false);
    if (countDownTimer != null) countDownTimer.cancel();
    countDownTimer = null;
    if (dialogCalled != null) {
      dialogCalled.update(null);
    }
  }

  /**
   * Delivers the event synchronously on the calling thread to every observer; for both impressions
   * and clicks that is the UI thread.
   */
  private void notifyObservers(TrackedEvent event) {
    for (IObserver<TrackedEvent> anObserver : observers) {
      anObserver.update(event);
    }
  }
}
