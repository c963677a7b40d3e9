/*
 * Drives the auto-fetch flow under Robolectric. setUpAutoFetch makes a fetch fail on the home
 * screen and accepts the offered 8-minute interval. Each test then either checks what that left
 * behind (the saved query, the ongoing notification, the alarm) or fires the alarm or the
 * notification's Dismiss action through deliver. The ServerRule's ResultsServer decides whether a
 * fetch succeeds. notificationText and Idle.until let the tests wait for work the app does off the
 * main thread, reading alarms and notifications from Robolectric's shadows of the system services.
 */
package in.turret.wbutresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import in.turret.wbutresults.util.Params;
import in.turret.wbutresults.util.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.ResultsServer;

@RunWith(RobolectricTestRunner.class)
public class AutoFetchTest {
    /**
     * Milliseconds, as AlarmManager times are: 8 × 60 × 1000 = 480000.
     */
    private static final long EIGHT_MINUTES = 8 * 60 * 1000;
    @Rule
    public final ServerRule servers = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Where a successful auto-fetch of roll 10400110001 must write its page. One test reads it
     * back; another checks that it is absent while the result is not out.
     */
    private final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "WBUT_Results/Result_10400110001.html");

    /** Fails a fetch, then answers "Fetch Failed" and "Set Interval" (8 minutes) with OK. */
    private void setUpAutoFetch(int semester) throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // In these tests semester 5 brings back no result, so the fetch ends in an error dialog.
        // Its OK leads to Fetch Failed, and that OK leads to Set Interval.
        assertNull(HomeActivityTest.fetch(home, "10400110001", semester, R.id.result_type_semester));
        HomeActivityTest.clickOk();
        HomeActivityTest.clickOk();
        AlertDialog interval = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set Interval", shadowOf(interval).getTitle().toString());
        // Position 3 is the choice that stores fetchInterval 8, as the first test asserts.
        interval.getListView().setItemChecked(3, true);
        HomeActivityTest.clickOk();
    }

    /** Delivers a broadcast PendingIntent as the system does: to a new instance of the receiver that the manifest declares. */
    private void deliver(PendingIntent pending) throws Exception {
        Intent intent = shadowOf(pending).getSavedIntent();
        // The class is resolved through the manifest rather than taken from the Intent. A receiver
        // that isn't declared therefore fails the test with NameNotFoundException.
        String receiver = context.getPackageManager().getReceiverInfo(intent.getComponent(), 0).name;
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(context, intent);
    }

    private CharSequence notificationText() {
        Notification shown = shadowOf(notifications).getNotification(Params.NOTIFICATION_ID);
        // Returns null when nothing is posted. Callers wrap it in String.valueOf, so polling
        // compares against "null" instead of throwing.
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void setUpSavesTheQueryShowsDismissAndSetsTheAlarm() throws Exception {
        long before = System.currentTimeMillis();
        setUpAutoFetch(5);
        assertEquals("10400110001", Settings.get(context, "rollNo"));
        assertEquals("5", Settings.get(context, "semNo"));
        assertEquals("1", Settings.get(context, "recType"));
        assertEquals("0", Settings.get(context, "resultType"));
        assertEquals(8, Settings.getInt(context, "fetchInterval"));

        Notification ongoing = shadowOf(notifications).getNotification(Params.NOTIFICATION_ID);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("DISMISS", ongoing.actions[0].title.toString());

        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm time is computed somewhere inside setUpAutoFetch. It must therefore lie
        // between before + 480000 and the current time + 480000.
        assertTrue(alarm.triggerAtTime >= before + EIGHT_MINUTES && alarm.triggerAtTime <= System.currentTimeMillis() + EIGHT_MINUTES);
        assertEquals(AlarmSetOffReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmSavesTheResultOnceItIsOut() throws Exception {
        // With the server stopped, the setup fetch fails for lack of a connection even though
        // semester 3 is published. start() then sets the proxy port again for the new server's
        // port, so the alarm's fetch succeeds.
        servers.server.stop();
        setUpAutoFetch(3);
        servers.server = ResultsServer.start();
        // getNextScheduledAlarm also removes the alarm from the shadow's list. The null peek at
        // the end therefore shows the receiver set no further alarm after saving.
        deliver(shadowOf(alarms).getNextScheduledAlarm().operation);
        Idle.until(() -> "Result Successfully Saved to Downloads Folder".equals(String.valueOf(notificationText())));
        String page = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        assertTrue(page, page.contains("Roll No: 10400110001") && page.contains("Odd Semester Result"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void alarmSetsTheNextAlarmWhileTheResultIsNotOut() throws Exception {
        setUpAutoFetch(5);
        deliver(shadowOf(alarms).getNextScheduledAlarm().operation);
        // fired is read only after deliver returns. A next alarm computed during deliver can fall
        // just before fired + 480000, which the one second of slack allows.
        long fired = System.currentTimeMillis();
        Idle.until(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
        assertTrue(next.triggerAtTime >= fired + EIGHT_MINUTES - 1000 && next.triggerAtTime <= System.currentTimeMillis() + EIGHT_MINUTES);
        assertFalse(saved.exists());
    }

    @Test
    public void dismissCancelsTheAlarmAndTheNotification() throws Exception {
        setUpAutoFetch(5);
        // DISMISS is the ongoing notification's first action. The scheduled alarm was only peeked,
        // never taken, so the null peek afterwards shows that Dismiss cancelled it.
        deliver(shadowOf(notifications).getNotification(Params.NOTIFICATION_ID).actions[0].actionIntent);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(Params.NOTIFICATION_ID));
    }
}
