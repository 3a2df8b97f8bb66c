/*
 * Launches the app through the launch intent named in its manifest, runs the service that the
 * launch started once by hand, and prints the state of the main screen. The printout also shows
 * which tabs exist and the activity-recognition request that the stub client recorded.
 */
package com.tools.netgel.blueway;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts BlueWay in Robolectric, its host, and prints what the main screen shows. Run by the
 * README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Normal permissions, granted at install on a phone.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the package's launch intent, so the run follows the
        // manifest; the unchecked cast is what the suppression covers.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        Intent serviceIntent = shadowOf(app).getNextStartedService();
        BlueWayService service = Robolectric.buildService(BlueWayService.class, serviceIntent).create().get();
        // onHandleIntent is called directly on this thread, so the service's work is finished
        // before anything is printed.
        service.onHandleIntent(serviceIntent);

        FragmentTabHost tabHost = activity.findViewById(R.id.tabHost);
        StringBuilder tabs = new StringBuilder();
        for (String tag : new String[]{"Vehicle", "Still", "Walking", "Running", "Bicycle"}) {
            // Only the tags that exist are listed, joined by ", "; for example, Vehicle and Still
            // give "Vehicle, Still".
            if (shadowOf(tabHost).getSpecByTag(tag) != null) {
                tabs.append(tabs.length() == 0 ? "" : ", ").append(tag);
            }
        }
        System.out.println("BlueWay main screen (" + launcher.getSimpleName() + ")");
        System.out.println("  activity: " + ((TextView) activity.findViewById(R.id.activityTextView)).getText());
        System.out.println("  gauge:    " + ((ArcProgressBar) activity.findViewById(R.id.mainProgressBar)).getProgress() + "%");
        System.out.println("  tabs:     " + tabs + " (showing " + tabHost.getCurrentTabTag() + ")");
        // The "call" extra is reported as false when the intent does not carry it.
        System.out.println("  service:  " + serviceIntent.getComponent().getShortClassName() + ", call=" + serviceIntent.getBooleanExtra("call", false));
        // The interval is divided as a long, so 10000 ms prints 10 s and 1500 ms prints 1 s.
        System.out.println("  activity updates requested: " + (ActivityRecognitionClient.getCallbackIntent() != null)
                + ", every " + ActivityRecognitionClient.getIntervalMillis() / 1000 + " s");
    }
}
