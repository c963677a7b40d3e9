/*
 * Runs the app once and prints what it shows to standard output instead of asserting. It starts
 * its own ResultsServer, walks the home screen's view tree through print, and waits for the
 * version check to print any dialog. If -DrollNo is given, it then fetches and prints the page or
 * the error dialog. There is no ServerRule here, so start() stops the server itself, and
 * published.version is left to the command line.
 */
package in.turret.wbutresults;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.ResultsServer;

/**
 * The app's start (see README): launches HomeActivity under Robolectric against the servers'
 * stand-in and prints what the home screen shows, the update dialog if any and, given -DrollNo (and
 * -Dsemester, -Dreview=true), what Fetch brings. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ResultsServer server = ResultsServer.start();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        System.out.println("== " + home.getTitle());
        print(home.findViewById(android.R.id.content));
        // Waits for the version request to be served and then 300 ms more, so the app can act on
        // the reply before its dialog is printed.
        Idle.until(() -> server.served.contains("/android/wbutresults/get_version.php"));
        Thread.sleep(300);
        printDialog();

        String rollNo = System.getProperty("rollNo");
        if (rollNo != null) {
            // Integer.getInteger falls back to semester 1 when -Dsemester is absent or not a
            // number. Boolean.getBoolean is true only for -Dreview=true, ignoring case.
            int semester = Integer.getInteger("semester", 1);
            int resultType = Boolean.getBoolean("review") ? R.id.result_type_review : R.id.result_type_semester;
            System.out.println("== Fetch " + rollNo + ", semester " + semester);
            Intent shown = HomeActivityTest.fetch(home, rollNo, semester, resultType);
            if (shown != null) {
                ShowResultActivity result = Robolectric.buildActivity(ShowResultActivity.class, shown).setup().get();
                System.out.println(shadowOf((WebView) result.findViewById(R.id.result_webview)).getLastLoadDataWithBaseURL().data);
            } else {
                // A null intent means the fetch ended in an error dialog, so that dialog is
                // printed instead of a page.
                printDialog();
            }
        }
        server.stop();
    }

    private static void printDialog() {
        // Idling first lets a dialog posted to the main thread become the latest before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }

    private static void print(View view) {
        if (view instanceof EditText) {
            System.out.println("text field: " + ((EditText) view).getHint());
        } else if (view instanceof RadioButton) {
            System.out.println("(" + (((RadioButton) view).isChecked() ? "x" : " ") + ") " + ((RadioButton) view).getText());
        } else if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                System.out.println((i == spinner.getSelectedItemPosition() ? "* " : "  ") + spinner.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
