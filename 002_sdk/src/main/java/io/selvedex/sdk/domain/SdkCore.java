/*
 * Contract for the engine behind the facades; the facades pass it to commands such as
 * DeleteUserDataCommand and RestartCommand and to profile and session setup.
 */
package io.selvedex.sdk.domain;

import io.selvedex.sdk.domain.event.AbxEvent;
import io.selvedex.sdk.domain.event.UserEvent;
import io.selvedex.sdk.network.ApiConnectionManager.ResponseListener;

public interface SdkCore {
    void loadUserData();

    void loadConfig();

    Boolean isAllowed(final UserEvent userEvent);

    void applyConfig(final AbxEvent abxEvent);

    void pause();

    void resume();

    void stop();

    void startSession();

    void start();

    void deleteUserData(String appkey, ResponseListener responseListener);

    void restart(String appkey, ResponseListener responseListener);
}
