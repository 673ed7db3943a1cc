/*
 * Keeps a per-run record of how long the app was in use. Each start first finishes the previous
 * run: it reads that run's id, start date and time and its counted seconds, then updates the
 * matching tmn.arp entry or appends a new one. It then writes the current run's id, date, time and
 * a zero count. A timer then adds 3 seconds every 3 seconds while the app's process looks in use,
 * rewriting lsrop.arp each time so the next start can read the final count. onDestroy cancels that
 * timer.
 */
package arp.com.adok;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunDuration extends Service {

    /**
     * Seconds counted for the current run, in steps of 3, mirrored to lsrop.arp after each
     * increase.
     */
    int SpentTime = 0;
    Timer apptimer;
    String FolderPathDt = "";
    String SecretKey = "YOUR_SECRET_KEY";

    public RunDuration() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        starter.CreateFolders(getApplicationContext());

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Calendar c = Calendar.getInstance();

        SimpleDateFormat dfDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String FormattedDate = dfDate.format(c.getTime());

        SimpleDateFormat dfTime = new SimpleDateFormat("HHmm", Locale.US);
        String FormattedTime = dfTime.format(c.getTime());



        // An empty read, as on a first run, falls back to the current date, and likewise for the
        // time below.
        String lastDateRunOnPhone = starter.readFile(starter.FolderPathMe, "ldtrop.arp");
        if(lastDateRunOnPhone.compareTo("")==0)
        {
            lastDateRunOnPhone = FormattedDate;
        }

        String lastTimeRunOnPhone = starter.readFile(starter.FolderPathMe, "ltmrop.arp");
        if(lastTimeRunOnPhone.compareTo("")==0)
        {
            lastTimeRunOnPhone = FormattedTime;
        }

        String AndroidVersion = android.os.Build.VERSION.RELEASE;

        // Defaults kept when this package's info can't be found.
        String versionName = "0";
        int versionCode=0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String SpentTimeStr = starter.readFile(starter.FolderPathMe, "lsrop.arp");
        int LastSpentRunTime = 0;
        // An empty lsrop.arp counts as 0 seconds.
        if (SpentTimeStr.compareTo("") != 0)
        {
            LastSpentRunTime = Integer.parseInt(SpentTimeStr);
        }

        String lastRunId = starter.readFile(starter.FolderPathMe, "rnid.arp");
        boolean isAdd = true;
        try
        {
            JSONArray jsArrayDr = starter.readJson(starter.FolderPathMe, "tmn.arp");

            if(jsArrayDr .length()>0)
            {
                for (int i = 0; i < jsArrayDr .length(); i++)
                {
                    JSONObject oDr = jsArrayDr.getJSONObject(i);
                    // Entries are matched on key "6", the run id; e.g. entry {"6":"1234","0":"30"}
                    // with last run "1234" and lsrop.arp holding 57 gets "0" set to "57".
                    String runId = oDr.get("6").toString().trim();
                    // Update the spent time of the previous run's entry
                    if(runId.compareTo(lastRunId)==0)
                    {
                        // The parsed value is discarded, but parseInt throws when the stored count
                        // isn't numeric.
                        Integer.parseInt(oDr.get("0").toString().trim());
                        oDr.put("0", String.valueOf(LastSpentRunTime));
                        isAdd = false;
                    }
                    jsArrayDr.put(i, oDr);
                }
            }

            // No entry for the previous run id, so a full one is appended: "0" seconds, "1" date,
            // "2" time, "3" starter.adokVersion, "4" versionName, "5" versionCode, "6" run id.
            if(isAdd)
            {
                JSONObject oDr = new JSONObject();
                oDr.put("0", String.valueOf(LastSpentRunTime));
                oDr.put("1", lastDateRunOnPhone);
                oDr.put("2", lastTimeRunOnPhone);
                oDr.put("3", starter.adokVersion);
                oDr.put("4", versionName);
                oDr.put("5", String.valueOf(versionCode));
                oDr.put("6", lastRunId);
                jsArrayDr.put(oDr);
                starter.writeJson(starter.FolderPathMe, "tmn.arp", jsArrayDr);
            }
            else
            {
                starter.writeJson(starter.FolderPathMe, "tmn.arp", jsArrayDr);
            }

        } catch(JSONException e)
        {
            e.printStackTrace();
        }


        // These writes must follow the tmn.arp update, because they overwrite the very files it
        // just read to describe the previous run.
        starter.runId = starter.PID;
        starter.writeFile(starter.FolderPathMe, "rnid.arp", String.valueOf(starter.runId));

        starter.writeFile(starter.FolderPathMe, "ldtrop.arp", FormattedDate);

        starter.writeFile(starter.FolderPathMe, "ltmrop.arp", FormattedTime);

        SpentTime = 0;
        starter.writeFile(starter.FolderPathMe, "lsrop.arp", String.valueOf(SpentTime));


        // Every 3 seconds, add 3 seconds of run time while the app is running
        if (apptimer != null)
            apptimer.cancel();
        apptimer = new Timer();
        TimerTask apptimerTask = new TimerTask() {
            @Override
            public void run() {
                int importance = starter.isAppRunning(getApplicationContext(), getApplicationContext().getPackageName());
                // Counts only when isAppRunning returns a value above zero that isn't
                // IMPORTANCE_SERVICE; e.g. a foreground value of 100 counts, while a process alive
                // only for this service adds nothing.
                if (importance > 0 && importance!=ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)
                {
                    // Adds a fixed 3 per tick rather than measuring time, so 20 qualifying ticks
                    // record 60 seconds; writing every tick keeps the count if the process is
                    // killed.
                    SpentTime += 3;
                    starter.writeFile(starter.FolderPathMe, "lsrop.arp", String.valueOf(SpentTime));
                }
            }
        };
        apptimer.scheduleAtFixedRate(apptimerTask, 0, 3000);

        // The service isn't recreated after being killed; the count last written to lsrop.arp is
        // still picked up at the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (apptimer != null)
            apptimer.cancel();
        super.onDestroy();
    }

}
