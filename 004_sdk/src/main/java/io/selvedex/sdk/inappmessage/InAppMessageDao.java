/*
 * Keeps in-app message campaigns from a server JSON response in SQLite tables and picks which
 * campaign to show when an event fires. insertApiResponse empties and rewrites the InAppMessage,
 * Triggers and AvailableTime tables, adds a CurrentFrequency row only for campaigns that lack one,
 * replaces Image rows whose URL changed, drops campaigns the response no longer lists, and then
 * hands queued image downloads to a single-thread executor. getValidInAppMessage reads these
 * tables back. It ranks the campaigns an event triggers, checks the time window, a one-day close
 * and the frequency caps, and updates the counters of the campaign it returns. Images are PNG
 * files in the app-private "imageDir" directory under random names; their Image row holds
 * "no_image" until the file exists.
 */
package io.selvedex.sdk.inappmessage;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.component.AbxLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All database work goes through dbHelper on whatever thread calls in. Only the queued image
 * downloads run on the executor. insertImage, updateImage and getAndSaveImageInfo are synchronized
 * on this object, so a download in progress holds the lock and makes those calls from other
 * threads wait until it ends.
 */
public final class InAppMessageDao {
    /**
     * Supplies the readable and writable databases for the InAppMessage, Triggers, AvailableTime,
     * CurrentFrequency and Image tables. Each method asks it for a database again rather than
     * holding one.
     */
    public InAppMessageDbHelper dbHelper;
    /**
     * Built as a single-thread executor, so the image downloads queued by insertApiResponse run
     * one at a time, in the order they were submitted.
     */
    public ExecutorService executor;
    /**
     * Used to reach the app-private "imageDir" directory, both for writing downloaded images and
     * for reading and deleting them.
     */
    public Context context;
    /**
     * Receives the response checksum, the minutes to expiry and the time of the last response
     * after each call to insertApiResponse, on both the unchanged path and the rewrite path.
     */
    DataRegistry eventSender;

