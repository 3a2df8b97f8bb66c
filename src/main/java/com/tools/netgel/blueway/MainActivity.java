/*
 * Drives the main screen: it shows the latest recognized activity with its probability on an arc
 * gauge, hosts one tab per activity kind, and starts the background service. Updates arrive as
 * broadcasts; a receiver registered in onCreate and unregistered in onDestroy turns a refresh
 * broadcast into label, icon and gauge changes, and a restart broadcast into finishing and
 * relaunching the app. Static helpers read or switch the default Bluetooth adapter without needing
 * an activity instance. Back must be pressed twice to exit, and the second press counts only while
 * a short-lived timer thread holds the shared exitPending flag true.
 */
package com.tools.netgel.blueway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity
{

    /**
     * Action of the broadcast carrying a new recognition; MainReceiver reads its "act" and "prob"
     * string extras.
     */
    public static String refreshAction = "com.tools.netgel.blueway.ACTION_REFRESH_MAIN";
    /**
     * Action on which MainReceiver calls restartApp.
     */
    public static String restartAction = "com.tools.netgel.blueway.ACTION_RESTART_APP";
    // Held only by apps signed as this one (see the manifest): the app's receivers take broadcasts
    // only from senders that hold it.
    public static String broadcastPermission = "com.tools.netgel.blueway.permission.BROADCAST";

    /**
     * Loaded from the database helper in onCreate and reloaded on every tab change; a null result
     * is only logged, so readers must allow for null.
     */
    public Map<Integer,RecognizedActivity> activitiesRecognized;

    /**
     * Gauge whose progress is the "prob" extra parsed as an integer, starting at 0.
     */
    private ArcProgressBar progressBar;
    private ImageView activityIcon;
    private TextView activityLabel;

    /**
     * Toast from the latest first back press; the second press cancels it before finishing.
     */
    private Toast toast;
    /**
     * Volatile because ExitTimerThread writes it while onKeyDown reads it on the UI thread.
     */
    private volatile boolean exitPending = false;
    private MainReceiver mainReceiver;

    // Keeps the "press again to exit" window open for a few seconds after the first back press
    private class ExitTimerThread extends Thread
    {

        ExitTimerThread()
        {
        }

        @Override
        public void run()
        {

            try
            {

                for (int i = 0; i <= 3; i++)
                {

                    exitPending = true;

                    try
                    {

                        // An interrupted sleep is only printed and the loop goes on, so an
                        // interrupt shortens that pass but does not end the window.
                        sleep(1000);

                    } catch (InterruptedException e)
                    {

                        e.printStackTrace();

                    }

                }

                exitPending = false;

            } catch (Exception e)
            {

                e.printStackTrace();
                ActivityLogger.log("MainActivity.Back.run", e.getMessage());

            }

        }

    }

    /**
     * Handles both actions in one receiver. When registered with a null handler, as in onCreate,
     * onReceive runs on the main thread, and runOnUiThread then runs the update at once.
     */
    private class MainReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            try
            {

                // The constant is the receiver of equals, so a broadcast without an action is not
                // a refresh.
                if (refreshAction.equals(intent.getAction()))
                {

                    final String activityName = intent.getStringExtra("act");
                    final String probability = intent.getStringExtra("prob");

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            // The probability arrives as text, e.g. "85" sets the gauge to 85.
                            progressBar.setProgress(Integer.valueOf(probability));

                            // Each known name sets its own string and drawable; a name matching
                            // none of these checks leaves the label and icon as they were, while
                            // the gauge above has still been updated.
                            if (activityName.equals("Unknown"))
                            {
                                activityLabel.setText(getResources().getString(R.string.unknown));
                                activityIcon.setImageResource(R.drawable.unknown);
                            }
                            if (activityName.equals("Vehicle"))
                            {
                                activityLabel.setText(getResources().getString(R.string.vehicle));
                                activityIcon.setImageResource(R.drawable.vehicle);
                            }
                            if (activityName.equals("Walking"))
                            {
                                activityLabel.setText(getResources().getString(R.string.walking));
                                activityIcon.setImageResource(R.drawable.walking);
                            }
                            if (activityName.equals("Running"))
                            {
                                activityLabel.setText(getResources().getString(R.string.running));
                                activityIcon.setImageResource(R.drawable.running);
                            }
                            if (activityName.equals("Bicycle"))
                            {
                                activityLabel.setText(getResources().getString(R.string.bicycle));
                                activityIcon.setImageResource(R.drawable.bike);
                            }
                            if (activityName.equals("Still"))
                            {
                                activityLabel.setText(getResources().getString(R.string.still));
                                activityIcon.setImageResource(R.drawable.still);
                            }
                            if (activityName.equals("Tilting"))
                            {
                                activityLabel.setText(getResources().getString(R.string.tilting));
                                activityIcon.setImageResource(R.drawable.tilting);
                            }

                        }

                    });

                }

                // An intent carries a single action, so at most one of the two branches applies.
                // Restart finishes this activity and relaunches it.
                if (intent.getAction().equals(restartAction))
                    restartApp();

            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Multiplies the dp value by the display density, e.g. 5 dp on a 2.0 density screen gives 10
     * px; the result is a float and callers cast it to int.
     */
    public static float dpToPx(Context context, float valueInDp)
    {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);

    }

    /**
     * Requests a change only when the wanted state differs from the current one, and does nothing
     * if the device has no adapter. enable and disable report whether the request was accepted,
     * not the final state, so the logged text follows that boolean. source picks the logger:
     * "Activity" or "Service"; any other value still switches Bluetooth but logs nothing. source
     * must be non-null whenever a change is requested.
     */
    public static void setBluetoothState(boolean enable, String source)
    {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean result;

        if (bluetoothAdapter != null)
        {

            boolean isEnabled = bluetoothAdapter.isEnabled();

            if (enable && !isEnabled)
            {

                result = bluetoothAdapter.enable();

                if (source.equals("Activity"))
                {

                    if (result)
                        ActivityLogger.log("MainActivity.setBluetooth enable", "Bluetooth enabled");
                    else
                        ActivityLogger.log("MainActivity.setBluetooth enable", "Bluetooth disabled");

                }
                else if (source.equals("Service"))
                {

                    if (result)
                        ActivityRecognizedService.FileLogger.writeLog("MainActivity.setBluetooth enable", "Bluetooth enabled");
                    else
                        ActivityRecognizedService.FileLogger.writeLog("MainActivity.setBluetooth enable", "Bluetooth disabled");

                }

            }
            else if (!enable && isEnabled)
            {

                result = bluetoothAdapter.disable();

                if (source.equals("Activity"))
                {

                    if (result)
                        ActivityLogger.log("MainActivity.setBluetooth disable", "Bluetooth disabled");
                    else
                        ActivityLogger.log("MainActivity.setBluetooth disable", "Bluetooth enabled");

                }
                else if (source.equals("Service"))
                {

                    if (result)
                        ActivityRecognizedService.FileLogger.writeLog("MainActivity.setBluetooth disable", "Bluetooth disabled");
                    else
                        ActivityRecognizedService.FileLogger.writeLog("MainActivity.setBluetooth disable", "Bluetooth enabled");

                }

            }
        }
    }

    /**
     * A missing adapter counts as disabled.
     */
    public static boolean isBluetoothEnabled()
    {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null)
            return bluetoothAdapter.isEnabled();
        else
            return false;
    }

    /**
     * True when any of the A2DP, HEADSET or HEALTH profiles reports STATE_CONNECTED. A missing or
     * disabled adapter gives false without querying the profiles.
     */
    public static boolean isBluetoothProfileConnected()
    {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter!= null && adapter.isEnabled())
            return (adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothAdapter.STATE_CONNECTED) || (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothAdapter.STATE_CONNECTED) || (adapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothAdapter.STATE_CONNECTED);
        else
            return false;
    }

    /**
     * Finishes this instance, then starts the package's launch intent with CLEAR_TOP so it comes
     * back as a fresh task top. If the package has no launch intent, the activity only finishes.
     */
    private void restartApp()
    {

        finish();
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );

        if(intent != null)
        {

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Names the phase reached so far; any exception below is logged with it appended. For
        // example, a failure while building tabs logs the message followed by " : load Bicycle".
        // Registering the receiver and starting the service still report "load activity log".
        String step = "";

        setContentView(R.layout.activity_main);

        // Status bar colouring needs API 21 or later; older versions keep the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }

        try
        {

            // helper, language, currentLocale and logLevel are not declared here and are inherited
            // from BaseActivity.
            helper = new ActivityDatabase(this);

            step = "load activity Recognized object";

            activitiesRecognized = helper.getActivities();

            if (null == activitiesRecognized)
                ActivityLogger.log("MainActivity.OnCreate", "activitiesRecognized is null");

            step = "load app language";

            language = helper.getLanguage();

            step = "load local language";

            currentLocale = parseLocale(language);

            step = "load activity log";

            logLevel = helper.getHideLog();

            setLanguage(language);

            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(refreshAction);
            intentFilter.addAction(restartAction);

            // The receiver is registered here, so refresh and restart broadcasts reach this
            // activity only after onCreate gets this far, and only from this app.
            mainReceiver = new MainActivity.MainReceiver();
            // registerReceiver with the permission string limits senders to holders of
            // broadcastPermission; the null scheduler delivers on the main thread.
            registerReceiver(mainReceiver, intentFilter, broadcastPermission, null);

            Intent intent = new Intent(MainActivity.this, BlueWayService.class);

            // The boolean "call" extra is passed to BlueWayService.
            intent.putExtra("call", true);

            // From API 26 a background start must go through startForegroundService, and the
            // platform then requires the service to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);

            step = "create BlueWay folder";

            // Log folder under the external storage root; mkdirs also creates the parent BlueWay
            // folder, and its result is not checked.
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log");

            if (!file.exists())
                file.mkdirs();

            step = "load Arc Progress Bar";

            progressBar = findViewById(R.id.mainProgressBar);

            // Stroke and text sizes are given in dp and sp and converted so they scale with
            // density and font settings.
            progressBar.setStrokeWidth(dpToPx(this, 5f));
            progressBar.setProgress(0);
            progressBar.setSuffixTextSize(ArcProgressBar.spToPx(this.getResources(), 10f));
            progressBar.setTextColor(getResources().getColor(R.color.white));
            progressBar.setTextSize(ArcProgressBar.spToPx(this.getResources(), 26f));

            activityLabel = findViewById(R.id.activityTextView);

            activityLabel.setText(getResources().getString(R.string.unknown));

            activityIcon = findViewById(R.id.activityImageView);

            activityIcon.setImageResource(R.drawable.unknown);

            TextView probabilityLabel = findViewById(R.id.probabilityTextView);

            probabilityLabel.setText(getResources().getString(R.string.probability));

            step = "load TabHost";

            final FragmentTabHost tabHost = findViewById(R.id.tabHost);

            // setup must run before any addTab; tab fragments are placed in
            // android.R.id.tabcontent.
            tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

            Bundle bundle;

            step = "load Vehicle";

            // Each tab gets its own Bundle whose "activityRecognized" value names the activity
            // kind for its ActivityFragment. Tabs are added in order: Vehicle 0, Still 1, Walking
            // 2, Running 3, Bicycle 4. Unknown and Tilting, which the receiver can display, have
            // no tab.
            bundle = new Bundle();
            bundle.putString("activityRecognized", "Vehicle");

            // Empty title, so the indicator shows only the icon.
            tabHost.addTab(tabHost.newTabSpec("Vehicle").setIndicator("", ResourcesCompat.getDrawable(this.getResources(), R.drawable.vehicle, null)), ActivityFragment.class, bundle);

            step = "load Still";

            bundle = new Bundle();
            bundle.putString("activityRecognized", "Still");

            tabHost.addTab(tabHost.newTabSpec("Still").setIndicator("", ResourcesCompat.getDrawable(this.getResources(), R.drawable.still, null)), ActivityFragment.class, bundle);

            step = "load Walking";

            bundle = new Bundle();
            bundle.putString("activityRecognized", "Walking");

            tabHost.addTab(tabHost.newTabSpec("Walking").setIndicator("", ResourcesCompat.getDrawable(this.getResources(), R.drawable.walking, null)), ActivityFragment.class, bundle);

            step = "load Running";

            bundle = new Bundle();
            bundle.putString("activityRecognized", "Running");

            tabHost.addTab(tabHost.newTabSpec("Running").setIndicator("", ResourcesCompat.getDrawable(this.getResources(), R.drawable.running, null)), ActivityFragment.class, bundle);

            step = "load Bicycle";

            bundle = new Bundle();
            bundle.putString("activityRecognized", "Bicycle");

            tabHost.addTab(tabHost.newTabSpec("Bicycle").setIndicator("", ResourcesCompat.getDrawable(this.getResources(), R.drawable.bike, null)), ActivityFragment.class, bundle);

            final TabWidget tabWidget = tabHost.getTabWidget();

            tabWidget.setDividerDrawable(null);

            // Fires only on a change, so the initial tint is applied separately in the loop below.
            // Tints the current tab's icon white and every other one translucent dark blue, then
            // reloads activitiesRecognized from the database.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
            {

                @Override
                public void onTabChanged(String tabId)
                {
                    for( int i = 0; i < tabWidget.getChildCount(); i++)
                    {

                        ImageView iv = tabWidget.getChildAt(i).findViewById(android.R.id.icon);

                        if( i == tabHost.getCurrentTab() )
                            iv.setColorFilter(getResources().getColor(R.color.white));
                        else
                            iv.setColorFilter(getResources().getColor(R.color.dark_blue_transparent));

                    }

                    activitiesRecognized = helper.getActivities();

                    if (null == activitiesRecognized)
                        ActivityLogger.log("MainActivity.OnCreate", "activitiesRecognized is null");

                }

            });

            // One-time styling after all tabs exist. Each tab is 38 dp tall, and width
            // MATCH_PARENT with weight 1 lets the five tabs share the row equally. Each icon is 30
            // dp square with a 5 dp top margin.
            for (int i = 0; i < tabWidget.getChildCount(); i++)
            {

                View v = tabWidget.getChildAt(i);

                int height = (int) dpToPx(this, 38f);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height, 1);

                v.setLayoutParams(lp);

                ImageView iv = v.findViewById(android.R.id.icon);

                int dimension = (int) dpToPx(this, 30f);
                int top = (int) dpToPx(this, 5f);

                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(dimension, dimension);
                imageViewParams.setMargins(0, top, 0, 0);

                iv.setLayoutParams(imageViewParams);

                // Same tinting rule as the tab listener, applied to the tab that is current at
                // creation.
                if(i == tabHost.getCurrentTab())
                    iv.setColorFilter(getResources().getColor(R.color.white));
                else
                    iv.setColorFilter(getResources().getColor(R.color.dark_blue_transparent));

                v.setBackgroundColor(getResources().getColor(R.color.dark_blue));

            }

            final ImageView menuButton = findViewById(R.id.menuImageView);

            menuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // A new popup anchored to the menu icon is built on every click.
                    PopupMenu popupMenu = new PopupMenu(MainActivity.this, menuButton);
                    popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {

                            switch (item.getItemId())
                            {

                                case R.id.settings:

                                    Intent intent = new Intent(MainActivity.this.getBaseContext(), SettingsActivity.class);
                                    startActivity(intent);

                                    break;

                                case R.id.help:

                                    // "it-IT" selects the Italian help page and any other language
                                    // the English one. The choice is stored in the static
                                    // WebActivity.pageUrl before the check task starts.
                                    if (language.equals("it-IT"))
                                        WebActivity.pageUrl = "https://helpsite.example/it/";
                                    else
                                        WebActivity.pageUrl = "https://helpsite.example/en/";

                                    MainActivity.UrlCheckTask mUrlCheckTask = MainActivity.this.new UrlCheckTask(WebActivity.pageUrl, true);

                                    // A new pool is built for each help click, with 60 core
                                    // threads, a maximum of 80, and a queue of 80. Shut down
                                    // once the check is handed to it, so its thread then ends.
                                    LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(80);
                                    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue);

                                    mUrlCheckTask.executeOnExecutor(threadPool);
                                    threadPool.shutdown();


                                    break;

                            }

                            // Every click counts as handled, including ids not matched by the
                            // switch.
                            return true;
                        }

                    });

                    popupMenu.show();

                }

            });

            findBluetoothDeviceProfiles();

            findBluetoothDeviceProfiles();

        } catch (Exception e)
        {

            // Any failing step skips all steps after it, so later views, tabs or the menu listener
            // may stay unset while the activity remains open.
            e.printStackTrace();
            ActivityLogger.log("MainActivity.OnCreate", e.getMessage() + " : " + step);

        }

    }

    /**
     * Back is consumed: the first press shows a toast and starts a timer thread, and a press while
     * exitPending is true cancels the toast and finishes. Each first press starts its own thread.
     * The menu key is swallowed with no action, and every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        switch (keyCode)
        {

            case KeyEvent.KEYCODE_BACK:

                if (exitPending)
                {

                    toast.cancel();
                    finish();

                }
                else
                {

                    toast = Toast.makeText(this, getResources().getString(R.string.press_again_exit), Toast.LENGTH_LONG);

                    toast.show();

                    new ExitTimerThread().start();

                }

                break;

            case KeyEvent.KEYCODE_MENU:

                break;

            default:

                return super.onKeyDown(keyCode, event);

        }

        return true;
    }

    @Override
    protected void onDestroy()
    {

        super.onDestroy();

        // mainReceiver stays null if onCreate failed before registering it, and unregistering is
        // then skipped.
        if (mainReceiver != null)
            unregisterReceiver(mainReceiver);

    }

}
