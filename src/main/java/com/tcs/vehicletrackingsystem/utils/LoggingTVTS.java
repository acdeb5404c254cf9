package com.tcs.vehicletrackingsystem.utils;

import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Description: Writes the logcat output to a daily log file and deletes log files older than three days
 * to avoid overflowing of memory
 **/

public class LoggingTVTS extends AppCompatActivity {


    public File[] fileList;
    public String[] fileListStr;
    public Date[] fileListDate;
    public String StrFileName;
    /**
     * The cutoff is fileBufferNum + 1 days back at the current time of day. File dates parse to
     * midnight, so on day 10 the files for day 7 and earlier are deleted and days 8 to 10 are
     * kept.
     */
    public int fileBufferNum = 2;
    int dateDiff;
    DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    String TAG = "TVTS_Logging";

    public void genLog() {
        try {
            Log.i(TAG, "inside genLog");

            File path = new File(
                    Environment.getExternalStorageDirectory() + "/TVTSLogs");
            // Gives a 10-character yyyy.MM.dd stamp, which the substring below reads back.
            String logFileName = dateFormat.format(new Date());

            final Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -(fileBufferNum+1));
            Date prevDate = c.getTime();

            // if log directory doesn't exist, create it
            if (!path.exists()) {
                System.out.println("directory does not exist");
                path.mkdir();
            }

            // create a new log file every day
            File LOG_file = new File(path, "logcat" + logFileName + ".txt");
            if (!LOG_file.exists()) {
                System.out.println("log file does not exist");
                LOG_file.createNewFile();
            }

            //delete logs that exceed 3 days
            fileList = path.listFiles();
            // store all filenames into an array of strings held by fileListStr
            if (fileList != null) {
                fileListStr = new String[fileList.length];
                fileListDate = new Date[fileList.length];
                for (int i = 0; i < fileList.length; i++) {
                    StrFileName = fileList[i].toString();

                    // the date follows "logcat" in the file name
                    fileListStr[i] = StrFileName.substring(
                            StrFileName.lastIndexOf(File.separator) + 7, StrFileName.lastIndexOf(File.separator) + 17);
                    fileListDate[i] = dateFormat.parse(fileListStr[i]);

                    dateDiff = prevDate.compareTo(fileListDate[i]);
                    // Date.compareTo returns only -1, 0 or 1, so 1 means the file's date is before
                    // the cutoff.
                    if (dateDiff == 1) {
                        fileList[i].delete();

                    }

                }

                // start running logcat
                Runtime.getRuntime().exec(
                        "logcat -v time -f " + LOG_file);
            }

        } catch (Exception e) {
            Log.e(LoggingTVTS.class.getSimpleName(), e.getMessage());
        }

    }
}
