/*
 * Tests the main screen's start state, its handling of the refresh and restart broadcasts,
 * receiver clean-up on destroy, the double-back exit window, and the menu's settings and help
 * items. setUp builds a fully set-up MainActivity and keeps its controller so that a test can
 * destroy it. Broadcasts and background results reach the screen only through the main looper, so
 * the helpers idle it, and waitFor polls it for work done on other threads. AppsActivityTest also
 * uses waitFor.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Normal permissions, granted at install on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper until the condition holds, for work posted from background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1500 times with a 20 ms sleep each, about 30 seconds in total, and idles
        // the looper each time so that posted results run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int gauge() {
        // The gauge value is the ArcProgressBar's progress.
        return ((ArcProgressBar) activity.findViewById(R.id.mainProgressBar)).getProgress();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.activityTextView)).getText().toString();
    }

    private int icon() {
        // Identifies the shown icon by the resource id it was created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.activityImageView)).getDrawable()).getCreatedFromResId();
    }

    private void refresh(String activityName, String probability) {
        // The probability travels as a string extra and the gauge shows it as a number; for
        // example, "40" becomes 40.
        activity.sendBroadcast(new Intent(MainActivity.refreshAction).putExtra("act", activityName).putExtra("prob", probability));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void chooseMenuItem(int id) {
        activity.findViewById(R.id.menuImageView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is invoked directly with the item found by id, which runs the
        // same handling as a tap on that item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    @Test
    public void startShowsUnknownAtZeroWithFiveTabsAndStartsTheService() {
        assertEquals(0, gauge());
        assertEquals("Unknown", label());
        assertEquals(R.drawable.unknown, icon());

        FragmentTabHost tabHost = activity.findViewById(R.id.tabHost);
        for (String tag : new String[]{"Vehicle", "Still", "Walking", "Running", "Bicycle"}) {
            assertNotNull(tag, shadowOf(tabHost).getSpecByTag(tag));
        }
        assertEquals("Vehicle", tabHost.getCurrentTabTag());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("Vehicle").getView());

        // Starting the screen also creates the BlueWay/Log directory on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "BlueWay/Log").isDirectory());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BlueWayService.class.getName(), service.getComponent().getClassName());
        // The default of false makes a missing extra fail this check, so the screen must start the
        // service with call set to true.
        assertTrue(service.getBooleanExtra("call", false));
    }

    @Test
    public void refreshBroadcastSetsGaugeLabelAndIcon() {
        String[] names = {"Vehicle", "Walking", "Running", "Bicycle", "Still", "Tilting", "Unknown"};
        int[] icons = {R.drawable.vehicle, R.drawable.walking, R.drawable.running, R.drawable.bike,
                R.drawable.still, R.drawable.tilting, R.drawable.unknown};
        for (int i = 0; i < names.length; i++) {
            // Probabilities 40 to 46 differ at each step, so every gauge check sees a new value.
            refresh(names[i], String.valueOf(40 + i));
            assertEquals(40 + i, gauge());
            assertEquals(names[i], label());
            assertEquals(icons[i], icon());
        }
    }

    @Test
    public void refreshWithAnUnknownNameChangesOnlyTheGauge() {
        refresh("Walking", "80");
        // An unrecognised name still sets the gauge to 55, while the label and icon stay on
        // Walking.
        refresh("Jumping", "55");
        assertEquals(55, gauge());
        assertEquals("Walking", label());
        assertEquals(R.drawable.walking, icon());
    }

    @Test
    public void restartBroadcastFinishesAndRelaunchesTheApp() {
        activity.sendBroadcast(new Intent(MainActivity.restartAction));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be among the flags of the relaunch intent.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void destroyingTheScreenUnregistersTheReceiversOfTheScreenAndItsTabs() {
        controller.destroy();

        // Covers the screen's own two actions and the two actions its tab fragments listen for.
        for (String action : new String[]{MainActivity.refreshAction, MainActivity.restartAction,
                ActivityFragment.REFRESH_ACTIVITY_ACTION, ActivityFragment.REFRESH_APP_ACTIVITY_ACTION}) {
            assertFalse(action, shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(action)));
        }
    }

    @Test
    public void backOnceShowsTheToastAndAgainWithinTheWindowFinishes() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back is consumed, returning true, and only shows the toast.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // 300 ms is inside the exit window, so the second Back finishes the screen.
        Thread.sleep(300);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheWindowHasClosedOnlyShowsTheToastAgain() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // 5500 ms is past the window, so the next Back starts over. Resetting the toasts makes the
        // following check see a newly shown toast.
        Thread.sleep(5500);
        ShadowToast.reset();

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSettingsOpensSettings() {
        chooseMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuHelpWithTheHelpPageUnreachableShowsTheNoHelpToast() throws Exception {
        chooseMenuItem(R.id.help);
        // The reachability check runs off the main thread, so the test waits for its toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The help address is set on WebActivity before the check; here the address cannot be
        // reached, so no activity starts.
        assertEquals("https://helpsite.example/en/", WebActivity.pageUrl);
        assertEquals("Help is not available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void helpCheckOpensWebActivityForAReachablePageAndNotForA404() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /help/ answers 200; every other path gets 404. A length of -1 sends no body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/help/") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        try {
            String page = "http://127.0.0.1:" + server.getAddress().getPort();
            activity.new UrlCheckTask(page + "/help/", true).execute();
            // peek leaves the started intent in place so that getNextStartedActivity can consume
            // it. After that, the later null check sees only what the 404 check started.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            activity.new UrlCheckTask(page + "/missing/", true).execute();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Help is not available", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // The server is stopped with no delay, even when an assertion fails.
            server.stop(0);
        }
    }
}
