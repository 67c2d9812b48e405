/*
 * Stores one advertising id reading for a DeviceInfoCollector and then answers its listener. It
 * reads the stored GAID and, if the id changed, logs an adid_changed event through the collector's
 * event sink. It then writes the ADID, GAID, opt-out flag and IGAW id to the collector's storage.
 * The listener is told only after all of these writes, so storage already holds the new values
 * when it runs.
 */
package io.selvedex.sdk.device;

import io.selvedex.sdk.controller.AdidHandler;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes one advertising ID reading from resolveAdvertisingId, stores it and then answers the
 * listener. The listener must be an AdidHandler.ResolvedListener, as in resolveAdvertisingId.
 */
public class AdidInfoCallback {
    public final DeviceInfoCollector collector;
    public final ResolveAdvertisingIdListener listener;

    public AdidInfoCallback(DeviceInfoCollector collector, ResolveAdvertisingIdListener listener) {
        this.collector = collector;
        this.listener = listener;
    }

    /**
     * A GAID that differs from the stored one is logged as adid_changed first. The ADID is written
     * only when none is stored; the GAID, the opt-out flag and the IGAW id are written every time.
     */
    public void onAdidInfo(AdidSource.AdidInfo adidInfo) {
        DataRegistry storage = collector.storage;
        // A null default means that with no stored GAID, as on a first reading, no change event is
        // sent.
        String prevGaid = storage.getString(DataKey.STRING_GAID, null);
        // For example, with "A" stored, a reading of "B" logs prev_gaid "A" and curr_gaid "B",
        // while a reading of "A" logs nothing. A null new id also counts as a change.
        if (!CommonUtils.isNullOrEmpty(prevGaid) && !prevGaid.equals(adidInfo.adid)) {
            Map<String, Object> data = new HashMap<>();
            data.put("abx:prev_gaid", prevGaid);
            data.put("abx:curr_gaid", adidInfo.adid);
            // Sent before the new GAID is stored; the previous value was already read above, so
            // the event carries both.
            collector.eventSink.dispatch(new TrackedEvent(
                    "abx",
                    "adid_changed",
                    CommonUtils.parseValueWithDataType(data, CommonUtils.FixType.PREFIX),
                    0L, 0L
            ));
        }

        // Done before the other writes; whether an ADID is already stored is decided inside
        // storeAdid.
        collector.storeAdid(adidInfo);
        // All three values are written on every reading and tagged with DeviceInfoCollector's
        // class name.
        storage.put(new TypedParam<>(DataKey.STRING_GAID, adidInfo.adid, 5, DeviceInfoCollector.class.getName(), true));
        storage.put(new TypedParam<>(DataKey.BOOLEAN_AD_ID_OPT_OUT, adidInfo.limitAdTracking, 5, DeviceInfoCollector.class.getName(), true));
        // The IGAW id is derived again from this reading each time, so it follows the current
        // advertising id.
        storage.put(new TypedParam<>(DataKey.STRING_IGAW_ID, collector.getIgawId(adidInfo), 5, DeviceInfoCollector.class.getName(), true));

        ((AdidHandler.ResolvedListener) listener).onResolved();
    }
}
