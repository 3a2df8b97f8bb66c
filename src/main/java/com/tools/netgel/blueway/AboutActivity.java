/*
 * Shows a static about screen with a tinted status bar, a fixed version label and a build date
 * formatted in the app's current locale.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // setStatusBarColor exists only from Lollipop on, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }
        TextView textViewVersion = findViewById(R.id.textViewVersion);
        // The version number is a fixed literal appended to the localized label, not read from
        // package info.
        textViewVersion.setText(getResources().getString(R.string.version) + " 3.7.2.0");
        TextView textViewBuild = findViewById(R.id.textViewBuild);
        // Fixed millisecond timestamp, so the build line shows the same date on every launch.
        Date date= new Date(1550097346610L);
        // Pattern "d MMMM y" prints day, full month name and year, with the month name taken from
        // MainActivity.currentLocale.
        textViewBuild.setText(getResources().getString(R.string.build) + " " +new SimpleDateFormat("d MMMM y", MainActivity.currentLocale).format(date));
    }
}
