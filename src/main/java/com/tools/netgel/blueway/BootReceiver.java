package com.tools.netgel.blueway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts BlueWayService once the phone has booted. "call" is false, so the service honours the
 * disable-auto-start setting.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // From API 26 a background app can't call startService. A service started with
        // startForegroundService must call startForeground within a few seconds.
        Intent serviceIntent = new Intent(context, BlueWayService.class);
        serviceIntent.putExtra("call", false);

        // From API 26, startForegroundService is used to start the service, as MainActivity does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }
}
