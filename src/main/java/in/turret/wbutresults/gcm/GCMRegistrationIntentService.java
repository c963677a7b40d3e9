/*
 * Runs on the IntentService worker thread. It fetches this device's GCM token through GCMUtil and
 * subscribes it to a topic whose name is built from Params.PROJECT_NUMBER.
 */
package in.turret.wbutresults.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;

import in.turret.wbutresults.util.Params;

public class GCMRegistrationIntentService extends IntentService {

    public GCMRegistrationIntentService() {
        // The name given to the superclass labels the worker thread.
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String gcmRegistrationID = GCMUtil.getGcmRegId(getApplicationContext());

            Log.d(Params.TAG, "Token Refreshed : GCM Registration ID :: " + gcmRegistrationID);
            // If the token lookup failed, GCMUtil's "Not Found" value is passed on as is; any
            // exception from subscribing is caught and printed below.
            GcmPubSub pubSub = GcmPubSub.getInstance(getApplicationContext());
            // Subscribe for WBUT topic
            pubSub.subscribe(gcmRegistrationID, "/topics/in.turret.wbutresults_" + Params.PROJECT_NUMBER, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
