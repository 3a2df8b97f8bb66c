/*
 * Lists every launcher app, sorted by label, so the user can bind one app to the activity state
 * received in the intent. The list is built on a background thread, then handed to the UI thread
 * for the adapter. The adapter reads and changes the shared activityState on each tap and stores
 * the choice through helper.modifyApp. The back button broadcasts the changed state before
 * finishing.
 */
package com.tools.netgel.blueway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppsActivity extends BaseActivity {

    /**
     * Read from the "activityRecognized" extra in onCreate; the adapter's rows compare against and
     * modify its app info, and the back button sends it back out.
     */
    public RecognizedActivity activityState;

    private ListView appListView;
    private ProgressBar progressBar;

    /**
     * Holds one app's label, package name and icon; nothing changes them after construction.
     */
    class AppInfo {
        private String name;
        private Drawable icon;
        private String packageName;


        AppInfo(String name, String packageName, Drawable icon) {
            this.name = name;
            this.packageName = packageName;
            this.icon = icon;
        }

        public String getName() {
            return name;
        }

        String getPackageName() {
            return packageName;
        }

        public Drawable getIcon() {
            return icon;
        }

    }


    /**
     * Renders AppInfo rows and highlights the row whose package matches activityState's current
     * package.
     */
    private class AppListAdapter extends BaseAdapter {

        private Context context;
        private int res;
        private List<AppInfo> apps;

        AppListAdapter(Context context, int res, List<AppInfo> apps) {
            this.context = context;
            this.res = res;
            this.apps = apps;
        }


        public AppInfo getApp(int i) {
            return apps.get(i);
        }


        @Override
        public int getCount() {
            return apps.size();
        }
        @Override
        public Object getItem(int i) {
            return getApp(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view , ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is passed in. attachToRoot is false
            // because the ListView adds the row itself. The holder caches the lookups so recycled
            // rows skip findViewById.
            if(view == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(res, parent,false);

                holder = new ViewHolder();
                holder.layout = view.findViewById(R.id.linearLayout);
                holder.nameView = view.findViewById(R.id.textviewAppName);
                holder.packageView = view.findViewById(R.id.textviewPackageName);
                holder.iconView = view.findViewById(R.id.imageViewApp);

                view.setTag(holder);
            }
            else
                holder = (ViewHolder)view.getTag();

            final AppInfo appInfo = getApp(i);

            // The listener is set again on every bind, because a recycled row must capture the
            // appInfo of its current position, not the one it showed before.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping toggles the binding. If the state holds com.a and com.a is tapped,
                    // the package becomes null and null is stored. If com.b is tapped instead,
                    // com.b replaces com.a.
                    if(appInfo.getPackageName().equals(activityState.getAppInfo().getPackageName())) {
                        activityState.getAppInfo().setPackageName(null);
                        helper.modifyApp(activityState.getActivityType(), null);
                        showToast(appInfo.getName() + " " + getResources().getString(R.string.unconfigured_app));
                    }
                    else {
                        activityState.getAppInfo().setPackageName(appInfo.getPackageName());
                        helper.modifyApp(activityState.getActivityType(),appInfo.getPackageName());
                        showToast(appInfo.getName() + " " + getResources().getString(R.string.configured_app));
                    }
                    // Redraws all visible rows so the bold highlight moves to the new selection or
                    // disappears.
                    notifyDataSetChanged();
                }
            });


            String app = appInfo.getPackageName();
            String name = appInfo.getName();
            Drawable icon = appInfo.getIcon();

            holder.nameView.setText(name);
            holder.packageView.setText(app);
            holder.iconView.setImageDrawable(icon);

            // Colours and typeface are reset first because a recycled view may still carry the
            // bold blue style of the row it showed before.
            holder.nameView.setTextColor(getResources().getColor(R.color.dark_grey));
            holder.nameView.setTypeface(null, Typeface.NORMAL);

            holder.packageView.setTextColor(getResources().getColor(R.color.dark_grey));
            holder.packageView.setTypeface(null, Typeface.NORMAL);

            // When the state's package is null, equals returns false for every row, so nothing is
            // highlighted.
            if(appInfo.getPackageName().equals(activityState.getAppInfo().getPackageName())) {
                holder.nameView.setTextColor(getResources().getColor(R.color.dark_blue));
                holder.nameView.setTypeface(null, Typeface.BOLD);

                holder.packageView.setTextColor(getResources().getColor(R.color.dark_blue));
                holder.packageView.setTypeface(null, Typeface.BOLD);
            }

            return view;
        }
        class ViewHolder {
            LinearLayout layout;
            TextView nameView;
            TextView packageView;
            ImageView iconView;
        }
    }


    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }

        // language and setLanguage are inherited from BaseActivity.
        setLanguage(language);

        activityState = (RecognizedActivity) getIntent().getSerializableExtra("activityRecognized");

        ImageView imageView = findViewById(R.id.appsImageView);
        imageView.setColorFilter(getResources().getColor(R.color.dark_blue));

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);

        ImageView backImageView = findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The modified activityState travels in the broadcast under the same extra key it
                // arrived with, so receivers of REFRESH_APP_ACTIVITY_ACTION see the new binding.
                Intent intent = new Intent();
                intent.setAction(ActivityFragment.REFRESH_APP_ACTIVITY_ACTION);
                intent.putExtra("activityRecognized", activityState);
                sendBroadcast(intent);

                finish();
            }
        });


        appListView = findViewById(R.id.bluetoothPairedDeviceListView);
        appListView.setDivider(null);
        appListView.setDividerHeight(0);


        LoadAppsTask loadAppsTask = new LoadAppsTask(this);

        // The pool has 60 core threads, at most 80, and a queue of 80, with idle threads released
        // after 10 seconds; only the single LoadAppsTask is ever submitted.
        final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(80);
        ExecutorService executor = new ThreadPoolExecutor(60,
                80,
                10,
                TimeUnit.SECONDS,
                queue);

        loadAppsTask.executeOnExecutor(executor);
        // shutdown refuses new tasks but lets the already submitted load finish, after which the
        // pool's threads end.
        executor.shutdown();

    }


    /**
     * Queries activities that match MAIN with LAUNCHER. One entry is added per matching activity,
     * so an app with two launcher activities appears twice. Label and icon come from the owning
     * application, not the activity.
     */
    private List<AppInfo> getInstalledApps() {
        List<AppInfo> res = new ArrayList<>();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);


        for (ResolveInfo temp : pkgAppsList) {
            Drawable drawable = pm.getApplicationIcon(temp.activityInfo.applicationInfo);
            AppInfo newInfo = new AppInfo(pm.getApplicationLabel(temp.activityInfo.applicationInfo).toString(), temp.activityInfo.applicationInfo.packageName, drawable);
            res.add(newInfo);
        }

        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }



    @SuppressLint("StaticFieldLeak")
    protected class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        LoadAppsTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on the executor thread. Sorting uses String.compareTo on labels, which compares
         * UTF-16 code units case-sensitively, so "Zoom" sorts before "apple".
         */
        protected Void loadApps(Void ...params){
            final List<AppInfo> apps = getInstalledApps();
            Collections.sort(apps, new Comparator<AppInfo>() {
                public int compareApps(AppInfo left, AppInfo right) {
                    return left.getName().compareTo(right.getName());
                }
                @Override
                public int compare(AppInfo app1, AppInfo app2) {
                    return compareApps(app1, app2);
                }
            });

            // The adapter must be attached on the UI thread. Its runnable is posted before
            // onPostExecute runs, so the list is set before the progress bar is hidden.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppListAdapter adapter = new AppListAdapter(context, R.layout.app_item, apps);
                    appListView.setAdapter(adapter);
                }
            });

            return null;
        }

        /**
         * onPostExecute already runs on the UI thread, so runOnUiThread here runs the hide right
         * away; INVISIBLE keeps the bar's layout space.
         */
        protected void hideProgress(Void result) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadApps(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideProgress(aVoid);
        }

    }


}
