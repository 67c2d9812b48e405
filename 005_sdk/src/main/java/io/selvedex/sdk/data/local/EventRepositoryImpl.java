/*
 * Builds full event payloads from partial events and local-store data, then sends them through a
 * filter into a batcher that drains a shared queue, either on a timer or once enough events have
 * queued. It also checks and applies user-property changes, saving a snapshot after each one and a
 * new snapshot id when anything changed. Its app-config and GDPR requests write their callback
 * results back into the local store and the shared SDK status. The constructor must build the
 * queue, batcher and filter in order, because the methods that send, schedule or flush events use
 * those objects.
 */
package io.selvedex.sdk.data.local;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import io.selvedex.sdk.data.SdkConstants;
import io.selvedex.sdk.data.SdkStatus;
import io.selvedex.sdk.data.core.EventCategorizer;
import io.selvedex.sdk.data.core.SessionManager;
import io.selvedex.sdk.data.entity.DataEntry;
import io.selvedex.sdk.data.entity.DataKeys;
import io.selvedex.sdk.data.modelprovider.EventModelProvider;
import io.selvedex.sdk.data.modelprovider.GdprModelProvider;
import io.selvedex.sdk.data.network.ApiConnection;
import io.selvedex.sdk.data.network.ApiRequest;
import io.selvedex.sdk.data.network.SocketConnection;
import io.selvedex.sdk.data.network.SocketResultHandler;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.EventBatcher;
import io.selvedex.sdk.component.EventFilter;
import io.selvedex.sdk.component.Logger;
import io.selvedex.sdk.component.PackageQueue;
import io.selvedex.sdk.component.PackageQueue$1;
import io.selvedex.sdk.component.SdkState;
import io.selvedex.sdk.component.SdkState$1;
import io.selvedex.sdk.component.SdkState$2;
import io.selvedex.sdk.component.SocketClientManager;
import io.selvedex.sdk.component.Storage;
import io.selvedex.sdk.domain.DomainEvents;
import io.selvedex.sdk.domain.EventRepository;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.EventPayload;
import io.selvedex.sdk.domain.model.GdprModel;
import io.selvedex.sdk.domain.model.UserPropertyModel;
import io.selvedex.sdk.domain.model.UserPropertyUpdate;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.ContextUtils;

import java.util.Queue;
import java.util.Timer;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * 이벤트 페이로드를 '발송' 하는 중추적 로직을 수행합니다.
 */
public final class EventRepositoryImpl implements EventRepository {
	private Storage config;
	/**
	 * Takes each outgoing payload: its categorizer picks a category and its batcher stores the
	 * payload; the static isFiltered check runs before either is used.
	 */
	private EventFilter eventUploader;

	LocalStore storage;
	SocketClientManager socketManager;

	private Context context;
	private Logger logger;
	private SessionManager session;
	private UserPropertyManager userPropertyManager;

	/**
	 * eventQueue and eventFlusher sit on the same event store and local store, and the filter is
	 * built around this batcher, so flushEvents and the end-session flush act on the queue that
	 * sendSessionEvent feeds.
	 */
	private EventBatcher eventFlusher;
	private PackageQueue eventQueue;

	/**
	 * Set only by registerWifiCallback and only on API 21 and above; they stay null otherwise.
	 */
	private ConnectivityManager connectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;

	public EventRepositoryImpl(Storage configuration) {
		this.config = configuration;
		this.logger = configuration.getLogger();

		// If a StorageException or BatchException is thrown, the fields after the throwing call
		// are left null, and only the storage failure is logged.
		try {
			this.session = configuration.getSession();
			this.userPropertyManager = configuration.getUserPropertyManager();

			this.storage = this.config.getLocalStore();
			this.context = this.config.getContext();

			this.eventQueue = new PackageQueue(this.config.getEventStore(), this.storage);
			this.eventFlusher = new EventBatcher(this.eventQueue);
			this.eventUploader = new EventFilter(new EventCategorizer(), this.eventFlusher);

		} catch (Storage.StorageException e) {
			this.logger.error("RepositoryImpl : 컴포넌트를 만들지 못했습니다.");
		} catch (EventBatcher.BatchException e) {
			return;
		}
	}
	
