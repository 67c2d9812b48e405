/*
 * Snapshot of device and environment attributes that getJson turns into the "device_info" object
 * nested in RequestInfo's JSON. The fields are public and not final, so values can change between
 * construction and serialization.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.utils.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo implements IDataModel {
    public String os;
    public String model;
    public String vendor;
    public String resolution;
    public String platform;
    public String carrier;
    public int timeZoneOffset;
    public int deviceTimeType;
    public boolean isPortrait;
    public String network;
    public String language;
    public String country;
    /**
     * Boxed so it can be null; put then drops "is_wifi_only" from the JSON instead of writing
     * false.
     */
    public Boolean isWifiOnly;
    public int batteryLevel;
    public boolean charging;

    /**
     * Argument order differs from field order: isWifiOnly comes before isPortrait, and a swapped
     * pair still compiles through boxing, so callers must match positions carefully.
     */
    public DeviceInfo(
            String os,
            String model,
            String vendor,
            String resolution,
            String platform,
            String carrier,
            int timeZoneOffset,
            int deviceTimeType,
            Boolean isWifiOnly,
            boolean isPortrait,
            String network,
            String language,
            String country,
            int batteryLevel,
            boolean charging) {
        this.os = os;
        this.model = model;
        this.vendor = vendor;
        this.resolution = resolution;
        this.platform = platform;
        this.carrier = carrier;
        this.timeZoneOffset = timeZoneOffset;
        this.deviceTimeType = deviceTimeType;
        this.isWifiOnly = isWifiOnly;
        this.isPortrait = isPortrait;
        this.network = network;
        this.language = language;
        this.country = country;
        this.batteryLevel = batteryLevel;
        this.charging = charging;
    }

    @Override
    public final JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("os", this.os);
        json.put("model", this.model);
        json.put("vendor", this.vendor);
        json.put("resolution", this.resolution);
        json.put("is_portrait", this.isPortrait);
        json.put("platform", this.platform);
        json.put("network", this.network);
        json.put("carrier", this.carrier);
        json.put("language", this.language);
        // country alone goes through SdkUtils.toJsonValue; the other strings are put directly, so
        // a null one is omitted from the output.
        json.put("country", SdkUtils.toJsonValue(this.country));
        json.put("time_zone_offset", this.timeZoneOffset);
        json.put("device_time_type", this.deviceTimeType);
        json.put("is_wifi_only", this.isWifiOnly);
        // Battery level and charging state use the short keys "batt_l" and "batt_c".
        json.put("batt_l", this.batteryLevel);
        json.put("batt_c", this.charging);

        return json;
    }
}
