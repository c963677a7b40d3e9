/*
 * Receives GCM downstream messages and only logs the sender and the "message" value; nothing is
 * shown to the user.
 */
package in.turret.wbutresults.gcm;

import android.os.Bundle;
import android.util.Log;

import in.turret.wbutresults.util.Params;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        Log.d(Params.TAG, "GCM Message Received");
        // Null when the payload has no "message" key.
        String message = data.getString("message");
        Log.d(Params.TAG + " GCM", "From: " + from);
        Log.d(Params.TAG + " GCM", "Message: " + message);
    }
}
