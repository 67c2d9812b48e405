/*
 * Request model whose path, not body, carries the lookup: getPath picks a URL template by idType,
 * fills in the two ids, and can append a sub-path and timestamp, while getJson sends only the
 * shared request info.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.EndPoints;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionHistoryRequest implements RequestModel {
    private final ActionHistoryIdType idType;
    private final String primaryId;
    private final String secondaryId;
    @Nullable
    private final String subPath;
    private final long timestamp;
    private final RequestInfo common;

    public ActionHistoryRequest(
            ActionHistoryIdType idType,
            String primaryId,
            String secondaryId,
            @Nullable String subPath,
            long timestamp,
            RequestInfo common) {
        this.idType = idType;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.subPath = subPath;
        this.timestamp = timestamp;
        this.common = common;
    }

    @Override
    public final String getPath() {
        StringBuilder path = new StringBuilder();

        // ADID selects the device template and USER_ID the user template; both receive primaryId
        // then secondaryId through String.format. A null idType matches neither branch and leaves
        // the builder empty.
        if (idType == ActionHistoryIdType.ADID) {
            path.append(String.format(
                    EndPoints.actionHistoryDeviceUrl,
                    this.primaryId,
                    this.secondaryId
            ));
        } else if (idType == ActionHistoryIdType.USER_ID) {
            path.append(String.format(
                    EndPoints.actionHistoryUserUrl,
                    this.primaryId,
                    this.secondaryId
            ));
        }

        // With subPath "x" and timestamp 123 the formatted URL gains "/x/123"; a null subPath
        // leaves it unchanged.
        if (this.subPath != null) {
            path.append("/").append(this.subPath).append("/").append(this.timestamp);
        }

        return path.toString();
    }

    @Override
    public final JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("common", this.common.getJson());
        return json;
    }
}
