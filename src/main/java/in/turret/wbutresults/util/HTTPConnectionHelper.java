/*
 * Posts a roll number, record type and semester to the result site and returns the response page
 * as a string. The endpoint and the matching Referer are picked from resultType and semester
 * parity. The form body is then written, and the status is checked before the body is read.
 * Callers tell outcomes apart by the return value: page HTML, "error_response_code",
 * "error_internet" or an empty string.
 */
package in.turret.wbutresults.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HTTPConnectionHelper {
    public static String HTTPPostConnectionURL(String rollNo, String recType, String semNo, String resultType) {
        try {
            String urlStr;
            // resultType 1 selects review results whatever the semester. Otherwise parity picks
            // the page, e.g. semNo "4" goes to the even URL and "3" to the odd one. A non-numeric
            // value throws NumberFormatException, which is not caught here.
            if (Integer.parseInt(resultType) == 1) {
                urlStr = Params.REVIEW_RESULT_URL;
            } else {
                if (Integer.parseInt(semNo) % 2 == 0)
                    urlStr = Params.EVEN_SEMESTER_RESULT_URL;
                else
                    urlStr = Params.ODD_SEMESTER_RESULT_URL;
            }
            URL url = new URL(urlStr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // Redirects are not followed, so a 302 stays visible to the check below.
            con.setInstanceFollowRedirects(false);

            con.setRequestProperty("Host", "www.wbutech.net");
            con.setRequestProperty("Origin", "http://wbutech.net");
            // Makes the same choice as urlStr, naming the form page that belongs to the chosen
            // endpoint.
            con.setRequestProperty("Referer", (Integer.parseInt(resultType) == 1)
                    ? "http://www.wbutech.net/review.php" : ((Integer.parseInt(semNo) % 2 == 0)
                    ? "http://www.wbutech.net/result_even.php" : "http://www.wbutech.net/result_odd.php"));
            con.setRequestProperty("Connection", "keep-alive");

            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(dos, "UTF-8"));
            // Closing the writer flushes the body before the response is requested.
            bw.write("semno=" + semNo + "&rectype=" + recType + "&rollno=" + rollNo);
            bw.close();
            dos.close();
            // send POST data request

            int responseCode = con.getResponseCode();

            Log.d(Params.TAG, "############ POST REQUEST ############");
            Log.d(Params.TAG, "URL : " + urlStr);
            Log.d(Params.TAG, "recType : " + recType);
            Log.d(Params.TAG, "semNo : " + semNo);
            Log.d(Params.TAG, "rollNo : " + rollNo);
            Log.d(Params.TAG, "Response Code : " + responseCode);

            // A 302 means the site redirected instead of returning a result, and it is reported as
            // "error_response_code".
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                return "error_response_code";
            }

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), "UTF-8"));
            String inputLine;
            StringBuffer response = new StringBuffer();

            try {
                // readLine drops line terminators, so the returned HTML is the lines joined with
                // no separators.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            } finally {
                in.close();
            }

            Log.d(Params.TAG, response.toString());

            return response.toString();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Any network or stream failure becomes "error_internet".
            return "error_internet";
        }
        // Reached only after a MalformedURLException, giving an empty string.
        return "";
    }
}
