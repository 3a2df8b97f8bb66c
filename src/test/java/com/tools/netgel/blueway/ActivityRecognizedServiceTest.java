/*
 * Runs ActivityRecognizedService end to end under Robolectric. setUp starts BlueWayService so that
 * a recognition result can be delivered through the PendingIntent it registered. The test then
 * builds ActivityRecognizedService with the intent that delivery started and calls onHandleIntent
 * directly. Settings are changed through a second ActivityDatabase on the same application between
 * deliveries. Effects are read from several places: the last refresh broadcast, the status
 * notification, the shadow Bluetooth adapter, the media players and vibrator, started activities
 * and the day's log file. The last activity is remembered across runs, so setUp feeds one Still
 * result before each test.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognizedServiceTest {

    /**
     * Every MediaPlayer the service creates is recorded here through the create listener. sounds()
     * can then tell which ones were started.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Application app;
    private ActivityDatabase database;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // The log directory is created up front so that the service log has somewhere to be
        // written and read back by log().
        new File(Environment.getExternalStorageDirectory(), "BlueWay/Log").mkdirs();
        database = new ActivityDatabase(app);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // A phone whose ringer is audible: Robolectric starts every stream at volume 0.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Every media source reports a 300 ms duration with no preparation delay, so players can
        // prepare and start in the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Starting with "call" true bypasses the disable-auto-start setting. It is this start that
        // registers for activity recognition.
        BlueWayServiceTest.run(new Intent(app, BlueWayService.class).putExtra("call", true));
        // The service remembers the last activity across runs: start every test from Still.
        deliver(new DetectedActivity(DetectedActivity.STILL, 100));
        // This drains any activities the setup runs started, so the tests' getNextStartedActivity
        // checks only see their own.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // Sounds from the setup pass are forgotten, so each test counts only the sounds it causes.
        players.clear();
    }

    /** Delivers a result through the PendingIntent that BlueWayService registered, and runs the service. */
    private void deliver(DetectedActivity... activities) throws Exception {
        // delivery must find a registered receiver, or the assertion fails. The next started
        // service is then the intent the PendingIntent produced. Calling onHandleIntent directly
        // runs the service on the test thread, and idling lets work posted to the main thread
        // finish.
        assertTrue(ActivityRecognition.getClient(app).deliver(new ActivityRecognitionResult(Arrays.asList(activities))));
        Intent intent = shadowOf(app).getNextStartedService();
        ActivityRecognizedService service = Robolectric.buildService(ActivityRecognizedService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastRefresh() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The list is scanned from the end, so the most recent refresh broadcast wins when a test
        // delivers several results.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (MainActivity.refreshAction.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private DetectedActivity detected(int type, int confidence) {
        return new DetectedActivity(type, confidence);
    }

    /** The sounds played so far, by the name of their raw resource. */
    private List<String> sounds() {
        // Only players in the STARTED state count as played sounds. Each URI's last segment must
        // name a raw resource, so the returned names are resource names such as "enabled".
        List<String> sounds = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                String name = player.getSourceUri().getLastPathSegment();
                assertTrue(name, app.getResources().getIdentifier(name, "raw", app.getPackageName()) != 0);
                sounds.add(name);
            }
        }
        return sounds;
    }

    private String log() throws Exception {
        // The file is named after today's weekday in English, for example serviceLog_Monday.txt. A
        // missing file reads as an empty string.
        String day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
        File file = new File(Environment.getExternalStorageDirectory(), "BlueWay/Log/serviceLog_" + day + ".txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private void assertRefresh(String activity, int probability) {
        // The probability is carried as a string extra, so 90 is compared as "90".
        assertEquals(activity, lastRefresh().getStringExtra("act"));
        assertEquals(String.valueOf(probability), lastRefresh().getStringExtra("prob"));
    }

    /** Vehicle on, in the given Bluetooth mode, with the given device configured for call audio. */
    private BluetoothDevice vehicleWithCallAudioDevice(BluetoothStatus mode) {
        // Vehicle is switched on in the given mode, with one bonded device. That device is stored
        // with the second flag (headset) and the last flag (configured) true, the order used by
        // ActivityDatabaseTest.
        database.modifyActivityStatus(DetectedActivity.IN_VEHICLE, true);
        database.modifyBluetoothStatus(DetectedActivity.IN_VEHICLE, mode);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        database.addBluetoothDeviceSettings(DetectedActivity.IN_VEHICLE,
                new BluetoothDeviceSettings(DetectedActivity.IN_VEHICLE, "Car kit", device.getAddress(), false, true, false, true));
        return device;
    }

    @Test
    public void enabledActivityOverItsThresholdCarriesOutItsSettings() throws Exception {
        database.modifyActivityStatus(DetectedActivity.IN_VEHICLE, true);
        AppsActivityTest.install(app, "com.example.drive", "Drive");
        database.modifyApp(DetectedActivity.IN_VEHICLE, "com.example.drive");

        deliver(detected(DetectedActivity.IN_VEHICLE, 90), detected(DetectedActivity.STILL, 10));

        assertRefresh("Vehicle", 90);
        assertEquals("Vehicle detected", BlueWayServiceTest.statusNotification(app).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Probability 90%", BlueWayServiceTest.statusNotification(app).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(adapter.isEnabled());
        assertEquals(Collections.singletonList("enabled"), sounds());
        assertEquals("com.example.drive", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void belowTheThresholdOrDisabledNothingIsCarriedOut() throws Exception {
        AppsActivityTest.install(app, "com.example.ride", "Ride");
        database.modifyApp(DetectedActivity.ON_BICYCLE, "com.example.ride");
        database.modifyActivityStatus(DetectedActivity.ON_BICYCLE, true);
        database.modifyProbabilityValue(DetectedActivity.ON_BICYCLE, 95);
        deliver(detected(DetectedActivity.ON_BICYCLE, 94));
        assertRefresh("Bicycle", 94);

        database.modifyActivityStatus(DetectedActivity.ON_BICYCLE, false);
        deliver(detected(DetectedActivity.ON_BICYCLE, 99));
        assertRefresh("Bicycle", 99);

        assertEquals("BlueWay", BlueWayServiceTest.statusNotification(app).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(adapter.isEnabled());
        assertTrue(sounds().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void picksTheMostProbableActivityReachingWalkingAndRunningOnlyThroughOnFoot() throws Exception {
        deliver(detected(DetectedActivity.IN_VEHICLE, 30), detected(DetectedActivity.ON_FOOT, 60), detected(DetectedActivity.WALKING, 55));
        assertRefresh("Walking", 55);
        deliver(detected(DetectedActivity.IN_VEHICLE, 30), detected(DetectedActivity.ON_FOOT, 60),
                detected(DetectedActivity.WALKING, 20), detected(DetectedActivity.RUNNING, 10));
        assertRefresh("Vehicle", 30);
        deliver(detected(DetectedActivity.ON_FOOT, 70), detected(DetectedActivity.RUNNING, 65), detected(DetectedActivity.WALKING, 65));
        assertRefresh("Running", 65);
        deliver(detected(DetectedActivity.WALKING, 90));
        assertRefresh("Unknown", 0);
        deliver(detected(DetectedActivity.STILL, 40), detected(DetectedActivity.TILTING, 50), detected(DetectedActivity.UNKNOWN, 45));
        assertRefresh("Tilting", 50);
        deliver();
        assertRefresh("Unknown", 0);
    }

    @Test
    public void disabledModesTurnBluetoothOffUnlessAProfileIsConnectedWithoutForce() throws Exception {
        database.modifyActivityStatus(DetectedActivity.ON_BICYCLE, true);
        database.modifyBluetoothStatus(DetectedActivity.ON_BICYCLE, BluetoothStatus.DisabledNoForce);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        deliver(detected(DetectedActivity.ON_BICYCLE, 90));
        assertTrue(adapter.isEnabled());

        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        deliver(detected(DetectedActivity.ON_BICYCLE, 90));
        assertFalse(adapter.isEnabled());
        assertEquals(Collections.singletonList("disabled"), sounds());

        database.modifyBluetoothStatus(DetectedActivity.ON_BICYCLE, BluetoothStatus.DisabledForce);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        deliver(detected(DetectedActivity.ON_BICYCLE, 90));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void connectedModeTurnsBluetoothOnAndConnectsTheConfiguredProfiles() throws Exception {
        BluetoothDevice device = vehicleWithCallAudioDevice(BluetoothStatus.ConnectedNoForce);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        for (int pass = 0; pass < 4; pass++) {
            deliver(detected(DetectedActivity.IN_VEHICLE, 90));
        }

        assertTrue(adapter.isEnabled());
        assertTrue(headset.getConnectedDevices().contains(device));
        assertTrue(log().contains("connectHEADSETProfile: Car kit"));
        assertEquals(Collections.singletonList("enabled"), sounds());
    }

    @Test
    public void connectedForceTurnsBluetoothOffOnTheFailingPassThatFindsTheCountAtThree() throws Exception {
        vehicleWithCallAudioDevice(BluetoothStatus.ConnectedForce);

        for (int pass = 0; pass < 3; pass++) {
            deliver(detected(DetectedActivity.IN_VEHICLE, 90));
            assertTrue(adapter.isEnabled());
        }
        deliver(detected(DetectedActivity.IN_VEHICLE, 90));
        assertFalse(adapter.isEnabled());
        assertEquals(Arrays.asList("enabled", "disabled"), sounds());

        // Done until the activity changes: a further pass leaves Bluetooth off.
        deliver(detected(DetectedActivity.IN_VEHICLE, 90));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void soundFollowsTheRingerModeAndTheSoundSetting() throws Exception {
        database.modifyActivityStatus(DetectedActivity.IN_VEHICLE, true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        deliver(detected(DetectedActivity.IN_VEHICLE, 90));
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        ShadowVibrator.reset();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        shadowOf(adapter).setEnabled(false);
        deliver(detected(DetectedActivity.IN_VEHICLE, 90));

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        database.modifyEnableSound(0);
        shadowOf(adapter).setEnabled(false);
        deliver(detected(DetectedActivity.IN_VEHICLE, 90));

        assertTrue(adapter.isEnabled());
        assertTrue(sounds().isEmpty());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void theConfiguredAppIsLaunchedOnceUntilAnActivityWithoutAppRuns() throws Exception {
        AppsActivityTest.install(app, "com.example.once", "Once");
        database.modifyActivityStatus(DetectedActivity.IN_VEHICLE, true);
        database.modifyApp(DetectedActivity.IN_VEHICLE, "com.example.once");
        database.modifyActivityStatus(DetectedActivity.ON_BICYCLE, true);

        deliver(detected(DetectedActivity.IN_VEHICLE, 90));
        deliver(detected(DetectedActivity.IN_VEHICLE, 90));
        assertEquals("com.example.once", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertNull(shadowOf(app).getNextStartedActivity());

        deliver(detected(DetectedActivity.ON_BICYCLE, 90));
        deliver(detected(DetectedActivity.IN_VEHICLE, 90));
        assertEquals("com.example.once", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void theServiceLogIsWrittenUnlessLogsAreHidden() throws Exception {
        deliver(detected(DetectedActivity.IN_VEHICLE, 61));
        assertTrue(log().contains("Vehicle: 61%"));

        database.modifyHideLog(1);
        deliver(detected(DetectedActivity.IN_VEHICLE, 62));
        assertFalse(log().contains("Vehicle: 62%"));
    }
}
