// Stand-in for Google Play services' ActivityRecognition: the entry point to the recognition
// client.
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
