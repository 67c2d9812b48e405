/*
 * When an in-app message fetch completes, logs the Result and opens the message that
 * InAppMessageManager holds for the event name messageKey. Whether a message opens depends only on
 * that lookup, not on the fetch result.
 */
package io.selvedex.sdk.registry;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.utils.CommonUtils;

public class InAppMessageCompletion implements Completion {
    public final String messageKey;

    /**
     * The repository argument is not kept.
     */
    public InAppMessageCompletion(RepositoryImpl repo, String messageKey) {
        this.messageKey = messageKey;
    }

    @Override
    public void handle(Object value) {
        // value must be a Result; a null value fails at the toString call below.
        final Result result = (Result) value;
        AbxLog.i("login->fetchInAppMessage: " + result.toString(), true);

        final DfnInAppMessage message = InAppMessageManager.getInstance().getInAppMessageByEventName(messageKey);
        if (CommonUtils.notNull(message)) {
            // The message is opened by its campaign id, with null as the second argument.
            SelveDexRm.openInAppMessage(message.getCampaignId(), null);
        }
    }
}
