/*
 * Keeps a local SQLite copy of in-app message campaigns and decides which campaign, if any, to
 * show for an event. saveApiResponse parses a server JSON response and rewrites the InAppMessage,
 * Triggers and AvailableTime tables. It keeps the per-campaign CurrentFrequency and
 * UnAvailableTimeTable rows across responses, refreshing only their end times, and writes
 * checksum, expiry, response-time and common JS URL values into the shared DataRegistry. The
 * lookup methods read triggers for an event and order campaigns by priority, then by last-updated
 * time. They return the first campaign that passes isCampaignTimeAvailable and
 * isCampaignFrequencyAvailable; on tables not yet filled, they find nothing and return null or
 * false.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnIAMTrigger;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Trigger;
import io.selvedex.sdk.helper.IoUtils;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppMessageRepository {

    /**
     * Opens the campaign database; each method gets a readable or writable handle from it on every
     * call instead of holding one.
     */
    public InAppMessageDbHelper dbHelper;
    /**
     * Shared key-value registry that receives the response metadata. The same four keys are
     * written on every successful save path, and resetCache overwrites two of them.
     */
    public DataRegistry tracker;

    /**
     * The tracker is handed both to the helper and to this repository, so both work against the
     * same registry instance.
     */
    public InAppMessageRepository(Context context, DataRegistry tracker) {
        this.dbHelper = new InAppMessageDbHelper(context, tracker);
        this.tracker = tracker;
    }

    /**
     * Parses one campaign response and brings the tables in line with it. userId tags new
     * CurrentFrequency and UnAvailableTimeTable rows and, for user_id campaigns, selects which
     * existing rows count as present. Malformed JSON, and JSON errors from the get* calls below,
     * leave the method as exceptions. By then the three campaign tables may already be emptied and
     * only some campaigns inserted, and the registry metadata is not updated.
     */
    public void saveApiResponse(String baseInAppMessagessageResponse, String userId) throws Exception {
        ArrayList<String> campaignIds = new ArrayList<>();


        JSONObject json = new JSONObject(baseInAppMessagessageResponse);
        JSONObject data = MiscUtils.getJsonObjectOrEmpty(json, "data");
        // optString and optInt give "" and 0 for absent keys, so a response missing these fields
        // still reaches the status and checksum checks below.
        String status = data.optString("status");
        String checksum = data.optString("checksum");
        int minutesToExpiry = data.optInt("minutes_to_expiry");
        String commonJsUrl = data.optString("common_js_url");

        // For an unchanged status, no table is touched and rows from the last full response stay
        // in place. The no-active-campaign checksum clears the three campaign tables, as a full
        // response without campaigns would. Either way the tracker metadata is refreshed.
        if ("unchanged".equals(status) || "__no_active_campaign__".equals(checksum)) {
            if ("unchanged".equals(status)) {
                AbxLog.d("insertApiResponse2Table: inAppMessage Campaign unchanged", true);
            } else {
                AbxLog.d("insertApiResponse2Table: No Active Campaign", true);
                deleteAllInAppMessages();
                deleteAllTriggers();
                deleteAllAvailableTimes();
            }
            // Both short paths write the same keys and values as the end of a full save. The
            // response time comes from the device clock, not from the response.
            tracker.put(new TypedParam<>(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, InAppMessageRepository.class.getName(), true));
            tracker.put(new TypedParam<>(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, InAppMessageRepository.class.getName(), true));
            tracker.put(new TypedParam<>(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageRepository.class.getName(), true));
            tracker.put(new TypedParam<>(DataKey.STRING_IN_APP_MESSAGE_COMMON_JS_URL, commonJsUrl, 5, InAppMessageRepository.class.getName(), true));

            return;
        }

        // optJSONArray returns null when the key is absent or not an array, and the loop below
        // calls length() on the result, so a full response must carry in_app_messages.
        JSONArray inAppMessages = data.optJSONArray("in_app_messages");

        // All three campaign tables are emptied before any insert, so a campaign missing from this
        // response disappears from them. CurrentFrequency and UnAvailableTimeTable are not cleared
        // here, which keeps display counts and close records for campaigns that come back in a
        // later response.
        deleteAllInAppMessages();
        deleteAllTriggers();
        deleteAllAvailableTimes();

        for (int i = 0; i < inAppMessages.length(); i++) {
            JSONObject inAppMesage = inAppMessages.optJSONObject(i);

            // A non-object entry becomes an empty object. Its last_updated_datetime then reads as
            // "", which getLastUpdatedDateTimeLong turns into 0, so the date check below skips it.
            if (inAppMesage == null) {
                inAppMesage = new JSONObject();
            }

            JSONObject contents = MiscUtils.getJsonObjectOrEmpty(inAppMesage, "contents");
            JSONObject frequencyCap = MiscUtils.getJsonObjectOrEmpty(inAppMesage, "frequency_cap");
            // Missing triggers and available_time become empty arrays. An empty available_time
            // later produces one all-day row instead of none, so the campaign is not left without
            // any open window.
            JSONArray triggers = inAppMesage.optJSONArray("triggers");
            if (triggers == null) {
                triggers = new JSONArray();
            }
            JSONArray availableTimes = inAppMesage.optJSONArray("available_time");
            if (availableTimes == null) {
                availableTimes = new JSONArray();
            }
            JSONObject extConfig = MiscUtils.getJsonObjectOrEmpty(inAppMesage, "ext_config");

            String strStartDatetime = inAppMesage.optString("start_datetime");
            // Unlike the "" defaults beside it, an absent end_datetime reaches parseEndDateTime as
            // null.
            String strEndDatetime = inAppMesage.optString("end_datetime", null);
            String strLastUpdatedDatetime = inAppMesage.optString("last_updated_datetime");

            long startDatetimeLong = MiscUtils.parseStartDateTime(strStartDatetime);
            long endDatetimeLong = MiscUtils.parseEndDateTime(strEndDatetime);
            // Parsed here with a seven-digit fraction pattern. Any parse failure gives 0, which
            // the check below rejects.
            long lastUpdatedDatetimeLong = getLastUpdatedDateTimeLong(strLastUpdatedDatetime);
            String inAppIdentifierType = inAppMesage.optString("identifier_type");


            campaignIds.add(inAppMesage.optString("campaign_id"));


            // This check treats 0 from the start and last-updated parsers and -1 from the end
            // parser as failures. On any of them this campaign is skipped, and the others are
            // still saved.
            if (startDatetimeLong == 0L || endDatetimeLong == -1L || lastUpdatedDatetimeLong == 0L) {
                AbxLog.d("insertApiResponse2Table: DateTime Parse Error", true);
                continue;
            }

            // 1. Insert InAppMessage Table
            String campaignId = inAppMesage.optString("campaign_id");
            // A campaign without an id writes no rows to any table, even when its dates parsed.
            if (!campaignId.equals("")) {

                // ext_attr is stored as its JSON text, or as SQL NULL when it is absent or not an
                // object.
                String selectExtAttr = inAppMesage.optJSONObject("ext_attr") == null
                        ? null
                        : inAppMesage.getJSONObject("ext_attr").toString();
                // optInt gives 0 when timezone_offset is missing. isCampaignTimeAvailable adds
                // this value as whole hours for Global campaigns only.
                Integer timezoneOffset = inAppMesage.optInt("timezone_offset");
                String timezoneType = inAppMesage.optString("timezone_type");
                String type = inAppMesage.optString("type");
                // When position exists it must hold a mobile string, because getString throws
                // JSONException otherwise and that ends the whole save. Without position, the
                // column is NULL.
                String position = inAppMesage.optJSONObject("position") == null
                        ? null
                        : inAppMesage.getJSONObject("position").getString("mobile");
                String html = contents.optString("html");
                // bg_style, when present, must hold both bg_color and overlay_color for the same
                // reason. Without bg_style, both columns are NULL.
                String bgColor = contents.optJSONObject("bg_style") == null
                        ? null
                        : contents.getJSONObject("bg_style").getString("bg_color");
                String overlayColor = contents.optJSONObject("bg_style") == null
                        ? null
                        : contents.getJSONObject("bg_style").getString("overlay_color");
                // Missing caps read as 0. isCampaignFrequencyAvailable treats 0 as no limit for
                // per-session, per-user and per-period caps alike.
                int frequencyCapPerSession = frequencyCap.optInt("per_session");
                int frequencyCapPerUser = frequencyCap.optInt("per_user");
                // per_period, when present, must carry both period_in_minutes and per_period as
                // ints. Without it, both columns are 0, which turns the period cap off.
                int frequencyCapForPeriodInMinutes = frequencyCap.optJSONObject("per_period") == null
                        ? 0
                        : frequencyCap.getJSONObject("per_period").getInt("period_in_minutes");
                int frequencyCapForPeriodPerPeriod = frequencyCap.optJSONObject("per_period") == null
                        ? 0
                        : frequencyCap.getJSONObject("per_period").getInt("per_period");
                String strExtConfig = extConfig.toString();

                // Each insert asks the helper for the writable database again, and no transaction
                // wraps these writes, so each statement is committed on its own.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("InAppIdentifierType", inAppIdentifierType);
                values.put("CampaignId", campaignId);
                values.put("ExternalAttr", selectExtAttr);
                values.put("TimezoneOffset", timezoneOffset);
                values.put("TimezoneType", timezoneType);
                values.put("Position", position);
                values.put("Type", type);
                values.put("html", html);
                values.put("BgStyleBgColor", bgColor);
                values.put("BgStyleOverlayColor", overlayColor);
                values.put("FrequencyCapPerSession", frequencyCapPerSession);
                values.put("FrequencyCapPerUser", frequencyCapPerUser);
                values.put("FrequencyCapForPeriodInMinutes", frequencyCapForPeriodInMinutes);
                values.put("FrequencyCapForPeriodPerPeriod", frequencyCapForPeriodPerPeriod);
                values.put("StartDateTime", startDatetimeLong);
                values.put("EndDateTime", endDatetimeLong);
                values.put("LastUpdatedTime", lastUpdatedDatetimeLong);
                values.put("ExtConfig", strExtConfig);

                // With CONFLICT_REPLACE, a row that clashes with a table constraint replaces the
                // older row instead of failing. insertWithOnConflict returns -1 when the insert
                // fails.
                long newRowId = db.insertWithOnConflict("InAppMessage",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);

                if (newRowId == -1) {
                    AbxLog.d("Insert to InAppMessageTable fail", true);
                } else {
                    AbxLog.d("Insert Success, newRowId in InAppMessageTable : " + newRowId, true);
                }


                // 2. Insert TB_Triggers Table
                for (int m = 0; m < triggers.length(); m++) {
                    // getJSONObject throws if a trigger entry is not an object, which ends the
                    // save for every later campaign too.
                    JSONObject triggersObject = triggers.getJSONObject(m);

                    String event = triggersObject.optString("evt");
                    String triggerType = triggersObject.optString("type");
                    int priorityTriggers = triggersObject.optInt("priority");
                    // evt_properties is kept as raw text, "" when absent.
                    // getInAppMessageByEventAttr later reads it back into a Trigger for
                    // matchesTrigger.
                    String evtProperties = triggersObject.optString("evt_properties");


                    SQLiteDatabase db2 = dbHelper.getWritableDatabase();
                    ContentValues values2 = new ContentValues();
                    values2.put("CampaignId", campaignId);
                    values2.put("Type", triggerType);
                    values2.put("EventName", event);
                    values2.put("Priority", priorityTriggers);
                    values2.put("evt_properties", evtProperties);
                    // The identifier type is copied onto every trigger row, so
                    // deleteAllUserTriggers can remove user_id triggers without touching other
                    // triggers.
                    values2.put("TriggersIdentifierType", inAppIdentifierType);

                    long newRowId2 = db2.insertWithOnConflict("Triggers",
                            null,
                            values2,
                            SQLiteDatabase.CONFLICT_REPLACE);

                    if (newRowId2 == -1) {
                        AbxLog.d("Insert to TriggersTable fail", true);
                    } else {
                        AbxLog.d("Insert Success, newRowId in TriggersTable : " + newRowId2, true);
                    }
                }

                // 3. Insert availableTimes Table
                if (availableTimes.length() == 0) {
                    // Writes one row with Day 'all' and minutes 0 to 0. The availability query
                    // accepts a Day 'all' row without looking at its minutes, so the campaign is
                    // open all day, every day.
                    insertAvailableTime(campaignId, "all", 0, 0, inAppIdentifierType);
                } else {
                    for (int j = 0; j < availableTimes.length(); j++) {
                        JSONObject availableTime = availableTimes.getJSONObject(j);
                        // days, start_min and end_min are required, since the get* calls throw
                        // when one is missing. Each listed day gets its own row with the same
                        // window. For example, days [Mon, Tue] with start_min 540 and end_min 1080
                        // give two rows, each open from minute 540 to minute 1080 of the day.
                        JSONArray daysArray = availableTime.getJSONArray("days");

                        for (int k = 0; k < daysArray.length(); k++) {
                            String day = daysArray.getString(k);
                            int startMin = availableTime.getInt("start_min");
                            int endMin = availableTime.getInt("end_min");

                            insertAvailableTime(campaignId, day, startMin, endMin, inAppIdentifierType);
                        }
                    }
                }

                // 4. Insert Current FrequencyTable
                if (!isCurrentFrequencyExist(campaignId, inAppIdentifierType, userId)) {
                    insertCurrentFrequency(campaignId, 0, 0, 0, 0,
                            inAppIdentifierType, userId, endDatetimeLong);
                } else {
                    SQLiteDatabase db3 = dbHelper.getWritableDatabase();
                    ContentValues values3;
                    values3 = new ContentValues();
                    // The new end date is what the ten-day purge at the end of this method
                    // compares against.
                    values3.put("FrequencyEndDateTime", endDatetimeLong);

                    // This update matches on CampaignId only, so every CurrentFrequency row of the
                    // campaign, for every user and identifier type, receives the new end time.
                    int rowCount3 = db3.update(
                            "CurrentFrequency",
                            values3,
                            "CampaignId= ?",
                            new String[]{campaignId});
                    if (rowCount3 == -1) {
                        AbxLog.d("updateFrequencyEndTime Fail!", true);
                    } else {
                        AbxLog.d("updateFrequencyEndTime SUCCESS", true);
                    }
                }

                // 5. Insert UnAvailableTimeTable
                if (!isUnavailableInfoExist(campaignId, inAppIdentifierType, userId)) {
                    insertUnavailableTime(campaignId, inAppIdentifierType, userId, endDatetimeLong);
                } else {
                    SQLiteDatabase db4 = dbHelper.getWritableDatabase();
                    ContentValues values4 = new ContentValues();
                    values4.put("UnavailableEndDateTime", endDatetimeLong);

                    int rowCount4 = db4.update(
                            "UnAvailableTimeTable",
                            values4,
                            "CampaignId= ?",
                            new String[]{campaignId});
                    if (rowCount4 == -1) {
                        AbxLog.d("updateUnavailableEndTime Fail!", true);
                    } else {
                        AbxLog.d("updateUnavailableEndTime SUCCESS", true);
                    }
                }
            } // if (!campaignId.equals(""))
        } // for loop end

        //KEY_CHECKSUM
        tracker.put(new TypedParam<>(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, InAppMessageRepository.class.getName(), true));
        //KEY_MINUTES_TO_EXPIRY
        tracker.put(new TypedParam<>(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, InAppMessageRepository.class.getName(), true));
        //KEY_LAST_RESPONSE_TIME
        tracker.put(new TypedParam<>(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageRepository.class.getName(), true));
        // KEY_COMMON_JS_URL
        tracker.put(new TypedParam<>(DataKey.STRING_IN_APP_MESSAGE_COMMON_JS_URL, commonJsUrl, 5, InAppMessageRepository.class.getName(), true));


        // 6. delete Expired UnavailableTime & CurrentFrequencyCap
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The cutoff is ten days before now, in milliseconds: 1000*60*60*24*10 = 864,000,000,
        // which still fits in an int. A row whose campaign ended eleven days ago is deleted, and
        // one that ended nine days ago is kept.
        long currentTime = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 10);
        AbxLog.d("deleteAllCurrentFrequencyCapTable: expiredCheckTimeMillis = " + currentTime, true);

        // a. UnAvailableTimeTable 지난 종료 조건 삭제
        // An end time of 0 means the campaign has no end, so its rows never expire.
        String unavailableWhereClause = "UnavailableEndDateTime" + " != 0 AND UnavailableEndDateTime" + "<= " + currentTime + "";
        // The cutoff is written into the SQL text as a number literal, so the delete needs no bind
        // arguments.
        int deletedUnavailableRows = db.delete("UnAvailableTimeTable", unavailableWhereClause, null);
        AbxLog.d("deleteEndTimeExpiredCampaignFrequency: Deleted unavailable row count = " + deletedUnavailableRows, true);

        // b. Current Frequency 지난 종료 조건 삭제
        String frequencyWhereClause = "FrequencyEndDateTime" + " != 0 AND FrequencyEndDateTime" + "<= " + currentTime + "";
        // Dropping these rows discards the counts of campaigns that ended more than ten days ago.
        // If such a campaign returns in a later response, step 4 starts it from zero again.
        int deletedFrequencyRows = db.delete("CurrentFrequency", frequencyWhereClause, null);
        AbxLog.d("deleteEndTimeExpiredCampaignFrequency: Deleted frequency row count = " + deletedFrequencyRows, true);
    }

    /**
     * Writes the placeholder close record for a campaign. UnavailableDay "" never equals a weekday
     * abbreviation, so a fresh row never closes the campaign in isCampaignTimeAvailable; only a
     * row with a real day and time does. A null or empty user id is stored as "", so that column
     * never holds SQL NULL from this method.
     */
    public void insertUnavailableTime(String campaignId, String unavailableIdentifierType, String unavailableUserId, long unavailableEndDateTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("UnavailableDay", "");
        values.put("UnavailableTime", 0);
        values.put("UnavailableEndDateTime", unavailableEndDateTime);
        values.put("UnavailableIdentifierType", unavailableIdentifierType);
        // Storing "" instead of null keeps this column comparable with = in
        // isUnavailableInfoExist.
        if (CommonUtils.isNullOrEmpty(unavailableUserId)) {
            values.put("UnavailableUserId", "");
        } else {
            values.put("UnavailableUserId", unavailableUserId);
        }


        long newRowId = db.insertWithOnConflict(
                "UnAvailableTimeTable",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);

        if (newRowId == -1) {
            AbxLog.d("Insert to UnAvailableTimeTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in UnAvailableTimeTable : " + newRowId, true);
        }
    }

    /**
     * Adds one opening window for a campaign on one day. startMin and endMin are minutes from
     * midnight, and isCampaignTimeAvailable treats both ends as inclusive. A day of 'all' matches
     * whatever the minutes are.
     */
    public void insertAvailableTime(String campaignId, String day, int startMin, int endMin, String identifierType) {
        SQLiteDatabase db1 = dbHelper.getWritableDatabase();
        ContentValues values1 = new ContentValues();

        values1.put("CampaignId", campaignId);
        values1.put("Day", day);
        values1.put("StartMin", startMin);
        values1.put("EndMin", endMin);
        values1.put("AvailableIdentifierType", identifierType);

        long newRowId = db1.insertWithOnConflict(
                "AvailableTime",
                null,
                values1,
                SQLiteDatabase.CONFLICT_REPLACE);

        if (newRowId == -1) {
            AbxLog.d("insert to AvailableTimeTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in AvailableTimeTable : " + newRowId, true);
        }
    }

    /**
     * Writes a CurrentFrequency row with the given counters. The two CurrentFrequencyCap columns
     * are the counts compared with the campaign's per-session and per-user caps. The two
     * FrequencyLastGroup columns describe the current period window, and FrequencyEndDateTime
     * drives the ten-day purge in saveApiResponse. A null or empty user id is stored as "".
     */
    public void insertCurrentFrequency(String campaignId, int currentFrequencyCapPerSession,
                                       int currentFrequencyCapPerUser, long frequencyLastGroupStartTime,
                                       int frequencyLastGroupCount, String frequencyIdentifierType,
                                       String frequencyUserId, long frequencyEndDateTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("CurrentFrequencyCapPerSession", currentFrequencyCapPerSession);
        values.put("CurrentFrequencyCapPerUser", currentFrequencyCapPerUser);
        values.put("FrequencyLastGroupStartTime", frequencyLastGroupStartTime);
        values.put("FrequencyLastGroupCount", frequencyLastGroupCount);
        values.put("FrequencyIdentifierType", frequencyIdentifierType);
        values.put("FrequencyEndDateTime", frequencyEndDateTime);
        if (CommonUtils.isNullOrEmpty(frequencyUserId)) {
            values.put("FrequencyUserId", "");
        } else {
            values.put("FrequencyUserId", frequencyUserId);
        }

        long newRowId = db.insertWithOnConflict(
                "CurrentFrequency",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);

        if (newRowId == -1) {
            AbxLog.d("insert to CurrentFrequencyCapTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in CurrentFrequencyCapTable : " + newRowId, true);
        }
    }

    /**
     * Upserts the counters. When isCurrentFrequencyExist finds a row for this campaign and
     * identifier type, and for this user with user_id, that row is overwritten with all the given
     * values; otherwise a new row is inserted. frequencyIdentifierType must not be null, because
     * equals is called on it.
     */
    public void updateCurrentFrequency(String campaignId, int currentFrequencyCapPerSession,
                                       int currentFrequencyCapPerUser, long frequencyLastGroupStartTime,
                                       int frequencyLastGroupCount, String frequencyIdentifierType,
                                       String frequencyUserId, long frequencyEndDateTime) {
        if (isCurrentFrequencyExist(campaignId, frequencyIdentifierType, frequencyUserId)) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("CampaignId", campaignId);
            values.put("CurrentFrequencyCapPerSession", currentFrequencyCapPerSession);
            values.put("CurrentFrequencyCapPerUser", currentFrequencyCapPerUser);
            values.put("FrequencyLastGroupStartTime", frequencyLastGroupStartTime);
            values.put("FrequencyLastGroupCount", frequencyLastGroupCount);
            values.put("FrequencyIdentifierType", frequencyIdentifierType);
            values.put("FrequencyEndDateTime", frequencyEndDateTime);
            if (CommonUtils.isNullOrEmpty(frequencyUserId)) {
                values.put("FrequencyUserId", "");
            } else {
                values.put("FrequencyUserId", frequencyUserId);
            }

            // Rows of other identifier types are shared by all users on the device, so the user
            // column is left out of the match. user_id rows are kept per user, so the user id
            // joins the filter.
            String where = "CampaignId" + " = ? AND " + "FrequencyIdentifierType" + " = ?";
            String[] args = null;

            if (frequencyIdentifierType.equals("user_id")) {
                where += " AND " + "FrequencyUserId" + " = ?";
                args = new String[]{campaignId, frequencyIdentifierType, frequencyUserId};
            } else {
                args = new String[]{campaignId, frequencyIdentifierType};
            }

            // updateWithOnConflict returns the number of rows it changed.
            long newRowId = db.updateWithOnConflict(
                    "CurrentFrequency",
                    values,
                    where,
                    args,
                    SQLiteDatabase.CONFLICT_REPLACE);

            if (newRowId == -1) {
                AbxLog.d("Update to CurrentFrequencyCapTable fail", true);
            } else {
                AbxLog.d("Update Success, newRowId in CurrentFrequencyCapTable : " + newRowId, true);
            }

        } else {
            insertCurrentFrequency(campaignId, currentFrequencyCapPerSession, currentFrequencyCapPerUser,
                    frequencyLastGroupStartTime, frequencyLastGroupCount,
                    frequencyIdentifierType, frequencyUserId, frequencyEndDateTime);
        }
    }


    /**
     * Removes every campaign row, whatever its identifier type. saveApiResponse and resetCache
     * always call it together with the trigger and available-time deletes.
     */
    public void deleteAllInAppMessages() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedInAppMessageRows = db.delete("InAppMessage", null, null);
        AbxLog.d("deleteAllInAppMessageTable: Deleted row count = " + deletedInAppMessageRows, true);
    }

    /**
     * Removes only campaigns whose identifier type is user_id, leaving campaigns of other types in
     * place.
     */
    public void deleteAllUserInAppMessages() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection = "InAppIdentifierType" + "=?";
        String[] selectionArgs = {"user_id"};
        int deletedInAppMessageRows = db.delete("InAppMessage", selection, selectionArgs);
        AbxLog.d("deleteAllUserInAppMessageTable: Deleted row count = " + deletedInAppMessageRows, true);
    }

    /**
     * Removes every opening window, including the 'all' rows written for campaigns without
     * available_time.
     */
    public void deleteAllAvailableTimes() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedAvailableTimeRows = db.delete("AvailableTime", null, null);
        AbxLog.d("deleteAllAvailableTimeTable: Deleted row count = " + deletedAvailableTimeRows, true);
    }

    /**
     * Removes only windows tagged user_id, using the identifier type copied onto each row at
     * insert.
     */
    public void deleteAllUserAvailableTimes() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection = "AvailableIdentifierType" + "=?";
        String[] selectionArgs = {"user_id"};
        int deletedAvailableTimeRows = db.delete("AvailableTime", selection, selectionArgs);
        AbxLog.d("deleteAllUserAvailableTimeTable: Deleted row count = " + deletedAvailableTimeRows, true);
    }

    /**
     * Removes every trigger, so no event lookup finds a campaign until the next full save.
     */
    public void deleteAllTriggers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedTriggersRows = db.delete("Triggers", null, null);
        AbxLog.d("deleteAllTriggersTable: Deleted row count = " + deletedTriggersRows, true);
    }

    /**
     * Removes only triggers tagged user_id, using the identifier type copied onto each trigger row
     * in saveApiResponse.
     */
    public void deleteAllUserTriggers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection = "TriggersIdentifierType" + "=?";
        String[] selectionArgs = {"user_id"};
        int deletedTriggersRows = db.delete("Triggers", selection, selectionArgs);
        AbxLog.d("deleteAllUserTriggersTable: Deleted row count = " + deletedTriggersRows, true);
    }

    /**
     * Empties the three campaign tables and resets the expiry to 0 and the checksum to null in the
     * registry. Counters, close records, the response time and the common JS URL are left as they
     * are. Errors are logged, not thrown.
     */
    public void resetCache() {
        try {
            deleteAllInAppMessages();
            deleteAllTriggers();
            deleteAllAvailableTimes();
            tracker.put(new TypedParam<>(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, 0, 5, InAppMessageRepository.class.getName(), true));
            tracker.put(new TypedParam<>(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null, 5, InAppMessageRepository.class.getName(), true));
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * Returns true only when the campaign exists and is not under a close recorded for today in
     * the last 48 hours. It must also have started, not ended (an end of 0 means no end), and have
     * an AvailableTime row covering the current weekday and minute. Each failed check throws, and
     * the exception is logged as a warning and turns into false. A timezone type other than Global
     * or Local also gives false.
     */
    public boolean isCampaignTimeAvailable(String id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The current user id; user_id close records apply only when they were stored for this
        // user.
        String userId = SelveDexRm.getUserId();
        String query = "SELECT TimezoneOffset, TimezoneType, StartDateTime, EndDateTime" +
                " FROM InAppMessage" +
                " WHERE CampaignId = ?";

        long currentTime = System.currentTimeMillis();

        int timezoneOffset;
        String timezoneType;

        String unavailableDay = null;
        long unavailableTime = 0;
        String unavailableIdentifierType = null;
        String unAvailableUserId = null;

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        Cursor cursor2 = db.rawQuery("SELECT "
                        + "UnavailableDay, "
                        + "UnavailableTime, "
                        + "UnavailableIdentifierType, "
                        + "UnavailableUserId" +
                        " FROM UnAvailableTimeTable" +
                        " WHERE CampaignId = ?",
                new String[]{String.valueOf(id)});

        // Each matching row overwrites the two variables, so when several close rows apply, the
        // last one read wins. Rows for other users are skipped, while rows of any other identifier
        // type apply to everyone.
        while (cursor2.moveToNext()) {
            unavailableIdentifierType = cursor2.getString(cursor2.getColumnIndex("UnavailableIdentifierType"));
            unAvailableUserId = cursor2.getString(cursor2.getColumnIndex("UnavailableUserId"));

            if (unavailableIdentifierType.equals("user_id")) {
                if (userId != null && userId.equals(unAvailableUserId)) {
                    unavailableDay = cursor2.getString(cursor2.getColumnIndex("UnavailableDay"));
                    unavailableTime = cursor2.getLong(cursor2.getColumnIndex("UnavailableTime"));
                }
            } else {
                unavailableDay = cursor2.getString(cursor2.getColumnIndex("UnavailableDay"));
                unavailableTime = cursor2.getLong(cursor2.getColumnIndex("UnavailableTime"));
            }
        }

        boolean isCampaignIdAvailable = false;


        try {
            // Only the first matching campaign row is read.
            if (cursor.moveToNext()) {
                long startTime = cursor.getLong(cursor.getColumnIndex("StartDateTime"));
                long endTime = cursor.getLong(cursor.getColumnIndex("EndDateTime"));
                timezoneType = cursor.getString(cursor.getColumnIndex("TimezoneType"));
                timezoneOffset = cursor.getInt(cursor.getColumnIndex("TimezoneOffset"));

                String currentDay;
                String currentTimeInMinute;

                // Example: offset 9 with UTC Sunday 20:00 formats the day at Monday 05:00, giving
                // "Mon". The minute is ((9 + 20) * 60 + 0) % 1440 = 300.
                if (timezoneType.equals("Global")) {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // EE with Locale.ENGLISH gives three-letter names such as Mon or Thu, whatever
                    // the device language.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EE", Locale.ENGLISH);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    currentDay = dateFormat.format(System.currentTimeMillis() + (timezoneOffset * 3600 * 1000));
                    // Example: offset -5 at UTC 02:30 gives (-3 * 60 + 30) % 1440 = -150, because
                    // Java's % keeps the sign. The fix-up below turns that into 1290, which is
                    // 21:30.
                    int minuteOfDay = ((timezoneOffset + calendar.get(calendar.HOUR_OF_DAY)) * 60 + calendar.get(calendar.MINUTE)) % (24 * 60);
                    // a negative offset can move the time before midnight UTC
                    if (minuteOfDay < 0) {
                        minuteOfDay += 24 * 60;
                    }
                    currentTimeInMinute = Integer.toString(minuteOfDay);
                } else if (timezoneType.equals("Local")) {
                    // Local uses the device's default time zone for both the weekday and the
                    // minute, and ignores the stored offset.
                    Calendar calendar = Calendar.getInstance();
                    currentDay = new SimpleDateFormat("EE", Locale.ENGLISH).format(System.currentTimeMillis());
                    currentTimeInMinute = Integer.toString((calendar.get(calendar.HOUR_OF_DAY) * 60 + calendar.get(calendar.MINUTE)));
                } else {
                    throw new Exception("isCampaignIdTimeAvailable: invalid timezoneOffset: " + timezoneOffset);
                }

                // This compares the EE abbreviation before the Thursday rename below. Thursday
                // matches a stored "Thu", not "Thur". The close holds while it is less than 48
                // hours old, so the same weekday a week later shows the campaign again.
                if (currentDay.equals(unavailableDay) && unavailableTime + 172800000 > currentTime) {
                    // Example: a close stored Monday 10:00 still blocks at Monday 15:00. The next
                    // Monday is seven days later, past 48 hours, so it no longer blocks.
                    throw new Exception("isCampaignIdTimeAvailable: one day close ");
                }

                // Start and end are epoch milliseconds compared with the device clock, with no
                // timezone adjustment.
                if (currentTime < startTime) {
                    throw new Exception("isCampaignIdTimeAvailable: currentTimeMillis is earlier than startDateTime");
                }

                if (currentTime > endTime && endTime != 0) {
                    throw new Exception("isCampaignIdTimeAvailable: currentTimeMillis over endDateTime");
                }

                // AvailableTime rows for Thursday must be stored as "Thur" to match the query
                // below.
                if (currentDay.equals("Thu")) {
                    currentDay = "Thur";
                }
                AbxLog.d("currentDay: " + currentDay + ", currentMin: " + currentTimeInMinute, true);

                // The day and minute are spliced into the SQL text and come from SimpleDateFormat
                // and Integer.toString, not from input. The outer parentheses make the test "today
                // inside the inclusive window, or any 'all' row" for this campaign. At Monday
                // 12:30, minute 750, a Mon 540–1080 row matches and a Mon 780–1080 row does not.
                String querySecond = "SELECT * FROM AvailableTime" +
                        " WHERE AvailableTime.CampaignId = ? " +
                        " AND " +
                        "(" +
                        "AvailableTime.Day = " + "'" + currentDay + "'" +
                        " AND " +
                        "AvailableTime.StartMin <= " + currentTimeInMinute +
                        " AND " +
                        "AvailableTime.EndMin >= " + currentTimeInMinute +
                        " OR " +
                        "AvailableTime.Day = 'all'" +
                        ")";

                Cursor cursorSecond = db.rawQuery(querySecond, new String[]{String.valueOf(id)});
                // A single matching row is enough to open the campaign.
                if (cursorSecond.moveToNext()) {
                    isCampaignIdAvailable = true;
                }
                IoUtils.closeCursor(cursorSecond);
            } else {
                throw new Exception("isCampaignIdTimeAvailable: campaignId dateTime inAvailable");
            }
        } catch (Exception e) {
            AbxLog.w(e.toString(), true);
        } finally {
            IoUtils.closeCursor(cursor);
            IoUtils.closeCursor(cursor2);
        }

        return isCampaignIdAvailable;
    }

    /**
     * Decides whether the campaign may be shown again, given its caps and the stored counters. The
     * result travels in the exception message: a passing row throws an Exception whose text
     * contains "frequency is valid", and the catch sets true. Any other exception, or no row
     * reaching a decision, leaves false. The JOIN needs a CurrentFrequency row, so a campaign that
     * has none returns false.
     */
    public boolean isCampaignFrequencyAvailable(String campaignId) {
        boolean isCampaignIdAvaliableFrequency = false;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String userId = SelveDexRm.getUserId();

        String queryCommand = "SELECT " +
                "FrequencyLastGroupCount, " +
                "FrequencyLastGroupStartTime, " +
                "CurrentFrequencyCapPerSession, " +
                "CurrentFrequencyCapPerUser, " +
                "FrequencyUserId, " +
                "FrequencyCapForPeriodInMinutes, " +
                "FrequencyCapForPeriodPerPeriod, " +
                "FrequencyCapPerSession, " +
                "InAppIdentifierType, " +
                "FrequencyCapPerUser" +
                " FROM CurrentFrequency" +
                " JOIN InAppMessage" +
                " ON CurrentFrequency.CampaignId = InAppMessage.CampaignId" +
                " WHERE CurrentFrequency.CampaignId = ? " +
                " AND " +
                "(" +
                "CurrentFrequency.CurrentFrequencyCapPerSession" +
                " " + " " + " < " +
                "InAppMessage.FrequencyCapPerSession" + " OR " +
                "InAppMessage.FrequencyCapPerSession" + " = 0 )";

        AbxLog.d("isCampaignIdFrequencyAvailableQuery: " + queryCommand, true);

        // The WHERE clause keeps only rows whose session count is below the campaign's session
        // cap, or whose cap is 0. Once the session cap is reached, the loop gets no rows and the
        // result is false.
        Cursor cursorFrequency = db.rawQuery(queryCommand, new String[]{String.valueOf(campaignId)});

        try {
            while (cursorFrequency.moveToNext()) {
                long frequencyStartTime = cursorFrequency.getLong(cursorFrequency.getColumnIndex("FrequencyLastGroupStartTime"));
                int currentGroupCount = cursorFrequency.getInt(cursorFrequency.getColumnIndex("FrequencyLastGroupCount"));
                int currentPerUserCount = cursorFrequency.getInt(cursorFrequency.getColumnIndex("CurrentFrequencyCapPerUser"));
                int frequencyCapInMinutes = cursorFrequency.getInt(cursorFrequency.getColumnIndex("FrequencyCapForPeriodInMinutes"));
                int frequencyCapPerPeriod = cursorFrequency.getInt(cursorFrequency.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
                int frequencyCapPerUser = cursorFrequency.getInt(cursorFrequency.getColumnIndex("FrequencyCapPerUser"));
                long currentTime = System.currentTimeMillis();

                String inAppIdentifierType = cursorFrequency.getString(cursorFrequency.getColumnIndex("InAppIdentifierType"));
                String frequencyUserId = cursorFrequency.getString(cursorFrequency.getColumnIndex("FrequencyUserId"));

                // For user_id campaigns only the row stored for the current user is judged. Rows
                // of other users fall through, and the loop moves on. If no row belongs to this
                // user, the method returns false.
                if (inAppIdentifierType != null && inAppIdentifierType.equals("user_id")) {
                    if (userId != null && userId.equals(frequencyUserId)) {
                        if (frequencyCapPerUser == 0 || (currentPerUserCount < frequencyCapPerUser)) {
                            // no use perUser frequency || 아직 perUser 조건 만족
                        } else {
                            // perUser 조건 초과
                            throw new Exception("isCampaignIdFrequencyAvailable: frequency perUser is invalid");
                        }

                        // A per-period cap of 0 means no period limit, so once the per-user check
                        // passes the campaign is allowed. Otherwise the window runs from
                        // FrequencyLastGroupStartTime for the configured minutes. Example: start
                        // 12:00, 60 minutes, per_period 2. At 12:30 a count of 2 is refused and a
                        // count of 1 is allowed. At 13:01 the window is over and any count is
                        // allowed.
                        if (frequencyCapPerPeriod == 0) {
                            // no use perPeriod frequency
                            throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
                        } else if (frequencyStartTime + (frequencyCapInMinutes * 60 * 1000L) >= currentTime) {
                            // 첫 perPeriod 부터 period 만족기간 안
                            if (currentGroupCount < frequencyCapPerPeriod) {

                                // frequency valid
                            } else {
                                // 첫 perPeriod 부터 period 만족기간 안, 그리고 period 조건 초과
                                throw new Exception("isCampaignIdFrequencyAvailable: frequency period is invalid");
                            }
                        } else {
                            // 첫 perPeriod 부터 period 만족기간 밖
                            // frequency valid
                        }

                        throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
                    }
                } else {
                    // Other identifier types judge the first row returned, which is shared by all
                    // users, because every branch below ends in a throw.
                    if (frequencyCapPerUser == 0 || (currentPerUserCount < frequencyCapPerUser)) {
                        // no use perUser frequency || 아직 perUser 조건 만족
                    } else {
                        // perUser 조건 초과
                        throw new Exception("isCampaignIdFrequencyAvailable: frequency perUser is invalid");
                    }

                    // The same per-period rule as the user_id branch, so changes to one branch
                    // need matching changes in the other.
                    if (frequencyCapPerPeriod == 0) {
                        // no use perPeriod frequency
                        throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
                    } else if (frequencyStartTime + (frequencyCapInMinutes * 60 * 1000L) >= currentTime) {
                        // 첫 perPeriod 부터 period 만족기간 안
                        if (currentGroupCount < frequencyCapPerPeriod) {
                            // frequency valid
                        } else {
                            // 첫 perPeriod 부터 period 만족기간 안, 그리고 period 조건 초과
                            throw new Exception("isCampaignIdFrequencyAvailable: frequency period is invalid");
                        }
                    } else {
                        // 첫 perPeriod 부터 period 만족기간 밖
                        // frequency valid
                    }

                    throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
                }
            } // end of while:


        } catch (Exception e) {
            String logMessage = e.toString();
            AbxLog.w(logMessage, true);
            // This is a substring match on the message, so changing the texts thrown above changes
            // the result.
            if (logMessage.contains("frequency is valid")) {
                isCampaignIdAvaliableFrequency = true;
            }
        } finally {
            IoUtils.closeCursor(cursorFrequency);
        }

        return isCampaignIdAvaliableFrequency;
    }

    /**
     * True when at least one CurrentFrequency row matches the campaign and identifier type, and
     * for user_id also the user id. identifierType must not be null. String.valueOf turns a null
     * id or userId into the text "null", which is what gets compared.
     */
    public boolean isCurrentFrequencyExist(String id, String identifierType, String userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryCurrentFrequencyExist = "SELECT * FROM CurrentFrequency" +
                " WHERE " +
                "CampaignId" +
                " = ?" +
                " AND " +
                "FrequencyIdentifierType" +
                " = ?";
        String[] args;

        if (identifierType.equals("user_id")) {
            queryCurrentFrequencyExist = "SELECT * FROM CurrentFrequency" +
                    " WHERE " +
                    "CampaignId" +
                    " = ?" +
                    " AND " +
                    "FrequencyIdentifierType" +
                    " = ?" +
                    " AND " +
                    "FrequencyUserId" +
                    " = ?";
            args = new String[]{String.valueOf(id), identifierType, String.valueOf(userId)};
        } else {
            args = new String[]{String.valueOf(id), identifierType};
        }

        Cursor cursorCurrentFrequency = db.rawQuery(queryCurrentFrequencyExist, args);
        boolean isCurrentFrequencyExist = cursorCurrentFrequency.moveToNext();

        AbxLog.d("isCurrentFrequencyExistQuery: " + isCurrentFrequencyExist + ". campaignId: " + id, true);
        IoUtils.closeCursor(cursorCurrentFrequency);

        return isCurrentFrequencyExist;
    }

    /**
     * Same lookup as isCurrentFrequencyExist, run against UnAvailableTimeTable, with the same null
     * handling and the same user-id rule for user_id rows.
     */
    public boolean isUnavailableInfoExist(String id, String identifierType, String userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String queryUnavailableTimeInfoExist = "SELECT * FROM UnAvailableTimeTable" +
                " WHERE " +
                "CampaignId" +
                " = ?" +
                " AND " +
                "UnavailableIdentifierType" +
                " = ?";
        String[] args;

        if (identifierType.equals("user_id")) {
            queryUnavailableTimeInfoExist = "SELECT * FROM UnAvailableTimeTable" +
                    " WHERE " +
                    "CampaignId" +
                    " = ?" +
                    " AND " +
                    "UnavailableIdentifierType" +
                    " = ?" +
                    " AND " +
                    "UnavailableUserId" +
                    " = ?";
            args = new String[]{String.valueOf(id), identifierType, String.valueOf(userId)};
        } else {
            args = new String[]{String.valueOf(id), identifierType};
        }

        Cursor cursorUnavailableTimeInfo = db.rawQuery(queryUnavailableTimeInfoExist, args);
        boolean isUnavailableInfoExist = cursorUnavailableTimeInfo.moveToNext();
        AbxLog.d("isUnavailableInfoExist: " + isUnavailableInfoExist + ". campaignId: " + id, true);

        IoUtils.closeCursor(cursorUnavailableTimeInfo);

        return isUnavailableInfoExist;
    }

    /**
     * Finds the campaign to show for an event name among triggers of type 'inappevent'. The map is
     * keyed by campaign id, so when a campaign has several such triggers for this event, the
     * priority of the last row read is kept. Campaigns are tried from highest priority, newest
     * first on ties. The first one that passes the time check, loads, and passes the frequency
     * check is returned, and null if none does.
     */
    public DfnInAppMessage getInAppMessageByEventName(String eventae) {
        HashMap<String, Pair<Long, Long>> campaignIdAndPriority = new HashMap<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT " +
                "Triggers.CampaignId, " +
                "Triggers.Priority, " +
                "InAppMessage.LastUpdatedTime" +
                " FROM Triggers" +
                " JOIN InAppMessage" +
                " ON Triggers.CampaignId = InAppMessage.CampaignId" +
                " WHERE Triggers.EventName = ?" +
                " AND Triggers.Type = 'inappevent'";

        AbxLog.d("getCampaignIdFromTriggerEventName query:" + query, true);

        // String.valueOf makes a null event name the text "null", which is then compared as an
        // ordinary value.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(eventae)});
        while (cursor.moveToNext()) {
            String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
            long priority = cursor.getLong(cursor.getColumnIndex("Priority"));
            long lastUpdatedTime = cursor.getLong(cursor.getColumnIndex("LastUpdatedTime"));

            campaignIdAndPriority.put(campaignId, new Pair<>(priority, lastUpdatedTime));
        }
        IoUtils.closeCursor(cursor);

        // HashMap 정렬
        ArrayList<String> sortedCopaignId = sortCampaignIdsByPriority(campaignIdAndPriority);

        for (String campaignId : sortedCopaignId) {

            // 시간
            boolean isAvailableTime = isCampaignTimeAvailable(campaignId);
            if (!isAvailableTime) {
                continue;
                // 조건 제한 안되면
            }
            DfnInAppMessage inAppMessage = getInAppMessageByCampaignId(campaignId);
            if (inAppMessage == null) {
                AbxLog.d("getInAppMessageByCampaignId Fail, campaignId = " + campaignId, true);
                continue;
                // 이상이 있으면
            }

            // frequency
            boolean isAvalaibleFrequency = isCampaignFrequencyAvailable(campaignId);
            if (!isAvalaibleFrequency) {
                continue;
                // 조건 제한 안되면
            }
            AbxLog.d("getInAppMessageByCampaignId Success, campaignId = " + campaignId, true);

            return inAppMessage;
        }

        AbxLog.d("getInAppMessageByCampaignId Fail, No Valid InAppMessage", true);
        return null;
    }

    /**
     * Works like getInAppMessageByEventName, but keeps each trigger row with its evt_properties
     * and only considers triggers whose matchesTrigger accepts evt_attr. Sorting happens before
     * filtering, so availableTriggers keeps priority order. The first trigger whose campaign
     * passes the time and frequency checks decides. Its getInAppMessageByCampaignId result, even
     * null, is returned without trying later triggers.
     */
    public DfnInAppMessage getInAppMessageByEventAttr(String eventName, JSONObject evt_attr) {
        HashMap<Trigger, Pair<Long, Long>> triggerAndPriority = new HashMap<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT " +
                "Triggers.CampaignId, " +
                "Triggers.Type, " +
                "Triggers.EventName, " +
                "Triggers.Priority, " +
                "Triggers.evt_properties, " +
                "InAppMessage.LastUpdatedTime" +
                " FROM Triggers" +
                " JOIN InAppMessage" +
                " ON Triggers.CampaignId = InAppMessage.CampaignId" +
                " WHERE Triggers.EventName = ?" +
                " AND Triggers.Type = 'inappevent'";
        AbxLog.d("getTriggersByEventName query:" + query, true);

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(eventName)});
        while (cursor.moveToNext()) {
            Trigger trigger = new Trigger(
                    cursor.getString(cursor.getColumnIndex("CampaignId")),
                    cursor.getString(cursor.getColumnIndex("Type")),
                    cursor.getString(cursor.getColumnIndex("EventName")),
                    cursor.getInt(cursor.getColumnIndex("Priority")),
                    cursor.getString(cursor.getColumnIndex("evt_properties")),
                    cursor.getLong(cursor.getColumnIndex("LastUpdatedTime"))
            );
            // The keys are Trigger objects, so whether two equal rows collapse into one entry
            // depends on Trigger's equals and hashCode.
            triggerAndPriority.put(
                    trigger,
                    new Pair<>(
                            cursor.getLong(cursor.getColumnIndex("Priority")),
                            cursor.getLong(cursor.getColumnIndex("LastUpdatedTime"))
                    )
            );
        }
        IoUtils.closeCursor(cursor);

        // priority 기준 trigger 정렬
        ArrayList<Trigger> triggers = sortTriggersByPriority(triggerAndPriority);

        if (CommonUtils.isNullOrEmpty(triggers)) {
            return null;
        }

        // evt_properties 조건 등에 부합하는 triggers
        ArrayList<Trigger> availableTriggers = new ArrayList<>();
        for (Trigger trigger : triggers) {
            if (trigger.matchesTrigger(evt_attr)) {
                availableTriggers.add(trigger);
            }
        }

        if (CommonUtils.isNullOrEmpty(availableTriggers)) {
            return null;
        }

        // 시간, frequency 조건제한 걸리지 않는 trigger -> inAppMessage 반환
        for (Trigger trigger : availableTriggers) {
            // 시간
            String campaignId = trigger.campaignId;
            if (!isCampaignTimeAvailable(campaignId)) {
                continue;
            }

            // frequency
            if (!isCampaignFrequencyAvailable(campaignId)) {
                continue;
            }

            return getInAppMessageByCampaignId(campaignId);
        }

        return null;
    }

    /**
     * Builds a message from the campaign row, or returns null when no row has this id. The trigger
     * list passed in is always empty; getTriggers reads triggers separately.
     */
    public DfnInAppMessage getInAppMessageByCampaignId(String campaignId) {
        DfnInAppMessage inAppMessageEntry = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection4 = {
                "CampaignId",
                "TimezoneOffset",
                "TimezoneType",
                "Type",
                "Position",
                "html",
                "BgStyleBgColor",
                "BgStyleOverlayColor",
                "StartDateTime",
                "EndDateTime",
                "ExternalAttr",
                "ExtConfig",
                "InAppIdentifierType"};

        String selection4 = "CampaignId" + " = ? ";
        String[] selectionArgs4 = {campaignId};

        Cursor cursor = db.query(
                "InAppMessage",
                projection4,
                selection4,
                selectionArgs4,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            inAppMessageEntry = new DfnInAppMessage(
                    campaignId,
                    cursor.getString(cursor.getColumnIndex("Type")),
                    cursor.getString(cursor.getColumnIndex("Position")),
                    cursor.getString(cursor.getColumnIndex("InAppIdentifierType")),
                    cursor.getString(cursor.getColumnIndex("html")),
                    cursor.getString(cursor.getColumnIndex("BgStyleBgColor")),
                    cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor")),
                    cursor.getLong(cursor.getColumnIndex("StartDateTime")),
                    cursor.getLong(cursor.getColumnIndex("EndDateTime")),
                    cursor.getString(cursor.getColumnIndex("ExternalAttr")),
                    cursor.getString(cursor.getColumnIndex("ExtConfig")),
                    new ArrayList<>());
        }
        IoUtils.closeCursor(cursor);

        return inAppMessageEntry;
    }

    /**
     * Orders campaign ids by descending priority, then by descending last-updated time. For
     * example, A (3, 100), B (3, 200) and C (5, 50) sort as C, B, A. A missing pair logs an error
     * and places the left id after the right.
     */
    public ArrayList<String> sortCampaignIdsByPriority(HashMap<String, Pair<Long, Long>> campaignIdAndPriority) {

        ArrayList<String> ids = new ArrayList<>(campaignIdAndPriority.keySet());
        Collections.sort(ids, (left, right) -> {
            Pair<Long, Long> l = (Pair<Long, Long>) campaignIdAndPriority.get(left);
            Pair<Long, Long> r = (Pair<Long, Long>) campaignIdAndPriority.get(right);

            if (l == null || r == null) {
                AbxLog.e("sorMapByValue null value error", true);
                return 1;
            }

            if (l.first.equals(r.first)) {
                // 같을 경우 최신이 앞으로옴(내림차순)
                if (l.second < r.second) {
                    return 1;
                } else {
                    return -1;
                }
            } else {
                if (l.first < r.first) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        return ids;
    }

    /**
     * Uses the same ordering as sortCampaignIdsByPriority, applied to Trigger keys: higher
     * priority first, then the newer LastUpdatedTime of the trigger's campaign.
     */
    public ArrayList<Trigger> sortTriggersByPriority(HashMap<Trigger, Pair<Long, Long>> triggers) {

        ArrayList<Trigger> values = new ArrayList<>(triggers.keySet());
        Collections.sort(values, (left, right) -> {
            Pair<Long, Long> l = (Pair<Long, Long>) triggers.get(left);
            Pair<Long, Long> r = (Pair<Long, Long>) triggers.get(right);

            if (l == null || r == null) {
                AbxLog.e("sorMapByValue null value error", true);
                return 1;
            }

            if (l.first.equals(r.first)) {
                // 같을 경우 최신이 앞으로옴(내림차순)
                // lastUpdated long pair.second 비교
                if (l.second < r.second) {
                    return 1;
                } else {
                    return -1;
                }
            } else {
                if (l.first < r.first) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        return values;
    }

    /**
     * Lists the campaign's triggers of every type in database order, with EventName passed through
     * CommonUtils.convertNullStringToNull. try-with-resources closes the cursor, and any failure
     * is swallowed, so the result may be shorter than the table.
     */
    public List<DfnIAMTrigger> getTriggers(String campaignId) {
        ArrayList<DfnIAMTrigger> triggers = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT "
                + "Triggers."
                + "Type, "
                + "Triggers."
                + "EventName, "
                + "Triggers."
                + "Priority"
                + " FROM Triggers"
                + " WHERE Triggers.CampaignId = ?";
        AbxLog.d("getTriggers query:" + query, true);

        try (Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(campaignId)})) {
            while (cursor.moveToNext()) {
                DfnIAMTrigger trigger = new DfnIAMTrigger(
                        cursor.getString(cursor.getColumnIndex("Type")),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("EventName"))),
                        cursor.getInt(cursor.getColumnIndex("Priority"))
                );
                triggers.add(trigger);
            }
        } catch (Exception e) {
            // the triggers read before the failure are returned
        }
        return triggers;
    }

    /**
     * Parses last_updated_datetime and returns 0 on failure, which saveApiResponse treats as a
     * failed date. An absent field arrives as "" and fails to parse. The quoted 'Z' is matched as
     * literal text, so the value is read in the device's default time zone.
     */
    private long getLastUpdatedDateTimeLong(String lastUpdatedDateTime) {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);

        long ret = 0;
        Date date;
        try {
            date = simpleDateFormat.parse(lastUpdatedDateTime);
        } catch (ParseException e) {
            AbxLog.w("getLastUpdatedDateTimeLong: parse Error", true);
            return ret;
        }

        if (date != null) {
            ret = date.getTime();
        }

        return ret;
    }
}
