/*
 * Turns the outcome of a delete request sent through RequestSender into a Result for the caller's
 * completion. A transport failure becomes DELETE_REMOTE_DB_FAIL_ERROR and a success becomes an
 * empty Success. Both paths log first and stop quietly when no completion was given, and the
 * response body and status code are ignored.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.network.RequestSender;

public class DeleteHistoryCallback implements RequestSender.Callback<Void> {

    /**
     * Null is allowed, and then both callbacks only log.
     */
    private final Completion<Result<Empty>> completion;

    public DeleteHistoryCallback(final RepositoryImpl repository,
                                 final Completion<Result<Empty>> completion) {
        this.completion = completion;
    }

    @Override
    public void onFailure(int statusCode, Void nothing) {
        AbxLog.w("deleteActionHistory connect failed!!", true);
        if (completion == null) {
            AbxLog.d("completion is null", true);
            return;
        }
        completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
    }

    @Override
    public void onSuccess(String firstResponse, int statusCode, Void nothing) {
        AbxLog.d("deleteActionHistory connect success!!", true);
        if (completion == null) {
            AbxLog.d("completion is null", true);
            return;
        }
        completion.handle(Success.empty());
    }
}
