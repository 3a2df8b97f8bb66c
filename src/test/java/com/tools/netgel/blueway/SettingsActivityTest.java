/*
 * Robolectric tests for the settings screen, the About and web screens it opens, and the app
 * restart it can trigger. setUp builds MainActivity, runs the service that activity started, and
 * only then builds SettingsActivity. Each test drives the screen through check box clicks, taps on
 * spinner dropdown rows and the back key. It then checks the values read back through
 * ActivityDatabase, the dialog, the toasts, the started intents and the status notification.
 * ShadowAlertDialog and WebActivity.pageUrl are static, so values can carry from one step to the
 * next; one test resets the dialog shadow between its rounds.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private ActivityDatabase database;
    /**
     * Kept so the restart and cancel tests can check whether the main screen was finished.
     */
    private MainActivity main;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so the activities find these permissions already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // The tests use this to read back the values that the screens save.
        database = new ActivityDatabase(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service that MainActivity starts loads the settings the screen compares with.
        BlueWayServiceTest.run(shadowOf(main).getNextStartedService());
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Runs every task queued on the main looper, so work posted by a click or a dialog button has
     * run before the asserts.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        // Calls the activity's key handler directly with only a DOWN event, so this tests what
        // onKeyDown does, not the full key dispatch.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the option at the position in the open dropdown of the spinner. */
    private void choose(int spinnerId, int rowId, int position) {
        Spinner spinner = settings.findViewById(spinnerId);
        SpinnerAdapter adapter = spinner.getAdapter();
        // The click goes to the row view that the adapter builds, not to Spinner.setSelection, so
        // the choice takes effect only through whatever listener the adapter put on that row.
        adapter.getDropDownView(position, null, spinner).findViewById(rowId).performClick();
        idle();
    }

    private void clickCheckBox(int id) {
        ((CheckBox) settings.findViewById(id)).performClick();
    }

    @Test
    public void checkBoxesSaveAtOnce() {
        clickCheckBox(R.id.checkBoxDisableAutoStart);
        clickCheckBox(R.id.checkBoxEnableSound);
        clickCheckBox(R.id.checkBoxHideLog);
        // These asserts come before back(), so the clicks themselves must have written the values.
        assertEquals(1, (int) database.getDisableAutoStart());
        assertEquals(0, (int) database.getEnableSound());
        assertEquals(1, (int) database.getHideLog());

        // With only these boxes changed, back finishes the screen at once and shows no restart
        // dialog.
        back();
        assertTrue(settings.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void hideIconSavesAndRemovesOrPostsTheStatusNotification() {
        clickCheckBox(R.id.checkBoxHideIcon);
        assertEquals(1, (int) database.getHideIcon());
        assertNull(BlueWayServiceTest.statusNotification(app));

        // A second click undoes both effects: the flag is stored as 0 again and the notification
        // is posted again.
        clickCheckBox(R.id.checkBoxHideIcon);
        assertEquals(0, (int) database.getHideIcon());
        assertEquals("BlueWay", BlueWayServiceTest.statusNotification(app).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void restartSavesTheLanguageIntervalAndServiceAndRestartsTheApp() {
        // Position 0 of the language list and position 4 of the interval list are the rows that
        // later show up as "de-DE" and 30.
        choose(R.id.spinnerLanguage, R.id.linearLayoutLanguage, 0);
        choose(R.id.spinnerInterval, R.id.linearLayoutInterval, 4);
        clickCheckBox(R.id.checkBoxDisableService);
        back();

        // Any of these three changes makes back show the restart dialog instead of leaving.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restart", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The values are checked only after Restart, and both screens are then finishing.
        assertEquals("de-DE", database.getLanguage());
        assertEquals(30, (int) database.getInterval());
        assertEquals(1, (int) database.getDisableService());
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());

        // The relaunched app speaks German.
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        // The activity is built from the intent that the old main screen started, so it reads the
        // language that was just saved.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        assertEquals("Unbekannt", ((TextView) restarted.findViewById(R.id.activityTextView)).getText().toString());
        View tab = restarted.getFragmentManager().findFragmentByTag("Vehicle").getView();
        assertEquals("Fahrzeug deaktiviert", ((TextView) tab.findViewById(R.id.onOffTextView)).getText().toString());
        // Built fresh rather than from the relaunch, so the German build date comes from the saved
        // language alone.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.textViewBuild)).getText().toString().contains("Februar 2019"));
    }

    @Test
    public void everyOfferedLanguageShowsItsOwnStrings() {
        String[] codes = {"de-DE", "el-GR", "en-GB", "en-US", "es-ES", "it-IT", "pl-PL"};
        String[] unknown = {"Unbekannt", "Άγνωστο", "Unknown", "Unknown", "Desconocido", "Sconosciuto", "Nieznana"};
        for (int i = 0; i < codes.length; i++) {
            // The code is stored before each MainActivity is built, so each new activity reads the
            // language when it is created. Codes and expected words pair by index; for example, i
            // = 1 is "el-GR" with the Greek word. The code is also the assert message, so a
            // failure names the language.
            database.modifyLanguage(codes[i]);
            MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(codes[i], unknown[i], ((TextView) started.findViewById(R.id.activityTextView)).getText().toString());
        }
    }

    @Test
    public void eachChangeMakesBackOfferTheRestartAndCancelLeavesWithoutSaving() {
        // Captured rather than assumed, so the final check holds whatever language setUp left.
        String language = database.getLanguage();
        Runnable[] changes = {
                () -> choose(R.id.spinnerLanguage, R.id.linearLayoutLanguage, 6),
                () -> choose(R.id.spinnerInterval, R.id.linearLayoutInterval, 0),
                () -> clickCheckBox(R.id.checkBoxDisableService),
        };
        for (Runnable change : changes) {
            // A new screen for each change, so each round tests exactly one change.
            settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            change.run();
            back();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The negative button must leave the screen without saving, which the asserts after
            // the loop confirm.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertTrue(settings.isFinishing());
            // Without this, the next round's getLatestAlertDialog could return this round's
            // dialog.
            ShadowAlertDialog.reset();
        }
        assertEquals(language, database.getLanguage());
        // After all three cancelled rounds, the interval, the service flag and the main screen are
        // the same as setUp left them.
        assertEquals(10, (int) database.getInterval());
        assertEquals(0, (int) database.getDisableService());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndTheBuildDate() {
        settings.findViewById(R.id.linearLayoutAbout).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the captured intent, as the system would build it after the click.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version 3.7.2.0", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
        // The pattern accepts day 13 or 14 of February 2019.
        assertTrue(((TextView) about.findViewById(R.id.textViewBuild)).getText().toString().matches("Build 1[34] February 2019"));
    }

    @Test
    public void privacyPolicyRunsTheUrlCheck() throws Exception {
        settings.findViewById(R.id.linearLayoutPrivacyPolicy).performClick();
        // The outcome of the check is seen only as a toast, so the test blocks until some toast
        // text exists.
        MainActivityTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("https://privacy.example/policy/", WebActivity.pageUrl);
        // In this test run the policy page is reported as unavailable.
        assertEquals("The privacy policy is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webShowsThePageUrl() {
        // pageUrl is static and is read when the activity is created, so it must be set before the
        // build.
        WebActivity.pageUrl = "http://127.0.0.1:8/page/";
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // The WebView shadow records the URL it was asked to load, so the address does not need to
        // reach a server.
        assertEquals("http://127.0.0.1:8/page/", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
    }

    private void installViewer(String scheme) {
        // For example, "http" gives the component com.example.http/com.example.http.View.
        ComponentName viewer = new ComponentName("com.example." + scheme, "com.example." + scheme + ".View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // An implicit VIEW intent resolves only to filters with the default category, so the
        // filter needs it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void rateOpensTheStoreOrTheWebPageOrSaysThatNeitherCan() throws Exception {
        // With this on, starting an activity that nothing resolves fails, which is what makes the
        // first click show the toast.
        shadowOf(app).checkActivities(true);
        View rate = settings.findViewById(R.id.linearLayoutRate);

        rate.performClick();
        assertEquals("You don't have any app that can open this link", ShadowToast.getTextOfLatestToast());

        installViewer("http");
        rate.performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.tools.netgel.blueway",
                shadowOf(settings).getNextStartedActivity().getDataString());

        // Both viewers are now installed, and the market link is the one opened.
        installViewer("market");
        rate.performClick();
        assertEquals("market://details?id=com.tools.netgel.blueway", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void mailOpensAChooserForTheAddress() {
        settings.findViewById(R.id.linearLayoutMail).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send mail", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(mail);
        assertEquals("mailto", mail.getScheme());
        // For a mailto URI, the scheme-specific part is the address itself.
        assertEquals("contact@mail.example", mail.getData().getSchemeSpecificPart());
    }
}
