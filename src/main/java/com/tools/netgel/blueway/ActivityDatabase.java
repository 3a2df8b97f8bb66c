/*
 * Stores activity-recognition configuration in a local SQLite database and exposes it through
 * typed getters and setters. SQLiteOpenHelper calls onCreate to build and seed four tables
 * (Activity, Activity_Mapping, Activity_App, Settings), or calls onUpgrade, which uses tableExists
 * and columnExists to add whichever tables or columns are missing. getActivities reads every
 * Activity row and, for each one, calls getBluetoothDevicesSettings and getApp to assemble a
 * RecognizedActivity holding its paired-device map and app entry. Every non-private method gets
 * the database through getWritableDatabase, runs one query or write, and closes it. On any
 * exception it logs through BaseActivity.ActivityLogger instead of throwing, and the getters then
 * return null.
 */
package com.tools.netgel.blueway;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Subclass of SQLiteOpenHelper, so the framework decides when to run onCreate or onUpgrade: when
 * the database is first requested and the file is missing, or its stored version is lower than
 * VERSION.
 */
public class ActivityDatabase extends SQLiteOpenHelper
{
    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes an existing database run
     * onUpgrade, with the stored version as oldVersion.
     */
    private static final int VERSION = 5;

    ActivityDatabase(Context context)
    {
        // Opens or creates the file Activity.db with the default cursor factory (null).
        super(context, "Activity.db", null, VERSION);
    }

