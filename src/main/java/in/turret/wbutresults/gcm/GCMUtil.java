/*
 * Requests the instance ID token for the sender ID in Params. It returns the literal "Not Found"
 * instead of throwing when the request fails.
 */
package in.turret.wbutresults.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import in.turret.wbutresults.util.Params;

public class GCMUtil {
    public static String getGcmRegId(Context context) {
        String registrationID;
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            // getToken makes a blocking network call, so callers must run this off the main
            // thread, as the registration service does.
            registrationID = instanceID.getToken(Params.PROJECT_NUMBER, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (Exception e) {
            registrationID = "Not Found";
            e.printStackTrace();
        }
        return registrationID;
    }
}
