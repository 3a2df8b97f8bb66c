/*
 * Shows the Bluetooth devices already bonded to the phone and the ones found by a discovery scan.
 * It lets the user pair a found device, or mark a bonded one as configured for the recognized
 * activity passed in the launching intent. onCreate builds two BluetoothDeviceAdapter lists and
 * registers two receivers. stateReceiver reacts to the adapter turning on or off, to found
 * devices, to the end of discovery and to bond changes, rebuilding the lists and restarting the
 * scan. Per-device settings live in recognizedActivity's devices map, keyed by hardware address,
 * and are written through to storage by helper. The back button broadcasts the updated
 * recognizedActivity before finishing.
 */
package com.tools.netgel.blueway;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class BluetoothDevicesActivity extends BaseActivity {

    /**
     * Action that RefreshReceiver listens for. A broadcast with it must carry a serialized
     * BluetoothDeviceSettings under the "bluetoothDeviceSettings" extra.
     */
    public static String REFRESH_ACTION = "com.tools.netgel.blueway.ACTION_REFRESH_BLUETOOTH_DEVICES";

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Each adapter holds its own copy of the devices. After pairedDevices or availableDevices
     * change, the code calls clearDevices, addDevices and notifyDataSetChanged in that order so
     * the ListView shows the new contents.
     */
    private BluetoothDeviceAdapter pairedListAdapter, availableListAdapter;
    private ArrayList<BluetoothDevice> pairedDevices, availableDevices;
    /**
     * Set by a row's settings button to that row's device.
     */
    private BluetoothDevice selectedDevice;
    private ProgressBar scanProgressBar;
    private TextView scanTextView, bluetoothStatusText;
    /**
     * Request code for the system enable-Bluetooth dialog; onActivityResult matches on it.
     */
    private int enableRequestCode = 99;
    private ImageView bluetoothToggleImage;
    private LinearLayout bluetoothContentLayout;

    /**
     * Deserialized from the launching intent, so edits made here reach the calling screen only
     * through the broadcast sent by the back button. Its devices map is the in-memory settings
     * store shared by both receivers and the adapter.
     */
    public RecognizedActivity recognizedActivity;
    private RefreshReceiver refreshReceiver;

    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Looks up the map entry by the broadcast settings' address and overwrites its A2DP,
            // headset, health and configured flags. Only the in-memory map changes here; nothing
            // is written through helper. Any exception is caught and printed, which drops the
            // update.
            try {
                final String action = intent.getAction();
                if (action != null && action.equals(REFRESH_ACTION)) {
                    BluetoothDeviceSettings deviceEntry = (BluetoothDeviceSettings) intent.getSerializableExtra("bluetoothDeviceSettings");

                    recognizedActivity.getDevices().get(deviceEntry.getAddress()).setA2dpActive(deviceEntry.isA2dpActive());
                    recognizedActivity.getDevices().get(deviceEntry.getAddress()).setHeadsetActive(deviceEntry.isHeadsetActive());
                    recognizedActivity.getDevices().get(deviceEntry.getAddress()).setHealthActive(deviceEntry.isHealthActive());
                    recognizedActivity.getDevices().get(deviceEntry.getAddress()).setConfigured(deviceEntry.isConfigured());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the screen to its enabled look and drops stored settings for devices that are no
     * longer bonded. It then reloads the paired list from getBondedDevices and starts a fresh
     * scan, whose results arrive as ACTION_FOUND in stateReceiver. bluetoothAdapter and both list
     * adapters must already exist, which is why onCreate calls it only after building them.
     */
    private void showEnabledState() {

        bluetoothToggleImage.setImageResource(R.drawable.power_on);
        bluetoothStatusText.setVisibility(View.GONE);
        bluetoothContentLayout.setVisibility(View.VISIBLE);

        // This local set shadows the field of the same name, so the field is reached below through
        // this.
        final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // Addresses are collected as strings so the pruning below compares by address rather than
        // by BluetoothDevice object.
        ArrayList<String> pairedList = new ArrayList<>();
        for (BluetoothDevice pairedDevice : pairedDevices) {
            pairedList.add(pairedDevice.getAddress());
        }

        // Stored settings of devices that are no longer paired are deleted
        ArrayList<BluetoothDeviceSettings> devicesToRemove = new ArrayList<>();
        // Removals are gathered first and applied in a second loop, because removing from the map
        // while iterating its values() would throw ConcurrentModificationException.
        for (BluetoothDeviceSettings deviceEntry : recognizedActivity.getDevices().values()) {
            if (!pairedList.contains(deviceEntry.getAddress())) {
                devicesToRemove.add(deviceEntry);
            }
        }

        for (BluetoothDeviceSettings deviceEntry : devicesToRemove) {

            // The storage row is deleted by the entry's own activity id and address, then the map
            // entry is dropped.
            helper.deleteBluetoothDeviceSettings(deviceEntry.getActivityId(), deviceEntry.getAddress());
            recognizedActivity.getDevices().remove(deviceEntry.getAddress());
        }

        // The available list is emptied as well, so the new scan fills it from scratch.
        pairedListAdapter.clearDevices();
        availableListAdapter.clearDevices();

        this.pairedDevices.clear();
        this.availableDevices.clear();

        this.pairedDevices.addAll(pairedDevices);
        pairedListAdapter.addDevices(this.pairedDevices);
        pairedListAdapter.notifyDataSetChanged();

        // On Android 6 and later, location permission is requested, but startDiscovery is called
        // right after without waiting for the user's answer.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        bluetoothAdapter.startDiscovery();

        // The progress bar and the stop label mark a running scan; ACTION_DISCOVERY_FINISHED
        // restores the idle look.
        scanProgressBar.setVisibility(View.VISIBLE);
        scanTextView.setText(getResources().getString(R.string.stop));
    }

    /**
     * Only hides the device lists and shows the status text; it does not touch the Bluetooth
     * adapter.
     */
    private void showDisabledState() {

        bluetoothToggleImage.setImageResource(R.drawable.power_off);
        bluetoothStatusText.setVisibility(View.VISIBLE);
        bluetoothContentLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_CANCELED is treated as Bluetooth having been turned on.
        // stateReceiver's STATE_ON case also calls showEnabledState.
        if (requestCode == enableRequestCode && resultCode != RESULT_CANCELED) {

            showEnabledState();
        }
    }

    /**
     * Registered in onCreate for four actions and unregistered in onDestroy. Because it is
     * registered without a Handler, onReceive runs on the main thread and can touch views
     * directly.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            try {
                boolean found;
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            // ERROR is the default, so a missing extra matches neither case. The
                            // intermediate TURNING_ON and TURNING_OFF states are ignored as well.
                            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                            switch (state) {

                                case BluetoothAdapter.STATE_OFF:

                                    showDisabledState();

                                    break;

                                case BluetoothAdapter.STATE_ON:

                                    showEnabledState();

                                    // Runs after the lists are rebuilt; the row click handlers
                                    // read connectedAddresses, headsetAddresses and
                                    // healthAddresses.
                                    findBluetoothDeviceProfiles();

                                    break;

                            }
                            break;

                        case BluetoothDevice.ACTION_FOUND:

                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                            // A found device is added only if its address is in neither
                            // availableDevices nor pairedDevices. A device reported again during
                            // the same scan is skipped by the first loop. A bonded device seen by
                            // the scan is skipped by the second loop.
                            found = false;
                            for (BluetoothDevice foundDevices : availableDevices) {
                                if (foundDevices.getAddress().equals(device.getAddress())) {

                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {

                                found = false;
                                for (BluetoothDevice foundDevices : pairedDevices) {
                                    if (foundDevices.getAddress().equals(device.getAddress())) {

                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {

                                    availableDevices.add(device);
                                }
                            }
                            // The adapter's copy is rebuilt from availableDevices on every found
                            // event, even when nothing was added.
                            availableListAdapter.clearDevices();
                            availableListAdapter.addDevices(availableDevices);
                            availableListAdapter.notifyDataSetChanged();

                            break;

                        // Arrives when a scan ends on its own or after cancelDiscovery, and
                        // returns the scan controls to idle.
                        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:

                            scanProgressBar.setVisibility(View.INVISIBLE);
                            scanTextView.setText(getResources().getString(R.string.scan));

                            break;

                        case BluetoothDevice.ACTION_BOND_STATE_CHANGED:

                            // Both extras default to ERROR. Only BONDING to BONDED (pairing
                            // finished) and BONDED to NONE (unpaired) are acted on; every other
                            // transition is ignored.
                            final int newBond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                            final int oldBond = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                            // The paired list is rebuilt from the bonded set and the available
                            // list is cleared. The newly paired device therefore leaves the
                            // available list, and the restarted scan refills that list.
                            if (newBond == BluetoothDevice.BOND_BONDED && oldBond == BluetoothDevice.BOND_BONDING) {

                                // This local set shadows the field, hence the qualified
                                // BluetoothDevicesActivity.this references below.
                                final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                                pairedListAdapter.clearDevices();
                                availableListAdapter.clearDevices();

                                BluetoothDevicesActivity.this.pairedDevices.clear();
                                BluetoothDevicesActivity.this.availableDevices.clear();

                                BluetoothDevicesActivity.this.pairedDevices.addAll(pairedDevices);

                                pairedListAdapter.addDevices(BluetoothDevicesActivity.this.pairedDevices);
                                pairedListAdapter.notifyDataSetChanged();

                                availableListAdapter.addDevices(BluetoothDevicesActivity.this.availableDevices);
                                availableListAdapter.notifyDataSetChanged();

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    ActivityCompat.requestPermissions(BluetoothDevicesActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                                }
                                bluetoothAdapter.startDiscovery();
                                scanProgressBar.setVisibility(View.VISIBLE);
                                scanTextView.setText(getResources().getString(R.string.stop));

                                // Profile data is refreshed here, after pairing, but not in the
                                // unpair branch.
                                findBluetoothDeviceProfiles();

                                showToast(getResources().getString(R.string.paired));
                            } else if (newBond == BluetoothDevice.BOND_NONE && oldBond == BluetoothDevice.BOND_BONDED) {

                                // The same rebuild and rescan as the pairing branch, followed by a
                                // toast and deletion of the stored settings.
                                final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                                pairedListAdapter.clearDevices();
                                availableListAdapter.clearDevices();

                                BluetoothDevicesActivity.this.pairedDevices.clear();
                                BluetoothDevicesActivity.this.availableDevices.clear();

                                BluetoothDevicesActivity.this.pairedDevices.addAll(pairedDevices);
                                pairedListAdapter.addDevices(BluetoothDevicesActivity.this.pairedDevices);
                                pairedListAdapter.notifyDataSetChanged();

                                availableListAdapter.addDevices(BluetoothDevicesActivity.this.availableDevices);
                                availableListAdapter.notifyDataSetChanged();

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    ActivityCompat.requestPermissions(BluetoothDevicesActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                                }
                                bluetoothAdapter.startDiscovery();
                                scanProgressBar.setVisibility(View.VISIBLE);
                                scanTextView.setText(getResources().getString(R.string.stop));

                                showToast(getResources().getString(R.string.unpaired));

                                // Deletes the storage row by the recognized activity's type and
                                // the unpaired device's address from the intent. The map entry
                                // stays; showEnabledState's pruning removes map entries whose
                                // address is no longer bonded.
                                helper.deleteBluetoothDeviceSettings(recognizedActivity.getActivityType(), ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress());
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                // Any exception drops the event after printing its stack trace.
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The lists and adapters are built before showEnabledState, which uses
        // them. Both receivers run on the main thread, so no broadcast is handled before onCreate
        // returns, even though refreshReceiver is registered before recognizedActivity is read.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_devices);

        // From Lollipop on, the status bar is drawn by the window and tinted dark blue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }

        setLanguage(language);

        refreshReceiver = new RefreshReceiver();
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction(REFRESH_ACTION);
        // Registered with MainActivity.broadcastPermission, so only senders holding that
        // permission reach this receiver.
        registerReceiver(refreshReceiver, refreshFilter, MainActivity.broadcastPermission, null);

        // The "activityRecognized" key is reused when sending the activity back and when opening
        // the profiles screen.
        recognizedActivity = (RecognizedActivity) getIntent().getSerializableExtra("activityRecognized");

        // getDefaultAdapter returns null on hardware without Bluetooth; the toggle click handler
        // checks for that case and finishes.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        pairedDevices = new ArrayList<>();
        availableDevices = new ArrayList<>();

        scanProgressBar = findViewById(R.id.progressBar);
        // Tints the spinner's indeterminate drawable dark blue.
        scanProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);

        ImageView backImageView = findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The updated recognizedActivity is broadcast to ActivityFragment only when
                // MainActivity reports Bluetooth as enabled; otherwise the screen just finishes.
                if (MainActivity.isBluetoothEnabled()) {

                    Intent refreshIntent = new Intent();
                    refreshIntent.setAction(ActivityFragment.REFRESH_ACTIVITY_ACTION);
                    refreshIntent.putExtra("activityRecognized", recognizedActivity);
                    sendBroadcast(refreshIntent);
                }
                finish();
            }
        });

        bluetoothToggleImage = findViewById(R.id.enableBluetoothImageView);
        bluetoothStatusText = findViewById(R.id.textViewEnableBluetooth);
        bluetoothContentLayout = findViewById(R.id.linearLayout);
        scanTextView = findViewById(R.id.textViewSearch);
        scanTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan label works as a toggle. It starts a scan when none is running,
                // clearing the available list first, and cancels the running scan otherwise.
                if (!bluetoothAdapter.isDiscovering()) {

                    availableDevices.clear();
                    availableListAdapter.clearDevices();
                    availableListAdapter.notifyDataSetChanged();

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(BluetoothDevicesActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                    bluetoothAdapter.startDiscovery();
                    scanProgressBar.setVisibility(View.VISIBLE);
                    scanTextView.setText(getResources().getString(R.string.stop));
                } else {

                    // The controls are reset at once; the ACTION_DISCOVERY_FINISHED that follows
                    // sets the same state again.
                    bluetoothAdapter.cancelDiscovery();
                    scanProgressBar.setVisibility(View.INVISIBLE);
                    scanTextView.setText(getResources().getString(R.string.scan));
                }
            }
        });

        ListView pairedDeviceListView = findViewById(R.id.bluetoothPairedDeviceListView);
        pairedDeviceListView.setDivider(null);
        pairedDeviceListView.setDividerHeight(0);
        // The paired flag decides row behaviour. The constructor copies the list it is given, so
        // both adapters start empty here and are filled by showEnabledState.
        pairedListAdapter = new BluetoothDeviceAdapter(this, R.layout.bluetooth_device_item, pairedDevices, true);
        pairedDeviceListView.setAdapter(pairedListAdapter);

        ListView availableDeviceListView = findViewById(R.id.bluetoothAvailableDeviceListView);
        availableDeviceListView.setDivider(null);
        availableDeviceListView.setDividerHeight(0);
        availableListAdapter = new BluetoothDeviceAdapter(this, R.layout.bluetooth_device_item, availableDevices, false);
        availableDeviceListView.setAdapter(availableListAdapter);

        // The initial look follows MainActivity.isBluetoothEnabled rather than querying
        // bluetoothAdapter directly.
        if (!MainActivity.isBluetoothEnabled()) {

            showDisabledState();
        } else {

            showEnabledState();
        }

        bluetoothToggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When MainActivity reports Bluetooth off, the system dialog is launched and its
                // answer arrives in onActivityResult. Otherwise MainActivity.setBluetoothState is
                // called with false and the disabled look is shown immediately.
                if (!MainActivity.isBluetoothEnabled()) {

                    if (bluetoothAdapter == null) {

                        finish();
                        return;
                    }

                    // If MainActivity reports Bluetooth off but the adapter itself is enabled,
                    // this click does nothing.
                    if (!bluetoothAdapter.isEnabled()) {

                        Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intentBtEnabled, enableRequestCode);
                    }
                } else {

                    MainActivity.setBluetoothState(false, "Activity");

                    showDisabledState();
                }
            }
        });

        // The four actions handled by the switch in stateReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the two registerReceiver calls in onCreate.
        super.onDestroy();
        unregisterReceiver(stateReceiver);
        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the scan when the screen leaves the foreground. A new scan starts only from
        // showEnabledState, a bond change or the scan label.
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Inner, non-static adapter that reads the activity's recognizedActivity, helper and profile
     * address sets. With paired true, rows create settings entries and toggle the configured state
     * on click. With paired false, a row click starts pairing.
     */
    private class BluetoothDeviceAdapter extends BaseAdapter {

        private Context context;
        private int layoutResId;
        private ArrayList<BluetoothDevice> devices;
        private boolean paired;

        BluetoothDeviceAdapter(Context context, int layoutResId, ArrayList<BluetoothDevice> devices, boolean paired) {
            this.context = context;
            this.layoutResId = layoutResId;

            // Copies the caller's list, so later changes to it appear only after clearDevices and
            // addDevices.
            this.devices = new ArrayList<>();
            this.devices.addAll(devices);

            this.paired = paired;
        }

        // createBond is invoked through reflection
        private void pairDevice(BluetoothDevice device) {
            try {
                // Looks up the public no-argument createBond and calls it. The pairing outcome
                // arrives later as ACTION_BOND_STATE_CHANGED in stateReceiver; exceptions are only
                // printed.
                Method method = device.getClass().getMethod("createBond", (Class[]) null);
                method.invoke(device, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public BluetoothDevice getDevice(int position) {
            return devices.get(position);
        }

        void clearDevices() {
            devices.clear();
        }

        /**
         * Appends without removing duplicates; callers clear the list first.
         */
        void addDevices(ArrayList<BluetoothDevice> devices) {
            this.devices.addAll(devices);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return getDevice(position);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {

                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutResId, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.rowLayout = view.findViewById(R.id.linearLayoutBluetooth);
                viewHolder.nameText = view.findViewById(R.id.textviewBluetoothDeviceName);
                viewHolder.addressText = view.findViewById(R.id.textviewPairDeviceAddress);
                viewHolder.settingsButton = view.findViewById(R.id.imageViewSettings);
                view.setTag(viewHolder);
            } else {

                viewHolder = (ViewHolder) view.getTag();
            }

            final BluetoothDevice device = getDevice(position);

            BluetoothDeviceSettings settings = null;

            // Drawing a paired row has a side effect. If the map has no entry for the address, a
            // default entry with all flags false is stored in the map and persisted through
            // helper. The first time a newly bonded device is shown, it therefore gets a settings
            // row.
            if (paired) {

                BluetoothDeviceSettings deviceEntry = new BluetoothDeviceSettings(recognizedActivity.getActivityType(), device.getName(), device.getAddress(), false, false, false, false);

                if (recognizedActivity.getDevices().containsKey(device.getAddress())) {

                    deviceEntry = recognizedActivity.getDevices().get(device.getAddress());
                } else {

                    recognizedActivity.getDevices().put(device.getAddress(), deviceEntry);

                    helper.addBluetoothDeviceSettings(recognizedActivity.getActivityType(), deviceEntry);
                }
                settings = deviceEntry;
            }

            // Copied into a final local because the anonymous listeners below cannot capture
            // settings, which is reassigned above.
            final BluetoothDeviceSettings deviceSettings = settings;

            // The listener is replaced on every bind, so a recycled row acts for the device it
            // currently shows.
            viewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Unpaired row: starts pairing and shows the pairing label until the bond
                    // change rebuilds the lists.
                    if (!paired) {

                        pairDevice(device);
                        viewHolder.addressText.setVisibility(View.VISIBLE);
                        viewHolder.addressText.setText(getResources().getString(R.string.pairing));
                    } else if (deviceSettings != null) {

                        // Configure path. Profiles come from the three address sets. When exactly
                        // one matches, that profile's flag is set in the map and in storage. When
                        // two or more match, no flag is set here and
                        // BluetoothDeviceProfilesActivity opens so the user can choose. With none,
                        // the device is still marked configured with no profile active.
                        if (!deviceSettings.isConfigured()) {

                            ArrayList<String> profiles = new ArrayList<>();
                            if (connectedAddresses.contains(device.getAddress())) {

                                profiles.add(String.valueOf(BluetoothProfile.A2DP));
                            }
                            if (headsetAddresses.contains(device.getAddress())) {

                                profiles.add(String.valueOf(BluetoothProfile.HEADSET));
                            }
                            if (healthAddresses.contains(device.getAddress())) {

                                profiles.add(String.valueOf(BluetoothProfile.HEALTH));
                            }

                            if (profiles.size() == 1) {

                                if (profiles.contains(String.valueOf(BluetoothProfile.A2DP))) {

                                    recognizedActivity.getDevices().get(device.getAddress()).setA2dpActive(true);

                                    helper.modifyA2DPProfilesDeviceConnected(recognizedActivity.getActivityType(), device.getAddress(), true);
                                }
                                if (profiles.contains(String.valueOf(BluetoothProfile.HEADSET))) {

                                    recognizedActivity.getDevices().get(device.getAddress()).setHeadsetActive(true);

                                    helper.modifyHEADSETProfilesDeviceConnected(recognizedActivity.getActivityType(), device.getAddress(), true);
                                }
                                if (profiles.contains(String.valueOf(BluetoothProfile.HEALTH))) {

                                    recognizedActivity.getDevices().get(device.getAddress()).setHealthActive(true);

                                    helper.modifyHEALTHProfilesDeviceConnected(recognizedActivity.getActivityType(), device.getAddress(), true);
                                }
                            }

                            // get() cannot miss here, because getView put an entry for this
                            // address before the listener was set.
                            recognizedActivity.getDevices().get(device.getAddress()).setConfigured(true);

                            helper.modifyDeviceConnected(recognizedActivity.getActivityType(), device.getAddress(), true);

                            // deviceSettings is the map entry itself, so the profiles screen
                            // receives it already marked configured.
                            if (profiles.size() > 1) {
                                Intent intent = new Intent(v.getContext(), BluetoothDeviceProfilesActivity.class);
                                intent.putExtra("activityRecognized", recognizedActivity);
                                intent.putExtra("bluetoothDeviceSettings", deviceSettings);
                                intent.putStringArrayListExtra("bluetoothProfile", profiles);
                                intent.putExtra("bluetoothDevice", device);
                                startActivity(intent);
                            }

                            // The row is restyled directly without notifyDataSetChanged; the next
                            // bind draws the same state from the stored flags.
                            viewHolder.nameText.setTextColor(getResources().getColor(R.color.dark_blue));
                            viewHolder.nameText.setTypeface(null, Typeface.BOLD);
                            viewHolder.addressText.setText(getResources().getString(R.string.configured));

                            showToast(getResources().getString(R.string.configured));
                        } else {

                            // Unconfigure path, mirroring the above. With exactly one profile, its
                            // flag is cleared in the map and in storage. With two or more, the
                            // profile flags stay as they are and only the configured state is
                            // cleared.
                            ArrayList<String> profiles = new ArrayList<>();
                            if (connectedAddresses.contains(device.getAddress())) {

                                profiles.add(String.valueOf(BluetoothProfile.A2DP));
                            }
                            if (headsetAddresses.contains(device.getAddress())) {

                                profiles.add(String.valueOf(BluetoothProfile.HEADSET));
                            }
                            if (healthAddresses.contains(device.getAddress())) {

                                profiles.add(String.valueOf(BluetoothProfile.HEALTH));
                            }

                            if (profiles.size() == 1) {

                                if (profiles.contains(String.valueOf(BluetoothProfile.A2DP))) {

                                    recognizedActivity.getDevices().get(device.getAddress()).setA2dpActive(false);

                                    helper.modifyA2DPProfilesDeviceConnected(recognizedActivity.getActivityType(), device.getAddress(), false);
                                }
                                if (profiles.contains(String.valueOf(BluetoothProfile.HEADSET))) {

                                    recognizedActivity.getDevices().get(device.getAddress()).setHeadsetActive(false);

                                    helper.modifyHEADSETProfilesDeviceConnected(recognizedActivity.getActivityType(), device.getAddress(), false);
                                }
                                if (profiles.contains(String.valueOf(BluetoothProfile.HEALTH))) {

                                    recognizedActivity.getDevices().get(device.getAddress()).setHealthActive(false);

                                    helper.modifyHEALTHProfilesDeviceConnected(recognizedActivity.getActivityType(), device.getAddress(), false);
                                }
                            }

                            recognizedActivity.getDevices().get(device.getAddress()).setConfigured(false);

                            helper.modifyDeviceConnected(recognizedActivity.getActivityType(), device.getAddress(), false);

                            viewHolder.nameText.setTextColor(getResources().getColor(R.color.dark_grey));
                            viewHolder.nameText.setTypeface(null, Typeface.NORMAL);
                            viewHolder.addressText.setText(getResources().getString(R.string.paired));

                            showToast(getResources().getString(R.string.unconfigured));
                        }
                    }
                }
            });

            viewHolder.nameText.setText(device.getName());

            viewHolder.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Unlike a row click, this opens the profiles screen whatever the number of
                    // profiles, including none.
                    selectedDevice = device;

                    ArrayList<String> profiles = new ArrayList<>();
                    if (connectedAddresses.contains(device.getAddress())) {

                        profiles.add(String.valueOf(BluetoothProfile.A2DP));
                    }
                    if (headsetAddresses.contains(device.getAddress())) {

                        profiles.add(String.valueOf(BluetoothProfile.HEADSET));
                    }
                    if (healthAddresses.contains(device.getAddress())) {

                        profiles.add(String.valueOf(BluetoothProfile.HEALTH));
                    }
                    Intent intent = new Intent(v.getContext(), BluetoothDeviceProfilesActivity.class);
                    intent.putExtra("activityRecognized", recognizedActivity);
                    intent.putExtra("bluetoothDeviceSettings", deviceSettings);
                    intent.putStringArrayListExtra("bluetoothProfile", profiles);
                    intent.putExtra("bluetoothDevice", device);
                    startActivity(intent);
                }
            });

            // The settings button is hidden for unpaired rows, whose deviceSettings is null.
            // Paired rows get the paired label first, and configured rows then overwrite it.
            if (!paired) {

                viewHolder.settingsButton.setVisibility(View.INVISIBLE);
            } else {

                viewHolder.addressText.setText(getResources().getString(R.string.paired));
                viewHolder.settingsButton.setVisibility(View.VISIBLE);
                if (settings != null) {

                    if (settings.isConfigured()) {

                        viewHolder.nameText.setTextColor(getResources().getColor(R.color.dark_blue));
                        viewHolder.nameText.setTypeface(null, Typeface.BOLD);
                        viewHolder.addressText.setText(getResources().getString(R.string.configured));
                    } else {

                        viewHolder.nameText.setTextColor(getResources().getColor(R.color.dark_grey));
                        viewHolder.nameText.setTypeface(null, Typeface.NORMAL);
                    }
                }
            }

            return view;
        }

        /**
         * Caches the four child views of a row and is kept in the row's tag so they are looked up
         * once per inflated view.
         */
        class ViewHolder {
            LinearLayout rowLayout;
            TextView nameText;
            TextView addressText;
            ImageView settingsButton;
        }
    }
}