    /**
     * Reports whether sqlite_master lists a table with this name; the name is bound as a query
     * argument, and the cursor is closed on both the true and the false path.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName)
    {
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(query, new String[]{tableName});

        if(cursor != null)
        {
            if(cursor.getCount() > 0)
            {
                cursor.close();
                return true;
            }

            cursor.close();
        }
        // A null cursor is treated the same as no match.
        return false;
    }

    /**
     * Checks for a column by reading the column names of an empty result. The table name is
     * spliced into the SQL text rather than bound, so callers pass only literal table names.
     */
    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName)
    {
        // LIMIT 0 returns no rows, but the cursor still carries the table's full column list,
        // which getColumnIndex searches.
        String query = "SELECT * FROM " + tableName + " LIMIT 0";
        Cursor cursor = db.rawQuery(query, null);

        if(cursor != null)
        {
            // getColumnIndex yields -1 when the column is absent, for example
            // Settings_Enable_Sound on a Settings table that predates it.
            if(cursor.getColumnIndex(columnName) != -1)
            {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Runs only for a database file that does not exist yet; installs that already have the file
     * skip this method, so every schema change made here must also be reproduced in onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Activity_Id is INTEGER PRIMARY KEY, so each id can appear at most once in this table.
        String create = "CREATE TABLE Activity ( Activity_Id INTEGER PRIMARY KEY" +
                        ", Activity_Status INTEGER" +
                        ", Activity_Bluetooth_Status INTEGER" +
                        ", Activity_Probability INTEGER)";
        db.execSQL(create);

        // Seeds five activities with ids 0, 7, 8, 1 and 3, each with status 0, Bluetooth status 1
        // and probability 75; getActivities returns them in the order 0, 1, 3, 7, 8 because it
        // collects them in a TreeMap keyed by id.
        String insert = "INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status," +
                        " Activity_Probability) values(0, 0, 1, 75)";
        db.execSQL(insert);

        insert = "INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status," +
                " Activity_Probability) values(7, 0, 1, 75)";
        db.execSQL(insert);

        insert = "INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status," +
                " Activity_Probability) values(8, 0, 1, 75)";
        db.execSQL(insert);

        insert =    "INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status," +
                        " Activity_Probability) values(1, 0, 1, 75)";
        db.execSQL(insert);

        insert =    "INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status," +
                        " Activity_Probability) values(3, 0, 1, 75)";
        db.execSQL(insert);


        // Starts empty; addBluetoothDeviceSettings adds one row per paired device, and
        // getBluetoothDevicesSettings reads the rows back keyed by address.
        create =    "CREATE TABLE Activity_Mapping ( Activity_Mapping_Activity_Id INTEGER" +
                        ", Activity_Mapping_Paired_Device_Name TEXT" +
                        ", Activity_Mapping_A2DP INTEGER" +
                        ", Activity_Mapping_Connected INTEGER" +
                        ", Activity_Mapping_HEADSET INTEGER" +
                        ", Activity_Mapping_HEALTH INTEGER" +
                        ", Activity_Mapping_Paired_Device_Address TEXT)";
        db.execSQL(create);

        // Holds the package name chosen for each activity; the table has no key constraint, so the
        // one-row-per-id layout comes only from the seed rows below.
        create = "CREATE TABLE Activity_App ( Activity_App_Activity_Id INTEGER" +
                ", Activity_App_Package_Name TEXT)";
        db.execSQL(create);

        // Adds one row per seeded activity id with a null package. modifyApp only updates, so it
        // needs an existing row for each of the five ids.
        insert = "INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) " +
                "values(0, null)";
        db.execSQL(insert);

        insert = "INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) " +
                "values(7, null)";
        db.execSQL(insert);

        insert = "INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) " +
                "values(8, null)";
        db.execSQL(insert);

        insert = "INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) " +
                "values(1, null)";
        db.execSQL(insert);

        insert = "INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) " +
                "values(3, null)";
        db.execSQL(insert);

        // Single-row settings table; the setters below update it with no WHERE clause, and the
        // getters read it back.
        create = "CREATE TABLE Settings ( Settings_Language_Code TEXT" +
                        ", Settings_Disable_Service INTEGER" +
                        ", Settings_Interval_Time INTEGER" +
                        ", Settings_Hide_Log INTEGER" +
                        ", Settings_Hide_Icon INTEGER" +
                        ", Settings_Disable_Autostart INTEGER" +
                        ", Settings_Enable_Sound INTEGER)";
        db.execSQL(create);

        // Seeds the one Settings row: no language code (getLanguage then falls back to the device
        // locale), disable-service 0, interval 10, hide-log 0, hide-icon 0, disable-autostart 0,
        // enable-sound 1.
        insert = "insert into Settings(Settings_Language_Code, Settings_Disable_Service, Settings_Interval_Time," +
                        " Settings_Hide_Log, Settings_Hide_Icon, Settings_Disable_Autostart, Settings_Enable_Sound)" +
                        " values(null, 0, 10, 0, 0, 0, 1)";

        db.execSQL(insert);
    }

    /**
     * Brings an older database up to the current schema by probing for each missing table or
     * column rather than branching on oldVersion. A step is applied only when its target is
     * absent, so structure that already exists is left as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // A downgrade, or an equal version, does nothing here.
        if(newVersion > oldVersion)
        {
            // Uses the same column layout as onCreate, so mapping queries behave the same on
            // upgraded and fresh databases.
            if(!tableExists(db, "Activity_Mapping"))
            {
                String create =    "CREATE TABLE Activity_Mapping ( Activity_Mapping_Activity_Id INTEGER" +
                        ", Activity_Mapping_Paired_Device_Name TEXT" +
                        ", Activity_Mapping_A2DP INTEGER" +
                        ", Activity_Mapping_Connected INTEGER" +
                        ", Activity_Mapping_HEADSET INTEGER" +
                        ", Activity_Mapping_HEALTH INTEGER" +
                        ", Activity_Mapping_Paired_Device_Address TEXT)";
                db.execSQL(create);
            }

            // A missing Settings_Hide_Icon marks this step. Both Settings_Hide_Icon and
            // Settings_Disable_Autostart are added together, each defaulting to 0 for the existing
            // Settings row, so checking one column covers both.
            if(!columnExists(db, "Settings", "Settings_Hide_Icon"))
            {
                db.execSQL("ALTER TABLE Settings ADD COLUMN Settings_Hide_Icon INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE Settings ADD COLUMN Settings_Disable_Autostart INTEGER DEFAULT 0");


                // This step also adds the activity with id 3. Activity_Id is the primary key, so
                // the insert succeeds only where no row with id 3 exists yet.
                String insert =    "INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status," +
                                        " Activity_Probability) values(3, 0, 1, 75)";
                db.execSQL(insert);
            }

            if(!columnExists(db, "Settings", "Settings_Enable_Sound"))
            {
                // The default of 1 gives the existing Settings row the same sound value that
                // onCreate seeds.
                db.execSQL("ALTER TABLE Settings ADD COLUMN Settings_Enable_Sound INTEGER DEFAULT 1");
            }


            // Creates and seeds Activity_App exactly as onCreate does, with a null package for ids
            // 0, 7, 8, 1 and 3.
            if(!tableExists(db, "Activity_App"))
            {
                String create = "CREATE TABLE Activity_App ( Activity_App_Activity_Id INTEGER" +
                        ", Activity_App_Package_Name TEXT)";
                db.execSQL(create);

                String insert = "INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) " +
                        "values(0, null)";
                db.execSQL(insert);

                insert = "INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) " +
                        "values(7, null)";
                db.execSQL(insert);

                insert = "INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) " +
                        "values(8, null)";
                db.execSQL(insert);

                insert = "INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) " +
                        "values(1, null)";
                db.execSQL(insert);

                insert = "INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) " +
                        "values(3, null)";
                db.execSQL(insert);

            }
        }
    }

    /**
     * Loads the paired-device settings stored for one activity, keyed by device address;
     * getActivities calls it once for each activity row.
     */
    private Map<String, BluetoothDeviceSettings> getBluetoothDevicesSettings(Integer activityId)
    {
        Map<String, BluetoothDeviceSettings> bluetoothDevicesSettings = null;
        try
        {
            // The TreeMap orders entries by address. If two mapping rows for this activity share
            // an address, the row read later replaces the earlier one.
            bluetoothDevicesSettings = new TreeMap<String, BluetoothDeviceSettings>();
            // activityId is concatenated into the SQL text; its only caller passes an Integer read
            // from the Activity table.
            String query = "SELECT * FROM Activity_Mapping" +
                    " WHERE Activity_Mapping_Activity_Id = " + activityId;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if(cursor.moveToFirst())
            {
                do
                {
                    String name = cursor.getString(cursor.getColumnIndex("Activity_Mapping_Paired_Device_Name"));
                    String address = cursor.getString(cursor.getColumnIndex("Activity_Mapping_Paired_Device_Address"));
                    Integer a2dp = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_A2DP"));
                    Integer headset = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_HEADSET"));
                    Integer health = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_HEALTH"));
                    Integer connected = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_Connected"));

                    // Stored integers become flags through a non-zero test, so any value other
                    // than 0 reads as true; this matches the 1 or 0 that the setters write.
                    Boolean isA2dpActive = (a2dp != 0);
                    Boolean isHeadSetActive = (headset != 0);
                    Boolean isHealthActive = (health != 0);
                    Boolean isDeviceConnected = (connected != 0);

                    BluetoothDeviceSettings bluetoothDeviceSettings =
                            new BluetoothDeviceSettings(activityId, name, address, isA2dpActive,
                                    isHeadSetActive, isHealthActive, isDeviceConnected);

                    bluetoothDevicesSettings.put(address, bluetoothDeviceSettings);
                }
                while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.getBluetoothDevicesSettings", e.getMessage());
            // Any failure discards the partly filled map and returns null; getActivities logs this
            // and still builds the activity.
            bluetoothDevicesSettings = null;
        }

        return bluetoothDevicesSettings;
    }

    /**
     * Returns the app entry for one activity, or null when no Activity_App row exists for it or
     * the read fails.
     */
    private AppInfo getApp(Integer activityId)
    {
        AppInfo appInfo = null;
        try
        {
            String query = "SELECT * FROM Activity_App" + " WHERE Activity_App_Activity_Id = " + activityId;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if(cursor.moveToFirst())
            {
                // If several rows match, each one replaces the previous AppInfo, so the last row
                // read is returned.
                do
                {
                    // The package name stays null for seeded rows until modifyApp sets one.
                    String packageName = cursor.getString(cursor.getColumnIndex("Activity_App_Package_Name"));

                    appInfo = new AppInfo(activityId, packageName);
                }
                while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.getApp", e.getMessage());
            appInfo = null;
        }

        return appInfo;
    }

    /**
     * Builds every activity from the Activity table, together with its device map and app, keyed
     * and ordered by activity id. Returns null if the outer read throws.
     */
    Map<Integer, RecognizedActivity> getActivities()
    {
        Map<Integer, RecognizedActivity> activities = null;
        try
        {
            activities = new TreeMap<Integer, RecognizedActivity>();
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Activity", null);

            if(cursor.moveToFirst())
            {
                do
                {
                    Integer activityId = cursor.getInt(cursor.getColumnIndex("Activity_Id"));
                    Integer status = cursor.getInt(cursor.getColumnIndex("Activity_Status"));
                    Integer bluetoothStatus = cursor.getInt(cursor.getColumnIndex("Activity_Bluetooth_Status"));
                    Integer probabilityValue = cursor.getInt(cursor.getColumnIndex("Activity_Probability"));
                    // Each row triggers two more queries through the helper methods, so loading N
                    // activities costs 2N+1 queries; for the five seeded rows that is 11.
                    Map<String, BluetoothDeviceSettings> bluetoothDevicesSettings =
                            getBluetoothDevicesSettings(activityId);

                    AppInfo app = getApp(activityId);

                    // A null result from either helper is only logged. The RecognizedActivity is
                    // still created with that null field, so code that reads it must handle null.
                    if(bluetoothDevicesSettings == null)
                        BaseActivity.ActivityLogger
                                .log("DBActivity.GetActivityRecognized", "bluetoothDevicesSettings is null");

                    if(app == null)
                        BaseActivity.ActivityLogger
                                .log("DBActivity.GetActivityRecognized", "app is null");

                    RecognizedActivity recognizedActivity = new RecognizedActivity(activityId, status
                                , bluetoothStatus, probabilityValue, bluetoothDevicesSettings, app);

                    activities.put(activityId, recognizedActivity);
                }
                while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }

        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.GetActivityRecognized", e.getMessage());
            activities = null;
        }

        return activities;
    }

    /**
     * Writes the disable-service value into every Settings row, which is the single seeded row,
     * because the update has no WHERE clause. Errors are logged and swallowed, so callers get no
     * signal that the write failed.
     */
    void modifyDisableService(Integer disableService)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Settings_Disable_Service", disableService);
            db.update("Settings", values, null, null);

            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyDisableService", e.getMessage());
        }
    }

    /**
     * Inserts a new Activity_Mapping row for a device under activityId. Nothing prevents a second
     * row with the same activity and address; getBluetoothDevicesSettings would then keep only one
     * of them.
     */
    void addBluetoothDeviceSettings(Integer activityId, BluetoothDeviceSettings bluetoothDeviceSettings)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            // Boolean flags are stored as 1 or 0, so the non-zero test on read restores them.
            Integer a2dp = (bluetoothDeviceSettings.isA2dpActive())
                    ? 1
                    : 0;

            Integer health = (bluetoothDeviceSettings.isHealthActive())
                    ? 1
                    : 0;

            Integer headset = (bluetoothDeviceSettings.isHeadsetActive())
                    ? 1
                    : 0;

            ContentValues values = new ContentValues();
            values.put("Activity_Mapping_Activity_Id", activityId);
            values.put("Activity_Mapping_Paired_Device_Name", bluetoothDeviceSettings.getName());
            values.put("Activity_Mapping_Paired_Device_Address", bluetoothDeviceSettings.getAddress());
            // The Connected column takes isConfigured(); the Boolean is bound as 1 or 0 and is
            // read back as the last flag passed to the BluetoothDeviceSettings constructor.
            values.put("Activity_Mapping_Connected", bluetoothDeviceSettings.isConfigured());
            values.put("Activity_Mapping_A2DP", a2dp);
            values.put("Activity_Mapping_HEADSET", headset);
            values.put("Activity_Mapping_HEALTH", health);

            // insertOrThrow raises SQLException on failure instead of returning -1, so the error
            // reaches the catch below and is logged.
            db.insertOrThrow("Activity_Mapping", null, values);

            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.AddBluetoothDeviceSettings", e.getMessage());
        }
    }

    /**
     * Stores the getCode() value of the status in Activity_Bluetooth_Status for one activity; an
     * id with no row updates nothing.
     */
    void modifyBluetoothStatus(Integer activityId, BluetoothStatus bluetoothStatus)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Activity_Bluetooth_Status", bluetoothStatus.getCode());

            String where = "Activity_Id = ?";
            // The id is bound as a string. SQLite applies the INTEGER column's numeric affinity to
            // it when comparing, so "7" matches the row whose Activity_Id is 7.
            String[] whereArgs = new String[]{String.valueOf(activityId)};

            db.update("Activity", values, where, whereArgs);

            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyBluetoothStatus", e.getMessage());
        }
    }

    /**
     * Sets Activity_Probability for one activity; the value is stored as given, with no range
     * check here (75 is the seed value).
     */
    void modifyProbabilityValue(Integer activityId, Integer probabilityValue)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Activity_Probability", probabilityValue);

            String where = "Activity_Id = ?";
            String[] whereArgs = new String[]{String.valueOf(activityId)};

            db.update("Activity", values, where, whereArgs);

            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyProbabilityValue", e.getMessage());
        }
    }

    /**
     * Changes the package name on the existing Activity_App row for an activity, and passing null
     * clears it. Because this is an update and not an insert, an activity without an Activity_App
     * row gets no app.
     */
    void modifyApp(Integer activityId, String packageName)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Activity_App_Package_Name", packageName);

            String where = "Activity_App_Activity_Id = ?";
            String[] whereArgs = new String[]{String.valueOf(activityId)};

            db.update("Activity_App", values, where, whereArgs);

            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyApp", e.getMessage());
        }
    }

    /**
     * Sets the Connected flag to 1 or 0 on the mapping rows that match both the activity and the
     * device address; a pair with no match changes nothing. A null connected fails when it is
     * unboxed, and the catch logs that failure.
     */
    void modifyDeviceConnected(Integer activityId, String address, Boolean connected)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            Integer connectedValue = (connected)
                    ? 1
                    : 0;

            ContentValues values = new ContentValues();
            values.put("Activity_Mapping_Connected", connectedValue);

            String where = "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?";
            String[] whereArgs = new String[]{String.valueOf(activityId), address};

            db.update("Activity_Mapping", values, where, whereArgs);

            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyDeviceConnected", e.getMessage());
        }
    }

    /**
     * Stores the on/off state of an activity; the boolean is bound as 1 or 0, so Activity_Status
     * reads back as 0 (the seed value) or 1.
     */
    void  modifyActivityStatus(Integer activityId, boolean active)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Activity_Status",  active);

            String where = "Activity_Id = ?";
            String[] whereArgs = new String[]{String.valueOf(activityId)};

            db.update("Activity", values, where, whereArgs);

            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyActivityStatus", e.getMessage());
        }
    }

    /**
     * Passing null makes getLanguage fall back to the device locale.
     */
    void modifyLanguage(String language)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Settings_Language_Code", language);
            // With no WHERE clause, the new code replaces the language in the single Settings row.
            db.update("Settings", values, null, null);

            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyLanguage", e.getMessage());
        }
    }

    /**
     * Returns the stored language code, or the device locale written as language-country when none
     * is stored; for example, a default Locale of en_US gives "en-US". Returns null only when the
     * read fails.
     */
    String getLanguage()
    {
        String language = null;
        try
        {
            // A locale with no country gives a trailing dash; for example, Locale("en") produces
            // "en-".
            String defaultLanguage =    Locale.getDefault().getLanguage()
                                        +
                                        "-" +
                                        Locale.getDefault().getCountry();

            language = defaultLanguage;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);
            if(cursor.moveToFirst())
            {
                do
                {
                    // an empty language code keeps the previously found value
                    String previousLanguage = language;
                    // getString returns null for a SQL NULL, which is the only case that triggers
                    // the fallback below.
                    language = cursor.getString(cursor.getColumnIndex("Settings_Language_Code"));
                    if(language == null)
                    {
                        language = previousLanguage;
                    }
                }
                while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.GetLanguage", e.getMessage());
            language = null;
        }

        return language;
    }

    /**
     * Writes the disable-autostart value into the single Settings row.
     */
    void modifyDisableAutoStart(Integer disableAutoStart)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Settings_Disable_Autostart", disableAutoStart);
            db.update("Settings", values, null, null);

            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyDisableAutoStart", e.getMessage());
        }
    }

    /**
     * Removes every mapping row for this activity and address, so duplicate rows for the pair are
     * deleted together; zero matches is not treated as an error.
     */
    void deleteBluetoothDeviceSettings(Integer activityId, String address)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            String where = "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?";
            String[] whereArgs = new String[]{String.valueOf(activityId), address};

            db.delete("Activity_Mapping", where, whereArgs);
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.DeleteBluetoothDeviceSettings", e.getMessage());
        }
    }

    /**
     * Sets the A2DP flag for one device of one activity, with the same matching and null-unboxing
     * behaviour as modifyDeviceConnected.
     */
    void modifyA2DPProfilesDeviceConnected(Integer activityId, String address, Boolean connected)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            Integer connectedValue = (connected)
                    ? 1
                    : 0;

            ContentValues values = new ContentValues();
            values.put("Activity_Mapping_A2DP", connectedValue);

            String where = "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?";
            String[] whereArgs = new String[]{String.valueOf(activityId), address};

            db.update("Activity_Mapping", values, where, whereArgs);
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyA2DPProfilesDeviceConnected"
                    , e.getMessage());
        }
    }

    /**
     * Returns the disable-service value from the last Settings row read, 0 if the table has no
     * rows, or null when the read fails.
     */
    Integer getDisableService()
    {
        Integer disableService = null;
        try
        {
            disableService = 0;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if(cursor.moveToFirst())
            {
                do
                {
                    disableService = cursor.getInt(cursor.getColumnIndex("Settings_Disable_Service"));
                }
                while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.GetDisableService", e.getMessage());
            disableService = null;
        }

        return disableService;
    }

    /**
     * Stores the interval in the single Settings row; no unit conversion or bounds are applied
     * here.
     */
    void modifyInterval(Integer intervalTime)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Settings_Interval_Time", intervalTime);
            db.update("Settings", values, null, null);
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyInterval", e.getMessage());
        }
    }

    /**
     * Sets the HEADSET flag for one device of one activity, matching rows by activity id and
     * address.
     */
    void modifyHEADSETProfilesDeviceConnected(Integer activityId
                                                                    , String address
                                                                    , Boolean connected)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            Integer connectedValue = (connected)
                    ? 1
                    : 0;

            ContentValues values = new ContentValues();
            values.put("Activity_Mapping_HEADSET", connectedValue);

            String where = "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?";
            String[] whereArgs = new String[]{String.valueOf(activityId), address};

            db.update("Activity_Mapping", values, where, whereArgs);
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger
                        .log("DBActivity.ModifyHEADSETProfilesDeviceConnected", e.getMessage());
        }
    }

    /**
     * Returns the disable-autostart value from the last Settings row read, 0 when the table is
     * empty, or null when the read fails.
     */
    Integer getDisableAutoStart()
    {
        Integer disableAutoStart = null;
        try
        {
            disableAutoStart = 0;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if(cursor.moveToFirst())
            {
                do
                {
                    disableAutoStart = cursor
                                                .getInt(cursor.getColumnIndex("Settings_Disable_Autostart"));
                }
                while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.GetDisableAutoStart", e.getMessage());
            disableAutoStart = null;
        }

        return disableAutoStart;
    }

    /**
     * Writes the hide-log value into the single Settings row.
     */
    void modifyHideLog(Integer disableLog)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Settings_Hide_Log", disableLog);
            db.update("Settings", values, null, null);
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyHideLog", e.getMessage());
        }
    }

    /**
     * Sets the HEALTH flag for one device of one activity, matching rows by activity id and
     * address.
     */
    void modifyHEALTHProfilesDeviceConnected(Integer activityId
                                                                , String address
                                                                , Boolean connected)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            Integer connectedValue = (connected)
                    ? 1
                    : 0;

            ContentValues values = new ContentValues();
            values.put("Activity_Mapping_HEALTH", connectedValue);

            String where = "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?";
            String[] whereArgs = new String[]{String.valueOf(activityId), address};

            db.update("Activity_Mapping", values, where, whereArgs);
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger
                    .log("DBActivity.ModifyHEALTHProfilesDeviceConnected", e.getMessage());
        }
    }

    /**
     * Returns the stored interval. The no-row default of 10 equals the value onCreate seeds, and
     * null signals a read error.
     */
    Integer getInterval()
    {
        Integer interval = null;
        try
        {
            interval = 10;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if(cursor.moveToFirst())
            {
                do
                {
                    interval                 = cursor.getInt(cursor
                                                                .getColumnIndex("Settings_Interval_Time"));
                }
                while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.GetInterval", e.getMessage());
            interval = null;
        }

        return interval;
    }

    /**
     * Writes the hide-icon value into the single Settings row; on upgraded databases the column
     * exists because onUpgrade adds it when missing.
     */
    void modifyHideIcon(Integer disableIcon)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Settings_Hide_Icon", disableIcon);
            db.update("Settings", values, null, null);
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyHideIcon", e.getMessage());
        }
    }

    /**
     * Reads Settings_Hide_Log from the last Settings row; returns 0 when there are no rows and
     * null on error.
     */
    Integer getHideLog()
    {
        Integer disableLog = null;
        try
        {
            disableLog = 0;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if(cursor.moveToFirst())
            {
                do
                {
                    disableLog                 = cursor.getInt(cursor
                            .getColumnIndex("Settings_Hide_Log"));
                }
                while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.GetHideLog", e.getMessage());
            disableLog = null;
        }

        return disableLog;
    }

    /**
     * Writes the enable-sound value into the single Settings row.
     */
    void modifyEnableSound(Integer enableSound)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Settings_Enable_Sound", enableSound);
            db.update("Settings", values, null, null);
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.ModifyEnableSound", e.getMessage());
        }
    }

    /**
     * Reads Settings_Hide_Icon from the last Settings row; returns 0 when the table is empty and
     * null on error.
     */
    Integer getHideIcon()
    {
        Integer disableIcon = null;
        try
        {
            disableIcon = 0;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if(cursor.moveToFirst())
            {
                do
                {
                    disableIcon =
                                cursor.getInt(cursor.getColumnIndex("Settings_Hide_Icon"));
                }
                while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.GetHideIcon", e.getMessage());
            disableIcon = null;
        }
        return disableIcon;
    }

    /**
     * The no-row default here is 0, while onCreate and onUpgrade both set sound to 1, so an empty
     * Settings table reads as 0 even though nothing stored that value.
     */
    Integer getEnableSound()
    {
        Integer enableSound = null;
        try
        {
            enableSound = 0;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if(cursor.moveToFirst())
            {
                do
                {
                    enableSound = cursor.getInt(cursor.getColumnIndex("Settings_Enable_Sound"));
                }
                while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            BaseActivity.ActivityLogger.log("DBActivity.GetEnableSound", e.getMessage());
            enableSound = null;
        }

        return enableSound;
    }
}
