/*
 * Holds the shared constants: the three result endpoints, the log tag, the ID reused for the save
 * notification, and the GCM sender ID used for tokens and the topic name.
 */
package in.turret.wbutresults.util;

public class Params {
    public static String EVEN_SEMESTER_RESULT_URL = "http://wbutech.net/show-result_even.php";
    public static String ODD_SEMESTER_RESULT_URL = "http://wbutech.net/show-result.php";
    public static String REVIEW_RESULT_URL = "http://wbutech.net/show-review.php";
    public static String TAG = "$$$$ WBUTResults";
    public static Integer NOTIFICATION_ID = 1;
    public static String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
}
