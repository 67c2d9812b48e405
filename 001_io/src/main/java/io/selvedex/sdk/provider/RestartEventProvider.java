/*
 * Builds a DataRequest for a given event name and request type, using the context, collectors and
 * registry taken from a ServiceContainer. buildRequest refreshes device info and reads identity
 * values, with the notification flag fixed at false and no meta-data GAID override. For INITIALIZE
 * it also creates a restart event: it stores a send time and a time-based id, builds a common
 * model and an event model, and embeds both in the extra object. Any other type, or a JSON
 * failure, falls through to a request with no datetime and an empty or partial extra object.
 */
package io.selvedex.sdk.provider;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.device.DeviceInfoCollector;
import io.selvedex.sdk.device.StaticDeviceInfoCollector;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.DataRequest;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.IdentityInfo;
import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.event.SnapshotProvider;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RestartEventProvider {
    public DataRegistry prefStore;
    public StaticDeviceInfoCollector sessionTracker;
    public DeviceInfoCollector eventStore;
    public Context context;
    public String eventName;
    public DataRequest.RequestType requestType;

    public RestartEventProvider(Component component, String eventName, DataRequest.RequestType requestType) {
        try {
            // If the component is not a ServiceContainer, the error is only logged and the fields
            // stay null, so buildRequest depends on this cast succeeding.
            ServiceContainer serviceContainer = (ServiceContainer) component;
            this.context = serviceContainer.getContext();
            this.eventStore = serviceContainer.getReferrer();
            this.sessionTracker = serviceContainer.getInstallInfo();
            this.prefStore = serviceContainer.getKeyValueStore();
        }catch (Exception e){
            AbxLog.e("DeleteRestartModelProvider:: ComponentsCanNotCreateException!", true);
        }
        this.eventName = eventName;
        this.requestType = requestType;
    }

    public DataRequest buildRequest() {
        // Both collectors run before the identity values are read.
        sessionTracker.collectDeviceInfo();
        eventStore.reportDeviceInfo();

        IdentityInfo identityInfo = new IdentityInfo(
                prefStore.getString(DataKey.STRING_ADID, null),
                prefStore.getString(DataKey.STRING_GAID, null),
                prefStore.getString(DataKey.STRING_UUID, null),
                prefStore.getString(DataKey.STRING_IDFA, null),
                prefStore.getString(DataKey.STRING_IDFV, null),
                prefStore.getString(DataKey.STRING_IGAW_ID, null),
                prefStore.getString(DataKey.STRING_DFN_ID, null),
                prefStore.getBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT, false),
                null,
                prefStore.getString(DataKey.STRING_REGISTRATION_ID, null),
                prefStore.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE, false),
                false
        );

        final String APP_KEY = prefStore.getString(DataKey.STRING_APPKEY, null);
        JSONObject extraInfo = new JSONObject();

        if ( requestType == DataRequest.RequestType.INITIALIZE) {
            try {
                // One millisecond value feeds both the datetime and the UUID, so they describe the
                // same moment.
                long millis = System.currentTimeMillis();
                String datetime = CommonUtils.getCurrentUTCInDBFormat(millis);
                String uuid = CommonUtils.randomUUIDWithCurrentTime(millis);

                prefStore.put(new TypedParam(DataKey.STRING_INIT_RESTART_EVENT_DATETIME, datetime, 5, RestartEventProvider.class.getName(), true));
                // Stored before the event is built, so EventModelProvider reads this uuid as the
                // last first-open and last open id.
                saveLastOpenIds(uuid);

                TrackedEvent evt = new TrackedEvent(uuid, null, "abx", "", null, 0, 0, 1, 1, datetime);
                CommonInfo commonInfo = new CommonDataProvider(prefStore, context, eventStore).buildCommonModel();
                // The empty snapshot provider means the event carries no custom data entries.
                EventModelProvider eventModelProvider = new EventModelProvider(new SnapshotProvider.EmptySnapshotProvider(), prefStore);
                eventModelProvider.eventRecord = evt;
                EventModel eventModel = eventModelProvider.buildEvent();

                extraInfo.put("common", commonInfo.getJson());
                extraInfo.put("evt", eventModel.getJson());

                // Written only after buildEvent has run, so that build used the earlier
                // STRING_PREV_ID (when the record had no session id), and the next build sees this
                // uuid.
                prefStore.put(new TypedParam(DataKey.STRING_PREV_ID, uuid, 5, RestartEventProvider.class.getName(), true));

                return new DataRequest(identityInfo, eventName, requestType, datetime, extraInfo, APP_KEY);

            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }

        // Reached for non-INITIALIZE types, and after a JSONException, with whatever extraInfo
        // holds by then.
        return new DataRequest(identityInfo, eventName, requestType, extraInfo, APP_KEY);
    }

    /**
     * Both keys get the same id with priority 5, this class as provider, and persistence on.
     */
    public final void saveLastOpenIds(String id) {
        prefStore.put(new TypedParam(DataKey.STRING_LAST_FIRSTOPEN_ID, id, 5, RestartEventProvider.class.getName(), true));
        prefStore.put(new TypedParam(DataKey.STRING_LAST_OPEN_ID, id, 5, RestartEventProvider.class.getName(), true));
    }
}
