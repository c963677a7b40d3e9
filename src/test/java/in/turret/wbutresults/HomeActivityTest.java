/*
 * Tests the home screen against a fresh ResultsServer for each test: its views, fetching odd, even
 * and review pages, the message for each way a fetch fails, the version check and Exit. fetch,
 * latestMessage and clickOk are shared with the other test classes. fetch types a query and waits
 * for a started activity or an error dialog; clickOk presses the latest dialog's positive button
 * and idles the main looper so the next dialog appears. The version tests steer the server through
 * the published.version property, which ServerRule clears after each test.
 */
package in.turret.wbutresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import in.turret.wbutresults.util.Params;
import in.turret.wbutresults.util.Settings;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public final ServerRule servers = new ServerRule();

    @Test
    public void homeScreenShowsItsViewsAndEightSemesters() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertNotNull(home.findViewById(R.id.roll_no));
        assertNotNull(home.findViewById(R.id.rectype));
        assertNotNull(home.findViewById(R.id.result_type));
        Spinner semesters = (Spinner) home.findViewById(R.id.sem_no);
        // Only the count and the last label are checked: position 7 holds "Semester 8".
        assertEquals(8, semesters.getCount());
        assertEquals("Semester 8", semesters.getItemAtPosition(7));
    }

    /** Types the query, clicks Fetch and returns the ShowResultActivity intent, or null after an error dialog. */
    static Intent fetch(HomeActivity home, String rollNo, int semester, int resultTypeButton) throws Exception {
        ((EditText) home.findViewById(R.id.roll_no)).setText(rollNo);
        ((Spinner) home.findViewById(R.id.sem_no)).setSelection(semester - 1);
        ((RadioButton) home.findViewById(resultTypeButton)).setChecked(true);
        // Runs main-thread work queued by the text, selection and check changes, so the activity
        // has handled them before Fetch is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> fetchButton = new ArrayList<>();
        // The button is found by its label. findViewsWithText matches text that contains "Fetch",
        // ignoring case, and the first match is clicked.
        home.getWindow().getDecorView().findViewsWithText(fetchButton, "Fetch", View.FIND_VIEWS_WITH_TEXT);
        fetchButton.get(0).performClick();
        // A one-element array lets the lambda keep the started intent, since a lambda can't assign
        // a local variable.
        Intent[] started = new Intent[1];
        // Stops once an activity was started or the latest dialog is no longer a ProgressDialog;
        // the latter also holds when there is no dialog at all. getNextStartedActivity takes the
        // intent off the shadow's list, so each call returns only its own fetch's intent.
        Idle.until(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null
                || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return started[0];
    }

    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void clickOk() {
        // Idling after the click lets the dialog that the click leads to become the latest one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchShowsThePageOfTheChosenSemesterOrReviewAndCancelsAutoFetch() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Arms an alarm aimed at AlarmSetOffReceiver and posts a notification under
        // NOTIFICATION_ID. The test can then see whether a manual fetch clears both.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(context, 0,
                new Intent("ALARM_SET_OFF", null, context, AlarmSetOffReceiver.class), 0));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(Params.NOTIFICATION_ID, new Notification());

        Intent shown = fetch(home, "10400110001", 3, R.id.result_type_semester);
        // Both null checks show that the successful fetch removed the pending alarm and the
        // notification.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(Params.NOTIFICATION_ID));
        assertEquals(ShowResultActivity.class.getName(), shown.getComponent().getClassName());
        ShowResultActivity result = Robolectric.buildActivity(ShowResultActivity.class, shown).setup().get();
        // The page shown is the data ShowResultActivity passed to loadDataWithBaseURL.
        String page = shadowOf((WebView) result.findViewById(R.id.result_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Odd Semester Result") && page.contains("Roll No: 10400110001"));

        // ResultsServer titles each page by the path requested. The titles show that semester 4
        // went to show-result_even.php and the review button to show-review.php.
        assertTrue(fetch(home, "10400110001", 4, R.id.result_type_semester).getStringExtra("resultData").contains("Even Semester Result"));
        assertTrue(fetch(home, "10400110001", 3, R.id.result_type_review).getStringExtra("resultData").contains("Review Result"));
    }

    @Test
    public void blankRollNumberIsRefusedAndOkOffersNothingMore() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertNull(fetch(home, "", 3, R.id.result_type_semester));
        assertEquals("Roll No cannot be left blank", latestMessage());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        clickOk();
        // After OK the latest dialog is still the error itself, so no Fetch Failed dialog
        // followed. The server's log shows the result page was never requested.
        assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(servers.server.served.contains("/show-result.php"));
    }

    @Test
    public void failedFetchesSayWhyAndOkOffersAutoFetch() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // ResultsServer answers 302 when the semester has rows but none for this roll, and a
        // warning page when the semester has none. With the server stopped, its port is closed.
        // Each of the three cases must produce its own message.
        assertFetchFails(home, "10400110009", 3, "Please check the Roll Number");
        assertFetchFails(home, "10400110001", 5, "Either Results are Not Yet Published");
        servers.server.stop();
        assertFetchFails(home, "10400110001", 3, "Either you do not have an Active Internet Connection");
    }

    private static void assertFetchFails(HomeActivity home, String rollNo, int semester, String message) throws Exception {
        assertNull(fetch(home, rollNo, semester, R.id.result_type_semester));
        assertTrue(latestMessage(), latestMessage().startsWith(message));
        clickOk();
        // Every failure, whatever its cause, leads from OK to the Fetch Failed dialog that
        // AutoFetchTest uses to start auto-fetch.
        assertEquals("Fetch Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void updateCheckComparesThePublishedVersion() throws Exception {
        // The server reads this property on each version request, so setting it before the
        // activity starts decides what the check receives.
        System.setProperty("published.version", "2.5");
        Robolectric.setupActivity(HomeActivity.class);
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("A new version of this app is available.", latestMessage());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        // A cancelable dialog with no stored flag marks 2.5 as an optional update.
        assertFalse(Settings.getBoolean(RuntimeEnvironment.getApplication(), "hasMandatoryUpdate"));

        // A mandatory update stored by an older install no longer blocks, and an older major
        // version with a higher minor is no update.
        ShadowAlertDialog.reset();
        Settings.set(RuntimeEnvironment.getApplication(), "hasMandatoryUpdate", true);
        Settings.set(RuntimeEnvironment.getApplication(), "mandatoryUpdateVersion", "1.9");
        for (String notNewer : new String[] {"2.4", "1.5"}) {
            System.setProperty("published.version", notNewer);
            // Clearing served lets Idle.until wait for this activity's own version request rather
            // than an earlier one.
            servers.server.served.clear();
            Robolectric.setupActivity(HomeActivity.class);
            Idle.until(() -> servers.server.served.contains("/android/wbutresults/get_version.php"));
            // Seeing the request served doesn't mean the app has handled the reply. The pause and
            // the idle give the reply time to reach the main thread before the test asserts that
            // no dialog appeared.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            // reset() above emptied the dialog record, so null means this start showed no dialog
            // at all.
            assertNull(notNewer, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void majorUpdateIsMandatoryAndShownAgainWithoutAskingTheServer() throws Exception {
        System.setProperty("published.version", "3.0");
        Robolectric.setupActivity(HomeActivity.class);
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // With 3.0 the test expects the update to be mandatory: the dialog can't be cancelled, and
        // hasMandatoryUpdate is stored.
        assertTrue(latestMessage().startsWith("This is a mandatory update."));
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        assertTrue(Settings.getBoolean(RuntimeEnvironment.getApplication(), "hasMandatoryUpdate"));

        servers.server.served.clear();
        ShadowAlertDialog.reset();
        // The second start shows the mandatory dialog again while served stays empty. That proves
        // the stored flag alone brought the dialog back, with no version request.
        HomeActivity later = Robolectric.setupActivity(HomeActivity.class);
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(latestMessage().startsWith("This is a mandatory update."));
        assertTrue(servers.server.served.isEmpty());

        clickOk();
        // OK must open the app's store page with ACTION_VIEW and finish the activity.
        Intent store = shadowOf(later).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=in.turret.wbutresults", store.getDataString());
        assertTrue(later.isFinishing());
    }

    @Test
    public void exitFinishes() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Exit is a menu item, and clicking it must finish the activity.
        shadowOf(home).clickMenuItem(R.id.action_exit);
        assertTrue(home.isFinishing());
    }
}
