/*
 * Runs when the auto-fetch alarm fires. It reads the roll number, semester, record type and result
 * type that HomeActivity saved to Settings, posts them through HTTPConnectionHelper on a new
 * thread, and acts on the reply. A reply counts as a result only if it is neither error string,
 * has no "Warning" and contains the roll number. A result is written as an HTML file under
 * Downloads/WBUT_Results and announced by a notification that opens it. Any other reply schedules
 * the same alarm again, so fetching repeats until a result arrives or the alarm is cancelled.
 */
package in.turret.wbutresults;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import in.turret.wbutresults.util.HTTPConnectionHelper;
import in.turret.wbutresults.util.Params;
import in.turret.wbutresults.util.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class AlarmSetOffReceiver extends BroadcastReceiver {
    /**
     * Loaded from Settings at the start of each onReceive and then read by the worker thread
     * below.
     */
    private String rollNo;
    private String semNo;
    private String recType;
    private String resultType;

    public AlarmSetOffReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(Params.TAG,"Alarm Set Off Broadcast Received");

        rollNo = Settings.get(context, "rollNo");
        semNo = Settings.get(context, "semNo");
        recType = Settings.get(context, "recType");
        resultType = Settings.get(context, "resultType");
        // onReceive runs on the main thread, so the network call runs on its own thread, and
        // onReceive returns without waiting for it.
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                String resultData = HTTPConnectionHelper.HTTPPostConnectionURL(rollNo, recType, semNo, resultType);
                // This is the same acceptance test HomeActivity applies to a manual fetch. A reply
                // of "error_internet", or a page that lacks the roll number, falls to the
                // reschedule branch.
                if (!resultData.equals("error_response_code") &&
                        !resultData.equals("error_internet") &&
                        !resultData.contains("Warning") &&
                        resultData.contains(rollNo)){

                    Log.d(Params.TAG, "Result Fetched Successfully. Saving to Downloads Folder");

                    try{
                        //To write the file to the path..first need to create the directory..if the directory is unavailable..create the new one
                        File downloadsFolder = Environment.getExternalStoragePublicDirectory
                                (Environment.DIRECTORY_DOWNLOADS);

                        // The directory is made first because FileOutputStream does not create
                        // missing parent directories. The file name carries the roll number, so a
                        // later fetch for the same roll number overwrites the file.
                        File writeFolder = new File(downloadsFolder, "WBUT_Results");
                        if (! writeFolder.exists()){
                            writeFolder.mkdirs();
                        }
                        FileOutputStream fos =
                                new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/WBUT_Results/Result_"+ rollNo + ".html");
                        if(fos!=null){
                            try {
                                fos.write(resultData.getBytes());
                            } finally {
                                fos.close();
                            }

                            Log.d(Params.TAG, "Result Successfully Saved to Downloads Folder");

                            // Carries the saved file's URI and the MIME type looked up for "html",
                            // and the notification tap launches it.
                            Intent savedFileIntent = new Intent();
                            savedFileIntent.setDataAndType( Uri.fromFile(
                                            new File(Environment.getExternalStoragePublicDirectory(
                                                    Environment.DIRECTORY_DOWNLOADS) + "/WBUT_Results/Result_"+ rollNo + ".html")),
                                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("html"));


                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(context)
                                            .setContentTitle("WBUT Results")
                                            .setContentText("Result Successfully Saved to Downloads Folder")
                                            .setAutoCancel(true)
                                            .setOngoing(false)
                                            .setSmallIcon(R.mipmap.ic_launcher)
                                            .setContentIntent(PendingIntent.getActivity(context, 0, savedFileIntent, 0));


                            NotificationManager mNotifyMgr =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            // Uses the same NOTIFICATION_ID as the ongoing auto-fetch notification
                            // posted in HomeActivity, so this notification replaces it.
                            mNotifyMgr.notify(Params.NOTIFICATION_ID, mBuilder.build());
                        }

                    }
                    catch(Exception e){
                        System.out.println("-----error--"+e);
                    }
                }
                else{
                    Log.d(Params.TAG,"Result not Available. Rescheduling Fetch");

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // The next attempt is the current time plus the saved interval in minutes:
                    // with fetchInterval 8 and a current time of 10:00, the alarm fires at 10:08.
                    calendar.add(Calendar.MINUTE, Settings.getInt(context,"fetchInterval"));

                    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The action, component and request code 0 match the intents built in
                    // HomeActivity, so its cancel calls find and remove this alarm.
                    Intent alarmIntent = new Intent("ALARM_SET_OFF", null , context, AlarmSetOffReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                    manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

                }

            }});
        t.start();
    }
}
