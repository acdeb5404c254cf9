/*
 * Update screen that can download a new APK and hand it to the system installer, or let the user
 * go "later" and continue to the screen that fits their saved login state. Intent extras decide
 * which buttons and text appear. The update button starts an ApkUpdateAsyncTask, held in the task
 * field so a running download can be cancelled and replaced. That task writes the APK to a fixed
 * path under external storage, reports percent progress to a dialog, and starts the install intent
 * when it finishes. verifystatecheck routes to sign-up, home, token verification or terms, using
 * preference flags read once in onCreate.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends AppCompatActivity {

    ProgressDialog mProgressDialog;
    private DrawerLayout mDrawer;
    private ActionBar actionbar;
    Intent intent;
    private TextView later;
    private TextView inactivetext;

    private String TAG = "UpdateActivity";
    /**
     * Download address comes from the system property stms.apk.url, with a built-in default when
     * that property is unset.
     */
    private static final String APK_URL = System.getProperty("stms.apk.url", "https://downloads.example/android/TCSVehicleTrackingSystem.apk");
    private Button update;
    Boolean isSessionexpire;
    private Boolean isTokenVerified, isLoginDone;
    /**
     * Created with the activity and read in both click handlers and verifystatecheck.
     */
    sharedPreferences sp = new sharedPreferences();
    TripListDetails tripListDetails;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // All three flags are read once here, so verifystatecheck acts on their values from when
        // this screen was created, not from later preference changes.
        isTokenVerified = getApplicationContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("isTokenVerified",
                false);
        isSessionexpire = getApplicationContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("isSessionexpire",
                false);
        isLoginDone = getApplicationContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("isLoginDone",
                false);


        update = findViewById(R.id.update);
        later = findViewById(R.id.later);
        inactivetext = findViewById(R.id.inactive);

        intent = getIntent();
        // Each extra is checked against its own word, ignoring case; any other value leaves the
        // default layout visibility.
        if (intent.getStringExtra("later") != null) {
            String msg = intent.getStringExtra("later");
            Log.d(TAG, "later: " + msg);
            if (msg.equalsIgnoreCase("later")) {
                later.setVisibility(View.VISIBLE);
            }
        }
        // Applied before the mandatory check, so when both extras are present the mandatory block
        // makes the update button visible again.
        if (intent.getStringExtra("inactive") != null) {
            if (intent.getStringExtra("inactive").equalsIgnoreCase("inactive")) {
                inactivetext.setText("Your device is Inactive.\nPlease contact Site Admin.");
                update.setVisibility(View.GONE);
                later.setVisibility(View.GONE);
            }

        }
        if (intent.getStringExtra("mandatory") != null) {
            if (intent.getStringExtra("mandatory").equalsIgnoreCase("mandatory")) {
                update.setVisibility(View.VISIBLE);
                later.setVisibility(View.GONE);
            }
        }
        later.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {

                                         // A saved trip that has started resumes straight into its
                                         // ride screen. PLANNED trips go to RideDetails and every
                                         // other category goes to UnplannedTrip. With no saved
                                         // trip, or one not yet started, the login-state routing
                                         // decides.
                                         tripListDetails = sp.getTripList(UpdateActivity.this);
                                         if (tripListDetails != null) {
                                             Log.d(TAG, "tripListnot null");
                                             if (tripListDetails.getIsTripStarted()) {
                                                 Log.d(TAG, "TripCategory: " + tripListDetails.getTripCategory());
                                                 if ("PLANNED".equalsIgnoreCase(tripListDetails.getTripCategory())) {
                                                     Intent intent = new Intent(UpdateActivity.this, RideDetails.class);
                                                     startActivity(intent);
                                                 } else {
                                                     Intent intent = new Intent(UpdateActivity.this, UnplannedTrip.class);
                                                     startActivity(intent);
                                                 }
                                             } else {
                                                 verifystatecheck();
                                             }
                                         } else {
                                             verifystatecheck();
                                         }
                                     }
                                 }

        );
        update.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {


                                          try {
                                              // Three cases end in a new download: a running task
                                              // that cancels, a task that has finished or not
                                              // started, and no task yet. Each deletes the
                                              // existing APK first. This matters because
                                              // doInBackground skips downloading when the file
                                              // exists and would still hand the old file to the
                                              // installer.
                                              if (task != null) {
                                                  System.out.println("BEfore |task not null: " + task.getStatus());
                                                  if (task.getStatus() == AsyncTask.Status.RUNNING) {
                                                      System.out.println("task is running11");
                                                      // cancel(true) also interrupts the background
                                                      // thread; isCancelled is true right after this call,
                                                      // so the replacement download normally starts at
                                                      // once.
                                                      task.cancel(true);
                                                      if (task.isCancelled()) {
                                                          String fileName = Environment.getExternalStorageDirectory() + File.separator + "download/TCSVehicleTrackingSystem.apk";
                                                          if (new File(fileName).exists()) {
                                                              System.out.println("on update click, file exists1");
                                                              boolean deleted = new File(fileName).delete();
                                                              System.out.println("file deleted status: " + deleted);
                                                          } else {
                                                              System.out.println("on update click, file does not exists");
                                                          }
                                                          task = new ApkUpdateAsyncTask(getApplicationContext());
                                                          task.execute(APK_URL);
                                                          System.out.println("task statred null block: status" + task.getStatus());
                                                      } else {
                                                          System.out.println("task still not cancelled");
                                                          task.cancel(true);
                                                      }
                                                  } else {
                                                      String fileName = Environment.getExternalStorageDirectory() + File.separator + "download/TCSVehicleTrackingSystem.apk";
                                                      if (new File(fileName).exists()) {
                                                          System.out.println("on update click, file exists");
                                                          boolean deleted = new File(fileName).delete();
                                                          System.out.println("file deleted status: " + deleted);
                                                      } else {
                                                          System.out.println("on update click, file does not exists");
                                                      }
                                                      task = new ApkUpdateAsyncTask(getApplicationContext());
                                                      task.execute(APK_URL);
                                                      System.out.println("task status now: " + task.getStatus());
                                                  }
                                              } else {
                                                  String fileName = Environment.getExternalStorageDirectory() + File.separator + "download/TCSVehicleTrackingSystem.apk";
                                                  if (new File(fileName).exists()) {
                                                      System.out.println("on update click, file exists");
                                                      boolean deleted = new File(fileName).delete();
                                                      System.out.println("file deleted status: " + deleted);
                                                  } else {
                                                      System.out.println("on update click, file does not exists");
                                                  }
                                                  task = new ApkUpdateAsyncTask(getApplicationContext());
                                                  task.execute(APK_URL);
                                                  System.out.println("task statred null block: status11" + task.getStatus());

                                              }
                                              // Static flag set once a download has been launched
                                              // without an exception.
                                              updateIntent = true;
                                          } catch (Exception e) {
                                              Log.e(TAG, "update exception" + e.getMessage());
                                          }
                                      }
                                  }

        );


    }

    public void verifystatecheck() {
        Log.d(TAG, "sessionExpire : " + isSessionexpire);
        Log.d(TAG, "isTokenVerified : " + isTokenVerified);
        Log.d(TAG, "isLoginDone : " + isLoginDone);
        Log.d(TAG, "certificate : " + sp.getCertificate(this));

        // Routing table: token and login done leads to SignUp if the session expired, else
        // HomeTabs. Token only leads to SignUp when a certificate is stored, else
        // TokenVerification. No token leads to TermsandConditions.
        if (isTokenVerified && isLoginDone) {
            if (isSessionexpire) {
                Intent in = new Intent(this, SignUp.class);
                startActivity(in);
            } else {
                Intent in = new Intent(this, HomeTabs.class);
                startActivity(in);

            }

        } else if (isTokenVerified) {
            if (sp == null) {
                sp = new sharedPreferences();
            }
            if (sp.getCertificate(this) != null) {
                Log.d(TAG, "inside verifystatecheck certificate is not null");
                Intent in = new Intent(this, SignUp.class);
                startActivity(in);
            } else {
                Log.d(TAG, "inside verifystatecheck certificate is null");
                Intent in = new Intent(this, TokenVerification.class);
                startActivity(in);
            }

        } else {
            Log.d(TAG, "inside verifystatecheck else ");
            Intent i = new Intent(this, TermsandConditions.class);
            startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also finishes the activities below this one in the task that share its affinity, so Back
        // leaves the app instead of returning to a screen that asked for the update.
        finishAffinity();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, " Update onResume: ");
    }

    /**
     * Null until the first update click. Holds the latest download so a later click can check its
     * status and cancel it.
     */
    ApkUpdateAsyncTask task;//THIS CODE IS USED TO DETETCT IF THE ASYNC TASK IS RUNNING OR NOT

    public String getIMEIDetails() {

        Utilities utilities = new Utilities(this);
        String vmuID = utilities.getDeviceID(this);

        return vmuID;
    }
    public static Boolean updateIntent = false;

    /**
     * Inner, non-static class so it can show and update the activity's mProgressDialog and start
     * the install intent from the activity.
     */
    public class ApkUpdateAsyncTask extends AsyncTask<String, Integer, String> {


        Context context;

        public ApkUpdateAsyncTask(Context appcontext) {
            // Keeps the application context, which is used for the package name in the provider
            // authority and to start the install intent on older releases.
            context = appcontext.getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            System.out.println("inside onPreExecute");
            // Runs on the main thread before doInBackground. A new dialog is made per download,
            // with progress 0–100 in horizontal style.
            mProgressDialog = new ProgressDialog(UpdateActivity.this);
            mProgressDialog.setTitle("TVTS");
            mProgressDialog.setMessage("Please wait while your download completes...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.show();
            super.onPreExecute();
            Toast.makeText(getApplicationContext(), "Downloading...", Toast.LENGTH_LONG).show();
        }


        @Override
        protected String doInBackground(String... url) {


            Log.i("ApkUpdateAsyncTask", " inside ApkUpdateAsyncTask");

            // The same fixed path the update click deletes, so both sides must agree on it.
            String fileName = Environment.getExternalStorageDirectory() + File.separator + "download/TCSVehicleTrackingSystem.apk";

            try {
                URL url1 = new URL(url[0]);

                Log.i("APKUpdateAsyncTask", String.valueOf(url1));
                HttpURLConnection c;


                c = (HttpURLConnection) url1.openConnection();

                c.setRequestMethod("GET");

                c.setDoOutput(false);
                c.connect();

                // Used as the divisor for percent progress; a length of 0 makes the long division
                // throw ArithmeticException, which ends in the catch and a null result.
                int lenghtOfFile = c.getContentLength();
                System.out.println("length: " + lenghtOfFile);
                File file = new File(fileName);


                // An existing file is taken as already downloaded: nothing is fetched, and its
                // path is still returned for install.
                if (!file.exists()) {

                    System.out.println("file does not exist");
                    InputStream in = new BufferedInputStream(c.getInputStream());
                    OutputStream out = new FileOutputStream(fileName);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = in.read(data)) != -1) {
                        total += count;
                        // publish the progress....
                        publishProgress((int) (total * 100 / lenghtOfFile));
                        out.write(data, 0, count);
                    }

                    out.flush();
                    out.close();
                    in.close();

                } else {
                    System.out.println("file exists");
                }

            } catch (Exception e) {
                Log.i("doInBackground", "download exception" + e.getMessage());
                // A part-written file would be taken as downloaded on the next try.
                new File(fileName).delete();
                return null;
            }
            // Returned only when the try block completes; onPostExecute treats a null path as a
            // failed download.
            return fileName;

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);


            mProgressDialog.setProgress(progress[0]);
            // Shows the dialog again if it was dismissed while the download is still below 100
            // percent.
            if ((!mProgressDialog.isShowing()) && (progress[0] < 100)) {
                mProgressDialog.show();
            }

            // Reaching exactly 100 closes the dialog here; onPostExecute also dismisses it in case
            // 100 is never published.
            if (progress[0] == 100) {

                //Dismissing progress bar
                if (mProgressDialog.isShowing()) {
                    try {
                        System.out.println("dismissing progress bar");
                        mProgressDialog.dismiss();
                        System.out.println("mprogress styatyus" + mProgressDialog);


                    } catch (Exception e) {
                        Log.e(TAG, "onProgressUpdate Exception:" + e.getMessage());

                        Toast.makeText(UpdateActivity.this.getApplicationContext(), "Please check connectivity", Toast.LENGTH_LONG).show();

                    }
                }


            }
        }

        @Override
        protected void onPostExecute(String fileName) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Null comes from the download catch block, so the user is told to check connectivity
            // and no install is tried.
            if (fileName == null) {
                Toast.makeText(UpdateActivity.this.getApplicationContext(), "Please check connectivity", Toast.LENGTH_LONG).show();
                return;
            }

            try {

                Uri fileloc = null;

                int version = Build.VERSION.SDK_INT;
                String versionRelease = Build.VERSION.RELEASE;


                Log.i(TAG, "version" + version + "\n versionRelease" + versionRelease);


                if (version >= Build.VERSION_CODES.N) {
                    fileloc = FileProvider.getUriForFile(UpdateActivity.this, context.getApplicationContext().getPackageName() + ".provider", new File(fileName));
                    Log.i(TAG, "fileloc" + fileloc);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // setFlags replaces the flag set, so only the read grant remains. That grant
                    // lets the installer open the content URI, and the intent starts from this
                    // activity.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(fileloc, "application/vnd.android.package-archive");
                    startActivity(intent);
                    Log.i("Post Execute", "install");

                } else {
                    fileloc = Uri.fromFile(new File(fileName));
                    final Intent intent = new Intent(Intent.ACTION_VIEW);

                    // NEW_TASK is needed here because the intent is started from the application
                    // context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.setDataAndType(fileloc, "application/vnd.android.package-archive");
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Log.i("onPostExecute", "install exception" + e.getMessage());
            }
        }
    }
}
