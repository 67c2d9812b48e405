/*
 * Sends an erasure request built from the repository's storage as a POST, handing the response to
 * a GdprCallback.
 */
package io.selvedex.sdk.task;

import io.selvedex.sdk.repository.AppComponents;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ErasureRequest;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.provider.ErasureModelProvider;
import io.selvedex.sdk.registry.GdprCallback;
import io.selvedex.sdk.registry.RepositoryImpl;

public class GdprRequestTask {
    public AppComponents owner;

    public GdprRequestTask(AppComponents owner) {
        this.owner = owner;
    }

    public Void sendGdprRequest() {
        RepositoryImpl repository = (RepositoryImpl)owner;
        // The owner cast happens before the try, so only failures while building or sending are
        // caught and logged. The repository's component must be a ServiceContainer.
        try {
            RequestSender sender = new RequestSender<>(new GdprCallback(repository), repository.storage);
            ErasureRequest erasureRequest = new ErasureModelProvider(repository.storage).buildErasureRequest();
            sender.send(((ServiceContainer)repository.component).createApiConnection().post(erasureRequest), false);
        } catch (Exception e) {
            AbxLog.e("GDPR Request Error: ", e, true);
        }
        return null;
    }
}
