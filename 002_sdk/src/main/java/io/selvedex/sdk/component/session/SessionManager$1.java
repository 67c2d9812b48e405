/*
 * Delayed end-of-session task: it runs only if the manager's sessionTimer is still set, then
 * clears the timer, ends the session with the captured event and saves prefs.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.domain.model.AbxEvent;

import java.util.TimerTask;

public final class SessionManager$1 extends TimerTask
{
    final AbxEvent event;
    final SessionManager manager;
    
    public SessionManager$1(final SessionManager sessionManager, final AbxEvent event) {
        this.manager = sessionManager;
        this.event = event;
    }
    
    @Override
    public final void run() {
        if (this.manager.sessionTimer != null) {
            this.manager.sessionTimer = null;
            this.manager.endSession(this.event);
            this.manager.prefs.save();
        }
    }
}