    /**
     * The helper and the executor are created once per instance. Every method relies on both
     * existing, so nothing here may be moved to a later setup call.
     */
    public InAppMessageDao(Context context, DataRegistry eventSender) {
        dbHelper = new InAppMessageDbHelper(context);
        this.eventSender = eventSender;
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Parses a response shaped as {"data": {"status", "checksum", "minutes_to_expiry",
     * "in_app_messages": [...]}}. Missing required keys throw JSONException. A JSONException
     * thrown inside the loop ends the call after the three tables were emptied. Only the campaigns
     * written up to that point remain, the new checksum is not stored, and no queued download is
     * submitted.
     */
    public final void insertApiResponse(String apiResponse) throws JSONException {
        ArrayList<String> campaignIdList = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(apiResponse);
        JSONObject data = jsonObject.getJSONObject("data");
        String status = data.getString("status");
        String checksum = data.getString("checksum");
        int minutesToExpiry = data.getInt("minutes_to_expiry");

        // For an unchanged response only the checksum, expiry and response time are stored, and
        // the existing rows are left as they are. With no active campaign the three campaign
        // tables are emptied too.
        if ("unchanged".equals(status) || "__no_active_campaign__".equals(checksum)) {
            if ("unchanged".equals(status)) {
                AbxLog.d("insertApiResponse2Table: inAppMessage Campaign unchanged", true);
            } else {
                AbxLog.d("insertApiResponse2Table: No Active Campaign", true);
                dbHelper.getWritableDatabase().delete("InAppMessage", null, null);
                dbHelper.getWritableDatabase().delete("Triggers", null, null);
                dbHelper.getWritableDatabase().delete("AvailableTime", null, null);
            }
            eventSender.put(new TypedParam(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, this.getClass().getName(), true));
            eventSender.put(new TypedParam(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, this.getClass().getName(), true));
            eventSender.put(new TypedParam(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, this.getClass().getName(), true));
            return;
        } else {
            JSONArray inappmessages = data.getJSONArray("in_app_messages");
            long newRowId;
            // A changed response replaces the three tables wholesale, so any campaign missing from
            // this response loses its message, trigger and time rows here. Its CurrentFrequency
            // and Image rows are handled later by deleteUnlistedCampaigns.
            int deletedRows = dbHelper.getWritableDatabase().delete("InAppMessage", null, null);
            AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRows, true);
            deletedRows = dbHelper.getWritableDatabase().delete("Triggers", null, null);
            AbxLog.d("deleteTriggersTable: Deleted row count = " + deletedRows, true);
            deletedRows = dbHelper.getWritableDatabase().delete("AvailableTime", null, null);
            AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRows, true);

            // Image downloads collected here are submitted only at the end. As a result, no
            // download starts while this method is still rewriting tables or removing unlisted
            // campaigns.
            ConcurrentLinkedQueue<Runnable> runnableQueue = new ConcurrentLinkedQueue<>();

            // InAppMessages, Trigger, AvailableTime Table 에 데이터 넣기.
            for (int i = 0; i < inappmessages.length(); i++) {
                JSONObject inAppMessageObject = inappmessages.getJSONObject(i);

                JSONObject contentsObject = inAppMessageObject.getJSONObject("contents");
                JSONObject frequencyCapObject = inAppMessageObject.getJSONObject("frequency_cap");
                JSONArray triggersArray = inAppMessageObject.getJSONArray("triggers");
                JSONArray availableTimeArray = inAppMessageObject.getJSONArray("available_time");
                long availableStartLong = parseStartDateTime(inAppMessageObject.getString("start_datetime"));
                long availableEndLong = parseEndDateTime(inAppMessageObject.optString("end_datetime", null));
                long lastUpdatedTimeLong = parseLastUpdatedDateTime(inAppMessageObject.getString("last_updated_datetime"));
                // The id is recorded before the date check below. A campaign skipped for a parse
                // error still counts as listed, so deleteUnlistedCampaigns keeps its image and
                // frequency rows even though its message rows are gone.
                campaignIdList.add(inAppMessageObject.getString("campaign_id"));

                // A start or last-updated value of 0 and an end value of -1 mean a parse failure,
                // while an end of 0 means no end date. On failure this campaign is skipped, and
                // the others are still written.
                if (availableStartLong == 0 || availableEndLong == -1 || lastUpdatedTimeLong == 0) {
                    AbxLog.d("insertApiResponse2Table: DateTime Parse Error", true);
                    continue;
                }

                String campaignId = inAppMessageObject.getString("campaign_id");

                boolean portraitAvailable = false;
                boolean landscapeAvailable = false;
                JSONArray pageOrientationArray = inAppMessageObject.getJSONArray("page_orientation");
                // The test runs on the array's JSON text rather than on its elements. For example,
                // ["portrait","landscape"] sets both flags, ["portrait"] sets only the first, and
                // an empty array sets neither.
                if (pageOrientationArray.toString().contains("portrait")) {
                    portraitAvailable = true;
                }
                if (pageOrientationArray.toString().contains("landscape")) {
                    landscapeAvailable = true;
                }
                int portraitAvailableInt = portraitAvailable ? 1 : 0;
                int landscapeAvailableInt = landscapeAvailable ? 1 : 0;

                // Nested objects and arrays are kept as their JSON text in a single column.
                // getValidInAppMessage later passes these strings on unchanged to the InAppMessage
                // constructor.
                String externalAttr = inAppMessageObject.optJSONObject("ext_attr") == null ? null : inAppMessageObject.getJSONObject("ext_attr").toString();
                // optInt gives 0 when "timezone_offset" is absent, and optString gives an empty
                // string for a missing "timezone_type". Such a campaign is later treated as
                // neither "Global" nor "Local" and is never shown.
                Integer timezoneOffset = inAppMessageObject.optInt("timezone_offset");
                String timezoneType = inAppMessageObject.optString("timezone_type");
                String type = inAppMessageObject.optString("type");
                String layout = inAppMessageObject.optString("layout");
                // When "bg_style" is present, both "bg_color" and "overlay_color" are read with
                // getString, so a bg_style object lacking either one throws JSONException and ends
                // the whole call.
                String contentsBgStyleBgColor = contentsObject.optJSONObject("bg_style") == null ? null : contentsObject.getJSONObject("bg_style").getString("bg_color");
                String contentsBgStyleOverlayColor = contentsObject.optJSONObject("bg_style") == null ? null : contentsObject.getJSONObject("bg_style").getString("overlay_color");
                String contentsText = contentsObject.optJSONObject("text") == null ? null : contentsObject.getJSONObject("text").toString();
                String contentsButtons = contentsObject.optJSONArray("buttons") == null ? null : contentsObject.getJSONArray("buttons").toString();
                // The close-button colours use optString, unlike the background colours, so a
                // "default_close_button" object without "color" or "bg_color" stores an empty
                // string instead of failing.
                String defaultCloseButtonColor = contentsObject.optJSONObject("default_close_button") == null ? null : contentsObject.getJSONObject("default_close_button").optString("color");
                String defaultCloseButtonBgColor = contentsObject.optJSONObject("default_close_button") == null ? null : contentsObject.getJSONObject("default_close_button").optString("bg_color");
                String stickyBannerOption = contentsObject.optJSONObject("sticky_banner_option") == null ? null : contentsObject.getJSONObject("sticky_banner_option").toString();
                int frequencyCapPerSession = frequencyCapObject.getInt("per_session");
                int frequencyCapPerUser = frequencyCapObject.getInt("per_user");
                // Without a "per_period" object, both period values are stored as 0.
                // getValidInAppMessage reads a per-period count of 0 as having no period cap.
                int frequencyCapForPeriodMin = frequencyCapObject.optJSONObject("per_period") == null ? 0 : frequencyCapObject.getJSONObject("per_period").getInt("period_in_minutes");
                int frequencyCapForPeriodPer = frequencyCapObject.optJSONObject("per_period") == null ? 0 : frequencyCapObject.getJSONObject("per_period").getInt("per_period");

                // SQLite DB 사용을 위한 쓰기 모드 설정
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // InAppMessageTable Insert
                // 삽입할 행의 새로운 값 설정
                ContentValues inAppMessageContentValues = new ContentValues();

                inAppMessageContentValues.put("CampaignId", campaignId);
                inAppMessageContentValues.put("PortraitAvailable", portraitAvailableInt);
                inAppMessageContentValues.put("LandscapeAvailable", landscapeAvailableInt);
                inAppMessageContentValues.put("ExternalAttr", externalAttr);
                inAppMessageContentValues.put("TimezoneOffset", timezoneOffset);
                inAppMessageContentValues.put("TimezoneType", timezoneType);
                inAppMessageContentValues.put("Type", type);
                inAppMessageContentValues.put("Layout", layout);
                inAppMessageContentValues.put("BgStyleBgColor", contentsBgStyleBgColor);
                inAppMessageContentValues.put("BgStyleOverlayColor", contentsBgStyleOverlayColor);
                inAppMessageContentValues.put("ContentsText", contentsText);
                inAppMessageContentValues.put("ContentsButtons", contentsButtons);
                inAppMessageContentValues.put("DefaultCloseButtonColor", defaultCloseButtonColor);
                inAppMessageContentValues.put("DefaultCloseButtonBgColor", defaultCloseButtonBgColor);
                inAppMessageContentValues.put("StickyBannerOption", stickyBannerOption);
                inAppMessageContentValues.put("FrequencyCapPerSession", frequencyCapPerSession);
                inAppMessageContentValues.put("FrequencyCapPerUser", frequencyCapPerUser);
                inAppMessageContentValues.put("FrequencyCapForPeriodInMinutes", frequencyCapForPeriodMin);
                inAppMessageContentValues.put("FrequencyCapForPeriodPerPeriod", frequencyCapForPeriodPer);
                inAppMessageContentValues.put("StartDateTime", availableStartLong);
                inAppMessageContentValues.put("EndDateTime", availableEndLong);
                inAppMessageContentValues.put("LastUpdatedTime", lastUpdatedTimeLong);
                // Because the InAppMessage table was emptied above, any one-day close set through
                // updateUnavailableTime is dropped whenever a changed response arrives.
                inAppMessageContentValues.put("UnavailableDay", "");
                inAppMessageContentValues.put("UnavailableTime", 0);
                // db에 새로운 행 insert.

                newRowId = db.insertWithOnConflict("InAppMessage", null, inAppMessageContentValues, SQLiteDatabase.CONFLICT_REPLACE);
                if (newRowId == -1) {
                    AbxLog.d("Insert to InAppMessageTable fail", true);
                } else {
                    AbxLog.d("Insert Success, newRowId in InAppMessageTable : " + newRowId, true);
                }

                // TriggerTable Insert
                for (int j = 0; j < triggersArray.length(); j++) {
                    JSONObject triggersObject = triggersArray.getJSONObject(j);
                    String eventName = triggersObject.getString("evt");
                    String eventType;
                    int priority = 0;

                    // replace removes every occurrence of the text, not just the leading one. For
                    // example, "custom:purchase" becomes "purchase". getValidInAppMessage matches
                    // the event key against this stripped name.
                    if (eventName.startsWith("abx:")) {
                        // "abx:"를 제거하고 필요한 부분만 남기기
                        eventName = eventName.replace("abx:", "");
                    } else if (eventName.startsWith("custom:")) {
                        // "custom:"을 제거하고 필요한 부분만 남기기
                        eventName = eventName.replace("custom:", "");
                    }

                    // Only triggers whose "type" is "inappevent" are ever matched by
                    // getValidInAppMessage. Rows of any other type are stored but not read in this
                    // file.
                    eventType = triggersObject.getString("type");
                    priority = triggersObject.getInt("priority");

                    // SQLite DB 사용을 위한 쓰기 모드 설정
                    SQLiteDatabase trigggerDB = dbHelper.getWritableDatabase();

                    // TriggersTable Insert
                    // 삽입할 행의 새로운 값 설정
                    ContentValues triggerContentValues = new ContentValues();
                    triggerContentValues.put("CampaignId", campaignId);
                    triggerContentValues.put("Type", eventType);
                    triggerContentValues.put("EventName", eventName);
                    triggerContentValues.put("Priority", priority);
                    // db에 새로운 행 insert.
                    newRowId = trigggerDB.insertWithOnConflict("Triggers", null, triggerContentValues, SQLiteDatabase.CONFLICT_REPLACE);
                    if (newRowId == -1) {
                        AbxLog.d("Insert to TriggersTable fail", true);
                    } else {
                        AbxLog.d("Insert Success, newRowId in TriggersTable : " + newRowId, true);
                    }
                }

                // AvailableTime
                if (availableTimeArray.length() == 0) {
                    insertAvailableTime(campaignId, "all", 0, 0);
                } else {
                    for (int k = 0; k < availableTimeArray.length(); k++) {
                        JSONObject availableTimeObject = availableTimeArray.getJSONObject(k);
                        JSONArray daysArray = availableTimeObject.getJSONArray("days");

                        for (int l = 0; l < daysArray.length(); l++) {
                            String day = daysArray.getString(l);
                            insertAvailableTime(campaignId, day, availableTimeObject.getInt("start_min"), availableTimeObject.getInt("end_min"));
                        }
                    }
                }

                // CurrentFrequencyTable 에 해당 캠페인 id row 가 이미 존재하는지 확인.
                String campaignId2 = inAppMessageObject.getString("campaign_id");
                // Existing counters are kept across refreshes, so a campaign resent by the server
                // does not regain its per-user or per-session allowance.
                SQLiteDatabase readableDb = dbHelper.getReadableDatabase();
                // SQL 쿼리를 작성하여 row가 존재하는지 확인하는 SELECT 쿼리입니다.
                String query = "SELECT * FROM CurrentFrequency WHERE CampaignId = ?";
                AbxLog.d("isCurrentFrequencyExistQuery: " + query, true);
                Cursor cursor = readableDb.rawQuery(query, new String[]{String.valueOf(campaignId2)});
                // 쿼리 결과를 확인하여 row가 존재하는지 확인.
                boolean rowExists = false;
                if (cursor.moveToNext()) {
                    // 결과가 있으면 row가 존재.
                    rowExists = true;
                }
                // Cursor 및 DB 리소스 해제.
                cursor.close();
                if (!rowExists) {
                    // A new campaign starts with a group start time of 0. Its first showing
                    // therefore always opens a new period group in getValidInAppMessage, because 0
                    // plus the period length is in the past.
                    insertCurrentFrequency(campaignId, 0, 0, 0, 0);
                }

                // Image
                if (portraitAvailable && contentsObject.optJSONObject("image") != null) {
                    String portraitImageUrl = contentsObject.getJSONObject("image").getJSONObject("url").getString("portrait");
                    String imageUrl = getImageUrl(inAppMessageObject.getString("campaign_id"), "portrait");
                    if (!imageUrl.equals(portraitImageUrl)) {
                        // The old file and row are removed before the new row is written. The old
                        // file name is read from that row, so it cannot be found once the row has
                        // been replaced.
                        deleteImageWithOrientation(inAppMessageObject.getString("campaign_id"), "portrait");
                        // The row is written with the "no_image" path at once, so getImageInfo
                        // returns no image for this orientation until the queued download has
                        // saved the file and updated the row.
                        insertImage(campaignId, "portrait", portraitImageUrl, "no_image", contentsObject.getJSONObject("image").optJSONObject("click_action") == null ? null : contentsObject.getJSONObject("image").getJSONObject("click_action").toString());
                        // The download runs later on the executor with downloadImg false. As a
                        // result, the row ends with IsFirstShow 1, and the first getImageInfo
                        // after it reports the image as downloaded.
                        runnableQueue.add(() -> {
                            getAndSaveImageInfo(campaignId, "portrait", false);
                        });
                    }
                }
                if (landscapeAvailable && contentsObject.optJSONObject("image") != null) {
                    // A campaign allowing landscape must carry a "landscape" entry under
                    // "image.url" whenever an "image" object exists; otherwise getString throws
                    // and the whole call ends.
                    String landscapeImageUrl = contentsObject.getJSONObject("image").getJSONObject("url").getString("landscape");
                    String imageUrl = getImageUrl(inAppMessageObject.getString("campaign_id"), "landscape");
                    if (!imageUrl.equals(landscapeImageUrl)) {
                        deleteImageWithOrientation(inAppMessageObject.getString("campaign_id"), "landscape");
                        insertImage(campaignId, "landscape", landscapeImageUrl, "no_image", contentsObject.getJSONObject("image").optJSONObject("click_action") == null ? null : contentsObject.getJSONObject("image").getJSONObject("click_action").toString());
                        runnableQueue.add(() -> {
                            getAndSaveImageInfo(campaignId, "landscape", false);
                        });
                    }
                }
            }
            // The checksum is stored only after every campaign row was written, so a call that
            // throws earlier leaves the previous checksum in place.
            eventSender.put(new TypedParam(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, this.getClass().getName(), true));
            eventSender.put(new TypedParam(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, this.getClass().getName(), true));
            eventSender.put(new TypedParam(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, this.getClass().getName(), true));

            // 받은 campaignId 들을 제외한 나머지 DB 제거
            deleteUnlistedCampaigns(campaignIdList);
            // Tasks go to the executor in queue order, which is response order, with portrait
            // before landscape within each campaign.
            while (!runnableQueue.isEmpty()) {
                Runnable task = runnableQueue.poll();
                executor.submit(task);
            }
        }
    }

