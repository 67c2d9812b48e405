/*
 * Manages the SQLite file behind in-app messages by extending SQLiteOpenHelper. Each nested
 * TableSchema class turns its column-name constants into a CREATE TABLE IF NOT EXISTS statement
 * and a DROP TABLE IF EXISTS statement. The helper keeps one instance of each schema and runs
 * those strings in the lifecycle callbacks. onCreate builds the message, trigger, available-time,
 * current-frequency and unavailable-time tables. onUpgrade and onDowngrade drop and rebuild tables
 * and then reset cached values in the DataRegistry passed to the constructor. That registry must
 * therefore be non-null before the database is first opened at a different version.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;

public class InAppMessageDbHelper extends SQLiteOpenHelper {
    /**
     * A relative name, so SQLiteOpenHelper places the file in the app's default database directory
     * for the given Context.
     */
    private static  final String DATABASE_NAME = "InAppMessage.db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file. A lower stored version
     * triggers onUpgrade and a higher one triggers onDowngrade. The same number is also passed as
     * an argument to every TypedParam written during those resets.
     */
    private static final int DATABASE_VERSION = 5;

    // Resets the stored in-app message client values after the DB version changed.
    private void InitClinetParamsOnUpgradeVersion() {
        // Writes three registry entries: minutes-to-expiry as 0, and the checksum and common JS
        // URL as null. onUpgrade calls this after its SQL block whether that block succeeded or
        // failed. It dereferences storage, so a null registry would throw here.
        storage.put(new TypedParam(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,0, DATABASE_VERSION, InAppMessageDbHelper.class.getName(), true));
        storage.put(new TypedParam(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM,null, DATABASE_VERSION, InAppMessageDbHelper.class.getName(), true));
        storage.put(new TypedParam(DataKey.STRING_IN_APP_MESSAGE_COMMON_JS_URL, null, DATABASE_VERSION, InAppMessageDbHelper.class.getName(), true));
    }

    /**
     * SQLite table create & drop statements.
     */
    public static class InAppMessageTable implements TableSchema {
        public static final String TABLE_NAME = "InAppMessage";
        /**
         * CampaignId is declared UNIQUE in this table alone, so there is at most one message row
         * per non-null campaign id. Writers must update or replace rather than insert a second row
         * with the same id.
         */
        public static final String CLMN_CAMPAIGN_ID ="CampaignId";
        public static final String CLMN_EXTERNAL_ATTR = "ExternalAttr";
        public static final String CLMN_TIMEZONE_OFFSET = "TimezoneOffset";
        public static final String CLMN_TIMEZONE_TYPE = "TimezoneType";
        public static final String CLMN_POSITION = "Position";
        public static final String CLMN_TYPE = "Type";
        public static final String CLMN_HTML = "html";
        public static final String CLMN_BG_STYLE_BG_COLOR = "BgStyleBgColor";
        public static final String CLMN_BG_STYLE_OVERLAY_COLOR = "BgStyleOverlayColor";
        public static final String CLMN_FREQ_CAP_PER_SESSION ="FrequencyCapPerSession";
        public static final String CLMN_FREQ_CAP_PER_USER = "FrequencyCapPerUser";
        public static final String CLMN_FREQ_CAP_FOR_PERIOD_IN_MINUTES = "FrequencyCapForPeriodInMinutes";
        public static final String CLMN_FREQ_CAP_FOR_PERIOD_PER_PERIOD = "FrequencyCapForPeriodPerPeriod";
        public static final String CLMN_START_DATE_TIME ="StartDateTime";
        public static final String CLMN_END_DATE_TIME = "EndDateTime";
        public static final String CLMN_LAST_UPDATED_TIME = "LastUpdatedTime";
        public static final String CLMN_EXT_CONFIG = "ExtConfig";
        public static final String CLMN_IN_APP_IDENTIFIER_TYPE = "InAppIdentifierType";

        @Override
        public String createSql() {
            // Concatenates the columns in declaration order. The output begins "CREATE TABLE IF
            // NOT EXISTS InAppMessage (CampaignId TEXT UNIQUE,ExternalAttr TEXT,...". Because of
            // IF NOT EXISTS, running it on an existing table is a no-op rather than an error.
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(TABLE_NAME);
            builder.append(" (");
            builder.append(CLMN_CAMPAIGN_ID);
            builder.append(" TEXT UNIQUE,");
            builder.append(CLMN_EXTERNAL_ATTR);
            builder.append(" TEXT,");
            builder.append(CLMN_TIMEZONE_OFFSET);
            builder.append(" INT,");
            builder.append(CLMN_TIMEZONE_TYPE);
            builder.append(" TEXT,");
            builder.append(CLMN_POSITION);
            builder.append(" TEXT,");
            builder.append(CLMN_TYPE);
            builder.append(" TEXT,");
            builder.append(CLMN_HTML);
            builder.append(" TEXT,");
            builder.append(CLMN_BG_STYLE_BG_COLOR);
            builder.append(" TEXT,");
            builder.append(CLMN_BG_STYLE_OVERLAY_COLOR);
            builder.append(" TEXT,");
            builder.append(CLMN_FREQ_CAP_PER_SESSION);
            builder.append(" INT,");
            builder.append(CLMN_FREQ_CAP_PER_USER);
            builder.append(" INT,");
            builder.append(CLMN_FREQ_CAP_FOR_PERIOD_IN_MINUTES);
            builder.append(" INT,");
            builder.append(CLMN_FREQ_CAP_FOR_PERIOD_PER_PERIOD);
            builder.append(" INT,");
            builder.append(CLMN_START_DATE_TIME);
            builder.append(" INT,");
            builder.append(CLMN_END_DATE_TIME);
            builder.append(" INT,");
            builder.append(CLMN_LAST_UPDATED_TIME);
            builder.append(" INT,");
            builder.append(CLMN_EXT_CONFIG);
            builder.append(" TEXT,");
            builder.append(CLMN_IN_APP_IDENTIFIER_TYPE);
            // Every earlier fragment ends with a comma and only this last one closes the
            // parenthesis. A new column appended after it must move the ")" or the statement will
            // not parse.
            builder.append(" TEXT)");
            return builder.toString();
        }

        @Override
        public String dropSql(){
            StringBuilder builder = new StringBuilder();
            builder.append("DROP TABLE IF EXISTS ");
            builder.append(TABLE_NAME);
            return builder.toString();
        }
    }

    /**
     * The contract that the helper relies on: it only passes these two strings to execSQL and
     * never inspects the columns itself.
     */
    public interface TableSchema {
        String createSql();

        String dropSql();
    }

    /**
     * Triggers has no uniqueness constraint, so one campaign can own many trigger rows, tied back
     * to the message by CampaignId.
     */
    public static class TriggersTable implements TableSchema {
        public static final String TABLE_NAME = "Triggers";
        public static final String CLMN_CAMPAIGN_ID ="CampaignId";
        public static final String CLMN_TYPE ="Type";
        public static final String CLMN_EVENT_NAME = "EventName";
        public static final String CLMN_PRIORITY ="Priority";
        public static final String CLMN_EVT_PROPERTIES = "evt_properties";
        public static final String CLMN_IN_APP_IDENTIFIER_TYPE = "TriggersIdentifierType";

        @Override
        public String createSql(){
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(TABLE_NAME);
            builder.append(" (");
            builder.append(CLMN_CAMPAIGN_ID);
            builder.append(" TEXT,");
            builder.append(CLMN_TYPE);
            builder.append(" TEXT,");
            builder.append(CLMN_EVENT_NAME);
            // The extra spaces after the commas here and below are ignored by SQLite and do not
            // change the schema.
            builder.append(" TEXT, ");
            builder.append(CLMN_PRIORITY);
            builder.append(" INT, ");
            builder.append(CLMN_EVT_PROPERTIES);
            builder.append(" TEXT,");
            builder.append(CLMN_IN_APP_IDENTIFIER_TYPE);
            builder.append(" TEXT)");
            return builder.toString();
        }

        @Override
        public String dropSql() {
            StringBuilder builder = new StringBuilder();
            builder.append("DROP TABLE IF EXISTS ");
            builder.append(TABLE_NAME);
            return builder.toString();
        }

    }

    /**
     * Several rows per campaign are allowed. Each row holds a Day string plus integer start and
     * end minute values.
     */
    public static class AvailableTimeTable implements TableSchema{
        public static final String TABLE_NAME = "AvailableTime";
        public static final String CLMN_CAMPAIGN_ID = "CampaignId";
        public static final String CLMN_DAY= "Day";
        public static final String CLMN_START_MINUTE = "StartMin";
        public static final String CLMN_END_MINUTE = "EndMin";
        public static final String CLMN_IN_APP_IDENTIFIER_TYPE = "AvailableIdentifierType";

        @Override
        public String createSql() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(TABLE_NAME);
            builder.append(" (");
            builder.append(CLMN_CAMPAIGN_ID);
            builder.append(" TEXT,");
            builder.append(CLMN_DAY);
            builder.append(" TEXT,");
            builder.append(CLMN_START_MINUTE);
            builder.append(" INT,");
            builder.append(CLMN_END_MINUTE);
            builder.append(" INT,");
            builder.append(CLMN_IN_APP_IDENTIFIER_TYPE);
            builder.append(" TEXT)");
            return builder.toString();
        }

        @Override
        public String dropSql() {
            StringBuilder builder = new StringBuilder();
            builder.append("DROP TABLE IF EXISTS ");
            builder.append(TABLE_NAME);
            return builder.toString();
        }
    }

    public static class UnavailableTimeTable implements TableSchema{
        /**
         * SQL uses this literal, which does not follow the class name, so queries must go through
         * the constant rather than a hand-written table name.
         */
        public static final String TABLE_NAME = "UnAvailableTimeTable";
        public static final String CLMN_CAMPAIGN_ID = "CampaignId";
        public static final String CLMN_DAY= "UnavailableDay";
        public static final String CLMN_MINUTE = "UnavailableTime";
        public static final String CLMN_END_DATE_TIME = "UnavailableEndDateTime";
        public static final String CLMN_IN_APP_IDENTIFIER_TYPE = "UnavailableIdentifierType";
        /**
         * Like the frequency table, rows here carry a user id column beside the campaign id, so
         * the same campaign can have separate rows per user.
         */
        public static final String CLMN_IN_APP_USER_ID = "UnavailableUserId";

        @Override
        public String createSql() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(TABLE_NAME);
            builder.append(" (");
            builder.append(CLMN_CAMPAIGN_ID);
            builder.append(" TEXT,");
            builder.append(CLMN_DAY);
            builder.append(" TEXT,");
            builder.append(CLMN_MINUTE);
            builder.append(" INT,");
            builder.append(CLMN_END_DATE_TIME);
            builder.append(" INT,");
            builder.append(CLMN_IN_APP_IDENTIFIER_TYPE);
            builder.append(" TEXT,");
            builder.append(CLMN_IN_APP_USER_ID);
            builder.append(" TEXT)");
            return builder.toString();
        }

        @Override
        public String dropSql() {
            StringBuilder builder = new StringBuilder();
            builder.append("DROP TABLE IF EXISTS ");
            builder.append(TABLE_NAME);
            return builder.toString();
        }
    }

    /**
     * None of the upgrade steps drops this table, so its rows outlive upgrades. Only onDowngrade
     * clears it.
     */
    public static class CurrentFrequencyTable implements TableSchema{
        public static final String TABLE_NAME = "CurrentFrequency";
        public static final String CLMN_CAMPAIGN_ID = "CampaignId";
        public static final String CLMN_SESSION_FREQUENCY = "CurrentFrequencyCapPerSession";
        public static final String CLMN_USER_FREQUENCY = "CurrentFrequencyCapPerUser";
        public static final String CLMN_FREQUENCY_LAST_GROUP_START_TIME = "FrequencyLastGroupStartTime";
        public static final String CLMN_FREQUENCY_LAST_GROUP_COUNT = "FrequencyLastGroupCount";
        public static final String CLMN_END_DATE_TIME = "FrequencyEndDateTime";
        public static final String CLMN_IN_APP_IDENTIFIER_TYPE = "FrequencyIdentifierType";
        public static final String CLMN_IN_APP_USER_ID = "FrequencyUserId";


        @Override
        public String createSql() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(TABLE_NAME);
            builder.append(" (");
            builder.append(CLMN_CAMPAIGN_ID);
            builder.append(" TEXT,");
            builder.append(CLMN_SESSION_FREQUENCY);
            builder.append(" INT,");
            builder.append(CLMN_USER_FREQUENCY);
            builder.append(" INT, ");
            builder.append(CLMN_FREQUENCY_LAST_GROUP_START_TIME);
            builder.append(" INT, ");
            builder.append(CLMN_FREQUENCY_LAST_GROUP_COUNT);
            builder.append(" INT,");
            builder.append(CLMN_END_DATE_TIME);
            builder.append(" INT,");
            builder.append(CLMN_IN_APP_IDENTIFIER_TYPE);
            builder.append(" TEXT,");
            builder.append(CLMN_IN_APP_USER_ID);
            builder.append(" TEXT)");
            return builder.toString();
        }

        @Override
        public String dropSql() {
            StringBuilder builder = new StringBuilder();
            builder.append("DROP TABLE IF EXISTS ");
            builder.append(TABLE_NAME);
            return builder.toString();
        }
    }

    /**
     * IsFirstShow is stored as INT, the usual SQLite form for a 0/1 flag.
     */
    public static class ImageTable implements TableSchema{
        public static final String TABLE_NAME = "Image";
        public static final String CLMN_CAMPAIGN_ID ="CampaignId";
        public static final String CLMN_ORIENTATION = "Orientation";
        public static final String CLMN_URL ="Url";
        public static final String CLMN_IMAGE_PATH_STRING = "ImagePathString";
        public static final String CLMN_CLICK_ACTION ="ClickAction";
        public static final String CLMN_IS_FIRST_SHOW ="IsFirstShow";

        @Override
        public String createSql() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(TABLE_NAME);
            builder.append(" (");
            builder.append(CLMN_CAMPAIGN_ID);
            builder.append(" TEXT,");
            builder.append(CLMN_ORIENTATION);
            builder.append(" TEXT,");
            builder.append(CLMN_URL);
            builder.append(" TEXT,");
            builder.append(CLMN_IMAGE_PATH_STRING);
            builder.append(" TEXT,");
            builder.append(CLMN_CLICK_ACTION);
            builder.append(" TEXT,");
            builder.append(CLMN_IS_FIRST_SHOW);
            builder.append(" INT)");
            return builder.toString();
        }

        @Override
        public String dropSql() {
            StringBuilder builder = new StringBuilder();
            builder.append("DROP TABLE IF EXISTS ");
            builder.append(TABLE_NAME);
            return builder.toString();
        }
    }

    /**
     * Public and mutable. onUpgrade and onDowngrade both write to it, so replacing it with null
     * before the database is opened would make those callbacks throw.
     */
    public DataRegistry storage;
    /**
     * The schema objects hold no state, so these final instances only serve to group each table's
     * SQL.
     */
    public final TableSchema inAppMessageTable = new InAppMessageTable();
    public final TableSchema triggersTable = new TriggersTable();
    public final TableSchema availableTimeTable = new AvailableTimeTable();
    public final TableSchema unavailableTimeTable = new UnavailableTimeTable();
    public final TableSchema currentFrequencyTable = new CurrentFrequencyTable();
    public final TableSchema imageTable = new ImageTable();

    public InAppMessageDbHelper(Context context, DataRegistry storage) {
        // SQLiteOpenHelper opens lazily. None of the callbacks below runs until the first
        // getReadableDatabase or getWritableDatabase call. A null cursor factory means default
        // cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.storage = storage;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is new. No foreign keys link the tables, so the order of these
        // statements does not matter.
        db.execSQL(inAppMessageTable.createSql());
        db.execSQL(triggersTable.createSql());
        db.execSQL(availableTimeTable.createSql());
        db.execSQL(currentFrequencyTable.createSql());
        db.execSQL(unavailableTimeTable.createSql());
        AbxLog.d("InAppMessage Database onCreate", true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try{
            // Dropping and recreating these three tables discards all of their rows on every
            // upgrade. The current-frequency and unavailable-time tables are not dropped here.
            db.execSQL(inAppMessageTable.dropSql());
            db.execSQL(inAppMessageTable.createSql());
            db.execSQL(triggersTable.dropSql());
            db.execSQL(triggersTable.createSql());
            db.execSQL(availableTimeTable.dropSql());
            db.execSQL(availableTimeTable.createSql());
            // Runs whenever the upgrade crosses version 4, from any older version to 4 or later.
            if(oldVersion < 4 && newVersion >= 4) {
                // Upgrading from 3 to 5 enters this branch and creates the unavailable-time table
                // and drops the image table. Upgrading from 4 to 5 skips both steps.
                db.execSQL(unavailableTimeTable.createSql());
                db.execSQL(imageTable.dropSql());
            }
            AbxLog.d("InAppMessage Database onUpgrade", true);
          } catch(Exception e) {
            // The exception is logged and not rethrown. SQLiteOpenHelper therefore still records
            // the new version, and the registry reset below still runs.
            AbxLog.e("InAppMessage Database onUpgrade failed!", true);
          }

        // init client variables
        InitClinetParamsOnUpgradeVersion();
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this replaces SQLiteOpenHelper's default downgrade behaviour, which throws.
        // Here a file written with a higher version is rebuilt from scratch instead.
        AbxLog.d("InAppMessage Database onDowngrade", true);

        try{
            // Drops all six schemas. Because each drop uses IF EXISTS, a table that is absent from
            // the file does not stop the sequence.
            db.execSQL(inAppMessageTable.dropSql());
            db.execSQL(triggersTable.dropSql());
            db.execSQL(availableTimeTable.dropSql());
            db.execSQL(currentFrequencyTable.dropSql());
            db.execSQL(imageTable.dropSql());
            db.execSQL(unavailableTimeTable.dropSql());
            // Reusing onCreate makes the rebuilt file contain the same tables as a fresh install.
            onCreate(db);

            // set current version
            db.setVersion(DATABASE_VERSION);
        }catch(Exception e){
            // Failures are logged and swallowed, so the registry writes below happen even if the
            // tables could not be rebuilt.
            AbxLog.e("InAppMessage Database onDowngrade failed!", e, true);
        }

        // init client variables
        storage.put(new TypedParam(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,0, DATABASE_VERSION, InAppMessageDbHelper.class.getName(), true));
        // Together with the put above, this resets expiry minutes and checksum. Unlike the upgrade
        // path, the common JS URL entry is left as it is.
        storage.put(new TypedParam(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM,null, DATABASE_VERSION, InAppMessageDbHelper.class.getName(), true));
    }
}
