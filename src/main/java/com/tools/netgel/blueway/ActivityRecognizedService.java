/*
 * Receives activity recognition results on the IntentService worker thread and turns them into
 * Bluetooth actions. For each result, onHandleIntent reloads the per-activity settings from
 * ActivityDatabase into fields, posts a status notification and passes the probable activities to
 * handleDetectedActivities. That method picks one label, broadcasts it to MainActivity and logs
 * it. For the vehicle, walking, running, bicycle and still labels, it can then switch Bluetooth on
 * or off, call syncProfiles to connect or disconnect A2DP, headset and health profiles on matching
 * bonded devices, and launch a configured app. Static fields keep the previous settings, retry
 * counts, last activity, last launched package and tracked profile devices from one result to the
 * next. FileLogger appends each step to a per-weekday log file while logLevel is 0.
 */
package com.tools.netgel.blueway;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * IntentService which handles DetectedActivity updates from activity recognition.
 * DetectedActivity contains information such as the detected activity type or a percentage
 * likelihood that an activity has been performed.
 * NOTE
 * Extends IntentService, not Service, so calls to onHandleIntent happen on a background
 * thread. The detected activity is sent to the main activity with sendBroadcast().
 */

public class ActivityRecognizedService extends IntentService {
    /**
     * IntentService needs a public no-argument constructor so the platform can create the service
     * itself; the name passed to super only labels the worker thread.
     */
    public ActivityRecognizedService() {
        // Names the worker thread.
        super("ActivityRecognizedService");
    }

    /**
     * 1 lets playModeSound vibrate or play a sound; any other value keeps it silent. It is
     * overwritten from getEnableSound on every result, and being static it is shared with the
     * other code in the process.
     */
    public static Integer soundMode = 1;
    /**
     * FileLogger writes only while this is 0. It is reloaded from getHideLog on every result, so a
     * change takes effect at the next logged step after that reload.
     */
    public static Integer logLevel = 0;
    /**
     * showNotification posts only while this is 0. It is reloaded from getHideIcon on every
     * result.
     */
    public static Integer notificationMode = 0;

    /**
     * current is read from the database on every result and last is copied from current after each
     * qualifying vehicle detection. When the two differ, the Bluetooth setting for vehicle
     * changed, and the retry count and done flag are reset even though the activity itself did not
     * change.
     */
    private static BluetoothStatus lastVehicleState = BluetoothStatus.Unknown;
    private static BluetoothStatus currentVehicleState = BluetoothStatus.Unknown;
    /**
     * Once true, the vehicle actions are skipped on later vehicle detections. It is cleared only
     * when the activity changes or the stored Bluetooth state changes.
     */
    private static boolean vehicleAutoDone = false;
    /**
     * Counts failed profile connections across separate results, not within one call. It only
     * grows when skip-retry is off.
     */
    private static Integer vehicleRetryCount = 0;
    /**
     * Walking state, done flag and retry count follow the same rules as the vehicle set above.
     */
    private static BluetoothStatus lastWalkingState = BluetoothStatus.Unknown;
    private static BluetoothStatus currentWalkingState = BluetoothStatus.Unknown;
    private static boolean walkingAutoDone = false;
    private static Integer walkingRetryCount = 0;

    /**
     * Running state, done flag and retry count follow the same rules as the vehicle set.
     */
    private static BluetoothStatus lastRunningState = BluetoothStatus.Unknown;
    private static BluetoothStatus currentRunningState = BluetoothStatus.Unknown;
    private static boolean runningAutoDone = false;
    private static Integer runningRetryCount = 0;
    /**
     * Bicycle state, done flag and retry count follow the same rules as the vehicle set.
     */
    private static BluetoothStatus lastBicycleState = BluetoothStatus.Unknown;
    private static BluetoothStatus currentBicycleState = BluetoothStatus.Unknown;
    private static boolean bicycleAutoDone = false;
    private static Integer bicycleRetryCount = 0;
    /**
     * Still state, done flag and retry count follow the same rules as the vehicle set.
     */
    private static BluetoothStatus lastStillState = BluetoothStatus.Unknown;
    private static BluetoothStatus currentStillState = BluetoothStatus.Unknown;
    private static boolean stillAutoDone = false;
    private static Integer stillRetryCount = 0;

    /**
     * The activity label given to the previous syncProfiles call. syncProfiles compares against it
     * to decide whether an already tracked profile device must be disconnected before a new one is
     * connected. It starts null, so the first sync always counts as a change.
     */
    private static String lastSyncedActivity = null;

    /**
     * The device and address that syncProfiles last asked to connect on A2DP. Both are replaced on
     * each new connect and cleared together when a target with A2DP off is handled while A2DP is
     * connected.
     */
    private static String a2dpAddress = null;
    private static BluetoothDevice a2dpDevice = null;
    /**
     * The headset counterpart of the A2DP tracking pair, kept by the same rules.
     */
    private static String headsetAddress = null;
    private static BluetoothDevice headsetDevice = null;
    /**
     * The health profile counterpart of the A2DP tracking pair, kept by the same rules.
     */
    private static String healthAddress = null;
    private static BluetoothDevice healthDevice = null;

    /**
     * Only the five handled labels are stored here, so Unknown or Tilting readings in between do
     * not count as an activity change. Because it starts as "Unknown", the first qualifying
     * detection of any handled activity always resets its retry count and done flag.
     */
    private static String lastActivity = "Unknown";
    /**
     * Keeps the same app from being relaunched on every repeated detection. Each qualifying
     * activity with no package clears it, so a later activity with a package launches again.
     */
    private static String lastLaunchedPackage = null;
    /**
     * Configured devices for the vehicle activity. Only the map values are read: each value is
     * matched against the bonded devices by address.
     */
    public Map<String, BluetoothDeviceSettings> vehicleDevices = null;
    /**
     * These vehicle settings are refilled from the database on every result. The initializers only
     * apply until the first load.
     */
    public boolean vehicleEnabled = false;
    /**
     * Minimum confidence in percent, compared with >=. With 75, a confidence of 75 qualifies and
     * 74 does not.
     */
    public Integer vehicleThreshold = 75;
    /**
     * True for Enabled, ConnectedNoForce and ConnectedForce: a qualifying detection switches
     * Bluetooth on if it is off. When false, the disable branch runs instead.
     */
    public boolean vehicleAutoEnable = true;
    /**
     * Set only by the two Connected states; syncProfiles runs only while this is true.
     */
    public boolean vehicleConnectProfiles = false;
    /**
     * Used only when auto-enable is false. If it is true, Bluetooth is switched off even while a
     * profile is connected. DisabledForce sets it and DisabledNoForce clears it; the other states
     * leave it unchanged.
     */
    public boolean vehicleForceDisable = false;
    /**
     * False only under ConnectedForce, which turns on the three-retry limit that ends with
     * Bluetooth being switched off. The non-Connected states leave it unchanged.
     */
    public boolean vehicleSkipRetry = true;
    /**
     * The package to launch on a qualifying vehicle detection, or null for none.
     */
    public String vehiclePackage = null;

