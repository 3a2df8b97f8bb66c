/*
 * Exercises BlueWayService's handling of a start intent against settings written through
 * ActivityDatabase. Each test writes a setting, runs the service on the test thread through run(),
 * and then inspects the recognition client's static callback intent and interval, and the status
 * notification. The "call" extra distinguishes a start from the app (true) from a boot start
 * (false); the boot test follows the manifest's receiver to produce that intent itself. setUp
 * first removes any requested updates, because the client's state carries over between tests.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlueWayServiceTest {

    private Application app;
    private ActivityDatabase database;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The database wrapper is opened on the same application that the service is built in, so
        // the service reads the settings written here.
        database = new ActivityDatabase(app);
        // The recognition client outlives a test: start each one with no updates requested.
        if (ActivityRecognitionClient.getCallbackIntent() != null) {
            ActivityRecognition.getClient(app).removeActivityUpdates(ActivityRecognitionClient.getCallbackIntent());
        }
    }

    /** Runs the service for an intent, as the platform does for a started IntentService. */
    static BlueWayService run(Intent intent) {
        BlueWayService service = Robolectric.buildService(BlueWayService.class, intent).create().get();
        // onHandleIntent is called directly on the test thread, so the service's work has finished
        // when run() returns. Idling the main looper then runs anything the service posted.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The status notification that the app posts, or null. */
    static Notification statusNotification(Context context) {
        // The notification is looked up by the service's own notification id, so no other
        // notification counts.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(BlueWayService.notificationId);
    }

    @Test
    public void enabledServiceRequestsUpdatesEveryIntervalAndPostsTheStatus() {
        database.modifyInterval(20);
        BlueWayService service = run(new Intent(app, BlueWayService.class).putExtra("call", true));

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The stored interval of 20 is requested as 20000 ms, a factor of 1000.
        assertEquals(20000, ActivityRecognitionClient.getIntervalMillis());
        PendingIntent callback = ActivityRecognitionClient.getCallbackIntent();
        // The callback is identified by the component of the intent wrapped in the PendingIntent,
        // which must be ActivityRecognizedService.
        assertEquals(ActivityRecognizedService.class.getName(), shadowOf(callback).getSavedIntent().getComponent().getClassName());
        assertEquals("Watching your activity", statusNotification(app).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void hiddenIconPostsNoStatusNotification() {
        database.modifyHideIcon(1);
        run(new Intent(app, BlueWayService.class).putExtra("call", true));

        // Hiding the icon removes only the status notification; updates are still requested.
        assertNotNull(ActivityRecognitionClient.getCallbackIntent());
        assertNull(statusNotification(app));
    }

    @Test
    public void disabledServiceRemovesTheUpdates() {
        // The first run requests updates, so the second run, with the service disabled, has
        // something to remove.
        run(new Intent(app, BlueWayService.class).putExtra("call", true));
        database.modifyDisableService(1);
        run(new Intent(app, BlueWayService.class).putExtra("call", true));

        assertNull(ActivityRecognitionClient.getCallbackIntent());
    }

    @Test
    public void bootStartsTheServiceWithCallFalse() throws Exception {
        // Delivered as the platform does, to the receiver that the manifest declares for it.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        // Exactly one manifest receiver must answer BOOT_COMPLETED. It is created by its class
        // name and given the broadcast directly.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, boot);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BlueWayService.class.getName(), started.getComponent().getClassName());
        // The default of true makes a missing extra fail this check, so the boot path must set
        // call to false explicitly.
        assertFalse(started.getBooleanExtra("call", true));
        run(started);
        assertNotNull(ActivityRecognitionClient.getCallbackIntent());
    }

    @Test
    public void bootStartDoesNothingWhileAutoStartIsDisabled() {
        database.modifyDisableAutoStart(1);
        // A call of false is how the boot path starts the service, so this is the start that the
        // auto-start setting governs.
        run(new Intent(app, BlueWayService.class).putExtra("call", false));

        assertNull(ActivityRecognitionClient.getCallbackIntent());
        assertNull(statusNotification(app));
    }
}
