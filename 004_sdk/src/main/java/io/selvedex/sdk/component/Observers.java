package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.List;

/**
 * 옵저버 패턴을 구현한 클래스입니다.
 * 문자열 메시지에 대한 옵저버를 관리하고 알림을 전송합니다.
 */
public final class Observers {

    // 옵저버 리스트
    public List<IObserver<String>> observers = new ArrayList<>();

    /**
     * 생성자 (private으로 선언되어 싱글톤 패턴 적용)
     */
    private Observers() {
    }

    /**
     * Holder 클래스
     */
    public static final class Holder {

        // Observers 인스턴스
        private static final Observers INSTANCE = new Observers();

        /**
         * Observers 인스턴스 반환
         * @return Observers 인스턴스
         */
        public static Observers getInstance() {
            // The holder idiom creates the instance on first access to Holder; JVM class
            // initialization makes that lazy and thread-safe.
            return INSTANCE;
        }
    }

    /**
     * 모든 옵저버에게 메시지 전송
     * @param event 이벤트 문자열
     */
    public final void notifyObservers(String event) {

        // The list is a plain ArrayList iterated without locking. Adding or removing observers
        // during this loop, including from inside update, throws ConcurrentModificationException.
        for (IObserver<String> observer : observers) {
            observer.update(event);
        }
    }
}