	@Override
	public final void processUserProperties(UserPropertyUpdate userPropertyUpdate) {
		// 유저 프로퍼티 키를 검증한 뒤, 통과한 항목만 반영합니다.
		UserPropertyManager manager = this.userPropertyManager;
		// Tracks whether any set or remove actually changed the map, so a new snapshot id is
		// issued only once per call, not once per command.
		boolean changed = false;
		Queue commands = userPropertyUpdate.commands;
		// poll removes each command, so the update's queue is empty when this method returns.
		while (!commands.isEmpty()) {
			UserPropertyUpdate.Command command = (UserPropertyUpdate.Command) commands.poll();
			boolean valid;
			// Null or empty keys are rejected here, so the pattern below, which would also match
			// an empty string, never sees one.
			if (CommonUtils.isNullOrEmpty(command.key)) {
				manager.logger.warning(String.format("UserProperty Key \uc5d0\ub294 \ube48\uac12\uc774\ub098 null\uc744 \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ud638\ucd9c\uc740 \ubb34\uc2dc\ub429\ub2c8\ub2e4. Input key : %s",
						command.key));
				valid = false;
			} else {
				// A dash is replaced, not rejected: "user-age" becomes "user_age", keeps its
				// length and then passes the checks below.
				if (command.key.contains("-")) {
					manager.logger.warning(String.format("UserProperty Key \uc5d0\ub294 \"-\"\ub97c \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \"_\"\uc73c\ub85c \ub300\uccb4\ud558\uc5ec \uc800\uc7a5\ud558\uaca0\uc2b5\ub2c8\ub2e4. Input key : %s",
							command.key));
					command.key = command.key.replace('-', '_');
				}
				// The length check runs on the key after the dash replacement; a 51-character key
				// is dropped.
				if (command.key.length() > 50) {
					manager.logger.warning(String.format("UserProperty Key \ub294 50\uc790\ub97c \ub118\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ud638\ucd9c\uc740 \ubb34\uc2dc\ub429\ub2c8\ub2e4. Input key : %s",
							command.key));
					valid = false;
				} else if (!Pattern.matches("^[a-z0-9_:]*$", command.key)) {
					manager.logger.warning(String.format("UserProperty Key \ub294 \uc18c\ubb38\uc790 \uc54c\ud30c\ubcb3\uacfc \uc22b\uc790\ub9cc \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \ud638\ucd9c\uc740 \ubb34\uc2dc\ub429\ub2c8\ub2e4. Input key : %s",
							command.key));
					valid = false;
				} else {
					valid = true;
				}
			}
			if (valid) {
				// case 1 은 프로퍼티 설정, case 2 는 프로퍼티 삭제입니다.
				switch (UserPropertyManager$1.a[command.operation - 1]) {
					case 1:
						// Setting a key to the value it already holds is skipped, so it does not
						// count as a change.
						if (manager.properties.containsKey(command.key) && manager.properties.get(command.key).equals(command.value)) {
							break;
						}
						manager.properties.put(command.key, command.value);
						changed = true;
						break;
					case 2:
						// Removing a key that is absent is a no-op and does not count as a change.
						if (manager.properties.containsKey(command.key)) {
							manager.properties.remove(command.key);
							changed = true;
						}
						break;
					default:
						break;
				}
			}
			// The snapshot is saved after every command, valid or not; a JSON error is logged and
			// the loop goes on.
			try {
				manager.storage.put("LAST_USER_PROPERTY", manager.createSnapshot().toJson().toString());
			} catch (JSONException e) {
				manager.logger.error(e.toString());
			}
		}
		// The new id is written to the same LocalStore that createSnapshot reads, so later events
		// carry it; the snapshot saved inside the loop still holds the old id.
		if (changed) {
			manager.eventRecorder.put(new DataEntry(DataKeys.STRING_USER_SNAPSHOT_ID, UUID.randomUUID().toString(), 5,
					manager.getClass().getName(), true));
		}
	}

	@Override
	public final void initialize() {
		SdkConstants.InstanceHolder.getInstance().requestSdkStatus(this.storage);
	}

