/*
 * Declares the SDK's public operations. Almost every result comes back through a callback rather
 * than a return value: Completion with Result, Result2 with a result code, or the SelveDexRm
 * callback types. The only exception is saveUserPropertyWithoutEvent, which returns a Boolean. The
 * attribution, subscription and CI profile operations also take a DataRegistry.
 */
package io.selvedex.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.PropertyUpdateBuilder;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Result2;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Contract for the SDK's public operations. DisabledSelveDexApi implements every method, so any
 * method added here also needs a disabled behaviour there.
 */
public interface SelveDexApi {
  /**
   * The outcome is reported through result2 with a Result2.ResultCode; the disabled implementation
   * always reports FAILURE.
   */
  void initialize(Context context, String appId, String appSecret, Result2<String> result2);
  void fetchInstallReferrer();
  void saveUserProperty(PropertyUpdateBuilder property);
  /**
   * Returns a boxed Boolean; the disabled implementation returns null.
   */
  Boolean saveUserPropertyWithoutEvent(PropertyUpdateBuilder property);
  void clearUserProperty();
  void getUserId(Completion<Result<String>> completion);
  void login(String userId, Completion<Result<Response>> completion);
  void logout(Completion<Result<Response>> completion);
  void logEvent(TrackedEvent event);
  /**
   * countParam and paramsList are named here; the disabled implementation names them s2 and list
   * and ignores them.
   */
  void logSameEventWithPaging(String name, String countParam, List<JSONObject> paramsList);
  void flushAllEvents(Completion<Result<Empty>> completion);
  void runOnIdleTime();
  void onResume(Activity activity);
  void onPause();
  void deeplink(Activity activity);
  void deeplinkWithIntent(Intent intent);
  void putDataRegistry(TypedParam param);
  /**
   * The disabled implementation names the first parameter jsonStr and passes it unchanged to
   * RestartEventProvider as the body of a DELETE request.
   */
  void deleteUserData(String userId, Result2<String> onResult);
  void restartSdk(String userId, boolean isFromApplication, Result2<String> onResult);
  void fetchActionHistoryFromServer(@Nullable String userId, ActionHistoryIdType idType, List<String> namespaces, Completion<Result<List<ActionHistory>>> completion);
  void insertPushData(String data);
  /**
   * The disabled implementation receives offset and count as i and i2 and ignores both.
   */
  void getActionHistory(int offset, int count, List<String> namespaces, Completion<Result<List<ActionHistory>>> completion);
  void getAllActionHistory(List<String> namespaces, Completion<Result<List<ActionHistory>>> completion);
  /**
   * The disabled implementation names the last two parameters dataToDelete and
   * deviceTimeEpochMicro, which puts the timestamp in microseconds since the epoch.
   */
  void deleteActionHistory(@Nullable String userId, String namespace, long timestamp, Completion<Result<Empty>> completion);
  void deleteAllActionHistory(@Nullable String userId, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion);
  void clearSyncedActionHistoryInLocalDb(Completion<Result<Empty>> completion);
  void clearAllActionHistoryInLocalDb();
  void fetchInAppMessage(boolean isSilentCall, Completion<Result<Empty>> completion);
  void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion);
  /**
   * Answered with a list; the disabled implementation gives an empty one.
   */
  void getAllSelfServeInAppMessages(SelveDexRm.GetSelfServeInAppMessagesCallback selfServeInAppMessagesCallback);
  void openInAppMessage2(String messageUuid, Completion<Result<Empty>> completion);
  void deleteAllInAppMessageDbContents();
  /**
   * The disabled implementation names the first parameter applicationKey and ignores it.
   */
  void requestGetAttributionData(String placeHolder, SelveDexRm.GetAttributionDataCallback callback, DataRegistry dataRegistry);
  void getSubscriptionStatus(SelveDexRm.GetSubscriptionStatusCallback callback, DataRegistry dataRegistry);
  void setSubscriptionStatus(SubscriptionStatus subscriptionStatus, SelveDexRm.SetSubscriptionStatusCallback callback, DataRegistry dataRegistry);
  /**
   * The disabled implementation names these two parameters key and value.
   */
  void setCiProperty(String placeholder1, String placeholder2, SelveDexRm.SetCiProfileCallback callback, DataRegistry dataRegistry);
}
