/*
 * Records an uncaught exception in a JSON crash log, then restarts the app. uncaughtException uses
 * external storage when starter.CheckFileAccessPermission allows it and internal files otherwise.
 * It creates the ADoK folder tree under that root and deletes empty files in this app's log folder
 * except Log.arp. It then merges the exception into Log.arp and appends a date and time record to
 * a file named after the entry's timestamp. Finally it schedules pkg's launch intent 100 ms ahead
 * through AlarmManager and ends the process with System.exit(2).
 */
package arp.com.adok;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private Context appContext;
    /**
     * Names the package whose launch intent is used for the restart.
     */
    private String pkg = "";
    /**
     * Recomputed on every crash from the storage root chosen at that moment.
     */
    private String FolderPath,FolderPathMe,FolderPathCh,FolderPathDt,FolderPathLog;
    public MyExceptionHandler(Context context,String pkg)
    {
        appContext = context;
        this.pkg=pkg;
    }
    public void uncaughtException(Thread thread, Throwable exception)
    {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        String errorReport = stackTrace.toString();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String dateValue = df1.format(c.getTime());
        SimpleDateFormat df2 = new SimpleDateFormat("HHmmss", Locale.US);
        String timeValue = df2.format(c.getTime());
        String PathDir="";
        if (starter.CheckFileAccessPermission(appContext))
            PathDir=Environment.getExternalStorageDirectory().getPath();
        else
            PathDir=appContext.getFilesDir().getPath();

        FolderPath = PathDir + File.separator + "ADoK";
        File folder = new File(FolderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        FolderPathCh = PathDir + File.separator + "ADoK" + File.separator + "ch";
        File folderCh = new File(FolderPathCh);
        if (!folderCh.exists()) {
            folderCh.mkdirs();
        }

        FolderPathDt = PathDir + File.separator + "ADoK" + File.separator + "dt";
        File folderDt = new File(FolderPathDt);
        if (!folderDt.exists()) {
            folderDt.mkdirs();
        }

        FolderPathMe = PathDir + File.separator + "ADoK" + File.separator + "dt" + File.separator + appContext.getPackageName();
        File folderMe = new File(FolderPathMe);
        if (!folderMe.exists()) {
            folderMe.mkdirs();
        }

        FolderPathLog = PathDir + File.separator + "ADoK" + File.separator + "log" + File.separator + appContext.getPackageName();
        File folderLog = new File(FolderPathLog);
        if (!folderLog.exists()) {
            folderLog.mkdirs();
        }
        // Removes zero-length files from the log folder; Log.arp is kept even when empty.
        File[] fLog = folderLog.listFiles();
        for (int i = 0; fLog != null && i < fLog.length; i++) {
            if (fLog[i].getName().compareTo("Log.arp") != 0 && fLog[i].length() == 0)
                fLog[i].delete();
        }

       //Get Current Time Log File //
            long time = System.currentTimeMillis();
            // These stay 0 and "0" if the package lookup fails.
            int verCode = 0;
            String verName = "0";
            try {
                PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                verName = pInfo.versionName;
                verCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        boolean add=true;

        // Log.arp entries use keys "0" to "6": first-seen time, adokVersion, version name, version
        // code, message, stack trace, and a count stored as a string. An entry lacking any of
        // these keys throws JSONException, which skips both writes below.
        try {
            JSONArray rgvln=starter.readJson(FolderPathLog,"Log.arp");
            JSONArray newLog=new JSONArray();
            for (int i = 0; i < rgvln.length(); i++) {
                JSONObject jsnum = rgvln.getJSONObject(i);
                long entryTime = Long.parseLong(jsnum.get("0").toString().trim());
                jsnum.get("1").toString().trim();
                jsnum.get("2").toString().trim();
                jsnum.get("3").toString().trim();
                String ExcetionMessage = jsnum.get("4").toString().trim();
                String ExcetionStackTrace = jsnum.get("5").toString();
                int ExcetionCount = Integer.parseInt(jsnum.get("6").toString().trim());
                // A crash matches when both its message and its full stack trace are equal;
                // String.valueOf turns a null message into "null" so it compares like the stored
                // one. A match bumps the count and reuses that entry's time, so repeats share one
                // file. For example, a first crash at time 1000 gives count 1 and 1000.arp with
                // one record; the same crash again gives count 2 and a second record in 1000.arp.
                if (ExcetionMessage.compareTo(String.valueOf(exception.getMessage())) == 0 && ExcetionStackTrace.compareTo(errorReport) == 0) {
                    jsnum.put("6",String.valueOf(ExcetionCount + 1));
                    time = entryTime;
                    add=false;
                }
                newLog.put(jsnum);
            }
            if (add){
                JSONObject jsnum;
                jsnum = new JSONObject();
                jsnum.put("0", time);
                jsnum.put("1", starter.adokVersion);
                jsnum.put("2", verName);
                jsnum.put("3", verCode);
                jsnum.put("4", String.valueOf(exception.getMessage()));
                jsnum.put("5", errorReport);
                jsnum.put("6", "1");
                newLog.put(jsnum);
            }
            // Per-crash-kind file named by the entry's time, holding one record of time, yyyyMMdd
            // date and HHmmss time for each occurrence.
            JSONArray rgt=starter.readJson(FolderPathLog,time+".arp");
            JSONObject jsnum = new JSONObject();
            jsnum.put("0", time);
            jsnum.put("1", dateValue);
            jsnum.put("2", timeValue);
            rgt.put(jsnum);
            starter.writeJson(FolderPathLog,time+".arp",rgt);
            starter.writeJson(FolderPathLog,"Log.arp",newLog);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        //Restarting Application
        Intent intent = appContext.getPackageManager().
                getLaunchIntentForPackage(pkg);
        intent.putExtra("crash", true);
        // CLEAR_TASK together with NEW_TASK starts the relaunched app in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent  pendingIntent = PendingIntent.getActivity(
                appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        // RTC alarm 100 ms ahead. System.exit(2) then kills this process, and the one-shot
        // PendingIntent relaunches the app afterwards.
        mgr.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(2);
    }
}