	@Override
	public final void sendSessionEvent(EventModel partialEvent) {
		// ✎ 세션, 위치(LWID), 유저 프로퍼티 스냅샷 정보를 취합해 이벤트 페이로드를 만듭니다.
		EventModelProvider provider = new EventModelProvider(this.session, this.userPropertyManager, this.storage);
		provider.event = partialEvent;
		provider.session.refresh();
		EventPayload.Location location = new EventPayload.Location(provider.localStore.getString(DataKeys.STRING_LOCATION_LWID, null),
				provider.localStore.getDouble(DataKeys.DOUBLE_LOCATION_LAT),
				provider.localStore.getDouble(DataKeys.DOUBLE_LOCATION_LNG));
		UserPropertyModel snapshot = provider.userPropertyManager.createSnapshot();
		String firstOpenId = provider.localStore.getString(DataKeys.STRING_LAST_FIRSTOPEN_ID, null);
		String deeplinkId = provider.localStore.getString(DataKeys.STRING_LAST_DEEPLINK_ID, null);
		String openId = provider.localStore.getString(DataKeys.STRING_LAST_OPEN_ID, null);
		// An id set on the event wins; otherwise the id of the previous event read from the store
		// is used.
		String prevId = provider.event.prevId != null ? provider.event.prevId : provider.localStore.getString(DataKeys.STRING_PREV_ID, null);
		// With no datetime on the event, the current UTC time is used.
		String eventDatetime = provider.event.eventDatetime == null ? CommonUtils.getCurrentUTCInDBFormat() : provider.event.eventDatetime;

		// An end_session event carries the last end-session id, and every other event carries the
		// last created-session id.
		final EventPayload sessionEvent = new EventPayload(firstOpenId, deeplinkId, openId, prevId, eventDatetime,
				provider.event.group, provider.event.eventName, provider.event.params,
				provider.event.sessionInterval, provider.event.sessionLength, provider.event.eventId,
				"end_session".equals(provider.event.eventName)
						? provider.localStore.getString(DataKeys.STRING_LAST_END_SESSION_ID, null)
						: provider.localStore.getString(DataKeys.STRING_LAST_CREATED_SESSION_ID, null),
				location, snapshot.snapshotId, EventModelProvider.getUserProperties(snapshot),
				EventModelProvider.getUserSnapshot(snapshot));

		// Filtered events are not queued.
		if (!EventFilter.isFiltered(sessionEvent.eventName, sessionEvent.group)) {
			this.eventUploader.batcher.add(sessionEvent, this.eventUploader.categorizer.categorize(sessionEvent.eventName));
		}
		// Runs even for filtered events, so the next event's prevId points to this one.
		this.storage.put(new DataEntry(DataKeys.STRING_PREV_ID, partialEvent.eventId, 5, getClass().getName(), true));

		// An end_session event triggers an immediate flush only when ContextUtils.check returns
		// false and the end-session flush is not disabled.
		if (!ContextUtils.check(context) && !((SdkStatus.SdkStatusHolder) null).getInstance().endSessionFlushDisabled.get())
			if (partialEvent.eventName.equals("end_session"))
				this.eventFlusher.flush();
	}

	@Override
	public final void stopEventSending() {
		this.eventUploader.batcher.stop();
	}

	@Override
	public final void scheduleEventSending() {
		PackageQueue packageQueue = this.eventUploader.batcher.queue;
		Runnable sendJob = new PackageQueue$1(packageQueue);
		final SdkState state = ((SdkState.InstanceHolder) null).getInstance();
		Queue queue = packageQueue.queue;

		// uploadMode is one-based: it is used with 1 subtracted as an index into SdkState$2.a.
		switch (SdkState$2.a[state.uploadMode - 1]) {
			case 1:
				// Schedule 모드 : 타이머로 주기적으로 이벤트를 전송합니다.
				AbxLog.d("scheduleEventSendingJob: queue size : " + queue.size(), true);
				// The timer is created once; later calls leave the running timer and its interval
				// alone.
				if (state.timer == null) {
					state.timer = new Timer();
					state.timer.schedule(new SdkState$1(state), state.interval, state.interval);
				}
				break;
			case 2:
				// Count 모드 : 큐에 쌓인 이벤트 수가 기준치의 1/10 이상이면 바로 전송합니다.
				AbxLog.d("countEventSendingJob: queue size : " + queue.size(), true);
				// The threshold uses integer division: with maxCount 100, a send starts at 10
				// queued events, and with maxCount below 10 any non-empty queue is sent.
				if (queue.peek() != null && queue.size() >= state.maxCount / 10) {
					sendJob.run();
				}
				break;
			default:
				AbxLog.d("EventUploadMode is not selected.", true);
				break;
		}
	}

	@Override
	public final void flushEvents() {
		// 이벤트 Queue 의 내용물을 Flush 합니다.
		this.eventFlusher.flush();
	}

	@Override
	public final void requestAppConfig() {
		final SdkStatus statusManager = ((SdkStatus.SdkStatusHolder) null).getInstance();

		// GDPR Forgetme 요청을 이미 보낸 경우에는 요청을 보내지 않습니다.
		if (statusManager.gdprForgetMe.get()) {
			return;
		}

		// SDK 기능정지(킬)이 켜있는 경우, application setting 요청을 보내지 않습니다.
		if (statusManager.selvedexAllStop.get()) {
			AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
			return;
		}

		AbxLog.d("Trying to get application settings..", false);
		AbxLog.d("requestAppConfig API called!", true);

		try {
			// Any exception while building or starting the request is caught below and logged, not
			// rethrown.
			ApiConnection conn = new ApiConnection(new ApiConnection.Callback() {
				@Override
				public final void onSuccess(String response, int responseCode) {
					AbxLog.d("App-Config : connectSuccess ! : " + response, true);

					// Save the received settings to the local store
					SdkConstants.InstanceHolder.getInstance().updateAppConfig(response, storage);
					// Status is recomputed only after the new config is stored, so it reflects the
					// settings just received.
					SdkConstants.InstanceHolder.getInstance().requestSdkStatus(storage);
				}

				@Override
				public final void onFailure(int responseCode) {
					AbxLog.w("AppSyncConfig Failed : Can not get S3 config.json file.... " + " responseCode : " + responseCode, true);
				}
			});

			// The app key from the local store is put into the config URL template.
			String appKey = this.storage.getString(DataKeys.STRING_APPKEY, null);
			final String fullURL = String.format(DomainEvents.APP_CONFIG_URL, appKey);
			ApiRequest request = new ApiRequest(this.storage, this.context);
			request.url = fullURL;
			request.method = ApiRequest.HttpMethod.GET;
			conn.execute(request);
		} catch (Exception e) {
			AbxLog.e("API Error: " + e.getMessage(), false);
		}
	}

