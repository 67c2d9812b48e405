/*
 * Pairs one recorded event with the shared app, device and identity info sent with it, and exposes
 * both through flat getters. Each getter reads through the public fields at call time, so
 * reassigning eventModel or commonModel changes later results. The identity and device getters
 * follow nested references that must not be null.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventData {
    /**
     * Public and mutable. Nothing here checks for null, so every getter dereferences whichever
     * object is held when it is called.
     */
    public EventModel eventModel;
    public CommonInfo commonModel;

    public EventData(EventModel eventModel, CommonInfo commonModel) {
        this.eventModel = eventModel;
        this.commonModel = commonModel;
    }

    public String getEventDatetime() {
        return eventModel.eventDatetime;
    }

    /**
     * Joins group and event name with a colon, e.g. group "a" and event name "b" give "a:b". A
     * null part is written as "null".
     */
    public String getEventName() {
        StringBuilder name = new StringBuilder();
        name.append(eventModel.group)
                .append(":")
                .append(eventModel.eventName);
        return name.toString();
    }

    /**
     * Returns the model's own map, not a copy, so changes made through it show up in getParamJson.
     */
    public Map<String, Object> getParam() {
        return eventModel.params;
    }

    /**
     * A null params map gives "{}". A key whose value JSONObject.put rejects is logged and
     * skipped, and the other keys are still written. Example: params {a=1, b="x"} give a JSON
     * object with keys a and b.
     */
    public String getParamJson() {
        JSONObject jsonObject = new JSONObject();
        Map<String, Object> paramMap = eventModel.params;

        if (paramMap != null) {
            for (String key : paramMap.keySet()) {
                try {
                    jsonObject.put(key, eventModel.params.get(key));
                } catch (JSONException e) {
                    AbxLog.w(e, true);
                }
            }
        }

        return jsonObject.toString();
    }

    public String getLogId() {
        return eventModel.logId;
    }

    public String getPackageName() {
        return commonModel.packageName;
    }

    public String getAppkey() {
        return commonModel.appkey;
    }

    public String getApiVersion() {
        return commonModel.apiVersion;
    }

    public String getSdkVersion() {
        return commonModel.sdkVersion;
    }

    public String getInstaller() {
        return commonModel.installer;
    }

    public String getAppVersion() {
        return commonModel.appVersion;
    }

    public String getBuildId() {
        return commonModel.buildId;
    }

    /**
     * Reads through commonModel.identity. Like the device getters below, it throws
     * NullPointerException if that nested object is null.
     */
    public String getAdid() {
        return commonModel.identity.adid;
    }

    public String getGaid() {
        return commonModel.identity.gaid;
    }

    public String getIdfa() {
        return commonModel.identity.idfa;
    }

    public String getIdfv() {
        return commonModel.identity.idfv;
    }

    public boolean isAdIdOptOut() {
        return commonModel.identity.adIdOptOut;
    }

    public String getOs() {
        return commonModel.deviceInfo.os;
    }

    public String getModel() {
        return commonModel.deviceInfo.model;
    }

    public String getVendor() {
        return commonModel.deviceInfo.vendor;
    }

    public String getResolution() {
        return commonModel.deviceInfo.resolution;
    }

    public String getPlatform() {
        return commonModel.deviceInfo.platform;
    }

    public String getCarrier() {
        return commonModel.deviceInfo.carrier;
    }

    public boolean isPortrait() {
        return commonModel.deviceInfo.isPortrait;
    }

    public String getNetwork() {
        return commonModel.deviceInfo.network;
    }

    public String getLanguage() {
        return commonModel.deviceInfo.language;
    }

    public String getCountry() {
        return commonModel.deviceInfo.country;
    }

    @Override
    public String toString() {
        // Prints only the joined event name and its datetime, not the params or the common info.
        return "EventData{" +
                "eventName='" + getEventName() + '\'' +
                ", eventDatetime='" + getEventDatetime() + '\'' +
                '}';
    }
}
