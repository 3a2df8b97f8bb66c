/*
 * Shows and edits the Smart Bluetooth settings of one recognized motion activity. onCreateView
 * resolves the "activityRecognized" argument label to a RecognizedActivity in the host
 * MainActivity's activitiesRecognized map. It then binds the views, copies enabled, bluetoothState
 * and probability into fields, wires the listeners and draws everything through updateViews, which
 * calls updateBluetoothViews and updateProbabilityViews. The click and seek bar listeners change
 * those fields, redraw their part and save the change through MainActivity.helper. A receiver
 * registered in onCreate and unregistered in onDestroy swaps in a newer RecognizedActivity from a
 * refresh broadcast and redraws either the device list or the app row.
 */
package com.tools.netgel.blueway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to show the activities detail information fragments.
 */
public class ActivityFragment extends Fragment {

    // Broadcasts
    public static String REFRESH_ACTIVITY_ACTION = "com.tools.netgel.blueway.ACTION_REFRESH_ACTIVITY";
    /**
     * onCreate registers both actions. For either action the receiver reads a serialized
     * RecognizedActivity from the "activityRecognized" extra, and acts only when its activity type
     * matches the one this fragment shows.
     */
    public static String REFRESH_APP_ACTIVITY_ACTION = "com.tools.netgel.blueway.ACTION_REFRESH_APP_ACTIVITY";

