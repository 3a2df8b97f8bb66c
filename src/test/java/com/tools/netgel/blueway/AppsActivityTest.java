/*
 * Drives the app-picker screen the way a user reaches it. Three launcher apps are installed into
 * the package manager, the main screen opens, and a click on the Vehicle tab's app field starts
 * the picker, whose intent is replayed into a fresh AppsActivity. Each test then works on the
 * picker's list rows, which exist only after populateItems. The selection is read back from the
 * first entry of MainActivity.helper's activity list. The back test checks that the choice reaches
 * the Vehicle tab, which is still open in main.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {

    private Application app;
    private MainActivity main;
    private AppsActivity apps;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Labels are given in mixed case and out of order so that the sort test sees a real
        // reordering. Each package name is the lowercased label, as the tap test's expected
        // package name shows.
        for (String label : new String[]{"beta", "Gamma", "Alpha"}) {
            install(app, "com.example." + label.toLowerCase(), label);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getFragmentManager().findFragmentByTag("Vehicle").getView().findViewById(R.id.appTextView).performClick();
        // The picker is built from the intent that the tab click started, so it gets whatever
        // extras the tab passes.
        apps = Robolectric.buildActivity(AppsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        list = apps.findViewById(R.id.bluetoothPairedDeviceListView);
        // The list fills from a background load, so the test waits until the adapter is set and
        // the progress bar is hidden. populateItems then creates the row views that row() and
        // name() search.
        MainActivityTest.waitFor(() -> list.getAdapter() != null && apps.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        shadowOf(list).populateItems();
    }

    /** Installs an app with a launcher activity. */
    static void install(Application app, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A nonLocalizedLabel supplies the label text without needing a string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The launcher component only has to exist and carry the MAIN/LAUNCHER filter for a query
        // for launcher activities to return this package.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Scans the populated child rows for an exact, case-sensitive label match, and fails the test
     * with the label named when no row matches.
     */
    private View row(String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(name(list.getChildAt(i)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    private static TextView name(View row) {
        return row.findViewById(R.id.textviewAppName);
    }

    /**
     * Reads the package name saved on the first entry of the shared helper's activity list; null
     * means no app is selected.
     */
    private String saved() {
        return MainActivity.helper.getActivities().get(0).getAppInfo().getPackageName();
    }

    @Test
    public void listsTheLauncherAppsSortedByLabel() {
        // The fourth label, BlueWay, is not installed by setUp, so the list also includes a
        // launcher app already in the package manager. Ordering by character code puts every
        // uppercase initial before any lowercase one: A, B, G, then b.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(name(list.getChildAt(i)).getText().toString());
        }
        // Labels compare case-sensitively: capitals first.
        assertEquals(Arrays.asList("Alpha", "BlueWay", "Gamma", "beta"), labels);
    }

    @Test
    public void tapSelectsTheAppAndATapOnTheSelectedOneClearsIt() {
        row("Gamma").findViewById(R.id.linearLayout).performClick();
        assertEquals("com.example.gamma", saved());
        assertEquals("Gamma chosen", ShadowToast.getTextOfLatestToast());
        // The rows are rebuilt before their colors are read, so the check sees the views as bound
        // after the selection changed.
        shadowOf(list).populateItems();
        assertEquals(apps.getResources().getColor(R.color.dark_blue), name(row("Gamma")).getCurrentTextColor());
        assertEquals(apps.getResources().getColor(R.color.dark_grey), name(row("Alpha")).getCurrentTextColor());

        // Tapping the same row again while it is selected clears the choice rather than
        // reselecting it.
        row("Gamma").findViewById(R.id.linearLayout).performClick();
        assertNull(saved());
        assertEquals("Gamma cleared", ShadowToast.getTextOfLatestToast());
        shadowOf(list).populateItems();
        assertEquals(apps.getResources().getColor(R.color.dark_grey), name(row("Gamma")).getCurrentTextColor());
    }

    @Test
    public void backSendsTheAppRefreshToTheTab() {
        row("Alpha").findViewById(R.id.linearLayout).performClick();
        apps.findViewById(R.id.backImageView).performClick();
        // Idling the main looper delivers the refresh that the back press sends, so the tab text
        // is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(apps.isFinishing());
        TextView tabApp = main.getFragmentManager().findFragmentByTag("Vehicle").getView().findViewById(R.id.appTextView);
        assertEquals("Alpha", tabApp.getText().toString());
    }
}