	@Override
	public final void requestGdprForget() {
        try {
            ApiConnection conn = new ApiConnection(new ApiConnection.Callback() {
                @Override
                public final void onSuccess(String response, int statusCode) {
                    AbxLog.d("GDPR connect success!!", true);

                    // Both callbacks mark the forget request as made; the server-sync flag is 1 on
                    // success and 0 on failure.
                    storage.put(new DataEntry(DataKeys.LONG_GDPR_FORGETME, 1L, 5, getClass().getName(), true));
					storage.put(new DataEntry(DataKeys.LONG_GDPR_FORGETME_SERVER_SYNC, 1L, 5, getClass().getName(), true));

                    ((SdkStatus.SdkStatusHolder) null).getInstance().gdprForgetMeSync.getAndSet(true);
                }

                @Override
                public final void onFailure(int responseCode) {
                    AbxLog.d("GDPR connect failed!! responseCode : " + responseCode, true);
					storage.put(new DataEntry(DataKeys.LONG_GDPR_FORGETME, 1L, 5, getClass().getName(), true));
					storage.put(new DataEntry(DataKeys.LONG_GDPR_FORGETME_SERVER_SYNC, 0L, 5, getClass().getName(), true));
                }
            });

            GdprModel gdprModel = new GdprModelProvider(this.storage).provide();
            conn.execute(new ApiRequest(this.storage, this.context).setupGdpr(gdprModel));

        } catch (Exception e) {
			AbxLog.e("API Error: " + e.getMessage(), false);
			AbxLog.e("GDPR Request Error: " + e.getMessage(), true);
		}

		((SdkStatus.SdkStatusHolder) null).getInstance().gdprForgetMe.getAndSet(true);
		// The forget flag set above is set whether the request succeeded, failed or threw, so
		// requestAppConfig returns early from then on; commit writes the stored values.
		this.storage.commit();
	}

	@Override
	public final void registerWifiCallback() {
		// Wifi 연결 상태에 따라 Socket Client 요청을 보내거나 반복 요청을 취소합니다.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Each call builds a new SocketClientManager and a new network callback.
			this.socketManager = new SocketClientManager(this.storage);
			this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			this.networkCallback = null;

			final NetworkRequest.Builder builder = new NetworkRequest.Builder();
			// Only Wi-Fi networks trigger the callback's onAvailable and onLost.
			builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

			NetworkRequest request = builder.build();
			this.networkCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public final void onAvailable(Network network) {
					super.onAvailable(network);
					SocketClientManager sm = socketManager;
					AbxLog.d("SKB:: Wifi is connected!", true);
					// The stored address is read first; the literal is used only when none is
					// stored.
					String ipPort = sm.localStore.getString(DataKeys.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
					SocketConnection connection = new SocketConnection(ipPort, sm.createParams());
					SocketResultHandler resultHandler = sm.resultHandler;
					// The connection object is built, but no request goes out while the SDK is
					// paused.
					if (((SdkStatus.SdkStatusHolder) null).getInstance().selvedexPause.get()) {
						AbxLog.d("SocketClientManager :: Skip request due to pause state", true);
						return;
					}
					connection.connect();
					// Only 200 and 201 count as success; any other code goes to onFailure.
					if (connection.responseCode != 200 && connection.responseCode != 201) {
						resultHandler.listener.onFailure();
						return;
					}
					resultHandler.listener.onSuccess();
				}

				@Override
				public final void onLost(Network network) {
					super.onLost(network);
					SocketClientManager sm = socketManager;
					// The null check makes a repeated loss a no-op; the field is cleared after the
					// cancel.
					if (sm.repeatTimer != null) {
						sm.repeatTimer.cancel();
						sm.repeatTimer = null;
						AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
					}
				}
			};
			this.connectivityManager.registerNetworkCallback(request, this.networkCallback);
		}
	}

}
