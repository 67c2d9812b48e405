package io.selvedex.sdk.component;

import io.selvedex.sdk.utils.DeeplinkUtils;

/**
 * 메인 스레드에서 옵저버들에게 메시지를 전송하는 클래스입니다.
 * UI 스레드에서 실행되어야 하는 작업을 처리하기 위해 사용됩니다.
 */
public final class DeeplinkNotifyTask implements Runnable {

    // 딥링크 URL
    final String url;

    // 메인 스레드 알림 객체
    final MainThreadNotifier notifier;

    /**
     * 생성자
     *
     * @param notifier 메인 스레드 알림 객체
     * @param url 딥링크 URL
     */
    public DeeplinkNotifyTask(MainThreadNotifier notifier, String url) {
        this.notifier = notifier;
        this.url = url;
    }

    /**
     * 메인 스레드에서 옵저버들에게 메시지를 전송합니다.
     * 딥링크 URL에서 추출한 파라미터를 사용하여 옵저버들에게 알림을 전송합니다.
     */
    @Override
    public final void run() {
        // Only the "deeplink" parameter of the URL is passed on, not the whole URL.
        String event = DeeplinkUtils.getParamValue(url, "deeplink");
        MainThreadNotifier notifier = this.notifier;
        String event1 = event;

        // Delivery happens on whichever thread calls run(). Posting this task to mainHandler puts
        // it on the main thread, and the shared list is read without locking.
        for (IObserver<String> observer : notifier.observers) {
            observer.update(event1);
        }
    }
}
