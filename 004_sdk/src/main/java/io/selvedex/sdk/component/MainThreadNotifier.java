package io.selvedex.sdk.component;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 메인 스레드에서 옵저버들에게 메시지를 전송하는 클래스입니다.
 * UI 업데이트가 필요한 작업을 메인 스레드에서 실행할 수 있도록 합니다.
 */
public final class MainThreadNotifier {

    // 메인 스레드 핸들러
    public Handler mainHandler;

    // 옵저버 리스트
    public List<IObserver<String>> observers = new ArrayList<>();

    /**
     * 생성자 (private으로 선언되어 싱글톤 패턴 적용)
     */
    private MainThreadNotifier() {
        // A Handler on the main looper runs posted Runnables on the UI thread, whatever thread
        // posts them.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Holder 클래스
     */
    public static final class Holder {

        // MainThreadNotifier 인스턴스
        private static final MainThreadNotifier INSTANCE = new MainThreadNotifier();

        /**
         * MainThreadNotifier 인스턴스 반환
         *
         * @return MainThreadNotifier 인스턴스
         */
        public static MainThreadNotifier getInstance() {
            // The holder idiom gives lazy, thread-safe creation through class initialization, so
            // the main looper must exist when Holder is first touched.
            return INSTANCE;
        }
    }

}
