/*
 * Shows a result page, passed as an HTML string in the launching intent's "resultData" extra, in a
 * zoomable WebView, and offers a save action. Saving writes that same HTML to a WBUT_Results
 * folder under the public Downloads directory, in a file named after the "rollNo" extra. It then
 * posts a notification that opens the saved file, and shows a toast. Both extras are read from the
 * intent on each use, so the launching intent must carry them.
 */
package in.turret.wbutresults;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import in.turret.wbutresults.util.Params;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowResultActivity extends ActionBarActivity {

    private WebView resultWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_result);

        // Enables the up arrow; its presses reach onOptionsItemSelected and fall through to the
        // superclass.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        resultWebView = (WebView)findViewById(R.id.result_webview);
        // Wide viewport with overview mode scales the page to fit the screen width at first, and
        // the zoom settings below let the user enlarge it.
        resultWebView.getSettings().setLoadWithOverviewMode(true);
        resultWebView.getSettings().setUseWideViewPort(true);
        resultWebView.getSettings().setBuiltInZoomControls(true);
        resultWebView.getSettings().setSupportZoom(true);
        // Renders the HTML string directly from memory, so no request is made here.
        resultWebView.loadDataWithBaseURL("", getIntent().getExtras().getString("resultData"), "text/html", "UTF-8", "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            try {
                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File wbutdownloadfolder= new File(folder, "WBUT_Results");
                // mkdirs creates Downloads/WBUT_Results and any missing parents on the first save.
                if (!wbutdownloadfolder.exists()) {
                    wbutdownloadfolder.mkdirs();
                }
                // The same roll number always maps to the same name, e.g. "123" gives
                // Result_123.html, so saving again overwrites the earlier file.
                File resultFile = new File(wbutdownloadfolder, "Result_"+getIntent().getExtras().getString("rollNo")+".html");
                // Both paths are resolved canonically, and the file must lie inside the folder. A
                // roll number such as "../x" resolves outside it and is rejected before anything
                // is written.
                if (!resultFile.getCanonicalPath().startsWith(wbutdownloadfolder.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid roll number");
                }
                FileOutputStream fout=new FileOutputStream(resultFile);
                if (fout!=null){
                    try {
                        // getBytes uses the platform default charset.
                        fout.write(getIntent().getExtras().getString("resultData").getBytes());
                    } finally {
                        fout.close();
                    }
                    // The file URI and html MIME type let a tap on the notification open the saved
                    // page in a viewer.
                    Intent intent = new Intent();
                    intent.setDataAndType(Uri.fromFile(resultFile), MimeTypeMap.getSingleton().getMimeTypeFromExtension("html"));

                    NotificationCompat.Builder mBuilder =
                                 new NotificationCompat.Builder(this)
                                          .setContentTitle("WBUT Results")
                                          .setContentText("Result Successfully Saved to Downloads Folder").setAutoCancel(true)
                                          .setOngoing(false)
                                          .setSmallIcon(R.mipmap.ic_launcher)
                                          .setColor(Color.parseColor("#fff2655c"))
                                          .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                          .setContentIntent(PendingIntent.getActivity(this,0,intent,0));
                                    // Gets an instance of the NotificationManager service
                    NotificationManager mNotifyMgr =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed ID means a later save replaces the earlier notification instead of
                    // adding another.
                    mNotifyMgr.notify(Params.NOTIFICATION_ID, mBuilder.build());
                    Toast.makeText(ShowResultActivity.this, "Result Successfully Saved to Downloads Folder", Toast.LENGTH_SHORT).show();
                    Log.d(Params.TAG,"Successfully Saved to Downloads Folder");
                }
            }catch (Exception e){
                // Any failure, including a rejected roll number, ends here. No toast or
                // notification is shown, and true is still returned.
                System.out.println("-----error--"+e);
            }
        } else {
            // Items other than save, such as the up arrow, are left to the superclass.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
