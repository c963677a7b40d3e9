/*
 * Main screen that collects roll number, semester, record type and result type, fetches the result
 * on a worker thread, and then either opens ShowResultActivity with the page or shows an error
 * dialog. On start it also compares a server version string with the local one in the background
 * and starts the GCM registration service. Error dialogs can lead into setupAutoFetchResult, which
 * saves the inputs to Settings, posts an ongoing notification and sets the alarm that
 * AlarmSetOffReceiver handles. A manual fetch or the notification's dismiss action cancels that
 * alarm and notification. Worker threads hand all UI work back through handler, which is bound to
 * the main looper.
 */
package in.turret.wbutresults;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import in.turret.wbutresults.gcm.GCMRegistrationIntentService;
import in.turret.wbutresults.util.HTTPConnectionHelper;
import in.turret.wbutresults.util.Params;
import in.turret.wbutresults.util.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class HomeActivity extends ActionBarActivity {
    /**
     * Bound to the main looper in onCreate so that background threads can post dialogs and screen
     * changes onto the UI thread.
     */
    private Handler handler;
    private ProgressDialog progressDialog;

    private Spinner semNo;
    private String[] semNoListItems;
    private RadioGroup recType, resultType;
    /**
     * Request parameters kept as strings. param_sem_no is filled by the spinner listener, and the
     * other two are filled when the fetch button is pressed. Both the fetch thread and the
     * auto-fetch dialog read them.
     */
    String param_rec_type;
    String param_sem_no;
    String param_result_type;
    EditText rollNo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Created before the update-check thread starts, because that thread posts its dialogs
        // through it.
        handler = new Handler(Looper.getMainLooper());
        // The version check does network I/O, so it runs off the UI thread.
        Thread checkUpdateThread = new Thread(new Runnable(){
            @Override
            public void run() {
                checkmandatoryUpdate();
            }
        });
        checkUpdateThread.start();

        //Starting GCM registration service
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        // The registration work runs in its own service, and the screen setup below continues
        // without waiting for it.
        startService(intent);

        //Main Activity
        rollNo = (EditText) findViewById(R.id.roll_no);
        semNo = (Spinner) findViewById(R.id.sem_no);
        recType = (RadioGroup) findViewById(R.id.rectype);
        resultType = (RadioGroup)findViewById(R.id.result_type);

        // One progress dialog is built here and reused for every fetch; a touch outside it does
        // not close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Please Wait. Fetching Result.");
        progressDialog.setCanceledOnTouchOutside(false);

        //Semester Spinner
        semNoListItems = new String[] { "Semester 1", "Semester 2", "Semester 3", "Semester 4","Semester 5", "Semester 6", "Semester 7", "Semester 8" };
        semNo.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, semNoListItems));

        semNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Positions are zero-based, so choosing "Semester 3" (position 2) sends "3".
                param_sem_no = String.valueOf(position + 1);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

    }


    //Check for Mandatory Updates. interrupt user if mandatory otherwise suggest to update version
    private void checkmandatoryUpdate(){

        BufferedReader reader = null;
        // Build version in the single-digit major.minor form that the parser below expects.
        String local_version="2.4";
        // Once a major update has been stored by this version, the blocking dialog is shown
        // without any network request. A newer installed version asks the server again.
        if(Settings.getBoolean(getApplicationContext(),"hasMandatoryUpdate")
                && local_version.equals(Settings.get(getApplicationContext(),"mandatoryUpdateVersion"))){
            // Posted to the main thread because this method runs on the update-check thread.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    // The dialog can't be cancelled, and its only button opens the store page and
                    // finishes the activity, so the home screen stays blocked while it is shown.
                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle("Update Available")
                            .setMessage("This is a mandatory update. The app has gone through major changes. Please update the app.")
                            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            });
        }
        else{
            try {
                // The first line of the response body is taken as the published version string.
                HttpURLConnection con = (HttpURLConnection) new URL("http://results-app.example/android/wbutresults/get_version.php").openConnection();
                con.setDoOutput(true);
                reader=new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8" ));
                String play_version=reader.readLine();
                // Versions are read digit by digit: index 0 is major, index 2 is minor. For
                // example, "3.1" gives major 3, minor 1. A null or shorter line throws, and the
                // catch below drops it, so no dialog appears.
                int play_major=play_version.charAt(0)-'0';
                int app_major=local_version.charAt(0)-'0';
                int play_minor=play_version.charAt(2)-'0';
                int app_minor=local_version.charAt(2)-'0';
                Log.d(Params.TAG,"Play Version: "+play_version+"\nLocal Version: "+local_version);
                // A newer major version is stored as mandatory and the dialog cannot be cancelled.
                // A newer minor version of the same major only suggests an update.
                if(play_major>app_major){
                    // A server version of "3.0" against the local "2.4" lands here, because 3 > 2.
                    // The stored flag then lets the next launch of this build skip the request.
                    Settings.set(getApplicationContext(), "hasMandatoryUpdate", true);
                    Settings.set(getApplicationContext(), "mandatoryUpdateVersion", local_version);
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            new AlertDialog.Builder(HomeActivity.this)
                                    .setTitle("Update Available")
                                    .setMessage("This is a mandatory update. The app has gone through major changes. Please update the app.")
                                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                            finish();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    });
                }
                else if(play_major==app_major && play_minor>app_minor){
                    // Unlike the mandatory dialog, this one can be cancelled and has a Cancel
                    // button, but choosing Update still finishes the activity.
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            new AlertDialog.Builder(HomeActivity.this)
                                    .setTitle("Update Available")
                                    .setMessage("A new version of this app is available.")
                                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                            finish();
                                        }
                                    })
                                    .setNegativeButton("Cancel",null)
                                    .show();
                        }
                    });
                }
            } catch (Exception e) {
                // Network and stream failures also end here, with no dialog shown.
                e.printStackTrace();
            } finally {
                try {
                    // Only the reader needs closing here; it stays null when the connection or
                    // stream failed to open.
                    if (reader != null) reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()){
            case R.id.action_exit :
                // Exit only finishes this activity; every other item goes to the default handling.
                finish();
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }

    //Button Event Listener
    public void btnFetchResultClick(View v){


        // A blank roll number stops here with an error that does not offer auto fetch.
        if (TextUtils.isEmpty(rollNo.getText().toString())) {
            showErrorDialog("Roll No cannot be left blank",false);
        }
        else {

            showProgressDialog();

            //Cancel pending auto fetch alarms if any
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent("ALARM_SET_OFF", null , HomeActivity.this, AlarmSetOffReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(HomeActivity.this, 0, alarmIntent, 0);
            manager.cancel(pendingIntent);

            NotificationManager mNotifyMgr =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Also removes the ongoing auto-fetch notification or an earlier success notification,
            // since both are posted under this ID.
            mNotifyMgr.cancel(Params.NOTIFICATION_ID);

            //Finding selected values for record type and result type
            param_rec_type = String.valueOf((recType.indexOfChild(findViewById(recType.getCheckedRadioButtonId())) +1));
            param_result_type = String.valueOf(resultType.indexOfChild(findViewById(resultType.getCheckedRadioButtonId())));

            Thread t = new Thread(new Runnable(){
                @Override
                public void run() {
                    // The reply is either one of the strings "error_response_code" or
                    // "error_internet", or page text that the checks below test.
                    final String resultData = HTTPConnectionHelper.HTTPPostConnectionURL(rollNo.getText().toString(), param_rec_type, param_sem_no, param_result_type);

                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            // The progress dialog is hidden before any branch, so it never stays
                            // over an error dialog or the next screen.
                            hideProgressDialog();

                            if (resultData.equals("error_response_code"))
                            {
                                showErrorDialog("Please check the Roll Number you have entered.\n\nEither the Roll Number is incorrect -or- you have not appeared for Semester-" + param_sem_no +" -or- your result has been withheld.",true);
                            }
                            else if (resultData.equals("error_internet"))
                            {
                                showErrorDialog("Either you do not have an Active Internet Connection or Server is Currently Not Responding",true);
                            }
                            else if (resultData.contains("Warning") || !resultData.contains(rollNo.getText())){
                                showErrorDialog("Either Results are Not Yet Published Or Server is Currently Not Responding.\n\nPlease Retry after some time.",true);
                            }
                            else
                            {
                                // The full page and the roll number are passed to
                                // ShowResultActivity as intent extras.
                                Intent i = new Intent(getApplicationContext(),ShowResultActivity.class);
                                i.putExtra("resultData",resultData);
                                i.putExtra("rollNo", rollNo.getText().toString());
                                startActivity(i);}
                        }});
                }});
            t.start();
        }
    }


    /**
     * Reached from an error dialog's Ok button when showErrorDialog was called with true. A first
     * confirmation leads to an interval picker, and the picker's OK does all the saving and
     * scheduling.
     */
    final void setupAutoFetchResult() {
        new AlertDialog.Builder(HomeActivity.this)
                .setTitle("Fetch Failed")
                .setMessage("Could not Retrieve Result. Do you want to setup Automated Fetch until result is available?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Labels and minute values are parallel arrays, so the checked row index
                        // picks the minutes: row 3, "8 minutes", stores 8.
                        final CharSequence[] items = {"1 minute","2 minutes","4 minutes","8 minutes", "16 minutes"};
                        final Integer[] fetchInterval = {1,2,4,8,16};
                        new AlertDialog.Builder(HomeActivity.this)
                                .setTitle("Set Interval")
                                .setSingleChoiceItems(items,0,null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        //Save inputs to shared preferences
                                        Settings.set(HomeActivity.this, "rollNo", rollNo.getText().toString());
                                        Settings.set(HomeActivity.this, "semNo", param_sem_no);
                                        Settings.set(HomeActivity.this, "recType", param_rec_type);
                                        Settings.set(HomeActivity.this, "resultType", param_result_type);

                                        int selectedPosition = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
                                        Settings.set(HomeActivity.this, "fetchInterval", fetchInterval[selectedPosition]);


                                        //Notification with dismiss button
                                        Intent dismissIntent = new Intent(HomeActivity.this, DismissAutoFetchReceiver.class);
                                        // The action button and a tap on the notification both
                                        // send this broadcast, which cancels the alarm and the
                                        // notification.
                                        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(HomeActivity.this, 0, dismissIntent, 0);

                                        // Ongoing and not auto-cancelled, so the notification
                                        // stays until it is dismissed, a manual fetch clears it,
                                        // or the receiver's success notification replaces it under
                                        // the same ID.
                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(HomeActivity.this)
                                                        .setContentTitle("WBUT Results Auto Fetch Active")
                                                        .setContentText("Click to Dismiss Auto Fetch")
                                                        .setAutoCancel(false)
                                                        .setOngoing(true)
                                                        .setSmallIcon(R.mipmap.ic_launcher)
                                                        .addAction(R.drawable.ic_close_black_24dp, "DISMISS", dismissPendingIntent)
                                                        .setColor(Color.parseColor("#fff2655c"))
                                                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                                        .setContentIntent(dismissPendingIntent);

                                        NotificationManager mNotifyMgr =  (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                                        mNotifyMgr.notify(Params.NOTIFICATION_ID, mBuilder.build());


                                        //Setup Alarm
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(System.currentTimeMillis());
                                        // The first attempt fires after one full interval; the
                                        // receiver schedules later attempts with the same stored
                                        // value.
                                        calendar.add(Calendar.MINUTE, Settings.getInt(HomeActivity.this, "fetchInterval"));

                                        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                        Intent alarmIntent = new Intent("ALARM_SET_OFF", null , HomeActivity.this, AlarmSetOffReceiver.class);
                                        PendingIntent pendingIntent = PendingIntent.getBroadcast(HomeActivity.this, 0, alarmIntent, 0);
                                        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                                    }
                                })
                                .setNegativeButton("CANCEL", null)
                                .show();
                    }
                })
                .setNegativeButton("CANCEL",null)
                .show();
    }


    /**
     * Static, with a public no-argument constructor, so it can be created for a broadcast without
     * an activity instance.
     */
    public static class DismissAutoFetchReceiver extends BroadcastReceiver {

        public DismissAutoFetchReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(Params.TAG,"Dismissing Auto Fetch");

            //Cancel pending auto fetch alarms if any
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Must match the scheduling intent so that cancel finds the alarm.
            Intent alarmIntent = new Intent("ALARM_SET_OFF", null , context, AlarmSetOffReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
            manager.cancel(pendingIntent);

            NotificationManager mNotifyMgr =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(Params.NOTIFICATION_ID);

        }
    }

    public  void showProgressDialog() {
        progressDialog.show();
    }

    public  void hideProgressDialog() {
        // Hides rather than dismisses, so the single dialog built in onCreate is shown again on
        // the next fetch.
        progressDialog.hide();
    }

    /**
     * The flag decides whether pressing Ok goes on to offer auto fetch; only the blank roll number
     * case passes false.
     */
    private void showErrorDialog(String msg, Boolean showAutoFetchDialog) {

        new AlertDialog.Builder(HomeActivity.this)
                .setTitle("Error")
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (showAutoFetchDialog)
                        setupAutoFetchResult();
                    }
                })
                .show();

    }


}
