/*
 * Base class for the app's activities. It switches the UI locale from a tag like "en-US", shows
 * short toasts, collects device addresses per Bluetooth profile into static lists, checks a web
 * address off the UI thread before opening WebActivity, and appends errors to a per-weekday log
 * file. The static fields belong to the class, so every subclass instance shares the same lists
 * and the same logLevel. The profile callbacks fill the Bluetooth lists asynchronously, after
 * findBluetoothDeviceProfiles has returned.
 */
package com.tools.netgel.blueway;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class BaseActivity extends FragmentActivity {

    public static String language;
    public static Locale currentLocale;

    static {
        logLevel = 0;
    }

    public static ActivityDatabase helper;
    public static Integer logLevel;

    /**
     * Addresses found through both the A2DP and the GATT proxies are added here. Each scan appends
     * entries, and this class never removes them.
     */
    protected static List<String> connectedAddresses = new ArrayList<>();
    protected static List<String> headsetAddresses = new ArrayList<>();
    protected static List<String> healthAddresses = new ArrayList<>();

    /**
     * The tag is split on '-'. "it-IT" gives language it and country IT, while "it" or a
     * three-part tag such as "zh-Hant-TW" is passed whole as the language. The locale is written
     * into the Resources configuration, so strings loaded afterwards use it. A null tag leaves it
     * unchanged, and any exception is printed and logged.
     */
    protected void setLanguage(String lang)
    {
        try {
            if (lang != null) {
                String[] tokens = lang.split("-");
                Locale selectedLocale;
                if (tokens.length == 2) {
                    selectedLocale = new Locale(tokens[0], tokens[1]);
                } else {
                    selectedLocale = new Locale(lang);
                }
                Resources res = getResources();
                DisplayMetrics displayMetrics = res.getDisplayMetrics();
                Configuration configuration = res.getConfiguration();
                configuration.locale = selectedLocale;
                res.updateConfiguration(configuration, displayMetrics);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            ActivityLogger.log("BlueWayActivity.fillLanguage", e.getMessage());
        }
    }

    /**
     * Uses the same split rule as setLanguage but only builds the Locale, without touching
     * resources. It returns null when lang is null.
     */
    protected Locale parseLocale(String lang)
    {
        Locale selectedLocale = null;
        if (lang != null) {
            String[] tokens = lang.split("-");
            if (tokens.length == 2) {
                selectedLocale = new Locale(tokens[0], tokens[1]);
            } else {
                selectedLocale = new Locale(lang);
            }
        }
        return selectedLocale;
    }

    protected void showToast(String s){
        Toast.makeText(getApplicationContext(),s, Toast.LENGTH_SHORT).show();
    }

    protected void findBluetoothDeviceProfiles()
    {
        try {
            // All four connection states are listed, so each proxy returns every device it knows
            // in any of them, not only connected ones.
            final int[] sts = {BluetoothProfile.STATE_DISCONNECTING, BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING};
            // getDefaultAdapter returns null on hardware without Bluetooth. The resulting
            // NullPointerException is caught below and logged.
            final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            //get type of connected bluetooth devices
            // A2DP
            btAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // getProfileProxy only starts binding. This listener runs later, once the
                    // profile service connects, so the lists are still empty when
                    // findBluetoothDeviceProfiles returns.
                    List<BluetoothDevice> devices = proxy.getDevicesMatchingConnectionStates(sts);

                    for (BluetoothDevice dev: devices) {
                        // The single case matches only the profile this proxy was requested for,
                        // so each listener fills one list.
                        switch (profile){
                            case BluetoothProfile.A2DP:
                                connectedAddresses.add(dev.getAddress());
                                break;
                        }
                    }
                    // The proxy is released right after reading, so a later scan needs a new
                    // getProfileProxy call.
                    btAdapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            }, BluetoothProfile.A2DP);
            // Headset
            btAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> devices = proxy.getDevicesMatchingConnectionStates(sts);

                    for (BluetoothDevice dev: devices) {
                        switch (profile){
                            case BluetoothProfile.HEADSET:
                                headsetAddresses.add(dev.getAddress());
                                break;
                        }
                    }
                    btAdapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            }, BluetoothProfile.HEADSET);
            // Health Devices
            btAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> devices = proxy.getDevicesMatchingConnectionStates(sts);

                    for (BluetoothDevice dev: devices) {
                        switch (profile){
                            case BluetoothProfile.HEALTH:
                                    healthAddresses.add(dev.getAddress());
                                break;
                        }
                    }
                    btAdapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            }, BluetoothProfile.HEALTH);

            // GATT
            btAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> devices = proxy.getDevicesMatchingConnectionStates(sts);

                    for (BluetoothDevice dev: devices) {
                        switch (profile){
                            case BluetoothProfile.GATT:
                                // GATT devices share connectedAddresses with A2DP devices rather
                                // than having a list of their own.
                                connectedAddresses.add(dev.getAddress());
                                break;
                        }
                    }
                    btAdapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            }, BluetoothProfile.GATT);
        } catch (Exception e)
        {
            e.printStackTrace();
            ActivityLogger.log("BlueWayActivity.findBluetoothDeviceProfile", e.getMessage());
        }
    }

    /**
     * This is a non-static inner class, so it holds the activity for runOnUiThread, startActivity
     * and getResources; the lint warning about that reference is suppressed. helpRequested picks
     * which unavailable message is shown.
     */
    @SuppressLint("StaticFieldLeak")
    protected class UrlCheckTask extends AsyncTask<Void, Void, Void> {
        private String url;
        private Boolean helpRequested;

        UrlCheckTask(String s, Boolean helpRequested)
        {
            url = s;
            this.helpRequested = helpRequested;
        }

        /**
         * Sends a HEAD request and treats any status except 404 as reachable: 200 or 503 give
         * true, 404 gives false. A malformed URL or a network failure throws and also gives false.
         */
        private boolean isUrlReachable(String urls) {
            URL url;
            HttpURLConnection con;
            int code = 0;
            boolean result;
            try {
                url = new URL(urls);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("HEAD");
                code = con.getResponseCode();
                con.disconnect();
                result = (code != 404);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        /**
         * Runs from doInBackground, so the network check happens off the main thread. Both
         * outcomes are posted back with runOnUiThread, because starting an activity and showing a
         * toast need the UI thread.
         */
        protected Void checkUrl(Void... params){
            if (isUrlReachable(url)) {
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      // The intent carries no extras, so WebActivity is started
                                      // without the checked URL.
                                      Intent intent = new Intent(BaseActivity.this, WebActivity.class);
                                      startActivity(intent);
                                  }
                              }
                );
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (helpRequested) {
                            showToast(getResources().getString(R.string.no_help_available));
                        } else {
                            showToast(getResources().getString(R.string.no_privacy_policy_available));
                        }
                    }
                });
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return checkUrl(voids);
        }
    }

    static class ActivityLogger {
        static void log(String source, String message)
        {
            try {
                // Writes only when logLevel is 0; any other value turns logging off.
                if (logLevel == 0) {
                    // The English weekday name gives file names such as activityLog_Monday.txt, so
                    // there are at most seven files, each reopened and appended to every week.
                    String day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
                    File activityLogFile = new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log", "activityLog_" + day + ".txt");
                    Boolean logDirectoryAvailable = false;
                    // createNewFile does not create the BlueWay/Log directory. If the directory is
                    // missing, the IOException is printed in the catch below and nothing is
                    // written.
                    if (activityLogFile.exists() || activityLogFile.createNewFile()) {
                        logDirectoryAvailable = true;
                    }
                    if (logDirectoryAvailable) {
                        try (BufferedWriter logBW = new BufferedWriter(new FileWriter(activityLogFile, true))) {
                            // Each entry is the date, the source in brackets and the message,
                            // ending in CRLF. The file is opened in append mode and closed after
                            // each entry, also when the write fails.
                            logBW.write(String.format("%1s [%2s]:%3s\r\n", new Date(), source, message));
                        }
                    }
                }
            }
            catch(IOException ie){
                ie.printStackTrace();
            }
        }
    }
}
