// Stand-in for Google Play Services' GcmPubSub, which no registry here serves. It takes each
// subscription and logs its token and topic; nothing reaches a network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GcmPubSub {
    public static final String TAG = "GcmPubSub";

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        Log.i(TAG, "Subscribed " + registrationToken + " to " + topic);
    }
}
