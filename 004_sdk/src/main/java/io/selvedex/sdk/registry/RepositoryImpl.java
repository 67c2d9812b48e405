/*
 * Implements the SDK controller by sending each call to components from a ComponentRegistry.
 * Events become EventModel objects for an EventBatcher, while server config, GDPR forget-me, user
 * deletion and restart go out as DeferredDeeplinkRequest calls whose callbacks update the shared
 * DataRegistry storage. In-app messages are fetched, stored through InAppMessageDao and shown on
 * the last resumed activity. A single-thread executor orders the in-app work: activity tracking,
 * per-session frequency reset, message display and storing the API response all run on it.
 * forceSync and deleteUser shut that executor down, and after that only a confirmed restart in
 * completeRestart builds a new one.
 */
package io.selvedex.sdk.registry;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import io.selvedex.sdk.core.AppStateHolder;
import io.selvedex.sdk.config.ConfigHolder;
import io.selvedex.sdk.core.builder.SelvedexEventBuilder;
import io.selvedex.sdk.core.builder.EventModelBuilder;
import io.selvedex.sdk.core.builder.InAppMessageAbrixEvent;
import io.selvedex.sdk.core.builder.InAppMessageAbrixEventBuilder;
import io.selvedex.sdk.domain.event.UserRequest;
import io.selvedex.sdk.collector.DeviceInfoCollector;
import io.selvedex.sdk.inappmessage.InAppMessage;
import io.selvedex.sdk.inappmessage.InAppMessageDialog;
import io.selvedex.sdk.inappmessage.InAppMessageDao;
import io.selvedex.sdk.inappmessage.MessageViewFactory;
import io.selvedex.sdk.core.inappmessage.MessageViewFactoryProvider;
import io.selvedex.sdk.core.network.DeferredDeeplinkClient;
import io.selvedex.sdk.core.network.DeferredDeeplinkRequest;
import io.selvedex.sdk.core.network.SocketClient;
import io.selvedex.sdk.core.network.SocketClientManager;
import io.selvedex.sdk.core.storage.DataKey;
import io.selvedex.sdk.core.storage.PreferenceEntry;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.component.EventBatcher;
import io.selvedex.sdk.component.PingScheduler;
import io.selvedex.sdk.component.ComponentRunner;
import io.selvedex.sdk.configuration.SdkConfiguration;
import io.selvedex.sdk.domain.Endpoints;
import io.selvedex.sdk.domain.SdkController;
import io.selvedex.sdk.domain.event.EventModel;
import io.selvedex.sdk.domain.event.ApiRequest;
import io.selvedex.sdk.domain.event.InAppMessageRequest;
import io.selvedex.sdk.domain.event.Event;
import io.selvedex.sdk.domain.event.EventBuilder;
import io.selvedex.sdk.domain.event.SdkControl;
import io.selvedex.sdk.domain.event.SyncState;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

@SuppressWarnings({"WeakerAccess"})
final public class RepositoryImpl implements SdkController {

  private Context context;
  private ConnectivityManager connectivityManager;
  // The Wi-Fi callback registered by stop(); it is kept so a later stop() or
  // completeDeleteUserData can unregister it before it is replaced or dropped.
  private ConnectivityManager.NetworkCallback networkCallback;
  private ComponentRegistry sdkComponent;
  // Replaced on every stop() call; the network callbacks read this field when they fire, so they
  // always use the newest scheduler.
  PingScheduler networkHandler;
  // The last resumed activity, used to show in-app messages; resume and pause updates are written
  // on the executor thread, so they stay in order with message display.
  private Activity currentActivity;
  private DeviceInfoCollector appConfig;
  DataRegistry storage;
  // Single thread, so queued in-app tasks run one at a time in submission order.
  ExecutorService executor;
  InAppMessageDao dbHelper;
  private MessageViewFactoryProvider inAppFactory;
  // Dialog handed back by a message factory in setUserId; onForeground dismisses it and clears the
  // field.
  private InAppMessageDialog inAppDialog;

