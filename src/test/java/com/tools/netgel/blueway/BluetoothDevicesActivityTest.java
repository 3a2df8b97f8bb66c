/*
 * Tests the Bluetooth devices screen, and the per-device profiles screen it opens, over a shadowed
 * default adapter with three bonded devices. setUp wires profile proxies so that each device has a
 * distinct profile mix: the car kit has media audio only, the watch has health only, and the
 * headset has all three. Screens are reached as a user reaches them, from the Vehicle tab of a
 * fresh MainActivity, and their started intents are replayed into new activities. Assertions read
 * both the screens' views and the settings stored on the first entry of MainActivity.helper's
 * activity list. Broadcasts for found devices, discovery and bond changes are delivered by idling
 * the main looper.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesActivityTest {

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Tests add devices to or remove them from this set before sending a bond change, and expect
     * the relisted paired count to follow the set.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    // Media audio only; media, call audio and health; health only.
    private BluetoothDevice carKit, headset, watch;
    private MainActivity main;

    /** A profile proxy for health devices: the SDK's own BluetoothHealth reports none. */
    private static class HealthProxy implements BluetoothProfile {
        /**
         * The same fixed list is returned for every query, so each listed device counts as
         * connected on this profile.
         */
        private final List<BluetoothDevice> devices;

        HealthProxy(BluetoothDevice... devices) {
            this.devices = Arrays.asList(devices);
        }

        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return devices;
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return devices;
        }

        @Override
        public int getConnectionState(BluetoothDevice device) {
            // Every device asked about reports connected, even one that is not in the list.
            return STATE_CONNECTED;
        }

        // The platform's own hooks for a proxy, which a test proxy has no use for.
        public void onServiceConnected(IBinder service) {
        }

        public void onServiceDisconnected() {
        }

        public BluetoothAdapter getAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // CONNECT and SCAN are granted alongside the older permissions because the screen both
        // pairs devices and runs discovery.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        carKit = device("00:11:22:33:55:01", "Car kit");
        headset = device("00:11:22:33:55:02", "Headset");
        watch = device("00:11:22:33:55:03", "Watch");
        bonded.addAll(Arrays.asList(carKit, headset, watch));
        shadowOf(adapter).setBondedDevices(bonded);

        // A2DP holds the car kit and the headset, HEADSET holds only the headset, and HEALTH holds
        // the headset and the watch. This gives the three profile mixes that the tap tests rely
        // on.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(carKit, BluetoothProfile.STATE_CONNECTED);
        shadowOf(a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        BluetoothHeadset headsetProxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headsetProxy).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headsetProxy);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEALTH, new HealthProxy(headset, watch));
        // Bluetooth is switched on last; the off-state test turns it back off before opening the
        // screen.
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice device(String address, String name) {
        // The name set on the device's shadow is what the lists display and what pairedRow matches
        // on.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the devices screen from the Vehicle tab, as the user does. */
    private BluetoothDevicesActivity openDevices() {
        // The controller is discarded here; tests that must destroy the screen use
        // openDevicesScreen instead.
        return openDevicesScreen().get();
    }

    private ActivityController<BluetoothDevicesActivity> openDevicesScreen() {
        // main is kept in the field so that a test can later read the Vehicle tab that the devices
        // screen reports back to.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getFragmentManager().findFragmentByTag("Vehicle").getView().findViewById(R.id.deviceConnectedTextView).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(BluetoothDevicesActivity.class, intent).setup();
    }

    private static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Rows are created only by populateItems, so it runs before each lookup to reflect the
        // adapter's current data.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static View pairedRow(Activity activity, BluetoothDevice device) {
        ListView list = activity.findViewById(R.id.bluetoothPairedDeviceListView);
        shadowOf(list).populateItems();
        // Matches by displayed name, so the tests do not depend on list order. Fails with the
        // device named when no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textviewBluetoothDeviceName);
            if (device.getName().equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(device.getName() + " is not listed");
    }

    private static int count(Activity activity, int listId) {
        // Counts adapter entries rather than child views, so it needs no populateItems.
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }

    private BluetoothDeviceSettings saved(BluetoothDevice device) {
        // Stored settings are keyed by device address on the first activity entry; null means no
        // settings are stored.
        return MainActivity.helper.getActivities().get(0).getDevices().get(device.getAddress());
    }

    @Test
    public void bluetoothOffShowsTheOffStateAndTheToggleAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        BluetoothDevicesActivity devices = openDevices();
        ImageView toggle = devices.findViewById(R.id.enableBluetoothImageView);
        // getCreatedFromResId gives the drawable's resource id, so the icon is identified without
        // comparing images.
        assertEquals(R.drawable.power_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, devices.findViewById(R.id.textViewEnableBluetooth).getVisibility());
        assertEquals(View.GONE, devices.findViewById(R.id.linearLayout).getVisibility());

        toggle.performClick();
        Intent request = shadowOf(devices).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // The adapter is turned on before RESULT_OK is delivered, so the screen finds Bluetooth on
        // when it handles the result.
        shadowOf(adapter).setEnabled(true);
        shadowOf(devices).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(R.drawable.power_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, devices.findViewById(R.id.linearLayout).getVisibility());
        assertEquals(3, count(devices, R.id.bluetoothPairedDeviceListView));

        // With Bluetooth on, the toggle turns the adapter off directly, with no request screen.
        toggle.performClick();
        assertFalse(adapter.isEnabled());
        assertEquals(View.GONE, devices.findViewById(R.id.linearLayout).getVisibility());
    }

    @Test
    public void pairedDevicesAreListedAndStoredAndThoseNoLongerPairedAreDeleted() {
        // A stored settings row for an address that is not bonded is saved before the screen
        // opens. It must be gone once the screen syncs with the bonded devices.
        new ActivityDatabase(app).addBluetoothDeviceSettings(0, new BluetoothDeviceSettings(0, "Old", "00:11:22:33:55:0F", false, false, false, true));
        BluetoothDevicesActivity devices = openDevices();

        assertEquals(3, count(devices, R.id.bluetoothPairedDeviceListView));
        for (BluetoothDevice device : bonded) {
            pairedRow(devices, device);
            assertEquals(device.getName(), saved(device).getName());
        }
        assertNull(saved(adapter.getRemoteDevice("00:11:22:33:55:0F")));
        // Opening the screen also starts discovery.
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void foundDevicesAreListedOnceAndATapPairsThem() {
        BluetoothDevicesActivity devices = openDevices();
        BluetoothDevice speaker = device("00:11:22:33:55:04", "Speaker");
        // setCreatedBond(true) makes createBond succeed on this device, so the tap can reach
        // BOND_BONDED.
        shadowOf(speaker).setCreatedBond(true);
        // The speaker is found twice and the already paired car kit once. The available list must
        // hold a single row, dropping both the duplicate and the paired device.
        for (BluetoothDevice found : new BluetoothDevice[]{speaker, speaker, carKit}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        idle();
        assertEquals(1, count(devices, R.id.bluetoothAvailableDeviceListView));

        View row = row(devices, R.id.bluetoothAvailableDeviceListView, 0);
        row.performClick();
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        // The row text switches to the pairing notice once the bond request is made.
        assertEquals("Pairing…", ((TextView) row.findViewById(R.id.textviewPairDeviceAddress)).getText().toString());
    }

    @Test
    public void scanStopsAndRestartsDiscovery() {
        BluetoothDevicesActivity devices = openDevices();
        TextView scan = devices.findViewById(R.id.textViewSearch);
        // Discovery is already running when the screen opens, so the button first offers Stop.
        assertEquals("Stop", scan.getText().toString());

        scan.performClick();
        assertFalse(adapter.isDiscovering());
        assertEquals("Scan", scan.getText().toString());

        scan.performClick();
        assertTrue(adapter.isDiscovering());
        // The finished broadcast, not the click, resets the label and hides the progress bar.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("Scan", scan.getText().toString());
        assertEquals(View.INVISIBLE, devices.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void tapConfiguresASingleProfileDeviceWithItsProfileAndTapAgainUnconfiguresIt() {
        BluetoothDevicesActivity devices = openDevices();
        for (BluetoothDevice device : new BluetoothDevice[]{carKit, watch}) {
            // The car kit has only media audio and the watch has only health, so each tap sets
            // exactly that one profile flag.
            boolean media = device == carKit;
            View row = pairedRow(devices, device);
            row.performClick();
            // Each flag is checked both on the screen's in-memory settings and on the stored copy,
            // so the tap must update both.
            BluetoothDeviceSettings inMemory = devices.recognizedActivity.getDevices().get(device.getAddress());
            for (BluetoothDeviceSettings settings : new BluetoothDeviceSettings[]{inMemory, saved(device)}) {
                assertTrue(settings.isConfigured());
                assertEquals(media, settings.isA2dpActive());
                assertEquals(!media, settings.isHealthActive());
                assertFalse(settings.isHeadsetActive());
            }
            assertEquals("Configured", ShadowToast.getTextOfLatestToast());
            assertEquals("Configured", ((TextView) row.findViewById(R.id.textviewPairDeviceAddress)).getText().toString());

            // A second tap on a configured single-profile device clears every flag instead of
            // opening anything.
            row.performClick();
            for (BluetoothDeviceSettings settings : new BluetoothDeviceSettings[]{inMemory, saved(device)}) {
                assertFalse(settings.isConfigured() || settings.isA2dpActive() || settings.isHealthActive() || settings.isHeadsetActive());
            }
            assertEquals("Not configured", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tapOnADeviceWithSeveralProfilesOpensTheProfilesScreen() {
        BluetoothDevicesActivity devices = openDevices();
        // With more than one profile, the tap marks the device configured and hands the choice to
        // the profiles screen.
        pairedRow(devices, headset).performClick();

        assertTrue(saved(headset).isConfigured());
        Intent intent = shadowOf(devices).getNextStartedActivity();
        assertEquals(BluetoothDeviceProfilesActivity.class.getName(), intent.getComponent().getClassName());
        // The headset's three profiles are passed as the string forms of their profile constants;
        // the set comparison ignores their order.
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), new HashSet<>(intent.getStringArrayListExtra("bluetoothProfile")));
    }

    private void bondChanged(BluetoothDevice device, int from, int to) {
        // Carries both the previous and the new bond state, as the platform broadcast does. Idling
        // delivers it to the screen's receiver.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, from).putExtra(BluetoothDevice.EXTRA_BOND_STATE, to));
        idle();
    }

    @Test
    public void bondChangesRefreshTheListsAndAnUnpairedDeviceIsDeleted() {
        BluetoothDevicesActivity devices = openDevices();
        BluetoothDevice speaker = device("00:11:22:33:55:04", "Speaker");
        // The speaker is added to the bonded set before the broadcast, so the relisted paired
        // count grows from 3 to 4.
        bonded.add(speaker);
        bondChanged(speaker, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals(4, count(devices, R.id.bluetoothPairedDeviceListView));
        assertEquals("Paired", ShadowToast.getTextOfLatestToast());

        // Opening the watch's settings first makes the unpaired device also the last one opened; a
        // later test covers the case where these differ.
        pairedRow(devices, watch).findViewById(R.id.imageViewSettings).performClick();
        // Removing the watch from the bonded set and then broadcasting BOND_NONE brings the list
        // back to 3 and deletes the watch's stored settings.
        bonded.remove(watch);
        bondChanged(watch, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        assertEquals(3, count(devices, R.id.bluetoothPairedDeviceListView));
        assertEquals("Unpaired", ShadowToast.getTextOfLatestToast());
        assertNull(saved(watch));
    }

    @Test
    public void backSendsTheActivityToItsTab() {
        BluetoothDevicesActivity devices = openDevices();
        // Tapping the car kit configures it, and its name is what the tab must show after back.
        pairedRow(devices, carKit).performClick();
        devices.findViewById(R.id.backImageView).performClick();
        idle();

        assertTrue(devices.isFinishing());
        TextView tabDevices = main.getFragmentManager().findFragmentByTag("Vehicle").getView().findViewById(R.id.deviceConnectedTextView);
        assertEquals("Car kit", tabDevices.getText().toString());
    }

    @Test
    public void closingTheScreenUnregistersItsReceivers() {
        openDevicesScreen().destroy();

        // Once the activity is destroyed, neither the screen's refresh action nor bond changes
        // still reach a receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevicesActivity.REFRESH_ACTION)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
    }

    /** Opens the profiles screen of the headset through its settings button. */
    private BluetoothDeviceProfilesActivity openProfiles(BluetoothDevicesActivity devices) {
        pairedRow(devices, headset).findViewById(R.id.imageViewSettings).performClick();
        return startedProfiles(devices);
    }

    private static BluetoothDeviceProfilesActivity startedProfiles(BluetoothDevicesActivity devices) {
        // Replays the intent that the devices screen last started, which must be the profiles
        // screen.
        return Robolectric.buildActivity(BluetoothDeviceProfilesActivity.class, shadowOf(devices).getNextStartedActivity()).setup().get();
    }

    @Test
    public void eachProfileRowShowsAndSavesItsOwnFlag() {
        BluetoothDeviceProfilesActivity profiles = openProfiles(openDevices());
        assertEquals("Headset", ((TextView) profiles.findViewById(R.id.textViewApp)).getText().toString());
        ListView list = profiles.findViewById(R.id.bluetoothDeviceProfilesListView);
        shadowOf(list).populateItems();
        // There is one row per headset profile.
        assertEquals(3, list.getChildCount());

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CheckBox box = row.findViewById(R.id.checkBoxProfile);
            assertFalse(box.isChecked());
            box.performClick();
            String name = ((TextView) row.findViewById(R.id.textviewProfileName)).getText().toString();
            names.add(name);
            BluetoothDeviceSettings settings = saved(headset);
            // Boxes are ticked one after another, so after each click the stored flags must match
            // the set of names ticked so far. For example, after the first row only that row's own
            // flag is on. The row's name is the assertion message, so a failure points at the row
            // that failed.
            assertEquals(name, names.contains("Call audio"), settings.isHeadsetActive());
            assertEquals(name, names.contains("Media audio"), settings.isA2dpActive());
            assertEquals(name, names.contains("Health"), settings.isHealthActive());
        }
        assertEquals(new HashSet<>(Arrays.asList("Call audio", "Media audio", "Health")), new HashSet<>(names));
    }

    @Test
    public void unpairRemovesTheBondAndClosesTheScreen() {
        // setCreatedBond followed by createBond puts the headset in BOND_BONDED, so unpairing has
        // a bond to remove.
        shadowOf(headset).setCreatedBond(true);
        headset.createBond();
        BluetoothDeviceProfilesActivity profiles = openProfiles(openDevices());

        profiles.findViewById(R.id.bluetoothUnpairDeviceTextView).performClick();
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());
        assertTrue(profiles.isFinishing());
    }

    @Test
    public void unpairingDeletesTheSettingsOfTheUnpairedDeviceNotOfTheLastOneOpened() {
        shadowOf(headset).setCreatedBond(true);
        headset.createBond();
        BluetoothDevicesActivity devices = openDevices();
        // The car kit's profiles screen is opened and closed first, so the devices screen has
        // handled another device before the headset is unpaired. Only the headset's settings may
        // then be deleted.
        pairedRow(devices, carKit).findViewById(R.id.imageViewSettings).performClick();
        startedProfiles(devices).findViewById(R.id.backImageView).performClick();
        idle();

        pairedRow(devices, headset).performClick();
        startedProfiles(devices).findViewById(R.id.bluetoothUnpairDeviceTextView).performClick();
        bonded.remove(headset);
        // The new state is read back from the headset, and it is BOND_NONE after the unpair click.
        bondChanged(headset, BluetoothDevice.BOND_BONDED, headset.getBondState());
        assertNotNull(saved(carKit));
        assertNull(saved(headset));
    }

    @Test
    public void backSendsTheSettingsAndTheDevicesScreenTakesThem() {
        BluetoothDevicesActivity devices = openDevices();
        BluetoothDeviceProfilesActivity profiles = openProfiles(devices);
        ListView list = profiles.findViewById(R.id.bluetoothDeviceProfilesListView);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the Call audio box is ticked, so the headset flag is the one the devices screen
            // must receive.
            if ("Call audio".equals(((TextView) list.getChildAt(i).findViewById(R.id.textviewProfileName)).getText().toString())) {
                list.getChildAt(i).findViewById(R.id.checkBoxProfile).performClick();
            }
        }
        profiles.findViewById(R.id.backImageView).performClick();
        idle();

        assertTrue(profiles.isFinishing());
        // This check reads the devices screen's in-memory settings, so it passes only if the back
        // press sent the change there.
        assertTrue(devices.recognizedActivity.getDevices().get(headset.getAddress()).isHeadsetActive());
    }
}
