/*
 * Builds the request body for the subscription-properties endpoint: the app key, user id and adid
 * read from the registry, plus a nested properties object that holds the subscription flags.
 * Although the class extends SubscriptionStatus, getJson reads every flag from the wrapped
 * subscriptionStatus field and not from inherited state, so the two objects must be set up
 * separately. getUrlString gives the endpoint this JSON is meant for.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.data.RequestData;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.registry.DataRegistry;

public class SubscriptionPropertiesModel extends SubscriptionStatus implements RequestData {

    public SubscriptionStatus subscriptionStatus;
    public DataRegistry preferences;

    public SubscriptionPropertiesModel(SubscriptionStatus subscriptionStatus, DataRegistry preferences) {
        this.subscriptionStatus = subscriptionStatus;
        this.preferences = preferences;
    }

    @Override
    public String getUrlString() {
        return ApiUrls.SUBSCRIPTION_PROPERTIES;
    }

    @Override
    public JSONObject getJson() throws JSONException {

        // Each identifier is read with null as the fallback; the cast fixes that argument's type
        // to String.
        String appKey = preferences.getString(DataKey.STRING_APPKEY, (String) null);
        String userId = preferences.getString(DataKey.STRING_USER_ID, (String) null);
        String adid = preferences.getString(DataKey.STRING_ADID, (String) null);

        // Each of the nine flags below is checked on its own; a flag rejected by
        // isSetAvailableSubscriptionType is left out of this object entirely, not written with an
        // empty or null value.
        JSONObject properties = new JSONObject();

        // The getter is called once for the check and again for the conversion into the string
        // sent under the abx-prefixed key.
        if(subscriptionStatus.isSetAvailableSubscriptionType(subscriptionStatus.getInformativeNotificationFlag())) {
            properties.put("abx:info_flag", subscriptionStatus.getStringBySubscriptionStatus(subscriptionStatus.getInformativeNotificationFlag()));
        }

        if(subscriptionStatus.isSetAvailableSubscriptionType(subscriptionStatus.getMarketingNotificationFlag())) {
            properties.put("abx:mkt_flag", subscriptionStatus.getStringBySubscriptionStatus(subscriptionStatus.getMarketingNotificationFlag()));
        }

        if(subscriptionStatus.isSetAvailableSubscriptionType(subscriptionStatus.getMarketingNotificationFlagForPushChannel())) {
            properties.put("abx:mkt_push_flag", subscriptionStatus.getStringBySubscriptionStatus(subscriptionStatus.getMarketingNotificationFlagForPushChannel()));
        }

        if(subscriptionStatus.isSetAvailableSubscriptionType(subscriptionStatus.getMarketingNotificationFlagForSmsChannel())) {
            properties.put("abx:mkt_sms_flag", subscriptionStatus.getStringBySubscriptionStatus(subscriptionStatus.getMarketingNotificationFlagForSmsChannel()));
        }

        if(subscriptionStatus.isSetAvailableSubscriptionType(subscriptionStatus.getMarketingNotificationFlagForKakaoChannel())) {
            properties.put("abx:mkt_kakao_flag", subscriptionStatus.getStringBySubscriptionStatus(subscriptionStatus.getMarketingNotificationFlagForKakaoChannel()));
        }

        // The night flags follow the same pattern as the marketing flags above: a general flag,
        // then one per channel.
        if(subscriptionStatus.isSetAvailableSubscriptionType(subscriptionStatus.getMarketingNotificationAtNightFlag())) {
            properties.put("abx:night_flag", subscriptionStatus.getStringBySubscriptionStatus(subscriptionStatus.getMarketingNotificationAtNightFlag()));
        }

        if(subscriptionStatus.isSetAvailableSubscriptionType(subscriptionStatus.getMarketingNotificationAtNightFlagForPushChannel())) {
            properties.put("abx:night_push_flag", subscriptionStatus.getStringBySubscriptionStatus(subscriptionStatus.getMarketingNotificationAtNightFlagForPushChannel()));
        }

        if(subscriptionStatus.isSetAvailableSubscriptionType(subscriptionStatus.getMarketingNotificationAtNightFlagForSmsChannel())) {
            properties.put("abx:night_sms_flag", subscriptionStatus.getStringBySubscriptionStatus(subscriptionStatus.getMarketingNotificationAtNightFlagForSmsChannel()));
        }
        
        if(subscriptionStatus.isSetAvailableSubscriptionType(subscriptionStatus.getMarketingNotificationAtNightFlagForKakaoChannel())) {
            properties.put("abx:night_kakao_flag", subscriptionStatus.getStringBySubscriptionStatus(subscriptionStatus.getMarketingNotificationAtNightFlagForKakaoChannel()));
        }

        // The flags go under a single properties key next to the identifiers, so when no flag
        // passes its check the request still carries an empty properties object.
        JsonBuilder json = new JsonBuilder();
        json.put("appkey", appKey);
        json.put("user_id", userId);
        json.put("adid", adid);
        json.put("properties", properties);
        return json;
    }
}