  @SuppressWarnings("WeakerAccess")
  public RepositoryImpl(ComponentRegistry container) {
    sdkComponent = container;
    // If a registry lookup throws, the exception is swallowed and every field after it stays null.
    // For example, a failing getContext leaves storage set but dbHelper, executor, inAppFactory
    // and appConfig null.
    try {
      this.storage = sdkComponent.getDataRegistry();
      this.context = sdkComponent.getContext();
      this.dbHelper = new InAppMessageDao(context, storage);
      this.executor = Executors.newSingleThreadExecutor();
      this.inAppFactory = new MessageViewFactoryProvider(dbHelper);
      this.appConfig = sdkComponent.getDeviceInfoCollector();
    } catch (ComponentRegistry.ComponentException ignored) {
      // no-op
    }
  }

  @Override
  public final Boolean enqueueEvent(EventBuilder builder) {
    // A holder the lambda can write to; it stays false unless the runner actually invokes the
    // lambda.
    final AtomicBoolean applied = new AtomicBoolean(false);

    ComponentRunner.of(sdkComponent::getSession).run(
        session -> applied.getAndSet(session.applyUpdates(builder))
    );

    return applied.get();
  }

  @Override
  public final void start() {
    // Reads the stored server config into the config handler's defaults.
    ConfigHolder.S3ConfigHandler.getInstance().loadDefaults(storage);
  }

  @Override
  public final void saveEvent(final Event event) {
    // Carries the model out of the lambda; it stays null when the runner does not run it, which
    // the check below catches.
    AtomicReference<EventModel> atomicEventModel = new AtomicReference<>();

    ComponentRunner.of(sdkComponent::getSession).run(session -> {
      EventModelBuilder eventModelBuilder = new EventModelBuilder(session, storage);
      eventModelBuilder.event = event;
      EventModel eventModel = eventModelBuilder.build();
      atomicEventModel.getAndSet(eventModel);
    });

    EventModel eventModel = atomicEventModel.get();
    if (eventModel == null) {
      // this code should not run
      AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
      return;
    }

    // Events blocked by the server configuration are dropped
    if (ConfigHolder.S3ConfigHandler.getInstance().isEventBlocked(eventModel.eventName, eventModel.eventClass)) {
      return;
    }
    // The model is batched before the event's id is stored as the previous id, so blocked or
    // failed builds never update that id.
    ComponentRunner.of(sdkComponent::getEventBatcher).run(eventBatcher -> eventBatcher.addEvent(eventModel));

    //Save Event Id of current Event in local storage
    this.storage.put(
        new PreferenceEntry(
            DataKey.STRING_PREV_ID,
            event.logId,
            5,
            getClass().getName(),
            true
        )
    );

    // Flush pending events at end_session
    ComponentRunner.of(sdkComponent::getContext).run(context ->{
      // A flush needs all three conditions: the app is not in the foreground, no activity has
      // started, and the event group is exactly "end_session". An end_session event sent while the
      // app is visible is only batched, not flushed.
      if (!DeeplinkUtils.isForeground(context)){
        if (!AppStateHolder.AppState.getInstance().activityStarted.get()){
          if (event.group.equals("end_session")) {
            this.flush();
          }
        }
      }
    });

  }

  @Override
  public final void clear() {
    // Asks the batcher to attempt an upload.
    ComponentRunner.of(sdkComponent::getEventBatcher).run(EventBatcher::tryUpload);
  }

  @Override
  public final void reset() {
    // Asks the batcher to upload only if its own readiness check passes.
    ComponentRunner.of(sdkComponent::getEventBatcher).run(EventBatcher::uploadIfReady);
  }

  @Override
  public final void flush() {
    // Asks the batcher to send every pending event.
    ComponentRunner.of(sdkComponent::getEventBatcher).run(EventBatcher::flushAll);
  }

