/*
 * Drives the activity tabs of MainActivity under Robolectric and checks what each tab shows, what
 * each control saves, and which screens they open. The tests click views in the "Vehicle" fragment
 * and read the stored settings back through MainActivity.helper. Refresh broadcasts are sent with
 * a RecognizedActivity extra, and the main looper is idled each time so the fragment's receiver
 * runs before the assertions.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ActivityFragmentTest {

    /**
     * setUp assigns a new MainActivity here. One test rebuilds it so the tab is created again from
     * stored data.
     */
    private MainActivity activity;
    /**
     * This holds the root view of the Vehicle fragment, the tab most tests act on. It is looked up
     * by tag through the framework FragmentManager.
     */
    private View tab;

    @Before
    public void setUp() {
        // Bluetooth permissions are granted before the activity is built, because setup() runs
        // onCreate through onResume straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab = activity.getFragmentManager().findFragmentByTag("Vehicle").getView();
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    /**
     * The settings are read back from the database rather than from the view, so each assertion
     * proves the value was saved.
     */
    private RecognizedActivity saved(int activityType) {
        return MainActivity.helper.getActivities().get(activityType);
    }

    private void send(String action, RecognizedActivity recognizedActivity) {
        activity.sendBroadcast(new Intent(action).putExtra("activityRecognized", recognizedActivity));
        // sendBroadcast only queues delivery. Idling the main looper runs the receivers before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every seeded activity starts disabled, so each tab's label reads "<tag> disabled". Idling
     * after each switch lets the tab's fragment be attached so it can be found by tag.
     */
    @Test
    public void eachTabShowsTheSettingsOfItsOwnActivity() {
        FragmentTabHost tabHost = activity.findViewById(R.id.tabHost);
        for (String tag : new String[]{"Still", "Walking", "Running", "Bicycle", "Vehicle"}) {
            tabHost.setCurrentTabByTag(tag);
            shadowOf(Looper.getMainLooper()).idle();
            View view = activity.getFragmentManager().findFragmentByTag(tag).getView();
            assertEquals(tag + " disabled", ((TextView) view.findViewById(R.id.onOffTextView)).getText().toString());
        }
    }

    @Test
    public void onOffTogglesAndIsSaved() {
        assertEquals("Vehicle disabled", text(R.id.onOffTextView));
        tab.findViewById(R.id.onOffImageView).performClick();
        assertEquals("Vehicle enabled", text(R.id.onOffTextView));
        // Vehicle is activity type 0, and the toggle stores 1 for on and 0 for off.
        assertEquals(1, (int) saved(0).getEnabled());

        tab.findViewById(R.id.onOffImageView).performClick();
        assertEquals("Vehicle disabled", text(R.id.onOffTextView));
        assertEquals(0, (int) saved(0).getEnabled());
    }

    /**
     * The seeded mode is Enabled, so the first click moves to ConnectedNoForce. Four more clicks
     * pass through the other modes and land back on Enabled, where the details line is hidden.
     */
    @Test
    public void bluetoothImageStepsThroughTheFiveModesInOrderAndSavesEach() {
        BluetoothStatus[] order = {BluetoothStatus.ConnectedNoForce, BluetoothStatus.ConnectedForce,
                BluetoothStatus.DisabledNoForce, BluetoothStatus.DisabledForce, BluetoothStatus.Enabled};
        String[] details = {"Leave Bluetooth on when no device connects", "Turn Bluetooth off when no device connects",
                "Only when no device is connected", "Even when a device is connected", null};
        // The activity is switched on before the mode is cycled.
        tab.findViewById(R.id.onOffImageView).performClick();
        for (int i = 0; i < order.length; i++) {
            tab.findViewById(R.id.bluetoothImageView).performClick();
            assertEquals(order[i].getCode(), (int) saved(0).getBluetoothState());
            View detailsView = tab.findViewById(R.id.bluetoothDetailsTextView);
            if (details[i] == null) {
                assertEquals(View.INVISIBLE, detailsView.getVisibility());
            } else {
                assertEquals(details[i], text(R.id.bluetoothDetailsTextView));
            }
        }
    }

    @Test
    public void connectedModesListTheConfiguredDevicesOrAskForOne() {
        tab.findViewById(R.id.onOffImageView).performClick();
        // One click from Enabled gives ConnectedNoForce. With no devices stored yet, the device
        // row shows a prompt.
        tab.findViewById(R.id.bluetoothImageView).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.deviceConnectedTextView).getVisibility());
        assertEquals("Choose the devices to connect", text(R.id.deviceConnectedTextView));

        MainActivity.helper.addBluetoothDeviceSettings(0, new BluetoothDeviceSettings(0, "Car kit", "00:11:22:33:44:01", true, false, false, true));
        MainActivity.helper.addBluetoothDeviceSettings(0, new BluetoothDeviceSettings(0, "Headphones", "00:11:22:33:44:02", true, false, false, false));
        // The activity is rebuilt so the tab reloads from the database. Only "Car kit" was saved
        // with the last flag (configured) true, so "Headphones" is not listed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab = activity.getFragmentManager().findFragmentByTag("Vehicle").getView();
        assertEquals("Car kit", text(R.id.deviceConnectedTextView));
    }

    @Test
    public void probabilityBarShowsAndSaves30To100Percent() {
        SeekBar bar = tab.findViewById(R.id.probabilitySeekBar);
        assertEquals("75%", text(R.id.probabilityTextView));
        tab.findViewById(R.id.onOffImageView).performClick();

        bar.setProgress(0);
        // setProgress does not call onStopTrackingTouch, so the test invokes the listener itself.
        // The test expects the save to happen there.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("30%", text(R.id.probabilityTextView));
        assertEquals(30, (int) saved(0).getProbability());

        bar.setProgress(bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("100%", text(R.id.probabilityTextView));
        assertEquals(100, (int) saved(0).getProbability());
    }

    @Test
    public void deviceAndAppRowsOpenTheirScreensWithTheTabsActivity() {
        int[] rows = {R.id.deviceConnectedTextView, R.id.appImageView, R.id.appTextView};
        Class<?>[] screens = {BluetoothDevicesActivity.class, AppsActivity.class, AppsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(0, (int) ((RecognizedActivity) started.getSerializableExtra("activityRecognized")).getActivityType());
        }
    }

    @Test
    public void appRefreshUpdatesOnlyTheTabOfTheSameActivity() {
        PackageInfo maps = new PackageInfo();
        // The package is installed with the label "Maps" so the tab can look up a name to show.
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new android.content.pm.ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(activity.getPackageManager()).installPackage(maps);

        // This refresh is for activity 3 (Still), so the Vehicle tab must keep its placeholder
        // text.
        send(ActivityFragment.REFRESH_APP_ACTIVITY_ACTION, new RecognizedActivity(3, 0, 1, 75, new TreeMap<>(), new AppInfo(3, "com.example.maps")));
        assertEquals("No app to launch", text(R.id.appTextView));

        // A refresh for type 0 reaches the Vehicle tab. It shows the app's label and reveals the
        // run text.
        send(ActivityFragment.REFRESH_APP_ACTIVITY_ACTION, new RecognizedActivity(0, 0, 1, 75, new TreeMap<>(), new AppInfo(0, "com.example.maps")));
        assertEquals("Maps", text(R.id.appTextView));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.appRunTextView).getVisibility());
    }

    @Test
    public void deviceRefreshListsTheConfiguredBondedDevicesOfTheSameActivityOnly() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Addresses 01 and 02 are bonded, and 03 is not. Only 01 is both bonded and configured, so
        // it is the one name expected.
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(adapter.getRemoteDevice("00:11:22:33:44:01"));
        bonded.add(adapter.getRemoteDevice("00:11:22:33:44:02"));
        shadowOf(adapter).setBondedDevices(bonded);
        Map<String, BluetoothDeviceSettings> devices = new TreeMap<>();
        devices.put("00:11:22:33:44:01", new BluetoothDeviceSettings(0, "Car kit", "00:11:22:33:44:01", true, false, false, true));
        devices.put("00:11:22:33:44:02", new BluetoothDeviceSettings(0, "Headphones", "00:11:22:33:44:02", true, false, false, false));
        devices.put("00:11:22:33:44:03", new BluetoothDeviceSettings(0, "Old watch", "00:11:22:33:44:03", true, false, false, true));

        String before = text(R.id.deviceConnectedTextView);
        // A refresh for activity 3 must leave the Vehicle tab's device text exactly as it was.
        send(ActivityFragment.REFRESH_ACTIVITY_ACTION, new RecognizedActivity(3, 0, 2, 75, devices, new AppInfo(3, null)));
        assertEquals(before, text(R.id.deviceConnectedTextView));

        send(ActivityFragment.REFRESH_ACTIVITY_ACTION, new RecognizedActivity(0, 0, 2, 75, devices, new AppInfo(0, null)));
        assertEquals("Car kit", text(R.id.deviceConnectedTextView));
    }
}