    /**
     * Walking devices and settings, loaded and used exactly like the vehicle ones.
     */
    public Map<String, BluetoothDeviceSettings> walkingDevices = null;
    public boolean walkingEnabled = false;
    /**
     * Confidence threshold for Walking, applied to the Walking or Running label that is reached
     * through ON_FOOT.
     */
    public Integer walkingThreshold = 75;

    /**
     * Walking flags derived from the stored Bluetooth state, as described for vehicle.
     */
    public boolean walkingAutoEnable = true;
    public boolean walkingConnectProfiles = false;
    public boolean walkingForceDisable = false;
    public boolean walkingSkipRetry = true;
    public String walkingPackage = null;

    /**
     * Running devices and settings, loaded and used like the vehicle ones.
     */
    public Map<String, BluetoothDeviceSettings> runningDevices = null;
    public boolean runningEnabled = false;
    public Integer runningThreshold = 75;

    /**
     * Running flags derived from the stored Bluetooth state, as described for vehicle.
     */
    public boolean runningAutoEnable = true;
    public boolean runningConnectProfiles = false;
    public boolean runningForceDisable = false;
    public boolean runningSkipRetry = true;
    public String runningPackage = null;

    /**
     * Bicycle devices and settings, loaded and used like the vehicle ones.
     */
    public Map<String, BluetoothDeviceSettings> bicycleDevices = null;
    public boolean bicycleEnabled = false;
    public Integer bicycleThreshold = 75;

    /**
     * Bicycle flags derived from the stored Bluetooth state, as described for vehicle.
     */
    public boolean bicycleAutoEnable = true;
    public boolean bicycleConnectProfiles = false;
    public boolean bicycleForceDisable = false;
    public boolean bicycleSkipRetry = true;
    public String bicyclePackage = null;

    /**
     * Still devices and settings, loaded and used like the vehicle ones.
     */
    public Map<String, BluetoothDeviceSettings> stillDevices = null;
    public boolean stillEnabled = false;
    public Integer stillThreshold = 75;

    /**
     * Still flags derived from the stored Bluetooth state, as described for vehicle.
     */
    public boolean stillAutoEnable = true;
    public boolean stillConnectProfiles = false;
    public boolean stillForceDisable = false;
    public boolean stillSkipRetry = true;
    public String stillPackage = null;

