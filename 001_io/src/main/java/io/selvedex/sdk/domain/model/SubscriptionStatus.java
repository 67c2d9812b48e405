/*
 * Holds nine notification consent flags, each a three-state Type: one informative flag, plus
 * general, per-channel and night-time marketing flags for three channels. A new instance starts
 * with every flag UNDEFINED. The nested Builder sets flags one at a time and refuses UNDEFINED,
 * then build hands out its instance. The flags are independent: setting a channel flag never
 * changes the general marketing flag or any other flag.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;

public class SubscriptionStatus {

    /**
     * Response keys and flag key strings; each flag key has a matching Type field and getter
     * below.
     */
    public static final String RESPONSE_RESULT_CODE = "result_code";
    public static final String RESPONSE_RESULT_MSG = "result_msg";
    public static final String RESPONSE_RESULT_DATA = "result_data";
    public static final String RESPONSE_PROPERTIES = "properties";
    public static final String INFORMATIVE_NOTIFICATION_FLAG = "abx:info_flag";
    public static final String MARKETING_NOTIFICATION_FLAG = "abx:mkt_flag";
    public static final String MARKETING_NOTIFICATION_FLAG_FOR_PUSH_CHANNEL = "abx:mkt_push_flag";
    public static final String MARKETING_NOTIFICATION_FLAG_FOR_SMS_CHANNEL = "abx:mkt_sms_flag";
    public static final String MARKETING_NOTIFICATION_FLAG_FOR_KAKAO_CHANNEL = "abx:mkt_kakao_flag";
    public static final String MARKETING_NOTIFICATION_AT_NIGHT_FLAG = "abx:night_flag";
    public static final String MARKETING_NOTIFICATION_AT_NIGHT_FLAG_FOR_PUSH_CHANNEL = "abx:night_push_flag";
    public static final String MARKETING_NOTIFICATION_AT_NIGHT_FLAG_FOR_SMS_CHANNEL = "abx:night_sms_flag";
    public static final String MARKETING_NOTIFICATION_AT_NIGHT_FLAG_FOR_KAKAO_CHANNEL = "abx:night_kakao_flag";

    /**
     * UNDEFINED means a flag was never given a value. Builder setters reject it, so it comes only
     * from the constructor's defaults or from direct field writes.
     */
    public enum Type {
        SUBSCRIBED,
        UNSUBSCRIBED,
        UNDEFINED
    }

    /**
     * Fields are public and non-final, so code can write them directly and skip the Builder's
     * UNDEFINED check.
     */
    public SubscriptionStatus.Type informativeNotificationFlag;
    public SubscriptionStatus.Type marketingNotificationFlag;
    public SubscriptionStatus.Type marketingNotificationFlagForPushChannel;
    public SubscriptionStatus.Type marketingNotificationFlagForSmsChannel;
    public SubscriptionStatus.Type marketingNotificationFlagForKakaoChannel;
    public SubscriptionStatus.Type marketingNotificationAtNightFlag;
    public SubscriptionStatus.Type marketingNotificationAtNightFlagForPushChannel;
    public SubscriptionStatus.Type marketingNotificationAtNightFlagForSmsChannel;
    public SubscriptionStatus.Type marketingNotificationAtNightFlagForKakaoChannel;

    /**
     * Every flag starts UNDEFINED, so any flag the Builder never sets reports UNDEFINED from its
     * getter.
     */
    public SubscriptionStatus() {
        informativeNotificationFlag = Type.UNDEFINED;
        marketingNotificationFlag = Type.UNDEFINED;
        marketingNotificationFlagForPushChannel = Type.UNDEFINED;
        marketingNotificationFlagForSmsChannel = Type.UNDEFINED;
        marketingNotificationFlagForKakaoChannel = Type.UNDEFINED;
        marketingNotificationAtNightFlag = Type.UNDEFINED;
        marketingNotificationAtNightFlagForPushChannel = Type.UNDEFINED;
        marketingNotificationAtNightFlagForSmsChannel = Type.UNDEFINED;
        marketingNotificationAtNightFlagForKakaoChannel = Type.UNDEFINED;
    }

    public Type getInformativeNotificationFlag() {
        return this.informativeNotificationFlag;
    }

    public Type getMarketingNotificationFlag() {
        return this.marketingNotificationFlag;
    }

    public Type getMarketingNotificationFlagForPushChannel() {
        return this.marketingNotificationFlagForPushChannel;
    }

    public Type getMarketingNotificationFlagForSmsChannel() {
        return this.marketingNotificationFlagForSmsChannel;
    }

    public Type getMarketingNotificationFlagForKakaoChannel() {
        return this.marketingNotificationFlagForKakaoChannel;
    }

    public Type getMarketingNotificationAtNightFlag() {
        return this.marketingNotificationAtNightFlag;
    }

    public Type getMarketingNotificationAtNightFlagForPushChannel() {
        return this.marketingNotificationAtNightFlagForPushChannel;
    }

    public Type getMarketingNotificationAtNightFlagForSmsChannel() {
        return this.marketingNotificationAtNightFlagForSmsChannel;
    }

    public Type getMarketingNotificationAtNightFlagForKakaoChannel() {
        return this.marketingNotificationAtNightFlagForKakaoChannel;
    }

    /**
     * Maps a flag to a display string; UNDEFINED falls to the default branch and gives
     * "Undefined". A null argument throws NullPointerException from the switch.
     */
    public String getStringBySubscriptionStatus(Type sType) {
        switch (sType) {
            case SUBSCRIBED:
                return "Subscribed";
            case UNSUBSCRIBED:
                return "Unsubscribed";
            default:
                return "Undefined";
        }
    }

    /**
     * True for SUBSCRIBED and UNSUBSCRIBED and false for UNDEFINED. A null argument throws
     * NullPointerException because equals is called on it.
     */
    public boolean isSetAvailableSubscriptionType(Type sType) {
        if (sType.equals(Type.UNDEFINED)) {
            return false;
        }

        return true;
    }

    /**
     * Wraps one SubscriptionStatus created with the Builder. Setters write into it directly and
     * return the Builder so calls can be chained.
     */
    public static class Builder {
        public SubscriptionStatus marketingSetting = new SubscriptionStatus();

        /**
         * An UNDEFINED status is logged and ignored, and the earlier value is kept. A null status
         * passes the check, since UNDEFINED.equals(null) is false, and is stored. Example: setting
         * SUBSCRIBED and then UNDEFINED leaves SUBSCRIBED.
         */
        public Builder setInformativeNotificationFlag(SubscriptionStatus.Type status) {
            if (Type.UNDEFINED.equals(status)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }

            marketingSetting.informativeNotificationFlag = status;
            return this;
        }

        /**
         * Sets only the general marketing flag; the per-channel and night-time flags keep their
         * own values.
         */
        public Builder setMarketingNotificationFlag(SubscriptionStatus.Type status) {
            if (Type.UNDEFINED.equals(status)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }

            marketingSetting.marketingNotificationFlag = status;
            return this;
        }

        /**
         * Follows the same UNDEFINED rule as the other setters. Later valid calls overwrite
         * earlier ones, so the last SUBSCRIBED or UNSUBSCRIBED passed wins.
         */
        public Builder setMarketingNotificationFlagForPushChannel(SubscriptionStatus.Type status) {
            if (Type.UNDEFINED.equals(status)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }

            marketingSetting.marketingNotificationFlagForPushChannel = status;
            return this;
        }

        public Builder setMarketingNotificationFlagForSmsChannel(SubscriptionStatus.Type status) {
            if (Type.UNDEFINED.equals(status)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }

            marketingSetting.marketingNotificationFlagForSmsChannel = status;
            return this;
        }

        public Builder setMarketingNotificationFlagForKakaoChannel(SubscriptionStatus.Type status) {
            if (Type.UNDEFINED.equals(status)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }

            marketingSetting.marketingNotificationFlagForKakaoChannel = status;
            return this;
        }

        /**
         * The general night-time flag is separate from the three channel night-time flags set
         * below.
         */
        public Builder setMarketingNotificationAtNightFlag(SubscriptionStatus.Type status) {
            if (Type.UNDEFINED.equals(status)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }

            marketingSetting.marketingNotificationAtNightFlag = status;
            return this;
        }

        public Builder setMarketingNotificationAtNightFlagForPushChannel(SubscriptionStatus.Type status) {
            if (Type.UNDEFINED.equals(status)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }

            marketingSetting.marketingNotificationAtNightFlagForPushChannel = status;
            return this;
        }

        public Builder setMarketingNotificationAtNightFlagForSmsChannel(SubscriptionStatus.Type status) {
            if (Type.UNDEFINED.equals(status)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }

            marketingSetting.marketingNotificationAtNightFlagForSmsChannel = status;
            return this;
        }

        /**
         * Last of the nine setters; together they cover every Type field, so a Builder that calls
         * all of them leaves no flag UNDEFINED.
         */
        public Builder setMarketingNotificationAtNightFlagForKakaoChannel(SubscriptionStatus.Type status) {
            if (Type.UNDEFINED.equals(status)) {
                AbxLog.e("invalid format: UNDEFINED is not allowed", false);
                return this;
            }

            marketingSetting.marketingNotificationAtNightFlagForKakaoChannel = status;
            return this;
        }

        /**
         * Returns the Builder's own instance rather than a copy. Calling build twice gives the
         * same object, and setters called after build change the object already returned.
         */
        public SubscriptionStatus build() {
            return marketingSetting;
        }
    }
}
