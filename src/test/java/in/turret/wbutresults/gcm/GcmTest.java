/*
 * Tests the GCM wiring. Starting HomeActivity must start the registration service, and running
 * that service stores a token and subscribes it to the app's topic. A delivered message must be
 * logged together with its sender. GcmPubSub here only logs each subscription and the listener
 * logs what it receives, so both tests check ShadowLog, collected by logged, instead of a network.
 */
package in.turret.wbutresults.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import in.turret.wbutresults.HomeActivity;
import in.turret.wbutresults.util.Params;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void registrationAtStartGetsATokenAndSubscribesItToTheAppsTopic() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Calls onHandleIntent directly on the test thread, so the registration is finished when
        // the call returns.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, started).create().get().onHandleIntent(started);

        String token = GCMUtil.getGcmRegId(RuntimeEnvironment.getApplication());
        // The stored token must differ from "Not Found" and be the same one that is logged and
        // subscribed.
        assertNotEquals("Not Found", token);
        assertTrue(logged(Params.TAG).contains("Token Refreshed : GCM Registration ID :: " + token));
        // Comparing with List.of also requires exactly one subscription, to the topic built from
        // PROJECT_NUMBER.
        assertEquals(List.of("Subscribed " + token + " to /topics/in.turret.wbutresults_" + Params.PROJECT_NUMBER),
                logged("GcmPubSub"));
    }

    @Test
    public void aDeliveredMessageIsLoggedWithItsSender() {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "/topics/in.turret.wbutresults_" + Params.PROJECT_NUMBER)
                .putExtra("message", "Results of semester 3 are out");
        // The service base class removes "from" from the extras and passes it separately. The log
        // must show the sender first and then the message.
        Robolectric.buildService(GcmListenerService.class, message).create().startCommand(0, 1);
        assertEquals(List.of("From: /topics/in.turret.wbutresults_" + Params.PROJECT_NUMBER,
                "Message: Results of semester 3 are out"), logged(Params.TAG + " GCM"));
    }
}