    /**
     * Connect the service to A2DP profile
     *
     * @param device Bluetooth device for connect to A2DP profile service
     */
    private void connectA2dp(final BluetoothDevice device) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // getProfileProxy returns at once and the connect happens later in the listener, so this
        // method returns before any connection attempt. The caller's one-second sleep is the only
        // wait before the connection state is checked.
        defaultAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The listener is registered for A2DP only; the check guards the cast below.
                if (profile == BluetoothProfile.A2DP) {
                    final BluetoothA2dp bta2dp = (BluetoothA2dp) proxy;
                    try {
                        // connect(BluetoothDevice) is not part of the public SDK surface of
                        // BluetoothA2dp, so it is looked up by reflection and made accessible
                        // before it is invoked.
                        java.lang.reflect.Method method = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
                        method.setAccessible(true);
                        method.invoke(bta2dp, device);
                    } catch (Exception e) {
                        // Any failure here, whether a missing method, a refused access or an
                        // exception from the call, is only logged. syncProfiles has already
                        // recorded this device as the tracked A2DP device either way.
                        FileLogger.writeLog("", "connectA2DPProfile");
                    }
                    // The proxy is closed after its single use, so every connect or disconnect
                    // opens a proxy of its own.
                    defaultAdapter.closeProfileProxy(profile, proxy);
                }
            }

            // Nothing is held between calls, so losing the profile service needs no cleanup.
            @Override
            public void onServiceDisconnected(int profile) {

            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Gives feedback for a Bluetooth switch and follows the ringer mode. Silent does nothing,
     * vibrate vibrates for 500 ms, and normal plays the raw resource named resName. All of this
     * happens only when soundMode is 1.
     */
    private void playModeSound(String resName) {
        if (soundMode == 1) {
            AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                switch (audio.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE: {
                        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null) {
                            v.vibrate(500);
                        }
                        break;
                    }
                    case AudioManager.RINGER_MODE_NORMAL: {
                        Uri notification = Uri.parse("android.resource://" + this.getPackageName() + "/raw/" + resName);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        // play() starts the sound and returns at once; the worker thread does not
                        // wait for it to finish.
                        r.play();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Posts the status notification only when notificationMode is 0. Every call reuses
     * BlueWayService.notificationId, so each new title and text replaces the previous one instead
     * of stacking.
     */
    private void showNotification(String title, String desc, int resource) {
        if (notificationMode == 0) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, MainActivity.class);
            // Uses the channel id defined in BlueWayService, so that channel must already exist on
            // platform versions that require channels.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, BlueWayService.channelId);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same
            // PendingIntent, which opens MainActivity.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setSmallIcon(resource);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(desc);
            mBuilder.setContentIntent(pIntent);
            Notification notification = mBuilder.build();
            // Ongoing and no-clear keep the status entry in place while the service keeps
            // reporting.
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            if (notificationManager != null) {
                notificationManager.notify(BlueWayService.notificationId, notification);
            }
        }
    }

    /**
     * Picks the most probable activity and applies the actions configured for it.
     */
    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
        // Everything below, including the one-second sleeps, runs inside this try. Any exception
        // stops the rest of this result's handling but leaves the static state as it was at that
        // point.
        try {
            // Starts at Unknown with 0 so that any reported confidence above 0 replaces it. An
            // empty list broadcasts "Unknown" with "0". The strict > means a tie keeps whichever
            // entry came first in the list.
            String probableActivity = "Unknown";
            Integer probability = 0;
            for (DetectedActivity activity : probableActivities) {
                switch (activity.getType()) {
                    case DetectedActivity.IN_VEHICLE: {
                        if (activity.getConfidence() > probability) {
                            probableActivity = "Vehicle";
                            probability = activity.getConfidence();
                        }
                        break;
                    }
                    case DetectedActivity.ON_BICYCLE: {
                        if (activity.getConfidence() > probability) {
                            probableActivity = "Bicycle";
                            probability = activity.getConfidence();
                        }
                        break;
                    }
                    // ON_FOOT is never a label itself. If it beats the current best, the inner
                    // loop looks for WALKING or RUNNING entries above that earlier best, not above
                    // the ON_FOOT value. For [STILL 10, ON_FOOT 80, WALKING 70, RUNNING 20]:
                    // 80>10, then WALKING 70>10 gives Walking/70, and RUNNING 20 is not above 70.
                    // If neither is present, the earlier best stays.
                    case DetectedActivity.ON_FOOT: {
                        if (activity.getConfidence() > probability) {
                            for (DetectedActivity activity2 : probableActivities) {
                                switch (activity2.getType()) {
                                    case DetectedActivity.RUNNING:
                                    case DetectedActivity.WALKING: {
                                        if (activity2.getConfidence() > probability) {
                                            probability = activity2.getConfidence();
                                            if (activity2.getType() == DetectedActivity.WALKING) {
                                                probableActivity = "Walking";
                                            }
                                            if (activity2.getType() == DetectedActivity.RUNNING) {
                                                probableActivity = "Running";
                                            }
                                        }
                                        break;
                                    }
                                }
                            }

                        }
                        break;
                    }
                    case DetectedActivity.UNKNOWN: {
                        if (activity.getConfidence() > probability) {
                            probableActivity = "Unknown";
                            probability = activity.getConfidence();
                        }
                        break;
                    }
                    case DetectedActivity.TILTING: {
                        if (activity.getConfidence() > probability) {
                            probableActivity = "Tilting";
                            probability = activity.getConfidence();
                        }
                        break;
                    }
                    case DetectedActivity.STILL: {
                        if (activity.getConfidence() > probability) {
                            probableActivity = "Still";
                            probability = activity.getConfidence();
                        }
                        break;
                    }
                    // Top-level WALKING and RUNNING entries are ignored here; they count only
                    // through the ON_FOOT branch. An entry later in the list can still beat them,
                    // for example STILL 75 after Walking 70.
                    case DetectedActivity.RUNNING:
                    case DetectedActivity.WALKING:
                        break;
                }
            }

            //Update UI
            Intent localIntent = new Intent(MainActivity.refreshAction);
            // Both extras are strings, so the receiver gets the confidence as text, for example
            // "80".
            localIntent.putExtra("act", probableActivity);
            localIntent.putExtra("prob", probability.toString());
            // This is an ordinary app-wide broadcast on MainActivity.refreshAction; it is sent for
            // every result, whatever the label.
            sendBroadcast(localIntent);

            // With an empty sender this logs, for example, "Vehicle: 80%".
            FileLogger.writeLog("", probableActivity + ": " + probability + "%");

            //Vehicle
            if (vehicleEnabled && probableActivity.equals("Vehicle") && probability >= vehicleThreshold) {
                // Uses the same notification id as the generic status posted in onHandleIntent, so
                // it replaces that status.
                showNotification(getResources().getString(R.string.vehicle_notification),
                        getResources().getString(R.string.probability) + " " + probability + "%", R.drawable.vehicle);
                // Starts a fresh attempt when the previous handled activity was different or the
                // vehicle Bluetooth setting changed since the last vehicle detection.
                if (!probableActivity.equals(lastActivity) || currentVehicleState != lastVehicleState) {
                    vehicleRetryCount = 0;
                    vehicleAutoDone = false;
                }
                // Recorded after the comparison above, so the next vehicle detection compares
                // against the state this pass used.
                lastVehicleState = currentVehicleState;
                // While done is set, repeated vehicle detections only refresh the notification: no
                // Bluetooth change and no app launch.
                if (!vehicleAutoDone) {
                    if (vehicleAutoEnable) {
                        // Switches Bluetooth on through MainActivity only when it is off, so the
                        // enable sound plays once per switch, not on every detection.
                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothState(true, "Service");
                            playModeSound("enabled");
                        }
                        if (vehicleConnectProfiles) {
                            // Only bonded devices can be targeted. A configured device that is not
                            // paired is silently left out.
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter()
                                    .getBondedDevices();
                            List<DeviceTarget> deviceList = new ArrayList<>();
                            if (pairedDevices != null) {
                                for (BluetoothDevice device : pairedDevices) {
                                    // Every bonded device is compared with every configured entry
                                    // by address. The list follows bonded-set order, and two
                                    // entries with the same address would both be added.
                                    for (BluetoothDeviceSettings deviceToConnect : vehicleDevices.values()) {
                                        FileLogger.writeLog("", "Vehicle device to connect: " + deviceToConnect.getName());
                                        if (deviceToConnect.getAddress().equals(device.getAddress())) {
                                            FileLogger.writeLog("", "Vehicle device to connect: " + deviceToConnect.getName() + " " + deviceToConnect.getAddress());
                                            deviceList.add(new DeviceTarget(device, deviceToConnect));
                                        }
                                    }
                                }
                                // Only when connect profiles is on does this code sync profiles
                                // and then sleep for one second, giving the asynchronous proxy
                                // calls time before the connection state is read.
                                syncProfiles(deviceList, "Vehicle");
                                Thread.sleep(1000);
                                // Retries are counted only under ConnectedForce. The counter goes
                                // 0, 1, 2, 3 on four failed checks on separate results. On the
                                // fifth failed check it is already 3, so Bluetooth is switched off
                                // and done is set, and the counter still rises to 4.
                                if (!MainActivity.isBluetoothProfileConnected() && !vehicleSkipRetry) {
                                    if (vehicleRetryCount >= 3) {
                                        if (MainActivity.isBluetoothEnabled()) {
                                            MainActivity.setBluetoothState(false, "Service");
                                            playModeSound("disabled");
                                        }
                                        vehicleAutoDone = true;
                                    }
                                    vehicleRetryCount++;
                                }
                            }
                        }
                    } else {
                        // Disabled states: Bluetooth is switched off at once if no profile is
                        // connected. If a profile is connected, it is switched off only when
                        // force-disable is set.
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothProfileConnected()) {
                                MainActivity.setBluetoothState(false, "Service");
                                playModeSound("disabled");
                            } else if (vehicleForceDisable) {
                                MainActivity.setBluetoothState(false, "Service");
                                playModeSound("disabled");
                            }
                        }
                    }

                    // The app is launched once per run of vehicle detections. The same package is
                    // not started again until lastLaunchedPackage changes.
                    if (vehiclePackage != null) {
                        if (!vehiclePackage.equals(lastLaunchedPackage)) {
                            Intent launchIntent = getApplicationContext()
                                    .getPackageManager().getLaunchIntentForPackage(vehiclePackage);
                            // getLaunchIntentForPackage gives null for a package with no
                            // launchable activity. The package is still recorded below, so it is
                            // not tried again on the next detection.
                            if (launchIntent != null) {
                                getApplicationContext().startActivity(launchIntent);
                            }
                            lastLaunchedPackage = vehiclePackage;
                        }
                    } else {
                        // Clearing it means that a later activity with a package, even the same
                        // one as before, is launched again.
                        lastLaunchedPackage = null;
                    }
                }
            }

            //Walking
            if (walkingEnabled && probableActivity.equals("Walking") && probability >= walkingThreshold) {
                showNotification(getResources().getString(R.string.walking_notification),
                        getResources().getString(R.string.probability) + " " + probability + "%", R.drawable.walking);
                if (!probableActivity.equals(lastActivity) || currentWalkingState != lastWalkingState) {
                    walkingRetryCount = 0;
                    walkingAutoDone = false;
                }
                lastWalkingState = currentWalkingState;
                if (!walkingAutoDone) {
                    if (walkingAutoEnable) {
                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothState(true, "Service");
                            playModeSound("enabled");
                        }
                        if (walkingConnectProfiles) {
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter()
                                    .getBondedDevices();
                            List<DeviceTarget> deviceList = new ArrayList<>();
                            if (pairedDevices != null) {
                                for (BluetoothDevice device : pairedDevices) {
                                    for (BluetoothDeviceSettings deviceToConnect : walkingDevices.values()) {
                                        FileLogger.writeLog("", "Walking device to connect: " + deviceToConnect.getName());
                                        if (deviceToConnect.getAddress().equals(device.getAddress())) {
                                            FileLogger.writeLog("", "Walking device to connect: " + deviceToConnect.getName() + " " + deviceToConnect.getAddress());
                                            deviceList.add(new DeviceTarget(device, deviceToConnect));
                                        }
                                    }
                                }
                            }
                            // Here the sync and sleep run even when the bonded set is null, in
                            // which case an empty list is synced.
                            syncProfiles(deviceList, "Walking");
                            Thread.sleep(1000);
                            // The same fifth-failure switch-off as vehicle, counted with the
                            // walking counter.
                            if (!MainActivity.isBluetoothProfileConnected() && !walkingSkipRetry) {
                                if (walkingRetryCount >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothState(false, "Service");
                                        playModeSound("disabled");
                                    }
                                    walkingAutoDone = true;
                                }
                                walkingRetryCount++;
                            }
                        }
                    } else {
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothProfileConnected()) {
                                MainActivity.setBluetoothState(false, "Service");
                                playModeSound("disabled");
                            } else if (walkingForceDisable) {
                                MainActivity.setBluetoothState(false, "Service");
                                playModeSound("disabled");
                            }
                        }
                    }

                    // Walking app launch, sharing lastLaunchedPackage with the other activities.
                    if (walkingPackage != null) {
                        if (!walkingPackage.equals(lastLaunchedPackage)) {
                            Intent launchIntent = getApplicationContext()
                                    .getPackageManager().getLaunchIntentForPackage(walkingPackage);
                            if (launchIntent != null) {
                                getApplicationContext().startActivity(launchIntent);
                            }
                            lastLaunchedPackage = walkingPackage;
                        }
                    } else {
                        lastLaunchedPackage = null;
                    }
                }
            }
            //Running
            if (runningEnabled && probableActivity.equals("Running") && probability >= runningThreshold) {
                showNotification(getResources().getString(R.string.running_notification),
                        getResources().getString(R.string.probability) + " " + probability + "%", R.drawable.running);
                if (!probableActivity.equals(lastActivity) || currentRunningState != lastRunningState) {
                    runningRetryCount = 0;
                    runningAutoDone = false;
                }
                lastRunningState = currentRunningState;
                if (!runningAutoDone) {
                    if (runningAutoEnable) {
                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothState(true, "Service");
                            playModeSound("enabled");
                        }
                        if (runningConnectProfiles) {
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter()
                                    .getBondedDevices();
                            List<DeviceTarget> deviceList = new ArrayList<>();
                            if (pairedDevices != null) {
                                for (BluetoothDevice device : pairedDevices) {
                                    for (BluetoothDeviceSettings deviceToConnect : runningDevices.values()) {
                                        FileLogger.writeLog("", "Running device to connect: " + deviceToConnect.getName());
                                        if (deviceToConnect.getAddress().equals(device.getAddress())) {
                                            FileLogger.writeLog("", "Running device to connect: " + deviceToConnect.getName() + " " + deviceToConnect.getAddress());
                                            deviceList.add(new DeviceTarget(device, deviceToConnect));
                                        }
                                    }
                                }
                            }
                            // Syncs the running targets, then waits one second before checking the
                            // connection state.
                            syncProfiles(deviceList, "Running");
                            Thread.sleep(1000);
                            // Retry limit for running, reached on the fifth failed check as for
                            // vehicle.
                            if (!MainActivity.isBluetoothProfileConnected() && !runningSkipRetry) {
                                if (runningRetryCount >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothState(false, "Service");
                                        playModeSound("disabled");
                                    }
                                    runningAutoDone = true;
                                }
                                runningRetryCount++;
                            }
                        }
                    } else {
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothProfileConnected()) {
                                MainActivity.setBluetoothState(false, "Service");
                                playModeSound("disabled");
                            } else if (runningForceDisable) {
                                MainActivity.setBluetoothState(false, "Service");
                                playModeSound("disabled");
                            }
                        }
                    }
                    // Running app launch, sharing lastLaunchedPackage with the other activities.
                    if (runningPackage != null) {
                        if (!runningPackage.equals(lastLaunchedPackage)) {
                            Intent launchIntent = getApplicationContext()
                                    .getPackageManager().getLaunchIntentForPackage(runningPackage);
                            if (launchIntent != null) {
                                getApplicationContext().startActivity(launchIntent);
                            }
                            lastLaunchedPackage = runningPackage;
                        }
                    } else {
                        lastLaunchedPackage = null;
                    }
                }
            }
            //Bicycle
            if (bicycleEnabled && probableActivity.equals("Bicycle") && probability >= bicycleThreshold) {
                showNotification(getResources().getString(R.string.bicycle_notification),
                        getResources().getString(R.string.probability) + " " + probability + "%", R.drawable.bike);
                if (!probableActivity.equals(lastActivity) || currentBicycleState != lastBicycleState) {
                    bicycleRetryCount = 0;
                    bicycleAutoDone = false;
                }
                lastBicycleState = currentBicycleState;
                if (!bicycleAutoDone) {
                    if (bicycleAutoEnable) {
                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothState(true, "Service");
                            playModeSound("enabled");
                        }
                        if (bicycleConnectProfiles) {
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter()
                                    .getBondedDevices();
                            List<DeviceTarget> deviceList = new ArrayList<>();
                            if (pairedDevices != null) {
                                for (BluetoothDevice device : pairedDevices) {
                                    for (BluetoothDeviceSettings deviceToConnect : bicycleDevices.values()) {
                                        FileLogger.writeLog("", "Bicycle device to connect: " + deviceToConnect.getName());
                                        if (deviceToConnect.getAddress().equals(device.getAddress())) {
                                            FileLogger.writeLog("", "Bicycle device to connect: " + deviceToConnect.getName() + " " + deviceToConnect.getAddress());
                                            deviceList.add(new DeviceTarget(device, deviceToConnect));
                                        }
                                    }
                                }
                            }
                            // Syncs the bicycle targets, then waits one second before checking the
                            // connection state.
                            syncProfiles(deviceList, "Bicycle");
                            Thread.sleep(1000);
                            // Retry limit for bicycle, reached on the fifth failed check as for
                            // vehicle.
                            if (!MainActivity.isBluetoothProfileConnected() && !bicycleSkipRetry) {
                                if (bicycleRetryCount >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothState(false, "Service");
                                        playModeSound("disabled");
                                    }
                                    bicycleAutoDone = true;
                                }
                                bicycleRetryCount++;
                            }
                        }
                    } else {
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothProfileConnected()) {
                                MainActivity.setBluetoothState(false, "Service");
                                playModeSound("disabled");
                            } else if (bicycleForceDisable) {
                                MainActivity.setBluetoothState(false, "Service");
                                playModeSound("disabled");
                            }
                        }
                    }
                    // Bicycle app launch, sharing lastLaunchedPackage with the other activities.
                    if (bicyclePackage != null) {
                        if (!bicyclePackage.equals(lastLaunchedPackage)) {
                            Intent launchIntent = getApplicationContext()
                                    .getPackageManager().getLaunchIntentForPackage(bicyclePackage);
                            if (launchIntent != null) {
                                getApplicationContext().startActivity(launchIntent);
                            }
                            lastLaunchedPackage = bicyclePackage;
                        }
                    } else {
                        lastLaunchedPackage = null;
                    }
                }
            }
            //Still
            if (stillEnabled && probableActivity.equals("Still") && probability >= stillThreshold) {
                showNotification(getResources().getString(R.string.still_notification),
                        getResources().getString(R.string.probability) + " " + probability + "%", R.drawable.still);
                if (!probableActivity.equals(lastActivity) || currentStillState != lastStillState) {
                    stillRetryCount = 0;
                    stillAutoDone = false;
                }
                lastStillState = currentStillState;
                if (!stillAutoDone) {
                    if (stillAutoEnable) {
                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothState(true, "Service");
                            playModeSound("enabled");
                        }
                        if (stillConnectProfiles) {
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter()
                                    .getBondedDevices();
                            List<DeviceTarget> deviceList = new ArrayList<>();
                            if (pairedDevices != null) {
                                for (BluetoothDevice device : pairedDevices) {
                                    for (BluetoothDeviceSettings deviceToConnect : stillDevices.values()) {
                                        FileLogger.writeLog("", "Still device to connect: " + deviceToConnect.getName());
                                        if (deviceToConnect.getAddress().equals(device.getAddress())) {
                                            FileLogger.writeLog("", "Still device to connect: " + deviceToConnect.getName() + " " + deviceToConnect.getAddress());
                                            deviceList.add(new DeviceTarget(device, deviceToConnect));
                                        }
                                    }
                                }
                            }
                            // Syncs the still targets, then waits one second before checking the
                            // connection state.
                            syncProfiles(deviceList, "Still");
                            Thread.sleep(1000);
                            // Retry limit for still, reached on the fifth failed check as for
                            // vehicle.
                            if (!MainActivity.isBluetoothProfileConnected() && !stillSkipRetry) {
                                if (stillRetryCount >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothState(false, "Service");
                                        playModeSound("disabled");
                                    }
                                    stillAutoDone = true;
                                }
                                stillRetryCount++;
                            }
                        }
                    } else {
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothProfileConnected()) {
                                MainActivity.setBluetoothState(false, "Service");
                                playModeSound("disabled");
                            } else if (stillForceDisable) {
                                MainActivity.setBluetoothState(false, "Service");
                                playModeSound("disabled");
                            }
                        }
                    }
                    // Still app launch, sharing lastLaunchedPackage with the other activities.
                    if (stillPackage != null) {
                        if (!stillPackage.equals(lastLaunchedPackage)) {
                            Intent launchIntent = getApplicationContext()
                                    .getPackageManager().getLaunchIntentForPackage(stillPackage);
                            if (launchIntent != null) {
                                getApplicationContext().startActivity(launchIntent);
                            }
                            lastLaunchedPackage = stillPackage;
                        }
                    } else {
                        lastLaunchedPackage = null;
                    }
                }
            }
            // This is updated even when the activity's block did not act, for example when it is
            // disabled or below threshold. The sequence Vehicle, Tilting, Vehicle keeps
            // lastActivity at Vehicle, so the second Vehicle does not reset its counters.
            if (probableActivity.equals("Vehicle") || probableActivity.equals("Still") || probableActivity.equals("Walking")
                    || probableActivity.equals("Running") || probableActivity.equals("Bicycle")) {
                lastActivity = probableActivity;
            }
        } catch (Exception exc) {
            // The exception is printed and swallowed, so the service goes on to the next result.
            exc.printStackTrace();
        }
    }

    /**
     * Brings the A2DP, headset and health connections in line with the flags of each target. Only
     * entries whose isConfigured() is true are acted on. isA2dpActive() drives A2DP,
     * isHeadsetActive() drives headset and isHealthActive() drives health.
     */
    private void syncProfiles(List<DeviceTarget> deviceList, String activity) {
        // The three profiles are handled independently for each target, in list order, and the
        // tracked device fields carry over between targets and between calls.
        for (DeviceTarget target : deviceList) {
            FileLogger.writeLog("", "device to connect: " + target.getSettings().getName());
            if (target.getSettings().isConfigured()) {
                if (target.getSettings().isA2dpActive()) {
                    FileLogger.writeLog("", "A2DP device to connect: " + target.getSettings().getName());
                    // isA2dpConnected reports whether any device is connected on A2DP, not this
                    // one. The address check is what catches a different device already holding
                    // the profile.
                    if (!isA2dpConnected() || !target.getSettings().getAddress().equals(a2dpAddress)) {
                        // The previously tracked device is disconnected only when the activity
                        // differs from the last sync. lastSyncedActivity is updated after the
                        // loop, so with two A2DP targets on an activity change the second one
                        // disconnects the first.
                        if (a2dpDevice != null && !activity.equals(lastSyncedActivity)) {
                            disconnectA2dp(a2dpDevice);
                            FileLogger.writeLog("", "disconnectA2DPProfile: " + a2dpDevice.getName());
                        }
                        connectA2dp(target.getDevice());
                        FileLogger.writeLog("", "connectA2DPProfile: " + target.getSettings().getName());
                        a2dpAddress = target.getSettings().getAddress();
                        a2dpDevice = target.getDevice();
                    }
                } else {
                    // With A2DP off for this target, the disconnect is requested for this target's
                    // own device, not the tracked one, and the tracking is cleared whichever
                    // device held the profile.
                    if (isA2dpConnected()) {
                        disconnectA2dp(target.getDevice());
                        a2dpAddress = null;
                        a2dpDevice = null;
                    }
                }
                if (target.getSettings().isHeadsetActive()) {
                    FileLogger.writeLog("", "HEADSET device to connect: " + target.getSettings().getName());
                    // The headset rules mirror the A2DP rules above, including the adapter-wide
                    // connection check.
                    if (!isHeadsetConnected() || !target.getSettings().getAddress().equals(headsetAddress)) {
                        if (headsetDevice != null && !activity.equals(lastSyncedActivity)) {
                            disconnectHeadset(headsetDevice);
                            FileLogger.writeLog("", "disconnectHEADSETProfile: " + headsetDevice.getName());
                        }
                        connectHeadset(target.getDevice());
                        FileLogger.writeLog("", "connectHEADSETProfile: " + target.getSettings().getName());
                        headsetAddress = target.getSettings().getAddress();
                        headsetDevice = target.getDevice();
                    }
                } else {
                    // Disconnects this target's device from headset and clears the headset
                    // tracking.
                    if (isHeadsetConnected()) {
                        disconnectHeadset(target.getDevice());
                        headsetAddress = null;
                        headsetDevice = null;
                    }
                }
                if (target.getSettings().isHealthActive()) {
                    FileLogger.writeLog("", "HEALTH device to connect: " + target.getSettings().getName());
                    // The health profile rules mirror the A2DP rules above.
                    if (!isHealthConnected() || !target.getSettings().getAddress().equals(healthAddress)) {
                        if (healthDevice != null && !activity.equals(lastSyncedActivity)) {
                            disconnectHealth(healthDevice);
                            FileLogger.writeLog("", "disconnectHEALTHProfile: " + healthDevice.getName());
                        }
                        connectHealth(target.getDevice());
                        FileLogger.writeLog("", "connectHEALTHProfile: " + target.getSettings().getName());
                        healthAddress = target.getSettings().getAddress();
                        healthDevice = target.getDevice();
                    }
                } else {
                    // Disconnects this target's device from health and clears the health tracking.
                    if (isHealthConnected()) {
                        disconnectHealth(target.getDevice());
                        healthAddress = null;
                        healthDevice = null;
                    }
                }
            }
        }
        // This is set even when the list is empty or no target is configured, so the next call
        // compares against this activity.
        lastSyncedActivity = activity;
    }

    /**
     * Determines if a Bluetooth A2DP profile device is connected
     *
     * @return True if a Bluetooth A2DP profile device is connected
     */
    private boolean isA2dpConnected() {
        // Returns false when there is no adapter or it is off; otherwise it reports whether any
        // device is connected on A2DP.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() &&
                bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothA2dp.STATE_CONNECTED;
    }

    /**
     * Disconnect the service from A2DP profile
     *
     * @param device Bluetooth device for disconnect from A2DP profile service
     */
    private void disconnectA2dp(final BluetoothDevice device) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asynchronous like connectA2dp: the disconnect is requested later in the listener, after
        // this method has returned.
        defaultAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.A2DP) {
                    BluetoothA2dp bluetoothA2dp = (BluetoothA2dp) proxy;
                    try {
                        // disconnect(BluetoothDevice) is reached by reflection in the same way as
                        // connect.
                        java.lang.reflect.Method method = BluetoothA2dp.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
                        method.setAccessible(true);
                        method.invoke(bluetoothA2dp, device);
                    } catch (Exception e) {
                        // A failure is only logged; syncProfiles has already cleared or replaced
                        // its tracked A2DP device.
                        FileLogger.writeLog("", "disconnectA2DPProfile");
                    }
                    defaultAdapter.closeProfileProxy(profile, proxy);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {

            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Determines if a Bluetooth Headset profile device is connected
     *
     * @return True if a Bluetooth Headset profile device is connected
     */
    private boolean isHeadsetConnected() {
        // Same checks as isA2dpConnected, applied to the headset profile.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() &&
                bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    /**
     * Connect the service to Headset profile
     *
     * @param device Bluetooth device for connect to Headset profile service
     */
    private void connectHeadset(final BluetoothDevice device) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asynchronous headset connect, reached by reflection once the proxy arrives.
        defaultAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    final BluetoothHeadset bluetoothHeadset = (BluetoothHeadset) proxy;
                    try {
                        java.lang.reflect.Method method = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);
                        method.setAccessible(true);
                        method.invoke(bluetoothHeadset, device);
                    } catch (Exception e) {
                        // A failure is only logged; syncProfiles records the headset device
                        // regardless.
                        FileLogger.writeLog("", "connectHeadsetProfile");
                    }
                    defaultAdapter.closeProfileProxy(profile, proxy);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {

            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * Determines if a Health profile device is connected
     *
     * @return True if a Health profile device is connected
     */
    private boolean isHealthConnected() {
        // Same checks as isA2dpConnected, applied to the health profile.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() &&
                bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothHealth.STATE_CONNECTED;
    }

    /**
     * Disconnect the service from Headset profile
     *
     * @param device Bluetooth device for disconnect from Headset profile service
     */
    private void disconnectHeadset(final BluetoothDevice device) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asynchronous headset disconnect through a fresh proxy that is closed after use.
        defaultAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    final BluetoothHeadset bluetoothHeadset = (BluetoothHeadset) proxy;
                    try {
                        java.lang.reflect.Method method = BluetoothHeadset.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
                        method.setAccessible(true);
                        method.invoke(bluetoothHeadset, device);
                    } catch (Exception e) {
                        FileLogger.writeLog("", "disconnectHeadsetProfile");
                    }
                    defaultAdapter.closeProfileProxy(profile, proxy);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {

            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * Connect the service to Health profile
     *
     * @param device Bluetooth device for connect to Health profile service
     */
    private void connectHealth(final BluetoothDevice device) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asynchronous health connect through a fresh proxy, with the method reached by
        // reflection.
        defaultAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEALTH) {
                    final BluetoothHealth bluetoothHealth = (BluetoothHealth) proxy;
                    try {
                        java.lang.reflect.Method method = BluetoothHealth.class.getDeclaredMethod("connect", BluetoothDevice.class);
                        method.setAccessible(true);
                        method.invoke(bluetoothHealth, device);
                    } catch (Exception e) {
                        FileLogger.writeLog("", "connectHealthProfile");
                    }
                    defaultAdapter.closeProfileProxy(profile, proxy);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {

            }
        }, BluetoothProfile.HEALTH);
    }

    /**
     * Disconnect the service from Health profile
     *
     * @param device Bluetooth device for disconnect from Health profile service
     */
    private void disconnectHealth(final BluetoothDevice device) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asynchronous health disconnect through a fresh proxy that is closed after use.
        defaultAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEALTH) {
                    final BluetoothHealth bluetoothHealth = (BluetoothHealth) proxy;
                    try {
                        java.lang.reflect.Method method = BluetoothHealth.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
                        method.setAccessible(true);
                        method.invoke(bluetoothHealth, device);
                    } catch (Exception e) {
                        FileLogger.writeLog("", "disconnectHealthProfile");
                    }
                    defaultAdapter.closeProfileProxy(profile, proxy);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {

            }
        }, BluetoothProfile.HEALTH);
    }

    /**
     * The platform calls this once for each delivered intent. IntentService handles them one at a
     * time on its worker thread, so the static state is never updated by two results at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Logged for every intent, including ones without a recognition result.
            FileLogger.writeLog("", "handle");
            // Intents that carry no activity recognition result are ignored apart from the log
            // line above.
            if (ActivityRecognitionResult.hasResult(intent)) {
                // The settings are read fresh for each result, so a change made in the UI applies
                // from the next result on.
                ActivityDatabase database = new ActivityDatabase(this);
                soundMode = database.getEnableSound();
                logLevel = database.getHideLog();
                notificationMode = database.getHideIcon();
                // Keyed by DetectedActivity type constants. Each of the five entries is
                // dereferenced directly, so a missing one throws, and the catch below then skips
                // this result entirely.
                Map<Integer, RecognizedActivity> activitiesRecognized = database.getActivities();
                // With no stored activities, the fields keep their earlier values and the
                // notification and activity handling still run below.
                if (activitiesRecognized == null) {
                    FileLogger.writeLog("", "activitiesRecognized is null");
                } else {
                    //Vehicle
                    vehicleEnabled = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getEnabled() != 0;
                    // Stored as a percentage and compared with the recognition confidence using
                    // >=.
                    vehicleThreshold = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getProbability();
                    // A null package name here means no app is launched for vehicle.
                    vehiclePackage = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getAppInfo().getPackageName();
                    vehicleDevices = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getDevices();
                    // fromCode turns the stored integer into a BluetoothStatus, which then sets
                    // the vehicle flags below. Any flag a branch does not assign keeps its
                    // previous value, so Enabled leaves force-disable and skip-retry as they were.
                    currentVehicleState = BluetoothStatus.fromCode(activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getBluetoothState());
                    if (currentVehicleState == BluetoothStatus.Enabled) {
                        vehicleAutoEnable = true;
                        vehicleConnectProfiles = false;
                    }
                    if (currentVehicleState == BluetoothStatus.DisabledNoForce) {
                        vehicleAutoEnable = false;
                        vehicleConnectProfiles = false;
                        vehicleForceDisable = false;
                    }
                    if (currentVehicleState == BluetoothStatus.DisabledForce) {
                        vehicleAutoEnable = false;
                        vehicleConnectProfiles = false;
                        vehicleForceDisable = true;
                    }
                    if (currentVehicleState == BluetoothStatus.ConnectedNoForce) {
                        vehicleAutoEnable = true;
                        vehicleConnectProfiles = true;
                        vehicleSkipRetry = true;
                    }
                    if (currentVehicleState == BluetoothStatus.ConnectedForce) {
                        vehicleAutoEnable = true;
                        vehicleConnectProfiles = true;
                        vehicleSkipRetry = false;
                    }

                    //Walking
                    walkingEnabled = activitiesRecognized.get(DetectedActivity.WALKING).getEnabled() != 0;
                    // Walking threshold, package, devices and Bluetooth state are loaded the same
                    // way as vehicle.
                    walkingThreshold = activitiesRecognized.get(DetectedActivity.WALKING).getProbability();
                    walkingPackage = activitiesRecognized.get(DetectedActivity.WALKING).getAppInfo().getPackageName();
                    walkingDevices = activitiesRecognized.get(DetectedActivity.WALKING).getDevices();
                    // The same mapping from BluetoothStatus to the walking flags, with unassigned
                    // flags kept as they were.
                    currentWalkingState = BluetoothStatus.fromCode(activitiesRecognized.get(DetectedActivity.WALKING).getBluetoothState());
                    if (currentWalkingState == BluetoothStatus.Enabled) {
                        walkingAutoEnable = true;
                        walkingConnectProfiles = false;
                    }
                    if (currentWalkingState == BluetoothStatus.DisabledNoForce) {
                        walkingAutoEnable = false;
                        walkingConnectProfiles = false;
                        walkingForceDisable = false;
                    }
                    if (currentWalkingState == BluetoothStatus.DisabledForce) {
                        walkingAutoEnable = false;
                        walkingConnectProfiles = false;
                        walkingForceDisable = true;
                    }
                    if (currentWalkingState == BluetoothStatus.ConnectedNoForce) {
                        walkingAutoEnable = true;
                        walkingConnectProfiles = true;
                        walkingSkipRetry = true;
                    }
                    if (currentWalkingState == BluetoothStatus.ConnectedForce) {
                        walkingAutoEnable = true;
                        walkingConnectProfiles = true;
                        walkingSkipRetry = false;
                    }

                    //Running
                    runningEnabled = activitiesRecognized.get(DetectedActivity.RUNNING).getEnabled() != 0;
                    // Running settings are loaded the same way as vehicle.
                    runningThreshold = activitiesRecognized.get(DetectedActivity.RUNNING).getProbability();
                    runningPackage = activitiesRecognized.get(DetectedActivity.RUNNING).getAppInfo().getPackageName();
                    runningDevices = activitiesRecognized.get(DetectedActivity.RUNNING).getDevices();
                    // The same mapping to the running flags, with unassigned flags kept as they
                    // were.
                    currentRunningState = BluetoothStatus.fromCode(activitiesRecognized.get(DetectedActivity.RUNNING).getBluetoothState());
                    if (currentRunningState == BluetoothStatus.Enabled) {
                        runningAutoEnable = true;
                        runningConnectProfiles = false;
                    }
                    if (currentRunningState == BluetoothStatus.DisabledNoForce) {
                        runningAutoEnable = false;
                        runningConnectProfiles = false;
                        runningForceDisable = false;
                    }
                    if (currentRunningState == BluetoothStatus.DisabledForce) {
                        runningAutoEnable = false;
                        runningConnectProfiles = false;
                        runningForceDisable = true;
                    }
                    if (currentRunningState == BluetoothStatus.ConnectedNoForce) {
                        runningAutoEnable = true;
                        runningConnectProfiles = true;
                        runningSkipRetry = true;
                    }
                    if (currentRunningState == BluetoothStatus.ConnectedForce) {
                        runningAutoEnable = true;
                        runningConnectProfiles = true;
                        runningSkipRetry = false;
                    }

                    //Bicycle
                    bicycleEnabled = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getEnabled() != 0;
                    // Bicycle settings are loaded from the ON_BICYCLE entry.
                    bicycleThreshold = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getProbability();
                    bicyclePackage = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getAppInfo().getPackageName();
                    bicycleDevices = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getDevices();
                    // The same mapping to the bicycle flags, with unassigned flags kept as they
                    // were.
                    currentBicycleState = BluetoothStatus.fromCode(activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getBluetoothState());
                    if (currentBicycleState == BluetoothStatus.Enabled) {
                        bicycleAutoEnable = true;
                        bicycleConnectProfiles = false;
                    }
                    if (currentBicycleState == BluetoothStatus.DisabledNoForce) {
                        bicycleAutoEnable = false;
                        bicycleConnectProfiles = false;
                        bicycleForceDisable = false;
                    }
                    if (currentBicycleState == BluetoothStatus.DisabledForce) {
                        bicycleAutoEnable = false;
                        bicycleConnectProfiles = false;
                        bicycleForceDisable = true;
                    }
                    if (currentBicycleState == BluetoothStatus.ConnectedNoForce) {
                        bicycleAutoEnable = true;
                        bicycleConnectProfiles = true;
                        bicycleSkipRetry = true;
                    }
                    if (currentBicycleState == BluetoothStatus.ConnectedForce) {
                        bicycleAutoEnable = true;
                        bicycleConnectProfiles = true;
                        bicycleSkipRetry = false;
                    }

                    //Still
                    stillEnabled = activitiesRecognized.get(DetectedActivity.STILL).getEnabled() != 0;
                    // Still settings are loaded from the STILL entry.
                    stillThreshold = activitiesRecognized.get(DetectedActivity.STILL).getProbability();
                    stillPackage = activitiesRecognized.get(DetectedActivity.STILL).getAppInfo().getPackageName();
                    stillDevices = activitiesRecognized.get(DetectedActivity.STILL).getDevices();
                    // The same mapping to the still flags, with unassigned flags kept as they
                    // were.
                    currentStillState = BluetoothStatus.fromCode(activitiesRecognized.get(DetectedActivity.STILL).getBluetoothState());
                    if (currentStillState == BluetoothStatus.Enabled) {
                        stillAutoEnable = true;
                        stillConnectProfiles = false;
                    }
                    if (currentStillState == BluetoothStatus.DisabledNoForce) {
                        stillAutoEnable = false;
                        stillConnectProfiles = false;
                        stillForceDisable = false;
                    }
                    if (currentStillState == BluetoothStatus.DisabledForce) {
                        stillAutoEnable = false;
                        stillConnectProfiles = false;
                        stillForceDisable = true;
                    }
                    if (currentStillState == BluetoothStatus.ConnectedNoForce) {
                        stillAutoEnable = true;
                        stillConnectProfiles = true;
                        stillSkipRetry = true;
                    }
                    if (currentStillState == BluetoothStatus.ConnectedForce) {
                        stillAutoEnable = true;
                        stillConnectProfiles = true;
                        stillSkipRetry = false;
                    }
                }
                // The generic status is posted first; a qualifying activity then replaces it under
                // the same notification id during handling.
                showNotification(getResources().getString(R.string.app_name),
                        getResources().getString(R.string.blueway_description), R.drawable.blueway_neg);
                // This runs after the fields above are refreshed, because handleDetectedActivities
                // reads them directly.
                handleDetectedActivities(ActivityRecognitionResult.extractResult(intent).getProbableActivities());
            }
        } catch (Exception exc) {
            // The error is printed only; the service stays ready for the next intent.
            exc.printStackTrace();
        }
    }

    /**
     * FileLogger class for save log to a file
     */
    static class FileLogger {
        /**
         * Save message to a file
         *
         * @param sender  Sender function name
         * @param message Text to save
         */
        static void writeLog(String sender, String message) {
            // Only IOException is caught here, so any other failure while logging reaches the
            // caller's own try block.
            try {
                if (logLevel == 0) {
                    // The English weekday name gives seven rotating files, for example
                    // serviceLog_Monday.txt. The same weekday a week later appends to the same
                    // file.
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("EEEE", Locale.ENGLISH);
                    String dayName = sdf.format(new java.util.Date());

                    // The Log folder must already exist: createNewFile makes no directories, and
                    // its IOException is caught below, so nothing is written.
                    File logFile = new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log",
                            "serviceLog_" + dayName + ".txt");
                    Boolean exists = logFile.exists();
                    if (!exists) {
                        // exists becomes true only if the file is now present, so the write is
                        // skipped when it could not be created.
                        exists = logFile.createNewFile();
                    }
                    if (exists) {
                        // Opened in append mode and closed by try-with-resources after each single
                        // line.
                        try (BufferedWriter fWriter = new BufferedWriter(new FileWriter(logFile, true))) {
                            // %1s, %2s and %3s are width-1 string fields filled in order, not
                            // positional indexes. Date.toString() comes first, so a line reads
                            // "<date> []:Vehicle: 80%" when sender is empty.
                            fWriter.write(String.format("%1s [%2s]:%3s\r\n", new Date(), sender, message));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pairs a bonded Bluetooth device with its configured entry
     */
    private class DeviceTarget {
        /**
         * A bonded device as returned by the adapter, used for the proxy connect and disconnect
         * calls.
         */
        private BluetoothDevice device;
        /**
         * The configured entry whose address matched the device; it supplies the profile flags and
         * name that syncProfiles reads.
         */
        private BluetoothDeviceSettings settings;

        /**
         * Constructor
         *
         * @param device   Bonded Bluetooth device
         * @param settings Configured device entry
         */
        DeviceTarget(BluetoothDevice device, BluetoothDeviceSettings settings) {
            this.device = device;
            this.settings = settings;
        }

        /**
         * Return the Bluetooth device
         *
         * @return Bluetooth device
         */
        BluetoothDevice getDevice() {
            return device;
        }

        /**
         * Return the configured device entry
         *
         * @return Configured device entry
         */
        BluetoothDeviceSettings getSettings() {
            return settings;
        }
    }
}
