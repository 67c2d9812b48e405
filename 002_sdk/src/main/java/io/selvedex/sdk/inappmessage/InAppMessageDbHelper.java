/*
 * Creates and manages the SQLite database that stores in-app message campaigns. SQLiteOpenHelper
 * calls onCreate when the file is first made, and onCreate builds five tables that all carry a
 * campaign id: campaign settings, triggers, available time windows, current frequency counts and
 * images. onUpgrade drops all five and rebuilds them, so a schema change discards stored campaigns
 * and counters. The nested classes hold the table and column names that the SQL strings are built
 * from.
 */
package io.selvedex.sdk.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;

public final class InAppMessageDbHelper extends SQLiteOpenHelper {
    TriggerTable triggerTable = new TriggerTable();
    AvailableTimeTable availableTimeTable = new AvailableTimeTable();
    FrequencyTable frequencyTable = new FrequencyTable();
    ImageTable imageTable = new ImageTable();
    InAppMessageTable inAppMessageTable = new InAppMessageTable();

    public InAppMessageDbHelper(Context context) {
        // The file name and version 1 are fixed. Raising the version makes SQLiteOpenHelper run
        // onUpgrade on existing installs, which empties every table.
        super(context, "InAppMessage.db", null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        // CampaignId is UNIQUE here, so inserting a campaign id that already exists violates the
        // constraint. The availability flags, timezone offset, frequency caps and times are stored
        // in INT columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                InAppMessageTable.TABLE_NAME + " (" +
                InAppMessageTable.CAMPAIGNID + " TEXT UNIQUE," +
                InAppMessageTable.PORTRAIT_AVAILABLE + " INT," +
                InAppMessageTable.LANDSCAPE_AVAILABLE + " INT," +
                InAppMessageTable.EXTERNAL_ATTR + " TEXT," +
                InAppMessageTable.TIMEZONE_OFFSET + " INT," +
                InAppMessageTable.TIMEZONE_TYPE + " TEXT," +
                InAppMessageTable.TYPE + " TEXT," +
                InAppMessageTable.LAYOUT + " TEXT," +
                InAppMessageTable.HTML + " TEXT," +
                InAppMessageTable.BGSTYLE_BGCOLOR + " TEXT," +
                InAppMessageTable.BGSTYLE_OVERLAYCOLOR + " TEXT," +
                InAppMessageTable.CONTENTS_TEXT + " TEXT," +
                InAppMessageTable.CONTENTS_BUTTONS + " TEXT," +
                InAppMessageTable.DEFAULT_CLOSE_BUTTON_COLOR + " TEXT," +
                InAppMessageTable.DEFAULT_CLOSE_BUTTON_BGCOLOR + " TEXT," +
                InAppMessageTable.STICKY_BANNER_OPTION + " TEXT," +
                InAppMessageTable.FREQUENCY_CAP_PER_SESSION + " INT," +
                InAppMessageTable.FREQUENCY_CAP_PER_USER + " INT," +
                InAppMessageTable.FREQUENCY_CAP_FOR_PERIOD_MINUTES + " INT," +
                InAppMessageTable.FREQUENCY_CAP_FOR_PERIOD_PER_PERIOD + " INT," +
                InAppMessageTable.START_DATETIME + " INT," +
                InAppMessageTable.END_DATETIME + " INT," +
                InAppMessageTable.LAST_UPDATED_TIME + " INT," +
                InAppMessageTable.UNAVAILABLE_DAY + " TEXT," +
                InAppMessageTable.UNAVAILABLE_TIME + " INT)");



        // Triggers has no unique column, so one campaign can have several trigger rows, each with
        // its own type, event name and priority.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                TriggerTable.TABLE_NAME + " (" +
                TriggerTable.CAMPAIGNID + " TEXT," +
                TriggerTable.TYPE + " TEXT," +
                TriggerTable.EVENTNAME + " TEXT, " +
                TriggerTable.PRIORITY + " INT)");
        // Likewise, a campaign can have several day windows here, each with integer StartMin and
        // EndMin values.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                AvailableTimeTable.TABLE_NAME + " (" +
                AvailableTimeTable.CAMPAIGNID + " TEXT," +
                AvailableTimeTable.DAY + " TEXT," +
                AvailableTimeTable.STARTMIN + " INT," +
                AvailableTimeTable.ENDMIN + " INT)");

        // UNIQUE limits each campaign to one counter row. The counters live apart from the
        // campaign row, but onUpgrade drops them too.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                FrequencyTable.TABLE_NAME + " (" +
                FrequencyTable.CAMPAIGNID + " TEXT UNIQUE," +
                FrequencyTable.CURRENT_FREQUENCY_CAP_PER_SESSION + " INT," +
                FrequencyTable.CURRENT_FREQUENCY_CAP_PER_USER + " INT, " +
                FrequencyTable.FREQUENCY_LAST_GROUP_START_TIME + " INT, " +
                FrequencyTable.FREQUENCY_LAST_GROUP_COUNT + " INT)");

        // No column is unique, so a campaign can have several image rows, told apart only by their
        // Orientation and Url values.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                ImageTable.TABLE_NAME + " (" +
                ImageTable.CAMPAIGNID + " TEXT," +
                ImageTable.ORIENTATION + " TEXT," +
                ImageTable.URL + " TEXT," +
                ImageTable.IMAGEPATHSTRING + " TEXT," +
                ImageTable.CLICKACTION + " TEXT," +
                ImageTable.ISFIRSTSHOW + " INT)");

        AbxLog.d("InAppMessage Database onCreate", true);
    }


    /**
     * Drops every table and calls onCreate instead of migrating, whatever oldVersion and
     * newVersion are, so all stored data is lost.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + InAppMessageTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TriggerTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + AvailableTimeTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + FrequencyTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ImageTable.TABLE_NAME);
        // Must run after the drops, because the IF NOT EXISTS checks in onCreate would otherwise
        // keep the old tables unchanged.
        onCreate(db);
        AbxLog.d("InAppMessage Database onUpgrade", true);
    }

    /**
     * onCreate builds the main table from every constant here. Since onCreate runs only for a new
     * file, a new column reaches existing installs only through a version change and onUpgrade.
     */
    public static final class InAppMessageTable {
        public static final String CAMPAIGNID = "CampaignId";
        public static final String PORTRAIT_AVAILABLE = "PortraitAvailable";
        public static final String LANDSCAPE_AVAILABLE = "LandscapeAvailable";
        public static final String EXTERNAL_ATTR = "ExternalAttr";
        public static final String TIMEZONE_OFFSET = "TimezoneOffset";
        public static final String TIMEZONE_TYPE = "TimezoneType";
        public static final String TYPE = "Type";
        public static final String LAYOUT = "Layout";
        public static final String HTML = "html";
        public static final String BGSTYLE_BGCOLOR = "BgStyleBgColor";
        public static final String BGSTYLE_OVERLAYCOLOR = "BgStyleOverlayColor";
        public static final String CONTENTS_TEXT = "ContentsText";
        public static final String CONTENTS_BUTTONS = "ContentsButtons";
        public static final String DEFAULT_CLOSE_BUTTON_COLOR = "DefaultCloseButtonColor";
        public static final String DEFAULT_CLOSE_BUTTON_BGCOLOR = "DefaultCloseButtonBgColor";
        public static final String STICKY_BANNER_OPTION = "StickyBannerOption";
        public static final String FREQUENCY_CAP_PER_SESSION = "FrequencyCapPerSession";
        public static final String FREQUENCY_CAP_PER_USER = "FrequencyCapPerUser";
        public static final String FREQUENCY_CAP_FOR_PERIOD_MINUTES = "FrequencyCapForPeriodInMinutes";
        public static final String FREQUENCY_CAP_FOR_PERIOD_PER_PERIOD = "FrequencyCapForPeriodPerPeriod";
        public static final String START_DATETIME = "StartDateTime";
        public static final String END_DATETIME = "EndDateTime";
        public static final String LAST_UPDATED_TIME = "LastUpdatedTime";
        public static final String UNAVAILABLE_DAY = "UnavailableDay";
        public static final String UNAVAILABLE_TIME = "UnavailableTime";

        public static final String TABLE_NAME = "InAppMessage";
    }

    public static final class TriggerTable{
        public static final String CAMPAIGNID = "CampaignId";
        public static final String TYPE = "Type";
        public static final String EVENTNAME = "EventName";
        public static final String PRIORITY = "Priority";

        public static final String TABLE_NAME = "Triggers";
    }

    public static final class AvailableTimeTable{
        public static final String CAMPAIGNID = "CampaignId";
        public static final String DAY = "Day";
        public static final String STARTMIN = "StartMin";
        public static final String ENDMIN = "EndMin";

        public static final String TABLE_NAME = "AvailableTime";
    }

    public static final class FrequencyTable{
        /**
         * Reuses the main table's column name so the campaign id column has the same name in every
         * table.
         */
        public static final String CAMPAIGNID = InAppMessageTable.CAMPAIGNID;
        public static final String CURRENT_FREQUENCY_CAP_PER_SESSION = "CurrentFrequencyCapPerSession";
        public static final String CURRENT_FREQUENCY_CAP_PER_USER = "CurrentFrequencyCapPerUser";
        public static final String FREQUENCY_LAST_GROUP_START_TIME = "FrequencyLastGroupStartTime";
        public static final String FREQUENCY_LAST_GROUP_COUNT = "FrequencyLastGroupCount";

        public static final String TABLE_NAME = "CurrentFrequency";
    }

    public static final class ImageTable{
        /**
         * Same reuse as in FrequencyTable.
         */
        public static final String CAMPAIGNID = InAppMessageTable.CAMPAIGNID;
        public static final String ORIENTATION = "Orientation";
        public static final String URL = "Url";
        public static final String IMAGEPATHSTRING = "ImagePathString";
        public static final String CLICKACTION = "ClickAction";
        public static final String ISFIRSTSHOW = "IsFirstShow";

        public static final String TABLE_NAME = "Image";
    }

}
