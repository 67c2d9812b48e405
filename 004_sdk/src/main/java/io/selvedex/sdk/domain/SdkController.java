/*
 * Declares the operations an SDK service exposes for starting, pausing, resuming, stopping and
 * flushing, for queuing and saving events, for session and activity changes and for user deletion.
 * DefaultSdkInitializer hands one instance to the data provider and in-app message managers.
 */
package io.selvedex.sdk.domain;

import android.app.Activity;

import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.domain.event.Event;
import io.selvedex.sdk.domain.event.EventBuilder;

/**
 * SDK Service 사용자들의 Lifecycle을 정의해놓는 Facade 인터페이스
 */
public interface SdkController {
    void start();
    void pause();
    void resume();
    void stop();
    void flush();

    Boolean enqueueEvent(EventBuilder builder);
    void saveEvent(Event event);
    void clear();
    void reset();
    void restart();
    void setUserId(String userId);
    void forceSync();
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void onBackground();
    void onForeground();
    void deleteUser(String userId, Callback<Void> callback);
    void requestDeletion(String userId, Callback<Void> callback);
}
