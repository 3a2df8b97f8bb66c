// Stand-in for Google Play services' ActivityRecognitionClient, in place of the phone's
// recognition service: it keeps the PendingIntent and interval of the last request
// (removeActivityUpdates drops them), so that a run can deliver a result through that
// PendingIntent. It detects nothing itself.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ActivityRecognitionClient {

    private static PendingIntent callbackIntent;
    private static long intervalMillis;

    private final Context context;

    ActivityRecognitionClient(Context context) {
        this.context = context;
    }

    /**
     * Returns nothing; the Play services client returns a Task here.
     */
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        ActivityRecognitionClient.callbackIntent = callbackIntent;
        intervalMillis = detectionIntervalMillis;
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        if (callbackIntent.equals(ActivityRecognitionClient.callbackIntent)) {
            ActivityRecognitionClient.callbackIntent = null;
            intervalMillis = 0;
        }
    }

    /** The PendingIntent of the current request, or null when no updates are requested. */
    public static PendingIntent getCallbackIntent() {
        return callbackIntent;
    }

    public static long getIntervalMillis() {
        return intervalMillis;
    }

    /** Sends the result through the requested PendingIntent; false when no updates are requested. */
    public boolean deliver(ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        if (callbackIntent == null) {
            return false;
        }
        callbackIntent.send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result));
        return true;
    }
}
