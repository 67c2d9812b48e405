/*
 * Carries a snapshot of device traits (OS, hardware, screen, network, locale, clock and battery)
 * and writes them into one flat JSON object. The fields are public and mutable, so getJson
 * reflects whatever values they hold at the moment it is called.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements IDataModel {
  public String os;
  public String model;
  public String vendor;
  public String resolution;
  public String platform;
  public String carrier;
  public int timeZoneOffset;
  public int deviceTimeType;
  /**
   * Boxed, unlike the other flags, so it can hold null as well as true or false.
   */
  public Boolean isWifiOnly;
  public boolean isPortrait;
  public String network;
  public String language;
  public String country;
  public int battLevel;
  public boolean battCharging;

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
      boolean portrait,
      String network,
      String language,
      String country,
      int battLevel,
      boolean battCharging) {
    this.os = os;
    this.model = model;
    this.vendor = vendor;
    this.resolution = resolution;
    this.platform = platform;
    this.carrier = carrier;
    this.timeZoneOffset = timeZoneOffset;
    this.deviceTimeType = deviceTimeType;
    this.isWifiOnly = isWifiOnly;
    // The parameter is named portrait, so the field is reached without a this qualifier.
    isPortrait = portrait;
    this.network = network;
    this.language = language;
    this.country = country;
    this.battLevel = battLevel;
    this.battCharging = battCharging;
  }

  @Override
  public JSONObject getJson() throws JSONException {
    JsonBuilder builder = new JsonBuilder();

    // Keys follow their own order, not the field order. Battery level and charging state use the
    // short keys batt_l and batt_c.
    builder
        .put("os", os)
        .put("model", model)
        .put("vendor", vendor)
        .put("resolution", resolution)
        .put("is_portrait", isPortrait)
        .put("platform", platform)
        .put("network", network)
        .put("carrier", carrier)
        .put("language", language)
        .put("country", country)
        .put("time_zone_offset", timeZoneOffset)
        .put("device_time_type", deviceTimeType)
        .put("is_wifi_only", isWifiOnly)
        .put("batt_l", battLevel)
        .put("batt_c", battCharging);

    return builder;
  }
}