  @Override
  public final void pause() {
    // Once GDPR forget-me is set, no config is fetched and nothing is logged.
    if (AppStateHolder.AppState.getInstance().gdprForgetMe.get()) return;

    // When every SDK function is stopped, only a log line is written and no request is made.
    if (AppStateHolder.AppState.getInstance().allStopped.get()) {
      AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
    } else {
      AbxLog.d("Trying to get application settings..", false);
      AbxLog.d("requestAppConfig API called!", true);

      try {
        // On success the downloaded config is applied before loadDefaults runs, so the defaults
        // are rebuilt from the new config; on failure the stored config is left as it was.
        DeferredDeeplinkRequest dr = new DeferredDeeplinkRequest(new DeferredDeeplinkRequest.DeeplinkCallback() {
          @Override
          @SuppressWarnings("WeakerAccess")
          public void onSuccess(String result, int statusCode) {
            AbxLog.d("App-Config : connectSuccess ! : " + result, true);
            ConfigHolder.S3ConfigHandler.getInstance().applyServerConfig(result, storage);
            ConfigHolder.S3ConfigHandler.getInstance().loadDefaults(storage);
          }

          @Override
          public void onFailure(int responseCode) {
            AbxLog.w("AppSyncConfig Failed : Can not get S3 config.json file....  responseCode : " + responseCode,
                true);
          }
        });

        String appKey = storage.getString(DataKey.STRING_APPKEY, null);
        // The config endpoint is a format template filled with the stored app key.
        String configUrl = String.format(Endpoints.configUrl, appKey);
        DeferredDeeplinkClient client = new DeferredDeeplinkClient(storage, context);
        client.url = configUrl;
        client.method = DeferredDeeplinkClient.HttpMethod.GET;
        dr.connect(client);
      } catch (Exception ex) {
        AbxLog.e("API Error: " + ex.getMessage(), false);
      }
    }
  }

  @Override
  public final void resume() {

    try {
      // Sends the GDPR forget-me request. Both outcomes set LONG_GDPR_FORGETME to 1; only the
      // server-sync flag differs, 1 on success and 0 on failure, so an unsynced forget-me stays
      // recorded.
      DeferredDeeplinkRequest dr = new DeferredDeeplinkRequest(new DeferredDeeplinkRequest.DeeplinkCallback() {
        @Override
        @SuppressWarnings("WeakerAccess")
        public void onSuccess(String result, int statusCode) {
          AbxLog.d("GDPR connect success!!", true);
          storage.put(
              new PreferenceEntry(
                  DataKey.LONG_GDPR_FORGETME,
                  1L,
                  5,
                  getClass().getName(),
                  true
              )
          );
          storage.put(
              new PreferenceEntry(
                  DataKey.LONG_GDPR_FORGETME_SERVER_SYNC,
                  1L,
                  5,
                  getClass().getName(),
                  true
              )
          );

          // Only the success path marks the forget-me as synced in memory.
          AppStateHolder.AppState.getInstance().gdprForgetMeSynced.getAndSet(true);
        }

        @Override
        public void onFailure(int responseCode) {
          AbxLog.d("GDPR connect failed!! responseCode : " + responseCode, true);
          storage.put(
              new PreferenceEntry(
                  DataKey.LONG_GDPR_FORGETME,
                  1L,
                  5,
                  getClass().getName(),
                  true
              )
          );
          storage.put(
              new PreferenceEntry(
                  DataKey.LONG_GDPR_FORGETME_SERVER_SYNC,
                  0L,
                  5,
                  getClass().getName(),
                  true
              )
          );
        }
      });
      SelvedexEventBuilder builder = new SelvedexEventBuilder(storage);
      ApiRequest request = builder.build();
      DeferredDeeplinkClient client = new DeferredDeeplinkClient(storage, context);
      client = client.withRequest(request);
      dr.connect(client);
    } catch (Exception ex) {
      AbxLog.e("API Error: " + ex.getMessage(), false);
      AbxLog.e("GDPR Request Error: " + ex.getMessage(), true);
    }

    // Set whatever the request outcome, after connect returns; from here pause() returns early.
    // save() persists the flags written above.
    AppStateHolder.AppState.getInstance().gdprForgetMe.getAndSet(true);
    storage.save();
   }

