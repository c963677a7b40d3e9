/*
 * Tests what ShowResultActivity does with a fetched result. Saving writes it to
 * Downloads/WBUT_Results and adds a notification and a toast. A roll number that would write
 * outside that folder is refused, and Up leads back to the home screen. Each intent comes from a
 * real fetch through HomeActivity against ResultsServer, so the activity gets the extras the app
 * itself sends.
 */
package in.turret.wbutresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import in.turret.wbutresults.util.Params;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowResultActivityTest {
    @Rule
    public final ServerRule servers = new ServerRule();
    /**
     * The folder the save action writes into. The traversal test also checks its parent for a file
     * that escaped.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WBUT_Results");
    private final NotificationManager notifications = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    private Intent fetched() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        return HomeActivityTest.fetch(home, "10400110001", 3, R.id.result_type_semester);
    }

    @Test
    public void saveWritesTheResultNotifiesAndToasts() throws Exception {
        Intent shown = fetched();
        ShowResultActivity result = Robolectric.buildActivity(ShowResultActivity.class, shown).setup().get();
        shadowOf(result).clickMenuItem(R.id.action_save);
        File saved = new File(folder, "Result_10400110001.html");
        // The file must hold exactly the resultData extra, read back as UTF-8.
        assertEquals(shown.getStringExtra("resultData"), new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertNotNull(shadowOf(notifications).getNotification(Params.NOTIFICATION_ID));
        assertEquals("Result Successfully Saved to Downloads Folder", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveRefusesARollNumberThatLeavesTheFolder() throws Exception {
        // putExtra replaces the fetched rollNo and leaves resultData as it was.
        Intent shown = fetched().putExtra("rollNo", "/../../x");
        ShowResultActivity result = Robolectric.buildActivity(ShowResultActivity.class, shown).setup().get();
        // With folder/Result_ present, the path "Result_/../../x.html" would reach Downloads/x.html.
        assertTrue(new File(folder, "Result_").mkdirs());
        shadowOf(result).clickMenuItem(R.id.action_save);
        // A refused save must leave no trace: no escaped file, no notification and no toast.
        assertFalse(new File(folder.getParentFile(), "x.html").exists());
        assertNull(shadowOf(notifications).getNotification(Params.NOTIFICATION_ID));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void upGoesBackToHome() throws Exception {
        ShowResultActivity result = Robolectric.buildActivity(ShowResultActivity.class, fetched()).setup().get();
        // Robolectric's host doesn't carry out navigateUpTo, so the test checks that Up is taken and where it leads.
        assertTrue(shadowOf(result).clickMenuItem(android.R.id.home));
        // The parent intent comes from the activity's declared parent, which must be HomeActivity
        // for Up to lead home.
        assertEquals(HomeActivity.class.getName(), result.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