/*
  @param savedInappData "yyyy-MM-dd'T'HH:mm:ss.SSS" 또는 "yyyy-MM-dd'T'HH:mm:ss" 형태(UTC)의 시작 날짜
  @return 입력한 date의 ms값, 에러일 경우 0
 */
    private static long parseStartDateTime(String savedInappData) {
        // Tries the pattern with milliseconds first and falls back to the one without. Both are
        // read as UTC, and the result is epoch milliseconds. 0 signals failure, and
        // insertApiResponse then skips the campaign.
        SimpleDateFormat startSimpleDateFormatFull = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        startSimpleDateFormatFull.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat startSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        startSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date startSiteDate;
        try {
            startSiteDate = startSimpleDateFormatFull.parse(savedInappData);
        } catch (ParseException parseException) {
            try {
                startSiteDate = startSimpleDateFormat.parse(savedInappData);
            } catch (ParseException parseException2) {
                AbxLog.w("getStartDateTimeLong: parse Error", true);
                return 0;
            }
        }

        if (startSiteDate != null) {
            return startSiteDate.getTime();
        }
        return 0;
    }

/*
  @param savedInappData "yyyy-MM-dd'T'HH:mm:ss.SSS" 또는 "yyyy-MM-dd'T'HH:mm:ss" 형태(UTC)의 끝 날짜
  @return 입력한 date의 ms값, 파싱 에러일 경우 -1, null 이라면 0
 */
    private static long parseEndDateTime(String savedInappData) {
        // An absent "end_datetime" comes back as null from optString. A JSON null is read as the
        // text "null". Both return 0, which means the campaign has no end. Parsing otherwise
        // follows the same two patterns as the start date, except that failure returns -1.
        if (savedInappData == null || savedInappData.equals("null")) return 0;
        SimpleDateFormat endSimpleDateFormatFull = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        endSimpleDateFormatFull.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat endSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        endSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date endSiteDate;
        try {
            endSiteDate = endSimpleDateFormatFull.parse(savedInappData);
        } catch (ParseException parseException) {
            try {
                endSiteDate = endSimpleDateFormat.parse(savedInappData);
            } catch (ParseException parseException2) {
                AbxLog.w("getEndDateTimeLong: parse Error", true);
                return -1;
            }
        }

        if (endSiteDate != null) {
            return endSiteDate.getTime();
        }
        return 0;
    }