  @Override
  public final void stop() {
    // Network callbacks need API 21 or newer; on older devices this method does nothing.
    if (Build.VERSION.SDK_INT >= 21) {
      networkHandler = new PingScheduler(storage);

      connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Removes the callback from an earlier call, so repeated calls never leave two callbacks
      // firing for the same network.
      if (networkCallback != null) {
        connectivityManager.unregisterNetworkCallback(networkCallback);
      }
      networkCallback = null;

      // Only networks with Wi-Fi transport trigger the callback.
      NetworkRequest.Builder builder = new NetworkRequest.Builder();
      builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
      NetworkRequest networkRequest = builder.build();

      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          super.onAvailable(network);
          PingScheduler scheduler = networkHandler;
          // A blocked SDK state skips the socket connection completely.
          if (SdkConfiguration.getInstance().isBlocked()) {
            AbxLog.d("SKB:: Cannot connect due to gdpr setting || DRState. Cancel repeat.", true);
            return;
          }
          AbxLog.d("SKB:: Wifi is connected!", true);
          // Falls back to a fixed default address string when the server config has not stored
          // one.
          String ipPort = scheduler.storage.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
          SocketClient socketClient = new SocketClient(ipPort, scheduler.buildPayload());
          SocketClientManager socketClientManager = scheduler.socketClientManager;
          // The pause state is checked after the client and payload are built, but before any
          // connection is opened.
          if (AppStateHolder.AppState.getInstance().paused.get()) {
            AbxLog.d("SocketClientManager :: Skip request due to pause state", true);
            return;
          }
          socketClient.connect();
          // Only status 200 or 201 counts as success; for example, 204 or 500 reports onFailure to
          // the manager's listener.
          if (socketClient.responseCode != 200 && socketClient.responseCode != 201) {
            socketClientManager.listener.onFailure();
            return;
          }
          socketClientManager.listener.onSuccess();
        }

        @Override
        public void onLost(Network network) {
          super.onLost(network);
          PingScheduler scheduler = networkHandler;
          AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
          // Losing Wi-Fi cancels the scheduler's repeating work.
          scheduler.cancel();
        }
      };
      connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }
  }

  @Override
  public final void restart() {
    // Runs only while the executor accepts tasks; after forceSync or deleteUser this is a no-op.
    if (executor != null && !executor.isShutdown()) {
      executor.submit(() -> {
        SQLiteDatabase writeDB = dbHelper.dbHelper.getWritableDatabase();

        ContentValues resetCurrentPerSessionCV = new ContentValues();
        resetCurrentPerSessionCV.put("CurrentFrequencyCapPerSession", 0);

        // The null where-clause resets the per-session count for every campaign row. A result of
        // -1 is logged as failure, and any other count, including 0 for an empty table, is logged
        // as success.
        if (writeDB.update("CurrentFrequency", resetCurrentPerSessionCV, null, null) == -1) {
          AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession Fail!", true);
        } else {
          AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession SUCCESS", true);
        }
      });
    }
  }

  @Override
  public final void setUserId(String userId) {

    // In-app messages run only when the server config flag is exactly 1; a missing key reads as -1
    // and stops here.
    if (storage.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1) != 1L)
      return;

    if (executor == null || executor.isShutdown())
      return;

    // Checked on the calling thread to skip queuing useless work.
    if (currentActivity == null || currentActivity.isFinishing()) {
      AbxLog.d("InAppMessage:: Can't use current activity!", true);
      return;
    }
    executor.submit(() -> {

      // Checked again on the executor, because a pause task queued earlier may have cleared the
      // activity before this task runs.
      if (currentActivity == null || currentActivity.isFinishing()) {
        AbxLog.d("InAppMessage:: Can't use current activity!", true);
        return;
      }

      //In app message is already shown at this session
      if (AppStateHolder.AppState.getInstance().inAppMessageShown.get()) {
        AbxLog.d("InAppMessage already shown", true);
        return;
      }

      try {
        int orientation = currentActivity.getResources().getConfiguration().orientation;
        // Square or undefined orientations count as landscape, because only ORIENTATION_PORTRAIT
        // gives true.
        boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

        // The DAO picks the message for this user id and orientation; null means there is nothing
        // to show.
        InAppMessage validInAppMessage = dbHelper.getValidInAppMessage(userId, isPortrait);

        if (validInAppMessage != null) {
          MessageViewFactoryProvider messageFactory = inAppFactory;
          MessageViewFactory factory = null;
          // Each supported type string maps to one factory from the provider built in the
          // constructor.
          switch (validInAppMessage.type) {
            case "modal": {
              factory = messageFactory.modalFactory;
              break;
            }
            case "sticky_banner": {
              factory = messageFactory.stickyBannerFactory;
              break;
            }
            case "full_screen": {
              factory = messageFactory.fullScreenFactory;
              break;
            }
            default:
              AbxLog.w("Invalid in app message type. Cannot get factory.", true);

          }

          // The shown dialog is kept so onForeground can dismiss it later.
          factory.show(currentActivity, validInAppMessage, (dialog) -> {
            inAppDialog = dialog;
          });
        }

      } catch (NullPointerException e) {
        AbxLog.e("triggerInAppMessage: nullpointerException" + Arrays.toString(e.getStackTrace()), true);
      }

    });

  }

  @Override
  public final void forceSync() {

    // shutdown() rejects new tasks but lets queued ones finish. Every submitting method checks
    // isShutdown first, so in-app work stops after this call.
    if (executor != null) {
      executor.shutdown();
    }

    // The writable database handle is obtained only so it can be closed.
    SQLiteDatabase db = dbHelper.dbHelper.getWritableDatabase();
    db.close();

  }

  @Override
  public final void onForeground() {
    // Dismisses the dialog only if it is still visible, but clears the reference either way.
    if (inAppDialog != null) {
      if (inAppDialog.isShowing())
        inAppDialog.dismiss();
      inAppDialog = null;
    }
  }

  @Override
  public final void onActivityResumed(Activity activity) {
    if (executor != null && !executor.isShutdown()) {
      // Queued rather than assigned directly, so the activity change happens in order with in-app
      // tasks already waiting.
      executor.submit(() -> {
        currentActivity = activity;
      });
    }
  }

  @Override
  public final void onActivityPaused(Activity activity) {
    if (executor != null && !executor.isShutdown()) {
      executor.submit(() -> {
        // Cleared only when the paused activity is the current one. For example, if B resumes and
        // A's pause runs afterwards, currentActivity stays B.
        if (currentActivity == activity) {
          currentActivity = null;
        }
      });
    }
  }

  @Override
  public final void onBackground() {
    // The same server flag gate as setUserId: no request unless the flag is exactly 1.
    if (storage.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1) != 1L)
      return;

    AbxLog.d("inAppMessageApiConnection start ::: ", true);

    try {
      DeferredDeeplinkRequest dr = new DeferredDeeplinkRequest(new DeferredDeeplinkRequest.DeeplinkCallback() {
        @Override
        @SuppressWarnings("WeakerAccess")
        public void onSuccess(String result, int statusCode) {
          AbxLog.d("Terminated inAppMessageApiConnection", true);
          AbxLog.d("inAppMessageApiConnection connectSuccess !! response: " + result,
              true);

          // The executor may have been shut down while the request was in flight, and then the
          // response is dropped.
          if (executor == null || executor.isShutdown()) {
            return;
          }
          executor.submit(() -> {
            try {
              // The response is stored on the executor, so it does not overlap message lookups in
              // setUserId.
              dbHelper.insertApiResponse(result);
            } catch (JSONException e) {
              AbxLog.d("inserApiResponse2Table jsonerror : " + e, true);
            }
          });

        }

        @Override
        public void onFailure(int responseCode) {
          AbxLog.d("Terminated inAppMessageApiConnection", true);
          AbxLog.d("inAppMessageApiConnection connectFail !! ", true);

        }
      });


      // The builder only supplies storage, context and the device collector to the event below.
      InAppMessageAbrixEventBuilder builder = new InAppMessageAbrixEventBuilder(storage, context, appConfig);

      InAppMessageAbrixEvent inAppMessageEvent =
          new InAppMessageAbrixEvent(builder.storage, builder.context, builder.deviceInfoCollector);
      InAppMessageRequest inAppMessageRequest;

      // The stored checksum is sent with the event body; an empty string is used when none has
      // been stored.
      inAppMessageRequest = new InAppMessageRequest(inAppMessageEvent.build(),
          builder.storage.getString(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, ""));

      // toString(4) pretty-prints with four-space indents and can throw JSONException, which the
      // catch below handles.
      AbxLog.d("inAppMessageRequest: " + inAppMessageRequest.getBody().toString(4), true);
      AbxLog.d("inAppMessageRequest: " + inAppMessageRequest.getUrl(), true);

      DeferredDeeplinkClient client = new DeferredDeeplinkClient(storage, context).withRequest(inAppMessageRequest);

      // Without a running executor the request is built but never sent.
      if (executor == null || executor.isShutdown()) {
        return;
      }
      // The network call itself runs on the executor thread.
      executor.submit(() -> {
        dr.connect(client);
      });

    } catch (JSONException e) {
      AbxLog.e("inAppMessageApiConnection Request Error: " + e.getMessage(), true);
    }
  }


  @Override
  public final void deleteUser(String userId, Callback<Void> callback) {

    // Drop the in-app message data and the cached images
    InAppMessageDao inAppMessageDao = dbHelper;
    // Stops the DAO's own executor first, discarding its queued tasks before its tables and files
    // are removed.
    inAppMessageDao.executor.shutdownNow();
    Queue<String> imagePaths = null;
    try {
      // Failure here is treated as an already deleted database. imagePaths then stays null, so no
      // files are deleted and no tables are dropped.
      Cursor cursor = inAppMessageDao.dbHelper.getReadableDatabase()
          .query("Image", new String[]{"ImagePathString"}, null, null, null, null, null);
      Queue<String> paths = new ConcurrentLinkedQueue<>();
      while (cursor.moveToNext()) {
        paths.add(cursor.getString(cursor.getColumnIndex("ImagePathString")));
      }
      cursor.close();
      imagePaths = paths;
    } catch (Exception e) {
      AbxLog.d("InAppMessage DB is already deleted", true);
    }
    if (imagePaths != null) {
      // Each path is taken off the queue and its image file deleted until the queue is empty.
      while (!imagePaths.isEmpty()) {
        String imagePath = imagePaths.poll();
        InAppMessageDao.deleteImageFile(inAppMessageDao.context, imagePath);
      }
      SQLiteDatabase db = inAppMessageDao.dbHelper.getWritableDatabase();
      // Tables are dropped rather than emptied; completeRestart recreates them with CREATE TABLE
      // IF NOT EXISTS.
      db.execSQL("DROP TABLE IF EXISTS InAppMessage");
      db.execSQL("DROP TABLE IF EXISTS Triggers");
      db.execSQL("DROP TABLE IF EXISTS AvailableTime");
      db.execSQL("DROP TABLE IF EXISTS CurrentFrequency");
      db.execSQL("DROP TABLE IF EXISTS Image");
      AbxLog.d("InAppMessage Database is deleted", true);
    }

    if (executor != null) {
      // shutdownNow also interrupts running work, so in-app tasks stop and later submissions are
      // skipped until completeRestart builds a new executor.
      executor.shutdownNow();
    }
    currentActivity = null;

    try {
      DeferredDeeplinkRequest dr = new DeferredDeeplinkRequest(new DeferredDeeplinkRequest.DeeplinkCallback() {
        @Override
        @SuppressWarnings("WeakerAccess")
        public void onSuccess(String result, int statusCode) {
          AbxLog.d("Delete User Data API connect success!!", true);
          // Local state is wiped before the caller's callback runs, on success and on failure
          // alike.
          completeDeleteUserData(true);
          callback.onSuccess(null);
        }

        @Override
        public void onFailure(int responseCode) {
          AbxLog.w("Delete User Data API connect failed!! responseCode : " + responseCode, true);
          completeDeleteUserData(false);
          callback.onFailure(null);
        }
      });
      // The server request carries the DELETE action for this user id.
      UserRequest request = new UserRequest(sdkComponent, userId, SdkControl.Action.DELETE);
      ApiRequest payload = request.build();
      DeferredDeeplinkClient client = new DeferredDeeplinkClient(storage, context);
      client = client.withRequest(payload);
      dr.connect(client);
    } catch (Exception ex) {
      AbxLog.e("Delete API Request Error: " + ex.getMessage(), true);
    }

  }

  public final void completeDeleteUserData(boolean isServerSynced) {
    // A failed retry while already DELETE_PENDING changes nothing. Every other case, including a
    // first failure, wipes local data.
    if (DeeplinkUtils.getSyncState(storage) == SyncState.DELETE_PENDING && !isServerSynced) {
      AbxLog.e("Delete API failed again!", true);
    } else {
      // Both keys are read before the wipe so they can be written back afterwards.
      final String appKey = storage.getString(DataKey.STRING_APPKEY, null);
      final String secretKey = storage.getString(DataKey.STRING_SECRETKEY, null);

      // Swaps in empty maps and clears the preference store, dropping every stored value,
      // including the keys saved above.
      storage.dataMap = new ConcurrentHashMap<>();
      storage.pendingMap = new HashMap<>();
      storage.preferenceStore.clear();

      // Unregisters the Wi-Fi callback, so no socket pings run after deletion.
      if (Build.VERSION.SDK_INT >= 21) {
        connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkCallback != null) {
          connectivityManager.unregisterNetworkCallback(networkCallback);
          networkCallback = null;
        }
      }

      // Marks the SDK as stopped whatever the server result.
      storage.put(
          new PreferenceEntry(
              DataKey.BOOLEAN_IS_SDK_STOPPED,
              true,
              5,
              getClass().getName(),
              true
          )
      );

      // Records whether the server confirmed the deletion; false means it is still unsynced.
      storage.put(
          new PreferenceEntry(
              DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC,
              isServerSynced,
              5,
              getClass().getName(),
              true
          )
      );

      // Restores the app key and secret key, so later requests can still be built.
      storage.put(
          new PreferenceEntry(
              DataKey.STRING_APPKEY,
              appKey,
              5,
              getClass().getName(),
              true
          )
      );

      storage.put(
          new PreferenceEntry(
              DataKey.STRING_SECRETKEY,
              secretKey,
              5,
              getClass().getName(),
              true
          )
      );

      // Persists the wiped store with only the four entries above.
      storage.save();
    }
  }

  @Override
  public final void requestDeletion(String userId, Callback<Void> callback) {
    // Sends the restart request. Both outcomes call completeRestart before the caller's callback,
    // and a failure reports null to onFailure.
    DeferredDeeplinkRequest dr = new DeferredDeeplinkRequest(new DeferredDeeplinkRequest.DeeplinkCallback() {
      @Override
      @SuppressWarnings("WeakerAccess")
      public void onSuccess(String result, int statusCode) {
        AbxLog.d("Restart SDK API connect success!!", true);
        completeRestart(true);
        callback.onSuccess(null);
      }

      @Override
      public void onFailure(int responseCode) {
        AbxLog.w("Restart SDK API connect failed!! responseCode : " + responseCode, true);
        completeRestart(false);
        callback.onFailure(null);
      }
    });
    // Built first as the INITIALIZE request used by the retry and default branches.
    UserRequest request = new UserRequest(sdkComponent, userId, SdkControl.Action.INITIALIZE);
    ApiRequest apiRequest;

    // ACTIVE sends a RESTART action, RESTART_PENDING resends INITIALIZE through buildRetry, and
    // any other state sends a fresh INITIALIZE.
    if (DeeplinkUtils.getSyncState(storage) == SyncState.ACTIVE) {
      apiRequest = new UserRequest(sdkComponent, userId, SdkControl.Action.RESTART).build();
    } else if (DeeplinkUtils.getSyncState(storage) == SyncState.RESTART_PENDING) {
      apiRequest = request.buildRetry();
    } else {
      apiRequest = request.build();
    }

    try {
      DeferredDeeplinkClient client = new DeferredDeeplinkClient(storage, context);
      client = client.withRequest(apiRequest);
      // Unlike the other requests in this class, this one is sent with connectAsync.
      dr.connectAsync(client);
    } catch (Exception ex) {
      AbxLog.e("Restart API Request Error: " + ex.getMessage(), true);
    }

  }

  public final void completeRestart(boolean isServerSynced) {
    // A failed retry while already RESTART_PENDING changes nothing.
    if (DeeplinkUtils.getSyncState(storage) == SyncState.RESTART_PENDING && !isServerSynced) {
      AbxLog.e("Initialize restart failed again!", true);
    } else {
      // An already active SDK only logs; nothing is written or saved.
      if (DeeplinkUtils.getSyncState(storage) == SyncState.ACTIVE) {
        AbxLog.d("Duplicated restart completed!", true);
      } else {

        storage.put(
            new PreferenceEntry(
                DataKey.BOOLEAN_IS_SDK_STOPPED,
                false,
                5,
                getClass().getName(),
                true
            )
        );
        // Stores the inverse of the server result. A confirmed restart writes false, and a failed
        // one writes true.
        storage.put(
            new PreferenceEntry(
                DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC,
                !isServerSynced,
                5,
                getClass().getName(),
                true
            )
        );
        // The state is read again after the two writes above. Only a confirmed restart from
        // RESTART_PENDING rebuilds what deleteUser tore down.
        if (DeeplinkUtils.getSyncState(storage) == SyncState.RESTART_PENDING &&
            isServerSynced) {

          // Clears the stored restart event time.
          storage.put(
              new PreferenceEntry(
                  DataKey.STRING_INIT_RESTART_EVENT_DATETIME,
                  null,
                  5,
                  getClass().getName(),
                  true
              )
          );

          //Recreate the in-app message executor and tables
          dbHelper.executor = Executors.newSingleThreadExecutor();
          // Recreates all five tables that deleteUser drops. IF NOT EXISTS leaves any table that
          // still exists, and its rows, as it is.
          SQLiteDatabase db = dbHelper.dbHelper.getWritableDatabase();
          db.execSQL("CREATE TABLE IF NOT EXISTS InAppMessage ("
              + "CampaignId TEXT UNIQUE,"
              + "PortraitAvailable INT,"
              + "LandscapeAvailable INT,"
              + "ExternalAttr TEXT,"
              + "TimezoneOffset INT,"
              + "TimezoneType TEXT,"
              + "Type TEXT,"
              + "Layout TEXT,"
              + "html TEXT,"
              + "BgStyleBgColor TEXT,"
              + "BgStyleOverlayColor TEXT,"
              + "ContentsText TEXT,"
              + "ContentsButtons TEXT,"
              + "DefaultCloseButtonColor TEXT,"
              + "DefaultCloseButtonBgColor TEXT,"
              + "StickyBannerOption TEXT,"
              + "FrequencyCapPerSession INT,"
              + "FrequencyCapPerUser INT,"
              + "FrequencyCapForPeriodInMinutes INT,"
              + "FrequencyCapForPeriodPerPeriod INT,"
              + "StartDateTime INT,"
              + "EndDateTime INT,"
              + "LastUpdatedTime INT,"
              + "UnavailableDay TEXT,"
              + "UnavailableTime INT"
              + ")");

          db.execSQL("CREATE TABLE IF NOT EXISTS Triggers ("
              + "CampaignId TEXT,"
              + "Type TEXT,"
              + "EventName TEXT, "
              + "Priority INT"
              + ")");

          db.execSQL("CREATE TABLE IF NOT EXISTS AvailableTime ("
              + "CampaignId TEXT,"
              + "Day TEXT,"
              + "StartMin INT,"
              + "EndMin INT"
              + ")");

          db.execSQL("CREATE TABLE IF NOT EXISTS CurrentFrequency ("
              + "CampaignId TEXT UNIQUE,"
              + "CurrentFrequencyCapPerSession INT,"
              + "CurrentFrequencyCapPerUser INT, "
              + "FrequencyLastGroupStartTime INT, "
              + "FrequencyLastGroupCount INT"
              + ")");

          db.execSQL("CREATE TABLE IF NOT EXISTS Image ("
              + "CampaignId TEXT,"
              + "Orientation TEXT,"
              + "Url TEXT,"
              + "ImagePathString TEXT,"
              + "ClickAction TEXT,"
              + "IsFirstShow INT"
              + ")");

          AbxLog.d("InAppMessage Database is created", true);
          // A fresh executor lets the in-app methods accept work again after the shutdownNow in
          // deleteUser.
          this.executor = Executors.newSingleThreadExecutor();
        }
        // Saves the stopped and server-sync flags, plus any cleared restart time, for every
        // restart that reaches this branch.
        storage.save();
      }
    }
  }
}
