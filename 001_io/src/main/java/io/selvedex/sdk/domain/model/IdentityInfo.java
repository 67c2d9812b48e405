/*
 * Holds the identifiers and the push and ad-id opt-out flags of one install, and writes them into
 * a JSON object. DataRequest strips several of these keys from that output before sending.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityInfo implements IDataModel {

  public String adid;
  public String gaid;
  public String uuid;
  public String idfa;
  public String idfv;
  public String igawId;
  public String dfnId;
  public boolean adIdOptOut;
  public String deviceId;
  public String registrationId;
  public boolean isPushEnable;
  public boolean isPushEnableOs;

  public IdentityInfo(String adid, String gaid, String uuid, String idfa, String idfv,
                      String igawId, String dfnId, boolean adIdOptOut, String deviceId,
                      String registrationId, boolean isPushEnable, boolean isPushEnableOs) {
    // Without an adid, the field is derived from uuid: for example, uuid abc gives uuid:abc. If
    // uuid is also null, the result is the literal string uuid:null.
    if (adid == null) {
      this.adid = "uuid:" + uuid;
    } else {
      this.adid = adid;
    }
    this.gaid = gaid;

    this.uuid = uuid;

    this.idfa = idfa;
    this.idfv = idfv;

    this.igawId = igawId;
    this.dfnId = dfnId;
    this.adIdOptOut = adIdOptOut;
    this.deviceId = deviceId;
    this.registrationId = registrationId;
    this.isPushEnable = isPushEnable;
    this.isPushEnableOs = isPushEnableOs;
  }

  @Override
  public JSONObject getJson() throws JSONException {
    JsonBuilder builder = new JsonBuilder();
    // Every call builds a new builder, so callers may edit the returned object without changing
    // this instance.
    builder
        .put("adid", adid)
        .put("gaid", gaid)
        .put("uuid", uuid)
        .put("idfa", idfa)
        .put("idfv", idfv)
        .put("igaw_id", igawId)
        .put("dfn_id", dfnId)
        .put("ad_id_opt_out", adIdOptOut)
        .put("device_id", deviceId)
        .put("registration_id", registrationId)
        .put("is_push_enable", isPushEnable)
        .put("is_push_enable_os", isPushEnableOs);
    return builder;
  }
}
