/*
 * Keeps the SDK's shared state in static fields and provides its common helpers. start() is the
 * entry point: it records the activity, creates the folder tree, stores the key and tag, and picks
 * the server. It then starts the crash report, the run-time service, registration when no player
 * id is saved, the periodic notification job and the video download. Other classes read the
 * campaign fields, paths and flags kept here and use readFile/writeFile/readJson as their file
 * store. CreateFolders must run before any file helper, since the folder paths start as empty
 * strings.
 */
package arp.com.adok;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class starter {

    public enum DevelopEnvironments { AndroidStudio, B4a }
    public enum SyncType { Local, Sync }

    // The SDK's server, used while Dt/lstserv.arp and Dt/sip.arp hold none
    static final String DefaultServer = "adnet.example";
    /**
     * The periodic job uses this id. adokshownotification schedules its one-shot run as NotiJobId
     * + 1, because JobScheduler replaces a job that has the same id.
     */
    static final int NotiJobId = 1100;

    public static String adokVersion = "1.3";
    public static DevelopEnvironments DevelopEnv = DevelopEnvironments.AndroidStudio;
    public static Activity currentActivity;
    /**
     * start() sets PID to the current time in milliseconds.
     */
    public static long PID = 0, runId = 0;

    public static String ServerName = "", appId = "", MyTag = "", ServerIP = "";
    public static String FolderPath = "", FolderPathCh = "", FolderPathDt = "", FolderPathMe = "";

    public static String playerId = "", playerName = "", playerEmail = "", playerPhoneNo = "", playerUserName = "", CodeTaied = "";

    /**
     * The campaign MainWin shows. Each field starts as "" so that compareTo and parse calls on it
     * don't throw before a campaign is loaded.
     */
    public static String campid = "", logoAdd = "", name = "", description = "", btnText = "", btnKind = "", tablighKindId = "",
            vidAddress = "", dateTimeUpd = "", canSkip = "", ghalebId = "", img1 = "", img2 = "", img3 = "", img4 = "",
            cafebazarLinkAnd = "", playstoreLinkAnd = "", intentAnd = "", linkAnd = "", phonenoAnd = "", smsAnd = "",
            androidPkgName = "", vidOrientation = "";

    public static String GetLeagueDataResult = "", LeaderData = "", MyLeaderData = "", GetLastData = "", RsgisterResult = "",
            CodeTaieResult = "", ForgetPasswordResult = "", LoginResult = "", curDate = "", curTime = "", ChangePassResult = "",
            ChangeNickNameResult = "", GetJoinLeagueDataResult = "", LeagueSavedDataResult = "", SyncWebResult = "",
            LeagueLeaderJsonText = "", RewardJsonText = "", SetRewardRes = "";
    public static int LeaderPageCount = 0;

    public static boolean IsGetLeagueData, IsSynced, IsSyncedWeb, IsLeaderCatched, IsLeaderCatchedDataRecieved,
            IsMyLeaderCatched, IsMyLeaderCatchedDataRecieved, IsGetLastData, IsRegister, IsGetCodeTaied, IsForgetPassword,
            IsLogin, IsGetDate, IsGetTime, IsChangePass, IsChangeNickName, IsGetJoinLeagueData, IsGetJoinLeagueDataBeg,
            IsGetLeagueSavedData, IsGetLeagueSavedDataBeg, IsSyncedLeague, IsSyncedWebLeague, IsLeaderLeagueCatched,
            IsLeaderLeagueCatchedDataRecieved, IsRewardCatched, IsRewardCatchedDataRecieved, IsSetRewardCatchedDataRecieved,
            IsShowCompelete, IsClicked, IsSkiped;

    // appKey: the app's key on the SDK's server; tag: the tag push messages are sent to. The second
    // and third arguments are taken as the app passes them; nothing in the SDK reads them.
    public static void start(String appKey, String store, boolean active, Activity activity, String tag) {
        // Kept so the static sendResult can broadcast later through this activity.
        currentActivity = activity;
        Context ctx = activity.getApplicationContext();
        String pkg = ctx.getPackageName();

        // Folders come first, because every writeFile below resolves against the paths
        // CreateFolders sets.
        CreateFolders(ctx);
        // The key is written twice. The copy under the package name in the shared Dt folder is
        // what SendDataToServer reads. The copy as apid.arp in the app's own Me folder is what
        // GetServerName reads back into appId.
        writeFile(FolderPathDt, pkg + ".arp", appKey);
        writeFile(FolderPathMe, "apid.arp", appKey);
        appId = appKey;
        MyTag = tag;
        writeFile(FolderPathMe, "mtg.arp", tag);
        // GetServerName sets appId again from Me/apid.arp, which the lines above have just made
        // equal to appKey.
        GetServerName(ctx);
        PID = System.currentTimeMillis();

        // Installed before the crash report is sent, so an uncaught exception during the steps
        // that follow reaches this handler.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(ctx, pkg));
        new SendCrashReport(ServerName, ctx).execute();
        ctx.startService(new Intent(ctx, RunDuration.class));
        // Registration runs only while Dt/pid.arp is empty; once a player id is saved, later
        // starts skip it.
        if (readFile(FolderPathDt, "pid.arp").compareTo("") == 0)
            ctx.startService(new Intent(ctx, HandleUser.class));
        CreateSchedulesNoStart(ctx);
        new GetVideoAsync(ctx).execute();
    }

    public static void CreateFolders(Context ctx) {
        String root;
        // With WRITE_EXTERNAL_STORAGE the tree lives on shared external storage, where Dt is
        // reachable by every app holding that permission. Without it, the tree lives in the app's
        // private files folder, for example <files>/ADoK/dt/<package> for Me.
        if (CheckFileAccessPermission(ctx))
            root = Environment.getExternalStorageDirectory().getPath();
        else
            root = ctx.getFilesDir().getPath();
        FolderPath = root + File.separator + "ADoK";
        FolderPathCh = FolderPath + File.separator + "ch";
        FolderPathDt = FolderPath + File.separator + "dt";
        // Me is nested inside Dt, one folder per package, so the mkdirs for Me creates Dt as well.
        FolderPathMe = FolderPathDt + File.separator + ctx.getPackageName();
        new File(FolderPathCh).mkdirs();
        new File(FolderPathMe).mkdirs();
    }

    public static void GetServerName(Context ctx) {
        // A saved server takes precedence over the default. Writing it back guarantees the file
        // exists for SendDataToServer, which gives up when lstserv.arp is empty.
        ServerName = readFile(FolderPathDt, "lstserv.arp");
        if (ServerName.compareTo("") == 0)
            ServerName = DefaultServer;
        writeFile(FolderPathDt, "lstserv.arp", ServerName);
        ServerIP = readFile(FolderPathDt, "sip.arp");
        if (ServerIP.compareTo("") == 0)
            ServerIP = DefaultServer;
        writeFile(FolderPathDt, "sip.arp", ServerIP);
        appId = readFile(FolderPathMe, "apid.arp");
    }

    public static void CreateSchedulesNoStart(Context ctx) {
        // JobScheduler only exists from API 21, so older devices get no notification job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.schedule(new JobInfo.Builder(NotiJobId, new ComponentName(ctx, NotiTimerJS.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000)
                .build());
    }

    public static String readFile(String dir, String name) {
        File f = new File(dir, name);
        // A missing file and a read error both return "", which callers treat as "not set".
        if (!f.exists())
            return "";
        try {
            InputStream is = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copy(is, bos);
            return bos.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Overwrites the whole file. A failure is only printed and the caller carries on.
     */
    public static void writeFile(String dir, String name, String val) {
        try {
            File d = new File(dir);
            if (!d.exists())
                d.mkdirs();
            OutputStream os = new FileOutputStream(new File(d, name));
            os.write(val.getBytes("UTF-8"));
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static JSONArray readJson(String dir, String name) throws JSONException {
        String text = readFile(dir, name);
        // An empty or blank file counts as an empty array. Any other text must parse as a JSON
        // array, or the JSONException reaches the caller.
        if (text.trim().compareTo("") == 0)
            return new JSONArray();
        return new JSONArray(text);
    }

    public static void writeJson(String dir, String name, JSONArray val) {
        writeFile(dir, name, val.toString());
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // The phone's IMEI; without it (no READ_PHONE_STATE, or a device without one) ANDROID_ID,
    // else an id made once and kept in Dt/mcimn.arp, where HandleUser keeps the id it registers.
    public static String GetDeviceId(Context ctx) {
        String id = null;
        try {
            // A SecurityException or a missing telephony service lands in the empty catch with id
            // still null, so the next fallback runs.
            id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
        }
        if (id == null || id.compareTo("") == 0)
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.compareTo("") == 0) {
            id = readFile(FolderPathDt, "mcimn.arp");
            if (id.compareTo("") == 0) {
                // A random UUID without dashes (32 hex characters). It is saved so later calls
                // return the same id.
                id = UUID.randomUUID().toString().replace("-", "");
                writeFile(FolderPathDt, "mcimn.arp", id);
            }
        }
        return id;
    }

    public static String getResponseText(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // A non-200 status and any exception both return "", the same as an empty body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copy(conn.getInputStream(), bos);
            return bos.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static Bitmap DownloadImage(Context ctx, String url, String dir, String fileName) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // The image is saved to dir/fileName and then decoded from disk, so the file remains
            // afterwards. decodeFile returns null for data that is not an image.
            new File(dir).mkdirs();
            File f = new File(dir, fileName);
            copy(conn.getInputStream(), new FileOutputStream(f));
            return BitmapFactory.decodeFile(f.getPath());
        } catch (Exception e) {
            return null;
        }
    }

    private static void copy(InputStream is, OutputStream os) throws java.io.IOException {
        byte[] buffer = new byte[4096];
        int len;
        // read returns -1 at end of stream. copy closes both streams, so callers must not use them
        // afterwards.
        while ((len = is.read(buffer)) > 0)
            os.write(buffer, 0, len);
        is.close();
        os.close();
    }

    public static boolean isAppInstalled(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // The importance of pkg's process (100 foreground, 300 service, ...), 0 when it is not running
    public static int isAppRunning(Context ctx, String pkg) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        // Matches on the process name, which for an app's main process is its package; only the
        // first match counts.
        if (procs != null)
            for (ActivityManager.RunningAppProcessInfo p : procs)
                if (p.processName.compareTo(pkg) == 0)
                    return p.importance;
        return 0;
    }

    public static boolean isInternetAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Tells only that a network is connected, not that the server can be reached.
        return ni != null && ni.isConnected();
    }

    public static boolean CheckFileAccessPermission(Context ctx) {
        return ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // The game's data by key, in Me/gdt.arp; "2" tells a value the server sent (Sync) from one set here (Local)
    public static void SetData(String key, String val, SyncType type) {
        try {
            JSONArray data = readJson(FolderPathMe, "gdt.arp");
            JSONArray newData = new JSONArray();
            // Drops each entry with the same key, then appends the new one, so a key appears once
            // and moves to the end. For example, [{0:a},{0:b}] followed by SetData("a", ...) gives
            // [{0:b},{0:a,...}], with "2" set to "1" for Sync and "0" for Local.
            for (int i = 0; i < data.length(); i++)
                if (data.getJSONObject(i).getString("0").compareTo(key) != 0)
                    newData.put(data.getJSONObject(i));
            JSONObject o = new JSONObject();
            o.put("0", key);
            o.put("1", val);
            o.put("2", type == SyncType.Sync ? "1" : "0");
            newData.put(o);
            writeJson(FolderPathMe, "gdt.arp", newData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // The results of SendDataPost reach the app as broadcasts arp.com.adok.<name> to its own package
    public static void SyncResult() {
        sendResult("SyncResult", String.valueOf(IsSynced));
    }

    public static void LeaderResult() {
        sendResult("LeaderResult", LeaderData);
    }

    public static void MyLeaderResult() {
        sendResult("MyLeaderResult", MyLeaderData);
    }

    private static void sendResult(String name, String data) {
        // Before start() has run, currentActivity is null and the result is dropped. setPackage
        // keeps the broadcast inside the app.
        if (currentActivity != null)
            currentActivity.sendBroadcast(new Intent("arp.com.adok." + name)
                    .setPackage(currentActivity.getPackageName()).putExtra("data", data));
    }
}