    // Service views and variables
    private RecognizedActivity activityRecognized = null;
    /**
     * These view fields are assigned in onCreateView only when the argument label resolves to a
     * stored activity. Every update method and receiver runnable assumes that binding has already
     * happened.
     */
    private ImageView onOffImageView;
    private TextView onOffTextView;
    private ImageView bluetoothImageView;
    private TextView bluetoothTextView;
    private TextView bluetoothDetailsTextView;
    private TextView deviceConnectedTextView;
    private ImageView appImageView;
    private TextView appTextView;
    private TextView appRunTextView;
    private TextView probabilityTextView;
    private SeekBar probabilitySeekBar;
    private TextView activityTextView;
    /**
     * The working copy of the on/off flag. It is derived as getEnabled() != 0, so any non-zero
     * stored value counts as on. The power icon toggles it, and the app refresh in the receiver
     * reads it to pick text colours.
     */
    private boolean enabled;
    /**
     * The working copy of the Bluetooth mode. Clicks on bluetoothImageView cycle it through five
     * values, and each change is saved with modifyBluetoothStatus.
     */
    private BluetoothStatus bluetoothState;
    /**
     * The percentage shown in probabilityTextView. The seek bar stores it minus 30, so progress 0
     * means 30% and progress 45 means 75%.
     */
    private Integer probability;
    /**
     * Kept in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private ActivityReceiver activityReceiver;

    /**
     * Change the seek bar user interface color.
     *
     * @param seekbar Seek bar to change UI color
     * @param thumbColor New color for seek bar thumb and progress
     * @param progressColor New color for seek bar secondary progress
     * @param backgroundColor New color for seek bar background
     */
    private void changeSeekbarColor(SeekBar seekbar, int thumbColor, int progressColor, int backgroundColor) {
        // Any failure is caught and logged, and the seek bar keeps whatever colours it had
        // reached. Causes include a progress drawable that is not a LayerDrawable, or a missing
        // layer id that gives a null drawable.
        try {
            // SRC_ATOP tints only the non-transparent pixels of each drawable, so the track and
            // thumb shapes are kept.
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
            // getCurrent picks the drawable for the current state before the cast. A non-layered
            // progress drawable makes the cast throw into the catch below.
            LayerDrawable layerDrawable = (LayerDrawable) seekbar.getProgressDrawable().getCurrent();
            Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            Drawable secondarProgressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);
            Drawable backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
            Drawable thumbDrawable = seekbar.getThumb();
            progressDrawable.setColorFilter(thumbColor, mode);
            secondarProgressDrawable.setColorFilter(progressColor, mode);
            backgroundDrawable.setColorFilter(backgroundColor, mode);
            thumbDrawable.setColorFilter(thumbColor, mode);
            layerDrawable.setDrawableByLayerId(android.R.id.progress, progressDrawable);
            layerDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, secondarProgressDrawable);
            layerDrawable.setDrawableByLayerId(android.R.id.background, backgroundDrawable);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Besides the stack trace, the message is written through BaseActivity.ActivityLogger,
            // tagged with the method name.
            BaseActivity.ActivityLogger.log("ActivityFragment.changeSeekbarColor", ex.getMessage());
        }
    }

    /**
     * Update all the user interface views.
     *
     * @param activityType Activity type number
     * @param enabled Boolean that indicates if the Smart Bluetooth is activated for this activity
     * @param bluetoothState Bluetooth state for this activity (Enabled, ConnectedNoForce, ConnectedForce, DisabledNoForce, DisabledForce)
     * @param devices List of devices associated to this activity
     * @param probability Probability of triggering a Bluetooth action
     * @param appInfo Information about the app associated to this activity
     */
    private void updateViews(Integer activityType, boolean enabled, BluetoothStatus bluetoothState, Map<String, BluetoothDeviceSettings> devices, Integer probability, AppInfo appInfo) {

        // Only the five types that have a string resource get a title. ON_FOOT, TILTING, UNKNOWN
        // and any other value leave it null.
        String activityTitle = null;

        // Switching on an Integer unboxes it, so a null activity type throws NullPointerException
        // before any view changes.
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                activityTitle = getResources().getString(R.string.vehicle);
                break;
            case DetectedActivity.ON_BICYCLE:
                activityTitle = getResources().getString(R.string.bicycle);
                break;
            case DetectedActivity.ON_FOOT:
                break;
            case DetectedActivity.RUNNING:
                activityTitle = getResources().getString(R.string.running);
                break;
            case DetectedActivity.STILL:
                activityTitle = getResources().getString(R.string.still);
                break;
            case DetectedActivity.TILTING:
                break;
            case DetectedActivity.WALKING:
                activityTitle = getResources().getString(R.string.walking);
                break;
            case DetectedActivity.UNKNOWN:
                break;
        }

        // The header is rebuilt from the flag on every call: a power icon plus "<title> <status>"
        // joined by one space. For example, WALKING and enabled give the walking string, a space,
        // then the service_enabled string.
        if (!enabled) {
            onOffImageView.setImageResource(R.drawable.power_off);
            onOffTextView.setText(String.format("%s %s", activityTitle, getResources().getString(R.string.service_disabled)));
        } else {
            onOffImageView.setImageResource(R.drawable.power_on);
            onOffTextView.setText(String.format("%s %s", activityTitle, getResources().getString(R.string.service_enabled)));
        }

        // The Bluetooth, app and probability rows are redrawn with the same enabled flag, so all
        // colours agree. The Bluetooth and seek bar listeners call these two helpers directly to
        // redraw only their own part.
        updateBluetoothViews(enabled, bluetoothState, devices, appInfo);
        updateProbabilityViews(enabled, probability);
    }

    /**
     * Update the Bluetooth state user interface views.
     *
     * @param enabled Boolean that indicates if the Smart Bluetooth is activated for this activity
     * @param bluetoothState Bluetooth state for this activity (Enabled, ConnectedNoForce, ConnectedForce, DisabledNoForce, DisabledForce)
     * @param devices List of devices associated to this activity
     * @param appInfo Information about the app associated to this activity
     */
    private void updateBluetoothViews(boolean enabled, BluetoothStatus bluetoothState, Map<String, BluetoothDeviceSettings> devices, AppInfo appInfo) {

        // Each of the five states sets an icon, a caption and a detail line. A value that matches
        // none of the branches leaves the Bluetooth views as they were, and only the app row below
        // is redrawn.
        if (bluetoothState == BluetoothStatus.Enabled) {
            bluetoothImageView.setImageResource(R.drawable.bluetooth_enabled);
            bluetoothTextView.setText(getResources().getString(R.string.bluetooth_enabled));
            // The Enabled state has no detail text or device list. INVISIBLE keeps their space in
            // the layout, so the rows below do not shift between states.
            bluetoothDetailsTextView.setVisibility(View.INVISIBLE);
            deviceConnectedTextView.setVisibility(View.INVISIBLE); //set invisible

            // A disabled icon ignores clicks, so the Bluetooth mode cannot be cycled while the
            // service is off. Greying the icon and caption signals this.
            if (!enabled) {
                bluetoothImageView.setEnabled(false);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.light_grey));
            } else {
                bluetoothImageView.setEnabled(true);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.dark_grey));
            }

        } else if (bluetoothState == BluetoothStatus.ConnectedNoForce) {
            // ConnectedNoForce and ConnectedForce share the icon, caption and device list. They
            // differ in the detail string and in the enabled icon tint: dark blue here, dark grey
            // in ConnectedForce.
            bluetoothImageView.setImageResource(R.drawable.bluetooth_connected);
            bluetoothTextView.setText(getResources().getString(R.string.bluetooth_connected));
            bluetoothDetailsTextView.setVisibility(View.VISIBLE);
            deviceConnectedTextView.setVisibility(View.VISIBLE);
            bluetoothDetailsTextView.setText(getResources().getString(R.string.leave_bluetooth_enable));
            bluetoothDetailsTextView.setTypeface(null, Typeface.NORMAL);

            // Device labels are joined one per line with no trailing newline, for example "A\nB"
            // for two configured devices. Devices that are not configured are skipped, and a null map
            // yields an empty string.
            StringBuilder deviceNames = new StringBuilder();
            if (devices != null) {
                int selected = 0;
                for (BluetoothDeviceSettings device : devices.values()) {
                    if (device.isConfigured()) {
                        if (selected == 0) {
                            deviceNames.append(device.getName());
                        } else {
                            deviceNames.append("\n").append(device.getName());
                        }
                        selected++;
                    }
                }
            }

            // When the service is off, every Bluetooth text is light grey. The device label still
            // switches between the prompt in normal weight and the chosen list in bold, so the
            // weight alone shows whether devices were picked.
            if (!enabled) {
                bluetoothImageView.setEnabled(false);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.light_grey));
                deviceConnectedTextView.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.light_grey));
                // An empty join falls back to the choose_device prompt. This happens with a null
                // map, an empty map, or a map with no configured device.
                if (deviceNames.toString().equals("")) {
                    deviceConnectedTextView.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedTextView.setTypeface(null, Typeface.NORMAL);
                } else {
                    deviceConnectedTextView.setText(deviceNames.toString());
                    deviceConnectedTextView.setTypeface(null, Typeface.BOLD);
                }
            } else {
                bluetoothImageView.setEnabled(true);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                deviceConnectedTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                // With the service on, the prompt is light grey and a real list is dark blue. Both
                // override the dark grey set three lines above.
                if (deviceNames.toString().equals("")) {
                    deviceConnectedTextView.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedTextView.setTextColor(getResources().getColor(R.color.light_grey));
                    deviceConnectedTextView.setTypeface(null, Typeface.NORMAL);
                } else {
                    deviceConnectedTextView.setText(deviceNames.toString());
                    deviceConnectedTextView.setTextColor(getResources().getColor(R.color.dark_blue));
                    deviceConnectedTextView.setTypeface(null, Typeface.BOLD);
                }
            }

        } else if (bluetoothState == BluetoothStatus.ConnectedForce) {
            // This branch has the same layout as ConnectedNoForce, but the detail line uses the
            // disable_bluetooth string.
            bluetoothImageView.setImageResource(R.drawable.bluetooth_connected);
            bluetoothTextView.setText(getResources().getString(R.string.bluetooth_connected));
            bluetoothDetailsTextView.setVisibility(View.VISIBLE);
            deviceConnectedTextView.setVisibility(View.VISIBLE);
            bluetoothDetailsTextView.setText(getResources().getString(R.string.disable_bluetooth));
            bluetoothDetailsTextView.setTypeface(null, Typeface.NORMAL);

            // The list is built exactly as in ConnectedNoForce: configured devices only, separated
            // by newlines, and empty for a null map.
            StringBuilder deviceNames = new StringBuilder();
            if (devices != null) {
                int selected = 0;
                for (BluetoothDeviceSettings device : devices.values()) {
                    if (device.isConfigured()) {
                        if (selected == 0) {
                            deviceNames.append(device.getName());
                        } else {
                            deviceNames.append("\n").append(device.getName());
                        }
                        selected++;
                    }
                }
            }


            if (!enabled) {
                bluetoothImageView.setEnabled(false);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.light_grey));
                deviceConnectedTextView.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.light_grey));
                if (deviceNames.toString().equals("")) {
                    deviceConnectedTextView.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedTextView.setTypeface(null, Typeface.NORMAL);
                } else {
                    deviceConnectedTextView.setText(deviceNames.toString());
                    deviceConnectedTextView.setTypeface(null, Typeface.BOLD);
                }
            } else {
                bluetoothImageView.setEnabled(true);
                // With the service on, the icon tint here is dark grey, unlike the dark blue used
                // in the Enabled, ConnectedNoForce and DisabledNoForce branches.
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.dark_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                deviceConnectedTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                if (deviceNames.toString().equals("")) {
                    deviceConnectedTextView.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedTextView.setTextColor(getResources().getColor(R.color.light_grey));
                    deviceConnectedTextView.setTypeface(null, Typeface.NORMAL);
                } else {
                    deviceConnectedTextView.setText(deviceNames.toString());
                    deviceConnectedTextView.setTextColor(getResources().getColor(R.color.dark_blue));
                    deviceConnectedTextView.setTypeface(null, Typeface.BOLD);
                }
            }
        } else if (bluetoothState == BluetoothStatus.DisabledNoForce) {
            // The two disabled states hide the device list and show only a detail line. This one
            // uses no_force_disconnection and the next uses force_disconnection.
            bluetoothImageView.setImageResource(R.drawable.bluetooth_disabled);
            bluetoothTextView.setText(getResources().getString(R.string.bluetooth_disabled));
            bluetoothDetailsTextView.setVisibility(View.VISIBLE);
            deviceConnectedTextView.setVisibility(View.INVISIBLE);
            bluetoothDetailsTextView.setText(getResources().getString(R.string.no_force_disconnection));
            bluetoothDetailsTextView.setTypeface(null, Typeface.NORMAL);

            if (!enabled) {
                bluetoothImageView.setEnabled(false);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.light_grey));
            } else {
                bluetoothImageView.setEnabled(true);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.dark_grey));
            }

        } else if (bluetoothState == BluetoothStatus.DisabledForce) {
            // DisabledForce has the same layout as DisabledNoForce. Like ConnectedForce, its
            // enabled icon tint is dark grey rather than dark blue.
            bluetoothImageView.setImageResource(R.drawable.bluetooth_disabled);
            bluetoothTextView.setText(getResources().getString(R.string.bluetooth_disabled));
            bluetoothDetailsTextView.setVisibility(View.VISIBLE);
            deviceConnectedTextView.setVisibility(View.INVISIBLE); //set invisible
            bluetoothDetailsTextView.setText(getResources().getString(R.string.force_disconnection));
            bluetoothDetailsTextView.setTypeface(null, Typeface.NORMAL);

            if (!enabled) {
                bluetoothImageView.setEnabled(false);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.light_grey));
            } else {
                bluetoothImageView.setEnabled(true);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.dark_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.dark_grey));
            }
        }

        // Fill app icon and name
        if (appInfo.getPackageName() != null) {
            // The label and icon are read from PackageManager on each redraw, so the package name
            // is the only app data AppInfo needs. appInfo itself must be non-null because
            // getPackageName was just called on it.
            try {
                PackageManager packageManager = getContext().getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appInfo.getPackageName(), PackageManager.GET_META_DATA);
                String appName = (String) packageManager.getApplicationLabel(applicationInfo);
                Drawable appIcon = packageManager.getApplicationIcon(applicationInfo);
                // The "run" caption appears only when a package resolves. The other branches use
                // GONE so the caption takes no space.
                appRunTextView.setVisibility(View.VISIBLE);
                appTextView.setText(appName);
                appTextView.setTypeface(null, Typeface.BOLD);
                appImageView.setImageDrawable(appIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // The linked app is no longer installed: shown as no app
                appRunTextView.setVisibility(View.GONE);
                appTextView.setText(getResources().getString(R.string.no_apps));
                appImageView.setImageDrawable(getResources().getDrawable(R.drawable.apps));
            }
        } else {
            // With no package name there is no linked app, so the row shows the generic apps icon
            // and the no_apps text in normal weight.
            appRunTextView.setVisibility(View.GONE);
            appTextView.setText(getResources().getString(R.string.no_apps));
            appTextView.setTypeface(null, Typeface.NORMAL);
            appImageView.setImageDrawable(getResources().getDrawable(R.drawable.apps));
        }

        // Enable or disable app views
        if (!enabled) {
            // While disabled, a resolved app icon gets the white_less_transparent filter and the
            // generic apps icon gets light grey. The choice depends only on whether a package name
            // is set.
            appImageView.setEnabled(false);
            if (appInfo.getPackageName() != null)
                appImageView.setColorFilter(getResources().getColor(R.color.white_less_transparent));
            else
                appImageView.setColorFilter(getResources().getColor(R.color.light_grey));
            appRunTextView.setTextColor(getResources().getColor(R.color.light_grey));
            appTextView.setTextColor(getResources().getColor(R.color.light_grey));
        } else {
            // clearColorFilter removes the tint applied while disabled, so a real app icon shows
            // its own colours. The app name is dark blue only when a package name is set.
            appImageView.setEnabled(true);
            appImageView.clearColorFilter();
            appRunTextView.setTextColor(getResources().getColor(R.color.dark_grey));
            if (appInfo.getPackageName() != null)
                appTextView.setTextColor(getResources().getColor(R.color.dark_blue));
            else
                appTextView.setTextColor(getResources().getColor(R.color.dark_grey));
        }
    }

    /**
     * Update the probability user interface views.
     *
     * @param enabled Boolean that indicates if the Smart Bluetooth is activated for this activity
     * @param probability Probability of triggering the Blueway operation
     */
    private void updateProbabilityViews(boolean enabled, Integer probability) {

        // %% prints a literal percent sign, so probability 75 shows as "75%". A null probability
        // prints "null" here and then throws when unboxed on the next line.
        probabilityTextView.setText(String.format("%s%%", String.valueOf(probability)));
        // Subtracting 30 maps the percentage onto the seek bar, so 75 sets progress 45. When the
        // listener calls this method, the progress is already 45, so setProgress does not fire
        // onProgressChanged again and no loop forms.
        probabilitySeekBar.setProgress(probability - 30);
        // The label always shows actualize_configuration. Only its colour follows the enabled
        // flag.
        activityTextView.setText(getResources().getString(R.string.actualize_configuration));

        if (!enabled) {
            // A disabled seek bar ignores drags, so no probability change can be saved while the
            // service is off. All three layers and the thumb turn light grey.
            probabilitySeekBar.setEnabled(false);
            probabilityTextView.setTextColor(getResources().getColor(R.color.light_grey));
            changeSeekbarColor(probabilitySeekBar, getResources().getColor(R.color.light_grey), getResources().getColor(R.color.light_grey), getResources().getColor(R.color.light_grey));
            activityTextView.setTextColor(getResources().getColor(R.color.light_grey));
        } else {
            probabilitySeekBar.setEnabled(true);
            probabilityTextView.setTextColor(getResources().getColor(R.color.dark_grey));
            // With the service on, the thumb and filled progress are dark blue, while the
            // secondary progress and background stay light grey.
            changeSeekbarColor(probabilitySeekBar, getResources().getColor(R.color.dark_blue), getResources().getColor(R.color.light_grey), getResources().getColor(R.color.light_grey));
            activityTextView.setTextColor(getResources().getColor(R.color.dark_grey));
        }
    }

    /**
     *  Broadcast receiver that refreshes the connected devices or the app views when the broadcast
     *  REFRESH_ACTIVITY_ACTION or REFRESH_APP_ACTIVITY_ACTION is called from another class.
     */
    private class ActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // onCreate registers this receiver with a null scheduler, so onReceive runs on the
            // main thread. runOnUiThread therefore runs each runnable at once, and its exceptions
            // also reach the catch at the end.
            try {
                // Each action is handled by its own if, so one intent updates at most the part
                // named by its action.
                if (REFRESH_ACTIVITY_ACTION.equals(intent.getAction())) {

                    // The extra must deserialize to a RecognizedActivity. Any other type throws
                    // ClassCastException, which the outer catch takes.
                    final RecognizedActivity recognizedActivity = (RecognizedActivity) intent.getSerializableExtra("activityRecognized");

                    // getActivity is null once the fragment is detached, and the refresh is then
                    // dropped.
                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Every ActivityFragment that registered the receiver gets every
                                // refresh. Only the one showing the same activity type adopts the
                                // new object, and Integer.equals compares the values.
                                if (activityRecognized.getActivityType().equals(recognizedActivity.getActivityType())) {
                                    // Replacing the held object means later clicks pass the
                                    // refreshed data to BluetoothDevicesActivity and AppsActivity.
                                    // The enabled, bluetoothState and probability fields are not
                                    // re-read from it.
                                    activityRecognized = recognizedActivity;

                                    // Fill devices connected
                                    StringBuilder deviceNames = new StringBuilder();
                                    if (recognizedActivity.getDevices() != null) {
                                        // Unlike updateBluetoothViews, this path lists only configured
                                        // devices that are also currently bonded, matched by
                                        // address. getDefaultAdapter returns null on devices
                                        // without Bluetooth, and the outer catch then swallows the
                                        // failure.
                                        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                                        // Collecting the addresses first lets each configured
                                        // device be checked with one contains call. Matching is by
                                        // address, not by name.
                                        List<String> bondedDevicesAddresses = new ArrayList<>();
                                        for (BluetoothDevice bondedDevice : bondedDevices) {
                                            bondedDevicesAddresses.add(bondedDevice.getAddress());
                                        }
                                        int selected = 0;
                                        for (BluetoothDeviceSettings device : recognizedActivity.getDevices().values()) {
                                            if (device.isConfigured() && bondedDevicesAddresses.contains(device.getAddress())) {
                                                if (selected == 0) {
                                                    deviceNames.append(device.getName());
                                                } else {
                                                    deviceNames.append("\n").append(device.getName());
                                                }
                                                selected++;
                                            }
                                        }
                                    }

                                    // The styling matches the enabled case of
                                    // updateBluetoothViews, but here the colour does not depend on
                                    // enabled. The label's visibility is left as the current
                                    // Bluetooth state set it.
                                    if (deviceNames.toString().equals("")) {
                                        deviceConnectedTextView.setText(getResources().getString(R.string.choose_device));
                                        deviceConnectedTextView.setTextColor(getResources().getColor(R.color.light_grey));
                                        deviceConnectedTextView.setTypeface(null, Typeface.NORMAL);
                                    } else {
                                        deviceConnectedTextView.setText(deviceNames.toString());
                                        deviceConnectedTextView.setTextColor(getResources().getColor(R.color.dark_blue));
                                        deviceConnectedTextView.setTypeface(null, Typeface.BOLD);
                                    }
                                }
                            }
                        });
                    }
                }

                // This is a separate if rather than an else, so the check runs for every intent.
                // Only the app row is touched, and the device list keeps its text.
                if (REFRESH_APP_ACTIVITY_ACTION.equals(intent.getAction())) {

                    final RecognizedActivity recognizedActivity = (RecognizedActivity) intent.getSerializableExtra("activityRecognized");

                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The same type match as the device refresh, so only the fragment
                                // showing this activity redraws its app row.
                                if (activityRecognized.getActivityType().equals(recognizedActivity.getActivityType())) {
                                    activityRecognized = recognizedActivity;

                                    // Fill app icon and name
                                    if (activityRecognized.getAppInfo().getPackageName() != null) {
                                        // This is the lookup from updateBluetoothViews, with the
                                        // colour picked inline from enabled: dark blue when on,
                                        // light grey when off. A NameNotFoundException only
                                        // prints, leaving the previous app views as they were.
                                        try {
                                            PackageManager packageManager = getContext().getPackageManager();
                                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activityRecognized.getAppInfo().getPackageName(), PackageManager.GET_META_DATA);
                                            String appName = (String) packageManager.getApplicationLabel(applicationInfo);
                                            Drawable appIcon = packageManager.getApplicationIcon(applicationInfo);
                                            appRunTextView.setVisibility(View.VISIBLE);
                                            appTextView.setText(appName);
                                            appTextView.setTextColor(getResources().getColor(enabled ? R.color.dark_blue : R.color.light_grey));
                                            appTextView.setTypeface(null, Typeface.BOLD);
                                            appImageView.setImageDrawable(appIcon);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // With no package name, the row returns to the generic
                                        // apps icon and no_apps text, dark grey when on and light
                                        // grey when off.
                                        appRunTextView.setVisibility(View.GONE);
                                        appTextView.setText(getResources().getString(R.string.no_apps));
                                        appTextView.setTextColor(getResources().getColor(enabled ? R.color.dark_grey : R.color.light_grey));
                                        appTextView.setTypeface(null, Typeface.NORMAL);
                                        appImageView.setImageDrawable(getResources().getDrawable(R.drawable.apps));
                                    }
                                }
                            }
                        });
                    }
                }

            } catch (Exception ex) {
                // Failures here are only printed. They are not written through
                // BaseActivity.ActivityLogger the way changeSeekbarColor does.
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create broadcast listeners
        activityReceiver = new ActivityReceiver();
        // One filter carries both actions, so a single receiver serves both refresh kinds.
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction(ActivityFragment.REFRESH_ACTIVITY_ACTION);
        updateFilter.addAction(ActivityFragment.REFRESH_APP_ACTIVITY_ACTION);

        // Register broadcast listeners
        if (getActivity() != null) {
            // The receiver is registered on the host activity only during onCreate; if the
            // fragment is not yet attached, no refreshes are received at all. Only this app's
            // broadcasts reach it.
            getActivity().registerReceiver (activityReceiver, updateFilter, MainActivity.broadcastPermission, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This pairs with the registration in onCreate. The receiver stays active from creation to
        // destruction, not just while the view exists.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(activityReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View temporaryView = inflater.inflate(R.layout.activity_fragment, container, false);

        // Without arguments, a label, a host activity or a matching stored activity, the layout is
        // returned unbound, with no listeners and no data.
        Bundle arguments = getArguments();

        if (arguments != null) {
            String activityName = arguments.getString("activityRecognized");
            if (activityName != null && getActivity() != null) {
                // Each label maps to its DetectedActivity type, the key of
                // MainActivity.activitiesRecognized. An unknown label leaves activityRecognized
                // null.
                switch (activityName) {
                    case "Bicycle":
                        // The host activity is cast to MainActivity, so any other host throws
                        // ClassCastException here.
                        this.activityRecognized = ((MainActivity) getActivity()).activitiesRecognized.get(DetectedActivity.ON_BICYCLE);
                        break;
                    case "Running":
                        this.activityRecognized = ((MainActivity) getActivity()).activitiesRecognized.get(DetectedActivity.RUNNING);
                        break;
                    case "Still":
                        this.activityRecognized = ((MainActivity) getActivity()).activitiesRecognized.get(DetectedActivity.STILL);
                        break;
                    case "Vehicle":
                        this.activityRecognized = ((MainActivity) getActivity()).activitiesRecognized.get(DetectedActivity.IN_VEHICLE);
                        break;
                    case "Walking":
                        this.activityRecognized = ((MainActivity) getActivity()).activitiesRecognized.get(DetectedActivity.WALKING);
                        break;
                }
                if (this.activityRecognized != null) {

                    // Obtain views
                    onOffImageView = temporaryView.findViewById(R.id.onOffImageView);
                    onOffTextView = temporaryView.findViewById(R.id.onOffTextView);
                    bluetoothImageView = temporaryView.findViewById(R.id.bluetoothImageView);
                    bluetoothTextView = temporaryView.findViewById(R.id.bluetoothTextView);
                    bluetoothDetailsTextView = temporaryView.findViewById(R.id.bluetoothDetailsTextView);
                    appImageView = temporaryView.findViewById(R.id.appImageView);
                    appTextView = temporaryView.findViewById(R.id.appTextView);
                    appRunTextView = temporaryView.findViewById(R.id.appRunTextView);
                    probabilityTextView = temporaryView.findViewById(R.id.probabilityTextView);
                    probabilitySeekBar = temporaryView.findViewById(R.id.probabilitySeekBar);
                    activityTextView = temporaryView.findViewById(R.id.activityTextView);
                    deviceConnectedTextView = temporaryView.findViewById(R.id.deviceConnectedTextView);
                    // ScrollingMovementMethod lets a long, multi-line device list scroll inside
                    // its fixed-size label.
                    deviceConnectedTextView.setMovementMethod(new ScrollingMovementMethod());

                    // Tapping the device label opens BluetoothDevicesActivity with the currently
                    // held RecognizedActivity, serialized into the extra.
                    deviceConnectedTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), BluetoothDevicesActivity.class);
                            intent.putExtra("activityRecognized", activityRecognized);
                            startActivity(intent);
                        }
                    });

                    // Initialize variables
                    enabled = this.activityRecognized.getEnabled() != 0;
                    bluetoothState = BluetoothStatus.fromCode(this.activityRecognized.getBluetoothState());
                    // These three fields are the state the listeners change. The held
                    // RecognizedActivity is not updated by them, only replaced by broadcasts.
                    probability = this.activityRecognized.getProbability();

                    // Create views listeners
                    onOffImageView.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View view) {
                                                              // Toggling redraws the whole view, because every
                                                              // row's colours depend on enabled. It then saves the
                                                              // flag through modifyActivityStatus.
                                                              enabled = !enabled;
                                                              updateViews(activityRecognized.getActivityType(), enabled, bluetoothState, activityRecognized.getDevices(), probability, activityRecognized.getAppInfo());
                                                              MainActivity.helper.modifyActivityStatus(activityRecognized.getActivityType(), enabled);
                                                          }
                                                      }
                    );

                    bluetoothImageView.setOnClickListener(new View.OnClickListener() {
                                                              @Override
                                                              public void onClick(View view) {
                                                                  // Each click moves one step through Enabled,
                                                                  // ConnectedNoForce, ConnectedForce, DisabledNoForce,
                                                                  // DisabledForce and back to Enabled. A value outside
                                                                  // these five stays unchanged but is still redrawn
                                                                  // and saved.
                                                                  if (bluetoothState == BluetoothStatus.Enabled) {
                                                                      bluetoothState = BluetoothStatus.ConnectedNoForce;
                                                                  } else if (bluetoothState == BluetoothStatus.ConnectedNoForce) {
                                                                      bluetoothState = BluetoothStatus.ConnectedForce;
                                                                  } else if (bluetoothState == BluetoothStatus.ConnectedForce) {
                                                                      bluetoothState = BluetoothStatus.DisabledNoForce;
                                                                  } else if (bluetoothState == BluetoothStatus.DisabledNoForce) {
                                                                      bluetoothState = BluetoothStatus.DisabledForce;
                                                                  } else if (bluetoothState == BluetoothStatus.DisabledForce) {
                                                                      bluetoothState = BluetoothStatus.Enabled;
                                                                  }
                                                                  // Only the Bluetooth and app rows are redrawn, since
                                                                  // the header and probability row do not depend on
                                                                  // this state.
                                                                  updateBluetoothViews(enabled, bluetoothState, activityRecognized.getDevices(), activityRecognized.getAppInfo());
                                                                  MainActivity.helper.modifyBluetoothStatus(activityRecognized.getActivityType(), bluetoothState);
                                                              }
                                                          }
                    );

                    // The icon and the name both open AppsActivity with the held activity, so
                    // either can be tapped to choose the app.
                    appImageView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Intent intent = new Intent(view.getContext(), AppsActivity.class);
                                                            intent.putExtra("activityRecognized", activityRecognized);
                                                            startActivity(intent);
                                                        }
                                                    }
                    );

                    appTextView.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View view) {
                                                           Intent intent = new Intent(view.getContext(), AppsActivity.class);
                                                           intent.putExtra("activityRecognized", activityRecognized);
                                                           startActivity(intent);
                                                       }
                                                   }
                    );

                    probabilitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Progress maps back to a percentage by adding 30, so progress 45
                            // gives 75. The field also updates on programmatic setProgress calls,
                            // such as the first draw from updateViews.
                            probability = progress + 30;
                            updateProbabilityViews(enabled, probability);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Saving only when the finger lifts writes once per drag instead of
                            // once per progress step. Programmatic progress changes are never
                            // saved here.
                            MainActivity.helper.modifyProbabilityValue(activityRecognized.getActivityType(), probability);
                        }
                    });

                    // Fill UI views
                    updateViews(this.activityRecognized.getActivityType(), enabled, bluetoothState, this.activityRecognized.getDevices(), probability, this.activityRecognized.getAppInfo());
                }
            }
        }
        // The view is returned whether or not an activity was resolved and the views were bound.
        return temporaryView;
    }
}
