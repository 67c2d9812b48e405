/*
 * App-wide singleton holding a Timer, the observer list notified by SdkState$1, pending and sent
 * counters, and an int state that starts as STOPPED. StateType defines the three state values:
 * IDLE 1, RUNNING 2 and STOPPED 3.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.Timer;

public final class SdkState {

    public Timer timer;
    /**
     * EventFilter's constructor adds batchers here, and SdkState$1 notifies each one in order.
     */
    ArrayList<IObserver<Void>> observers = new ArrayList<>();

    public int pendingCount = 0;
    public int sentCount = 0;
    public int state = SdkState.StateType.STOPPED;

    public static final class StateType {
        public static final int IDLE = 1;
        public static final int RUNNING = 2;
        public static final int STOPPED = 3;
        private static final int[] VALUES = new int[]{IDLE, RUNNING, STOPPED};

        public static int[] values() {
            // The array is cloned, so callers cannot change the shared VALUES.
            return (int[]) VALUES.clone();
        }
    }

    private SdkState() {
    }

    public static final class InstanceHolder {
        private static final SdkState INSTANCE = new SdkState();

        public static SdkState getInstance() {
            return INSTANCE;
        }
    }
    
}
