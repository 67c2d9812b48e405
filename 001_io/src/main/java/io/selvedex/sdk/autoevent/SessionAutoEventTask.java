/*
 * Ends a session when its scheduled timer fires, unless the timer fires more than 61 seconds after
 * scheduledAt.
 */
package io.selvedex.sdk.autoevent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.TrackedEvent;

import java.util.TimerTask;

public class SessionAutoEventTask extends TimerTask {
    public final long scheduledAt;
    public final TrackedEvent event;
    public final SessionTracker session;

    public SessionAutoEventTask(SessionTracker session, long scheduledAt, TrackedEvent event) {
        this.session = session;
        this.scheduledAt = scheduledAt;
        this.event = event;
    }

    @Override
    public void run() {
        // With scheduledAt 1000 and a run at 62001 the gap is 61001 ms, so the session is not
        // ended: the end-session-sent flag is set to false, the timer is cleared and
        // isEndScheduled is reset.
        if (System.currentTimeMillis() - scheduledAt > 61000L) {
            AbxLog.w("SessionAutoEventTimer is delayed", true);
            SessionTracker.updateEndSessionSent(session, false);
            session.timer = null;
            session.sessionState.isEndScheduled.set(false);
        } else {
            AbxLog.w("SessionAutoEventTimer is completed", true);
            session.timer = null;
            session.endSession(event);
        }
    }
}
