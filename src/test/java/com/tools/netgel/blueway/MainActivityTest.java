package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentTabHost;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsUnknownAtZeroWithFiveTabsAndStartsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(0, ((ArcProgressBar) activity.findViewById(R.id.mainProgressBar)).getProgress());
        assertEquals("Unknown", ((TextView) activity.findViewById(R.id.activityTextView)).getText().toString());
        ImageView icon = activity.findViewById(R.id.activityImageView);
        assertEquals(R.drawable.unknown, shadowOf(icon.getDrawable()).getCreatedFromResId());

        FragmentTabHost tabHost = activity.findViewById(R.id.tabHost);
        for (String tag : new String[]{"Vehicle", "Still", "Walking", "Running", "Bicycle"}) {
            assertNotNull(tag, shadowOf(tabHost).getSpecByTag(tag));
        }
        assertEquals("Vehicle", tabHost.getCurrentTabTag());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("Vehicle").getView());

        assertTrue(new File(Environment.getExternalStorageDirectory(), "BlueWay/Log").isDirectory());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BlueWayService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("call", false));
    }
}
