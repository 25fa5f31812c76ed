/*
 * Starts a logcat process that writes the device log into a new file in the app-specific external
 * files directory, and writes a block of app and device details to the system log. startLogging
 * names the file from getDate, creates it, broadcasts a media scan for it, then launches logcat on
 * it. logDetails only writes to the system log, so its block reaches the file through the logcat
 * process that startLogging started.
 */
package eu.symevia.cb2g.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SdsLogger {

    private Context mContext;

    public SdsLogger(Context context) {
        mContext = context;
    }

    public void startLogging() {
        try {
            // getExternalFilesDir returns null when shared storage is not available; in that case
            // nothing is logged and no error is raised.
            File logFile = mContext.getExternalFilesDir(null);

            if (logFile != null) {
                logFile.mkdirs();
                // The name holds only the minute of the start, so two starts in the same minute
                // use the same file name, and createNewFile then leaves the existing file in
                // place.
                logFile = new File(logFile, "sdsLog" + "_" + getDate() + ".log");
                // Created first, so the media scan finds the file that logcat then writes.
                logFile.createNewFile();
                updateMediaContentProvider(logFile);

                // write logcat output to the log file, rotating at 10000 KB with up to 50 files
                String loggingCommand = "logcat -f " + logFile.getAbsolutePath() + " -r " + 10000 + " -n " + 50 + " -v time";
                // The Process handle is discarded, so nothing here waits for or stops logcat, and
                // each call starts another logcat process.
                Runtime.getRuntime().exec(loggingCommand);
            }
        } catch (IOException e) {
            // An IOException from createNewFile or exec only prints a stack trace; the caller gets
            // no signal that logging did not start.
            e.printStackTrace();
        }
    }

    /**
     * Version name, version code and flavour are fixed literals here; only the SDK level,
     * manufacturer and model are read from the device.
     */
    public void logDetails() {
        // log app versionName
        String versionName = "4.0.3";

        // log app versionCode
        int versionCode = 101;

        // log build flavour
        String name = "branding";

        // log Android version
        int version = Build.VERSION.SDK_INT;

        // log device manufacturer
        String manufacturer = Build.MANUFACTURER;

        // log device model
        String model = Build.MODEL;

        // The block is framed by "######" lines and puts each field on its own "Label: value"
        // line, so it is easy to find in a long log file.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n");
        stringBuilder.append("######");

        stringBuilder.append("\n");
        stringBuilder.append("AppVersion: ");
        stringBuilder.append(versionName);

        stringBuilder.append("\n");
        stringBuilder.append("CodeVersion: ");
        stringBuilder.append(versionCode);

        stringBuilder.append("\n");
        stringBuilder.append("BuildFlavour: ");
        stringBuilder.append(name);

        stringBuilder.append("\n");
        stringBuilder.append("AndroidVersion: ");
        stringBuilder.append(version);

        stringBuilder.append("\n");
        stringBuilder.append("Manufacturer: ");
        stringBuilder.append(manufacturer);

        stringBuilder.append("\n");
        stringBuilder.append("Model: ");
        stringBuilder.append(model);

        stringBuilder.append("\n");
        stringBuilder.append("######");
        stringBuilder.append("\n");

        String result = stringBuilder.toString();

        Log.i("AppStart", result);
    }

    private String getDate() {
        long date = System.currentTimeMillis();
        // The pattern gives day_month_year_hour-minute with no seconds, using the device's default
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH-mm", Locale.getDefault());
        return dateFormat.format(new Date(date));
    }

    private void updateMediaContentProvider(File file) {
        // make log visible for end user
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(Uri.fromFile(file));
        mContext.sendBroadcast(scanFileIntent);
    }
}
