package com.tools.netgel.blueway;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs as a foreground IntentService that turns activity recognition updates on or off from
 * settings stored in ActivityDatabase. onCreate registers two notification channels on O and later
 * and starts in the foreground under channel "11". Each handled intent reads the "call" extra. A
 * call always applies the settings, while any other start applies them only when auto start is not
 * disabled. Applying the settings copies them into shared static fields. It then either requests
 * updates routed to ActivityRecognizedService, with an optional ongoing notification, or removes
 * those updates.
 */
public class BlueWayService extends IntentService {

    /**
     * Static copies of stored settings, refreshed on each update; 0 means the feature is on or not
     * disabled, since the checks below compare against 0.
     */
    public static Integer disableService = 0;
    public static Integer intervalSeconds = 10;
    public static Integer disableAutoStart = 0;
    public static Integer hideIcon = 0;
    public static int notificationId =1;
    public static String channelId = "1";
    public static String channelName = "BlueWay Notification";

    /**
     * Set in onHandleIntent before updateActivityRecognition reads it to decide whether to show
     * the toast.
     */
    private boolean fromCall;

    public BlueWayService() {
        super("BlueWayService");
    }

    private void updateActivityRecognition(ActivityDatabase helper) {
        //Load the service settings
        disableService = helper.getDisableService();
        intervalSeconds = helper.getInterval();
        hideIcon = helper.getHideIcon();
        Intent i = new Intent(this, ActivityRecognizedService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every call,
        // which lets removeActivityUpdates below match the one registered earlier.
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        final ActivityRecognitionClient activityRecognitionClient = ActivityRecognition.getClient(this);
        if(disableService == 0) {
            //Requesting activity recognition updates
            activityRecognitionClient.requestActivityUpdates(intervalSeconds * 1000, pi);
            //Open notification icon only if it is enabled
            if(hideIcon == 0) {
                NotificationManager notifyManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), channelId);
                builder.setSmallIcon(R.drawable.blueway_neg).setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(R.string.blueway_description));

                Intent notificationIntent = new Intent(this.getApplicationContext(), MainActivity.class);

                PendingIntent notificationPendingIntent = PendingIntent.getActivity(this.getApplicationContext(),0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(notificationPendingIntent);

                Notification n = builder.build();
                // ONGOING_EVENT and NO_CLEAR keep the notification from being dismissed by the
                // user or by clear-all.
                n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

                if(notifyManager != null) {
                    notifyManager.notify(notificationId, n);
                }
            }

            // The running toast appears only for non-call starts; calls update silently.
            if(!fromCall) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.blueway_running), Toast.LENGTH_SHORT).show();
            }
        }else {
            //Stopping activity recognition
            activityRecognitionClient.removeActivityUpdates(pi);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notifyManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. Channel "11" backs the foreground
        // notification, and channelId backs the low-importance status notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChanel = new NotificationChannel("11", "BlueWay Service", NotificationManager.IMPORTANCE_HIGH);
            notificationChanel.setShowBadge(false);

            NotificationChannel notificationChanelSecond = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChanelSecond.setShowBadge(false);

            List<NotificationChannel> channels = new ArrayList<>();
            channels.add(notificationChanel);
            channels.add(notificationChanelSecond);

            if(notifyManager != null) {
                notifyManager.createNotificationChannels(channels);
            }
        }

        // Channel "11" is also passed below O, where the builder ignores the channel id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"11");
        builder.setSmallIcon(R.drawable.blueway_neg).setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.blueway_running));


        Notification notification = builder.build();

        // The foreground notification uses id 11 while the status notification uses notificationId
        // 1, so both can be shown at once.
        startForeground(11, notification);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ActivityDatabase helper = new ActivityDatabase(this);

        // A missing "call" extra defaults to true, so such intents always apply the settings,
        // bypassing the auto-start check.
        fromCall = intent.getBooleanExtra("call",true);
        if(fromCall) {
            updateActivityRecognition(helper);
        } else  {
            // Non-call starts apply the settings only when the stored auto-start flag is 0.
            disableAutoStart = helper.getDisableAutoStart();
            if(disableAutoStart == 0) {
                updateActivityRecognition(helper);
            }
        }
    }

}
