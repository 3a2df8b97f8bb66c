package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ActivityDatabaseTest {

    /**
     * Each test builds its own ActivityDatabase on this application context. The upgrade test
     * deletes and recreates the file that has the name "Activity.db".
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each table's columns, by name. */
    private static Map<String, String> schema(SQLiteDatabase db) {
        // Column names are keyed by table, and this map is later compared to the map from a new
        // database. Equal maps therefore mean the same tables with the same columns in the same
        // order.
        Map<String, String> schema = new TreeMap<>();
        for (String table : new String[]{"Activity", "Activity_Mapping", "Activity_App", "Settings"}) {
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            StringBuilder columns = new StringBuilder();
            while (cursor.moveToNext()) {
                // Names are joined with a trailing space, so the string also records column order.
                // For example, a table with A and B becomes "A B ".
                columns.append(cursor.getString(cursor.getColumnIndex("name"))).append(' ');
            }
            cursor.close();
            schema.put(table, columns.toString());
        }
        return schema;
    }

    private static int count(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        // COUNT(*) always returns exactly one row, so moving to the first row is enough before
        // reading column 0.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void newDatabaseHoldsTheFiveSeededActivitiesTheirAppRowsAndOneSettingsRow() {
        ActivityDatabase database = new ActivityDatabase(app);
        Map<Integer, RecognizedActivity> activities = database.getActivities();

        // Keys 0, 1, 3, 7 and 8 are the DetectedActivity codes for vehicle, bicycle, still,
        // walking and running. The list comparison also checks that getActivities iterates them in
        // ascending order.
        assertEquals(Arrays.asList(0, 1, 3, 7, 8), Arrays.asList(activities.keySet().toArray()));
        for (RecognizedActivity activity : activities.values()) {
            assertEquals(0, (int) activity.getEnabled());
            assertEquals(BluetoothStatus.Enabled, BluetoothStatus.fromCode(activity.getBluetoothState()));
            assertEquals(75, (int) activity.getProbability());
            assertTrue(activity.getDevices().isEmpty());
            assertNull(activity.getAppInfo().getPackageName());
        }
        SQLiteDatabase db = database.getReadableDatabase();
        // There is one app row per seeded activity, each with no package yet, which matches the
        // null package names checked above.
        assertEquals(5, count(db, "Activity_App"));
        assertEquals(1, count(db, "Settings"));
        assertEquals(10, (int) database.getInterval());
        assertEquals(1, (int) database.getEnableSound());
        // The four off-by-default flags are checked in one assertion by adding them together.
        assertEquals(0, (int) database.getDisableService() + database.getDisableAutoStart() + database.getHideIcon() + database.getHideLog());
    }

    @Test
    public void upgradeFromAnOlderSchemaReachesTheSameTablesAndColumns() {
        // A new database is opened first only to record the current schema. The file is then
        // closed and deleted so the old schema can be written under the same name.
        ActivityDatabase created = new ActivityDatabase(app);
        Map<String, String> fresh = schema(created.getReadableDatabase());
        created.close();
        app.deleteDatabase("Activity.db");

        // The first schema: activities without Still, and the settings of that time.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Activity.db"), null);
        old.execSQL("CREATE TABLE Activity ( Activity_Id INTEGER PRIMARY KEY, Activity_Status INTEGER"
                + ", Activity_Bluetooth_Status INTEGER, Activity_Probability INTEGER)");
        // Rows are created for vehicle, walking, running and bicycle only, with status 1,
        // Bluetooth code 2 and probability 60. The Still row (3) is left out so the upgrade has to
        // add it.
        for (int id : new int[]{0, 7, 8, 1}) {
            old.execSQL("INSERT INTO Activity VALUES (?, 1, 2, 60)", new Object[]{id});
        }
        old.execSQL("CREATE TABLE Settings ( Settings_Language_Code TEXT, Settings_Disable_Service INTEGER"
                + ", Settings_Interval_Time INTEGER, Settings_Hide_Log INTEGER)");
        old.execSQL("INSERT INTO Settings VALUES ('it-IT', 0, 20, 1)");
        // Setting user_version to 1 makes the next SQLiteOpenHelper open see an older version and
        // run the upgrade path instead of creation.
        old.setVersion(1);
        old.close();

        ActivityDatabase database = new ActivityDatabase(app);
        // The upgraded file must end up with the same tables and column order as a new one.
        assertEquals(fresh, schema(database.getReadableDatabase()));
        Map<Integer, RecognizedActivity> activities = database.getActivities();
        assertEquals(Arrays.asList(0, 1, 3, 7, 8), Arrays.asList(activities.keySet().toArray()));
        // The probability stored in the old row must survive the upgrade rather than being
        // reseeded to 75.
        assertEquals(60, (int) activities.get(0).getProbability());
        // Sound did not exist in the old Settings table, so it takes the default of 1. The
        // language and interval values written in the old schema are kept.
        assertEquals(1, (int) database.getEnableSound());
        assertEquals("it-IT", database.getLanguage());
        assertEquals(20, (int) database.getInterval());
    }

    @Test
    public void eachDeviceFlagIsSavedInItsOwnColumnAndReadBackIntoItsOwnField() {
        ActivityDatabase database = new ActivityDatabase(app);
        // Each of the four devices has exactly one flag true, in the order A2DP, headset, health,
        // configured. Each has its own address ending in 0 to 3. If columns were swapped on write
        // or read, a wrong flag would show up for that device.
        for (int flag = 0; flag < 4; flag++) {
            database.addBluetoothDeviceSettings(3, new BluetoothDeviceSettings(3, "Device " + flag, "00:11:22:33:66:0" + flag,
                    flag == 0, flag == 1, flag == 2, flag == 3));
        }
        // A fifth device starts with all flags false. Each modify call then turns on one flag for
        // it, which checks that the four update methods each reach their own column.
        database.addBluetoothDeviceSettings(3, new BluetoothDeviceSettings(3, "Changed", "00:11:22:33:66:09", false, false, false, false));
        database.modifyA2DPProfilesDeviceConnected(3, "00:11:22:33:66:09", true);
        database.modifyHEADSETProfilesDeviceConnected(3, "00:11:22:33:66:09", true);
        database.modifyHEALTHProfilesDeviceConnected(3, "00:11:22:33:66:09", true);
        database.modifyDeviceConnected(3, "00:11:22:33:66:09", true);

        Map<String, BluetoothDeviceSettings> devices = database.getActivities().get(3).getDevices();
        for (int flag = 0; flag < 4; flag++) {
            BluetoothDeviceSettings device = devices.get("00:11:22:33:66:0" + flag);
            assertEquals("Device " + flag, device.getName());
            assertEquals(flag == 0, device.isA2dpActive());
            assertEquals(flag == 1, device.isHeadsetActive());
            assertEquals(flag == 2, device.isHealthActive());
            assertEquals(flag == 3, device.isConfigured());
        }
        BluetoothDeviceSettings changed = devices.get("00:11:22:33:66:09");
        assertTrue(changed.isA2dpActive() && changed.isHeadsetActive() && changed.isHealthActive() && changed.isConfigured());
        // The devices were saved under activity 3 only, so activity 0 must still have none.
        assertTrue(database.getActivities().get(0).getDevices().isEmpty());

        // Deleting by activity and address removes only that device's row.
        database.deleteBluetoothDeviceSettings(3, "00:11:22:33:66:09");
        assertFalse(database.getActivities().get(3).getDevices().containsKey("00:11:22:33:66:09"));
    }
}