/*
  @param savedInappData SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US) 형태
  @return 입력한 date의 ms값, 에러일 경우 0
 */
    private static long parseLastUpdatedDateTime(String savedInappData) {
        // No time zone is set on this format, so the text is read in the device's default zone,
        // with the trailing 'Z' matched as a literal. In this file the stored value is read only
        // as the tie-breaker when sorting campaigns of equal priority.
        SimpleDateFormat lastUpdatedSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US);
        Date endSiteDate;
        try {
            endSiteDate = lastUpdatedSimpleDateFormat.parse(savedInappData);
        } catch (ParseException parseException2) {
            AbxLog.w("getLastUpdatedDateTimeLong: parse Error", true);
            return 0;
        }

        if (endSiteDate != null) {
            return endSiteDate.getTime();
        }
        return 0;
    }


    /**
     * Records a one-day close for a campaign. getValidInAppMessage compares unavailableDay with
     * the three-letter English day name of the current time, and it treats the close as active for
     * up to 48 hours after unavailableTime, which is epoch milliseconds. A missing campaign id
     * updates no row.
     */
    public final void updateUnavailableTime(String campaignId, String unavailableDay, long unavailableTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("UnavailableDay", unavailableDay);
        values.put("UnavailableTime", unavailableTime);
        String strFilter = "CampaignId" + "= ? ";
        db.update("InAppMessage", values, strFilter, new String[]{campaignId});
    }

    /**
     * Each call writes one row per campaign and day. The day may also be "all", which
     * getValidInAppMessage matches at any minute.
     */
    private void insertAvailableTime(String campaignId, String day, int startMin, int endMin) {
        // SQLite DB 사용을 위한 쓰기 모드 설정
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 삽입할 행의 새로운 값 설정
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Day", day);
        values.put("StartMin", startMin);
        values.put("EndMin", endMin);

        // db에 새로운 행 insert.
        long newRowId = db.insertWithOnConflict("AvailableTime", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1) {
            AbxLog.d("insert to AvailableTimeTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in AvailableTimeTable : " + newRowId, true);
        }
    }

    /**
     * Used both to create the zeroed row for a new campaign and to overwrite the counters after a
     * showing. In the second case the replace-on-conflict insert stands in for an update of the
     * existing row.
     */
    private void insertCurrentFrequency(String campaignId, int currentFrequencyCapPerSession, int currentFrequencyCapPerUser, long lastGroupStartTime, int lastGroupCount) {
        // SQLite DB 사용을 위한 쓰기 모드 설정
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 삽입할 행의 새로운 값 설정
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("CurrentFrequencyCapPerSession", currentFrequencyCapPerSession);
        values.put("CurrentFrequencyCapPerUser", currentFrequencyCapPerUser);
        values.put("FrequencyLastGroupStartTime", lastGroupStartTime);
        values.put("FrequencyLastGroupCount", lastGroupCount);

        // db에 새로운 행 insert.
        long newRowId = db.insertWithOnConflict("CurrentFrequency", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1) {
            AbxLog.d("insert to CurrentFrequencyCapTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in CurrentFrequencyCapTable : " + newRowId, true);
        }

    }

    /**
     * Each call writes the row for one campaign and orientation with IsFirstShow 0.
     * imagePathString is "no_image" until a download replaces it with the saved file name.
     */
    private synchronized void insertImage(String campaignId, String orientation, String imageUrl, String imagePathString, String clickAction) {
        // SQLite DB 사용을 위한 쓰기 모드 설정
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 삽입할 행의 새로운 값 설정
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Orientation", orientation);
        values.put("Url", imageUrl);
        values.put("ImagePathString", imagePathString);
        values.put("ClickAction", clickAction);
        values.put("IsFirstShow", 0);

        // db에 새로운 행 insert.
        long newRowId = db.insertWithOnConflict("Image", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1) {
            AbxLog.d("insert to ImageTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in ImageTable : " + newRowId, true);
        }
    }

    /**
     * Rewrites every column of the matching row, so callers pass back the url and clickAction they
     * read earlier. If the row was removed in the meantime, for example by a refresh, nothing is
     * written and only a log line results.
     */
    private synchronized void updateImage(String campaignId, String orientation, String imageUrl, String imagePathString, String clickAction, boolean isFirstShow) {
        // SQLite DB 사용을 위한 쓰기 모드 설정
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 삽입할 행의 새로운 값 설정
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Orientation", orientation);
        values.put("Url", imageUrl);
        values.put("ImagePathString", imagePathString);
        values.put("ClickAction", clickAction);
        values.put("IsFirstShow", isFirstShow ? 1 : 0);

        // campaignId, orientation 이 일치하는 행을 갱신
        String whereClause = "CampaignId = ? AND " +
                "Orientation = ?";
        if (db.update("Image", values, whereClause, new String[]{campaignId, orientation}) == 0) {
            AbxLog.d("updateImageTable Fail", true);
        }
    }

    /**
     * Removes only the message row. Triggers, time windows, counters and images are left to the
     * other delete methods.
     */
    private void deleteInAppMessage(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Define 'where' part of query.
        String selection = "CampaignId= ?";

        int deletedRows = db.delete("InAppMessage", selection, new String[]{String.valueOf(campaignId)});
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRows, true);
    }

    private void deleteAvailableTime(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Define 'where' part of query.
        String selection = "CampaignId= ?";

        int deletedRows = db.delete("AvailableTime", selection, new String[]{String.valueOf(campaignId)});
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRows, true);
    }

    private void deleteTriggers(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Define 'where' part of query.
        String selection = "CampaignId= ?";

        int deletedRows = db.delete("Triggers", selection, new String[]{String.valueOf(campaignId)});
        AbxLog.d("deleteTriggersTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * The file names are read before the rows are deleted, because they exist nowhere else.
     * getImagePathString returns null for a missing orientation, and
     * deleteImageFromInternalStorage then returns false without deleting anything.
     */
    private void deleteImage(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // delete image from internal storage
        // 1. get ImagePathString state
        String imagePathStringPortrait = getImagePathString(campaignId, "portrait");
        String imagePathStringLandscape = getImagePathString(campaignId, "landscape");
        deleteImageFromInternalStorage(this.context, imagePathStringPortrait);
        deleteImageFromInternalStorage(this.context, imagePathStringLandscape);
        String selection = "CampaignId= ?";// Issue SQL statement.
        int deletedRows = db.delete("Image", selection, new String[]{String.valueOf(campaignId)});
        AbxLog.d("deleteImageTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Returns the stored URL, or an empty string when no row exists or its Url is null.
     * insertApiResponse relies on this to detect new and changed images.
     */
    private String getImageUrl(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("Image", new String[]{"Url"}, "CampaignId = ? AND " +
                "Orientation = ? "
                , new String[]{campaignId, orientation}, null, null, null);
        if (cursor.moveToNext()) {
            String savedImageUrl = cursor.getString(cursor.getColumnIndex("Url"));
            if (savedImageUrl != null) {
                cursor.close();
                return savedImageUrl;
            }
        }
        cursor.close();
        return "";
    }

    /**
     * Returns the stored file name, "no_image" for a download not finished yet, or null when no
     * row exists for that campaign and orientation.
     */
    private String getImagePathString(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("Image", new String[]{"ImagePathString"}, "CampaignId = ? AND " +
                "Orientation = ? "
                , new String[]{campaignId, orientation}, null, null, null);
        if (cursor.moveToNext()) {
            String imagePathString = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            cursor.close();
            return imagePathString;
        }
        cursor.close();
        // No image
        return null;
    }

    /**
     * The file is deleted before the row, since the row holds its name. A "no_image" row matches
     * no file, so the delete just returns false.
     */
    private void deleteImageWithOrientation(String campaignId, String orientation) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        // delete image from internal storage
        String imagePathString = getImagePathString(campaignId, orientation);
        if (imagePathString != null) {
            boolean isInternalStorageDeleted = deleteImageFromInternalStorage(this.context, imagePathString);
            AbxLog.d("deleteImageTableWithOrientation: isInternalStorageDeleted" + isInternalStorageDeleted, true);

        }
        // delete image in DB
        String whereClause = "CampaignId= ? AND Orientation= ?";
        int deletedRows = writableDatabase.delete("Image", whereClause, new String[]{String.valueOf(campaignId), String.valueOf(orientation)});
        AbxLog.d("deleteImageTableWithOrientation: Deleted row count = " + deletedRows, true);
    }

    /**
     * Unlike the per-user branch of getValidInAppMessage, this also removes the CurrentFrequency
     * row. A campaign deleted here starts again from zero counters if a later response lists it.
     */
    private void deleteCampaign(String campaignId) {
        deleteInAppMessage(campaignId);
        deleteAvailableTime(campaignId);
        deleteTriggers(campaignId);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Define 'where' part of query.
        String selection = "CampaignId= ?";
        int deletedRows = db.delete("CurrentFrequency", selection, new String[]{String.valueOf(campaignId)});
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRows, true);

        deleteImage(campaignId);
    }

    /**
     * Only campaign ids that have an Image row are visited, so a campaign without images keeps its
     * CurrentFrequency row. A campaign with both orientations appears twice; the second
     * deleteCampaign finds nothing left to remove.
     */
    private void deleteUnlistedCampaigns(ArrayList<String> campaignIdList) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = "SELECT CampaignId FROM Image";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // ResultSet 순회
        while (cursor.moveToNext()) {
            String savedCampaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
            if (!campaignIdList.contains(savedCampaignId)) {
                deleteCampaign(savedCampaignId);
            }
        }
        // ResultSet 닫기
        cursor.close();
    }

    /**
     * Returns the first campaign, in priority order, that passes the orientation, time and
     * frequency checks for the event, or null. The call has side effects. It counts a showing for
     * the returned campaign, deletes campaigns past their end date, clears stale one-day closes,
     * and clears the IsFirstShow flag of images it reads.
     */
    public final InAppMessage getValidInAppMessage(String eventKey, boolean isPortrait) {
        // 트리거 이벤트에 해당하는 campaignId 와 priority, lastUpdatedTime 조회
        HashMap<String, Object> campaignIdHashMap = new HashMap<>();
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        String query = "SELECT Triggers.CampaignId, Triggers.Priority, InAppMessage.LastUpdatedTime"
                + " FROM Triggers"
                + " JOIN InAppMessage"
                + " ON Triggers.CampaignId = InAppMessage.CampaignId"
                + " WHERE Triggers.EventName = ?"
                + " AND Triggers.Type = 'inappevent'";
        AbxLog.d("getCampaignIdHashMapFromTriggerEvent query:" + query, true);

        // Only triggers of type 'inappevent' that still have an InAppMessage row are returned.
        // eventKey must match the stored name after its "abx:" or "custom:" text was removed.
        Cursor cursor = readableDatabase.rawQuery(query, new String[]{String.valueOf(eventKey)});
        while (cursor.moveToNext()) {
            String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
            long priority = cursor.getLong(cursor.getColumnIndex("Priority"));
            long lastUpdatedTime = cursor.getLong(cursor.getColumnIndex("LastUpdatedTime"));
            // The map holds one entry per campaign. If a campaign has several matching trigger
            // rows, the last one read decides its priority.
            campaignIdHashMap.put(campaignId, new Pair<>(priority, lastUpdatedTime));
        }
        cursor.close();

        ArrayList<String> campaignIdList = new ArrayList<>(campaignIdHashMap.keySet());
        // Orders by higher priority first, then by later LastUpdatedTime. For example, A (priority
        // 2, time 100), B (5, 50) and C (2, 300) are tried as B, C, A.
        Collections.sort(campaignIdList, (campaignId1, campaignId2) -> {
            Pair<Long, Long> pair1 = (Pair<Long, Long>) campaignIdHashMap.get(campaignId1);
            Pair<Long, Long> pair2 = (Pair<Long, Long>) campaignIdHashMap.get(campaignId2);
            if (pair1 == null || pair2 == null) {
                AbxLog.e("sorMapByValue null value error", true);
                return 1;
            }
            if (pair1.first.equals(pair2.first)) {
                if (pair1.second < pair2.second) return 1;
                else {
                    return -1;
                }
            } else {
                if (pair1.first < pair2.first) return 1;
                else return -1;
            }
        });

        // priority, lastUpdatedTime 순서로 순회
        for (String campaignId : campaignIdList) {
            String unavailableDay;
            // available time 확인
            boolean isTimeAvailable = false;
            boolean isOneDayClose = false;

            SQLiteDatabase db2 = dbHelper.getReadableDatabase();

            Cursor cursor2 = db2.rawQuery("SELECT TimezoneOffset, TimezoneType, StartDateTime, EndDateTime, UnavailableDay, UnavailableTime " +
                    "FROM InAppMessage " +
                    "WHERE CampaignId = ?", new String[]{String.valueOf(campaignId)});

            if (cursor2.moveToNext()) {
                long startDateTimeLong = cursor2.getLong(cursor2.getColumnIndex("StartDateTime"));
                long endDateTimeLong = cursor2.getLong(cursor2.getColumnIndex("EndDateTime"));
                String timezoneType = cursor2.getString(cursor2.getColumnIndex("TimezoneType"));
                int timezoneOffset = cursor2.getInt(cursor2.getColumnIndex("TimezoneOffset"));
                unavailableDay = cursor2.getString(cursor2.getColumnIndex("UnavailableDay"));
                long unavailableTime = cursor2.getLong(cursor2.getColumnIndex("UnavailableTime"));

                long currentTimeLong = 0L;
                String currentDay2 = null;
                String currentMin = null;
                // "Global" evaluates the day and minute at UTC plus TimezoneOffset hours, and
                // "Local" uses the device zone. Any other value leaves currentDay2 null, and the
                // campaign is skipped.
                if (timezoneType.equals("Global")) {
                    Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    //  현재 시간의 ms, UTC+0 을 미리 파악
                    SimpleDateFormat dateFormat1 = new SimpleDateFormat("EE", Locale.ENGLISH);
                    dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    currentTimeLong = System.currentTimeMillis();
                    // The offset is in whole hours, so +9 adds 32,400,000 ms before formatting the
                    // day name in UTC.
                    currentDay2 = dateFormat1.format((System.currentTimeMillis() + (timezoneOffset * 3600 * 1000)));
                    // The double modulo keeps the minute within 0 to 1439. For example, UTC 23:30
                    // with +9 gives (32*60+30) % 1440 = 510, which is 08:30. UTC 02:00 with -5
                    // gives -180, then (-180 + 1440) % 1440 = 1260, which is 21:00.
                    currentMin = Integer.toString((((localCalendar.get(Calendar.HOUR_OF_DAY) + timezoneOffset) * 60 + localCalendar.get(Calendar.MINUTE)) % 1440 + 1440) % 1440);
                } else if (!timezoneType.equals("Local")) {
                    AbxLog.d("isCampaignIdTimeAvailable: invalid timezoneOffset: " + timezoneOffset, true);
                } else {
                    //  현재 시간의 ms, device local 을 미리 파악
                    Calendar localCalendar = Calendar.getInstance();
                    SimpleDateFormat dateFormat1 = new SimpleDateFormat("EE", Locale.ENGLISH);
                    currentTimeLong = System.currentTimeMillis();
                    currentDay2 = dateFormat1.format(System.currentTimeMillis());
                    currentMin = Integer.toString(localCalendar.get(Calendar.HOUR_OF_DAY) * 60 + localCalendar.get(Calendar.MINUTE));
                }

                // A one-day close holds while today's name equals the stored day and less than
                // 172,800,000 ms (48 hours) have passed. For example, a close stored on a Monday
                // is cleared on the Tuesday that follows. The comparison uses "Thu" before the
                // rename to "Thur" further down.
                if (currentDay2 == null) {
                    // 유효하지 않은 timezoneType 이면 노출하지 않음
                } else if (currentDay2.equals(unavailableDay) && unavailableTime + 172800000 > currentTimeLong) {
                    // 하루 close 여부 확인
                    isOneDayClose = true;
                    AbxLog.d("isCampaignIdTimeAvailable: one day close ", true);
                } else {
                    // This branch clears the close fields for every campaign that reaches it,
                    // whether or not one was set.
                    updateUnavailableTime(campaignId, "", 0);
                    if (currentTimeLong < startDateTimeLong) {
                        AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis is earlier than startDateTime", true);
                    } else if (endDateTimeLong < currentTimeLong && endDateTimeLong != 0) {
                        AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis over endDateTime", true);
                        // An EndDateTime of 0 means no end, so only a real past end deletes the
                        // campaign. The deletion covers its rows, counters and image files, and
                        // the loop moves on to the next campaign.
                        deleteCampaign(campaignId);
                    } else {
                        SQLiteDatabase db3 = dbHelper.getReadableDatabase();
                        // The "EE" format yields "Thu", so rows for Thursday must be stored as
                        // "Thur". The other days match their three-letter English names.
                        if (currentDay2.equals("Thu")) {
                            currentDay2 = "Thur";
                        }
                        AbxLog.d("currentDay: " + currentDay2 + ", currentMin: " + currentMin, true);
                        // AND binds tighter than OR, so a row matches when its day and inclusive
                        // minute range fit, or when its day is "all". For example, a Monday row
                        // 540 to 1080 accepts 09:00 (540) and rejects 18:01 (1081).
                        Cursor cursor3 = db3.rawQuery("SELECT * FROM AvailableTime"
                                + " WHERE AvailableTime.CampaignId = ? " +
                                " AND (AvailableTime.Day = ?" +
                                " AND AvailableTime.StartMin <= " + currentMin + " AND AvailableTime.EndMin >= " + currentMin + " OR " +
                                "AvailableTime.Day = 'all')", new String[]{String.valueOf(campaignId), currentDay2});
                        isTimeAvailable = cursor3.moveToNext();
                        cursor3.close();
                    }
                }
            } else {
                AbxLog.d("isCampaignIdTimeAvailable: campaignId dateTime inAvailable", true);
            }
            cursor2.close();

            // Even when the time checks pass, a campaign is shown only if the query below finds a
            // row with the requested orientation flag set to 1.
            boolean isTimeAvailableResult = isTimeAvailable && !isOneDayClose;
            if (isTimeAvailableResult) {
                // campaignId 에 해당하는 InAppMessage 생성
                InAppMessage inAppMessage = null;
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                String[] projection = {
                        "Type",
                        "Layout",
                        "BgStyleBgColor",
                        "BgStyleOverlayColor",
                        "ContentsText",
                        "ContentsButtons",
                        "DefaultCloseButtonColor",
                        "DefaultCloseButtonBgColor",
                        "StickyBannerOption"
                };
                String selection;
                if (isPortrait) {
                    selection = "CampaignId = ? AND " +
                            "PortraitAvailable = ? ";
                } else {
                    selection = "CampaignId = ? AND " +
                            "LandscapeAvailable = ? ";
                }

                Cursor messageCursor = db.query(
                        "InAppMessage",   // The table to query
                        projection,             // The array of columns to return (pass null to get all)
                        selection,              // The columns for the WHERE clause
                        new String[]{campaignId, Integer.toString(1)},          // The values for the WHERE clause
                        null,           // don't group the rows
                        null,            // don't filter by row groups
                        null

                );
                if (messageCursor.moveToNext()) {
                    String cursorType = messageCursor.getString(messageCursor.getColumnIndex("Type"));
                    String cursorLayout = messageCursor.getString(messageCursor.getColumnIndex("Layout"));
                    HashMap<String, Object> portraitImageHashMap = null;
                    HashMap<String, Object> landscapeImageHashMap = null;
                    String clickAction = null;
                    if (isPortrait) {
                        // Only the requested orientation's image is read, and the other stays null
                        // in the message. This read comes before the frequency check, so it clears
                        // IsFirstShow even when the campaign is then rejected. A "no_image" row
                        // leaves the image fields null but does not block the campaign.
                        portraitImageHashMap = getImageInfo(campaignId, "portrait");
                        clickAction = portraitImageHashMap == null ? null : (String) portraitImageHashMap.get(MessageViewFactory.MessageField.CLICK_ACTION.key);
                    } else {
                        landscapeImageHashMap = getImageInfo(campaignId, "landscape");
                        clickAction = landscapeImageHashMap == null ? null : (String) landscapeImageHashMap.get(MessageViewFactory.MessageField.CLICK_ACTION.key);
                    }

                    inAppMessage = new InAppMessage(campaignId, cursorType, cursorLayout,
                            portraitImageHashMap == null ? null : (Bitmap) portraitImageHashMap.get(MessageViewFactory.MessageField.IMAGE_BITMAP.key),
                            portraitImageHashMap == null ? null : (String) portraitImageHashMap.get(MessageViewFactory.MessageField.IMAGE_URL.key),
                            portraitImageHashMap == null ? null : (Boolean) portraitImageHashMap.get(MessageViewFactory.MessageField.IS_DOWNLOADED.key),
                            landscapeImageHashMap == null ? null : (Bitmap) landscapeImageHashMap.get(MessageViewFactory.MessageField.IMAGE_BITMAP.key),
                            landscapeImageHashMap == null ? null : (String) landscapeImageHashMap.get(MessageViewFactory.MessageField.IMAGE_URL.key),
                            landscapeImageHashMap == null ? null : (Boolean) landscapeImageHashMap.get(MessageViewFactory.MessageField.IS_DOWNLOADED.key),
                            clickAction,
                            messageCursor.getString(messageCursor.getColumnIndex("BgStyleBgColor")),
                            messageCursor.getString(messageCursor.getColumnIndex("BgStyleOverlayColor")),
                            messageCursor.getString(messageCursor.getColumnIndex("ContentsText")),
                            messageCursor.getString(messageCursor.getColumnIndex("ContentsButtons")),
                            messageCursor.getString(messageCursor.getColumnIndex("DefaultCloseButtonColor")),
                            messageCursor.getString(messageCursor.getColumnIndex("DefaultCloseButtonBgColor")),
                            messageCursor.getString(messageCursor.getColumnIndex("StickyBannerOption")));
                }
                messageCursor.close();

                if (inAppMessage == null) {
                    // 실패시
                    AbxLog.d("getInAppMessageByCampaignId Fail, campaignId = " + campaignId, true);
                } else {
                    boolean isCurrentFrequency = false;

                    // CurrentFrequencyTable 에 해당 캠페인 id 의 CurrentFrequencyCapPerSession 이 FrequencyCapPerSession 보다 작은지 확인.
                    String campaignId2 = campaignId;
                    // The join returns a row only while the session count is below
                    // FrequencyCapPerSession, or when that cap is 0, meaning no cap. No row means
                    // the session cap is reached, and the next campaign is tried.
                    SQLiteDatabase readableDb = dbHelper.getReadableDatabase();

                    // SQL 쿼리를 작성하여 row가 존재하는지 확인하는 SELECT 쿼리입니다.
                    String frequencyQuery = "SELECT FrequencyLastGroupCount" +
                            ", FrequencyLastGroupStartTime" +
                            ", CurrentFrequencyCapPerSession" +
                            ", CurrentFrequencyCapPerUser" +
                            ", FrequencyCapForPeriodInMinutes" +
                            ", FrequencyCapForPeriodPerPeriod" +
                            ", FrequencyCapPerUser" +
                            ", CurrentFrequencyCapPerUser" +
                            " FROM CurrentFrequency" +
                            " JOIN InAppMessage" +
                            " ON CurrentFrequency.CampaignId" +
                            " = InAppMessage.CampaignId" +
                            " WHERE CurrentFrequency.CampaignId = ? " +
                            " AND (CurrentFrequency.CurrentFrequencyCapPerSession  < InAppMessage.FrequencyCapPerSession" +
                            " OR InAppMessage.FrequencyCapPerSession = 0 )";

                    AbxLog.d("isCampaignIdFrequencyAvailableQuery: " + frequencyQuery, true);
                    // 쿼리 결과를 확인하여 row가 존재하는지 확인.
                    Cursor frequencyCursor = readableDb.rawQuery(frequencyQuery, new String[]{String.valueOf(campaignId2)});
                    if (frequencyCursor.moveToNext()) {
                        int resultLastGroupFrequency;
                        long resultLastGroupStartTime;
                        int resultCurrentFrequencyCapPerSession;
                        int resultCurrentFrequencyCapPerUser;
                        int resultFrequencyCapForPeriodMin;
                        int resultFrequencyCapForPeriodPer;
                        int resultFrequencyCapPerUser;

                        resultLastGroupStartTime = frequencyCursor.getLong(frequencyCursor.getColumnIndex("FrequencyLastGroupStartTime"));
                        resultLastGroupFrequency = frequencyCursor.getInt(frequencyCursor.getColumnIndex("FrequencyLastGroupCount"));
                        resultCurrentFrequencyCapPerSession = frequencyCursor.getInt(frequencyCursor.getColumnIndex("CurrentFrequencyCapPerSession"));
                        resultCurrentFrequencyCapPerUser = frequencyCursor.getInt(frequencyCursor.getColumnIndex("CurrentFrequencyCapPerUser"));
                        resultCurrentFrequencyCapPerUser = frequencyCursor.getInt(frequencyCursor.getColumnIndex("CurrentFrequencyCapPerUser"));
                        resultFrequencyCapForPeriodMin = frequencyCursor.getInt(frequencyCursor.getColumnIndex("FrequencyCapForPeriodInMinutes"));
                        resultFrequencyCapForPeriodPer = frequencyCursor.getInt(frequencyCursor.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
                        resultFrequencyCapPerUser = frequencyCursor.getInt(frequencyCursor.getColumnIndex("FrequencyCapPerUser"));
                        long currentTimeMillis = System.currentTimeMillis();
                        // The cursor is closed before the counters are written back through
                        // insertCurrentFrequency.
                        frequencyCursor.close();
                        // 전부 true 일 때만 isCurrentFrequency 를 true 로 바꾼다.
                        if (resultFrequencyCapPerUser != 0 && resultCurrentFrequencyCapPerUser >= resultFrequencyCapPerUser) {
                            AbxLog.d("isCampaignIdFrequencyAvailable: frequency perUser is invalid", true);
                            String campaignId3 = campaignId;
                            deleteInAppMessage(campaignId3);
                            deleteAvailableTime(campaignId3);
                            deleteTriggers(campaignId3);
                            deleteImage(campaignId3);
                        } else if (resultFrequencyCapForPeriodPer == 0) {
                            insertCurrentFrequency(campaignId, resultCurrentFrequencyCapPerSession + 1, resultCurrentFrequencyCapPerUser + 1, currentTimeMillis, resultLastGroupFrequency + 1);
                            isCurrentFrequency = true;
                            AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                        } else if (resultLastGroupStartTime + resultFrequencyCapForPeriodMin * 60 * 1000L < currentTimeMillis) {
                            insertCurrentFrequency(campaignId, resultCurrentFrequencyCapPerSession + 1, resultCurrentFrequencyCapPerUser + 1, currentTimeMillis, 1);
                            isCurrentFrequency = true;
                            AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                        } else if (resultLastGroupFrequency < resultFrequencyCapForPeriodPer) {
                            insertCurrentFrequency(campaignId, resultCurrentFrequencyCapPerSession + 1, resultCurrentFrequencyCapPerUser + 1, resultLastGroupStartTime, resultLastGroupFrequency + 1);
                            isCurrentFrequency = true;
                            AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                        } else {
                            AbxLog.d("isCampaignIdFrequencyAvailable: frequency period is invalid", true);
                        }
                    } else {
                        frequencyCursor.close();
                        AbxLog.d("isCampaignIdFrequencyAvailable: frequency perSession is invalid", true);
                    }

                    // The returned message has already been counted as shown, so calling this
                    // method twice for one showing counts it twice.
                    if (isCurrentFrequency) {
                        AbxLog.d("getInAppMessageByCampaignId Success, campaignId = " + campaignId, true);
                        return inAppMessage;
                    }
                }
            }
        }
        // 실패 리턴
        AbxLog.d("getInAppMessageByCampaignId Fail, No Valid InAppMessage", true);
        return null;
    }

    // 저장된 이미지가 없으면 다운로드하여 내부 저장소에 저장하고, 있으면 내부 저장소에서 읽는다.
    public final synchronized HashMap<String, Object> getAndSaveImageInfo(String campaignId, String orientation, boolean downloadImg) {
        // get imageUrl info from DB
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Reads the Image row for one campaign and orientation, downloads and saves the image
        // while the path is still "no_image", and returns the bitmap, url, click action and
        // download flag, or null. A download failure, an undecodable image or a failed save
        // returns null and leaves the row at "no_image", so a later call tries again.
        HashMap<String, Object> imageHashMap = new HashMap<>();
        Cursor cursor = db.rawQuery(
                "SELECT ImagePathString"
                        + ",ClickAction"
                        + ",Url"
                        + ",IsFirstShow"
                        + " FROM Image" +
                        " WHERE CampaignId = ?" +
                        " AND Orientation = ?"
                , new String[]{String.valueOf(campaignId), String.valueOf(orientation)});
        if (cursor.moveToNext()) {
            String imagePathString = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            String clickAction = cursor.getString(cursor.getColumnIndex("ClickAction"));
            String url = cursor.getString(cursor.getColumnIndex("Url"));
            boolean isFirstShow = cursor.getInt(cursor.getColumnIndex("IsFirstShow")) == 1;
            cursor.close();
            Bitmap inAppMessageRequestBitmap = null;
            if (imagePathString.equals("no_image")) {
                // save image
                URL urlForDownload;
                HttpURLConnection connection = null;
                try {
                    urlForDownload = new URL(url);
                    connection = (HttpURLConnection) urlForDownload.openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    // BitmapFactory returns null for data it cannot decode. In that case nothing
                    // is saved, and the check below returns null.
                    inAppMessageRequestBitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    if (inAppMessageRequestBitmap != null) {
                        imagePathString = saveBitmapToInternalStorage(inAppMessageRequestBitmap, this.context);
                    }
                } catch (IOException e) {
                    if (connection != null) {
                        try {
                            // Reading the response code can itself throw, for example when no
                            // connection was made, so that case has its own catch.
                            AbxLog.d("InAppMessageDAO getAndSaveImageInfo: httpconnection error, responsecode: " + connection.getResponseCode() + ", responseMessage: " + connection.getResponseMessage() + ", errorMessage: " + e.toString(), true);
                        } catch (IOException e2) {
                            AbxLog.d("InAppMessageDAO getAndSaveImageInfo IOException: " + e.getMessage(), true);
                        }
                    } else {
                        AbxLog.d("InAppMessageDAO getAndSaveImageInfo: url.openConnection error", true);
                    }
                    return null;
                }
                if (inAppMessageRequestBitmap == null) {
                    AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
                    return null;
                }
                if (imagePathString == null) {
                    AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
                    return null;
                }
                // A download requested with downloadImg false, as the queued refresh tasks do,
                // sets IsFirstShow to 1. A direct request with true leaves it 0. Either way this
                // result reports the image as freshly downloaded.
                updateImage(campaignId, orientation, url, imagePathString, clickAction, !downloadImg);
                imageHashMap.put(MessageViewFactory.MessageField.IS_DOWNLOADED.key, true);
            } else {
                // A saved image that was prefetched but is now fetched directly has its first-show
                // flag cleared. The returned flag still shows the value read from the row.
                if (isFirstShow == true && downloadImg == true) {
                    updateImage(campaignId, orientation, url, imagePathString, clickAction, false);
                }
                inAppMessageRequestBitmap = getImageBitmapFromInternalStorage(this.context, imagePathString);
                imageHashMap.put(MessageViewFactory.MessageField.IS_DOWNLOADED.key, isFirstShow);
            }
            if (inAppMessageRequestBitmap == null) {
                return null;
            }

            imageHashMap.put(MessageViewFactory.MessageField.IMAGE_BITMAP.key, inAppMessageRequestBitmap);
            imageHashMap.put(MessageViewFactory.MessageField.IMAGE_URL.key, url);
            imageHashMap.put(MessageViewFactory.MessageField.CLICK_ACTION.key, clickAction);
            return imageHashMap;
        } else {
            // no image in DB
            AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
            cursor.close();
            return null;
        }
    }

    // getAndSaveImageInfo 와의 차이점은 image download 를 추가적으로 하지 않는다.
    private HashMap<String, Object> getImageInfo(String campaignId, String orientation) {
        // get imageUrl info from DB
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Never downloads. A "no_image" row or a missing or unreadable file returns null, which
        // getValidInAppMessage turns into null image fields.
        HashMap<String, Object> imageHashMap = new HashMap<>();
        Cursor cursor = db.rawQuery(
                "SELECT ImagePathString"
                        + ",ClickAction"
                        + ",Url"
                        + ",IsFirstShow"
                        + " FROM Image" +
                        " WHERE CampaignId = ?" +
                        " AND Orientation = ?"
                , new String[]{String.valueOf(campaignId), String.valueOf(orientation)});
        if (cursor.moveToNext()) {
            String imagePathString = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            String clickAction = cursor.getString(cursor.getColumnIndex("ClickAction"));
            String url = cursor.getString(cursor.getColumnIndex("Url"));
            boolean isFirstShow = cursor.getInt(cursor.getColumnIndex("IsFirstShow")) == 1;
            cursor.close();
            Bitmap bitmapImage = null;
            if ("no_image".equals(imagePathString)) {
                return null;
            }
            // The flag set by a background download is cleared on the first read, and the old
            // value is returned as the download flag. For example, reads right after a download
            // report true, then false.
            if (isFirstShow == true) {
                updateImage(campaignId, orientation, url, imagePathString, clickAction, false);
            }

            bitmapImage = getImageBitmapFromInternalStorage(this.context, imagePathString);
            if (bitmapImage == null) {
                AbxLog.d("InAppMessage getImageInfo : can not get image from internal storage", true);
                return null;
            }
            imageHashMap.put(MessageViewFactory.MessageField.IMAGE_BITMAP.key, bitmapImage);
            imageHashMap.put(MessageViewFactory.MessageField.IMAGE_URL.key, url);
            imageHashMap.put(MessageViewFactory.MessageField.IS_DOWNLOADED.key, isFirstShow);
            imageHashMap.put(MessageViewFactory.MessageField.CLICK_ACTION.key, clickAction);
            return imageHashMap;
        } else {
            // no image in DB
            AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
            cursor.close();
            return null;
        }
    }

    /**
     * Writes the bitmap as a PNG into the app-private "imageDir" directory under a random UUID
     * name and returns only that name, which is what the Image row stores. The directory is
     * rebuilt from the context whenever the file is read or deleted. On any exception null is
     * returned.
     */
    private static String saveBitmapToInternalStorage(Bitmap bitmapImage, Context context) {
        String uuidString = UUID.randomUUID() + ".png";
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        File myPath = new File(directory, uuidString);

        try (FileOutputStream fos = new FileOutputStream(myPath)) {
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            AbxLog.d("saveToInternalStorage error : " + e.toString(), true);
            return null;
        }

        return uuidString;
    }

    /**
     * Returns null when the file is missing or unreadable, or when its contents cannot be decoded.
     * Callers treat all of these the same way as a missing image.
     */
    private static Bitmap getImageBitmapFromInternalStorage(Context context, String uuidString) {
        Bitmap b = null;
        ContextWrapper cw = new ContextWrapper(context);
        File directory;

        try {
            directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File file = new File(directory, uuidString);
            // FileInputStream을 이용하여 비트맵 읽기
            try (FileInputStream fis = new FileInputStream(file)) {
                b = BitmapFactory.decodeStream(fis);
            }
        } catch (Exception e) {
            AbxLog.d("getImageBitmapFromInternalStorage exception: " + e.toString(), true);
        }
        return b;
    }

    /**
     * Returns true only if a file was actually removed. A null name makes the File constructor
     * throw NullPointerException, which is caught here and reported as false.
     */
    public static boolean deleteImageFromInternalStorage(Context context, String uuidString) {
        boolean deleted = false;
        ContextWrapper cw = new ContextWrapper(context);
        try {
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File file = new File(directory, uuidString);
            deleted = file.delete();
        } catch (NullPointerException e) {
            return false;
        }
        return deleted;
    }
}
