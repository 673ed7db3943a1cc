/*
 * Runs a sticky background service that reads the player id, phone number, server address and the
 * seen-id list from files in the data folder, then opens a TcpClient on a pool thread whose
 * incoming messages are passed to setNotif. setNotif records the arrival time of every message.
 * For other than "Alive" messages it tracks ids in ValNsc/nsc.arp, appends first-seen message text
 * to a per-package file, launches that package's display activity and adds entries to notilog.arp
 * and notiDlv.arp. A static timer checks once a minute how long the service has run and stops it
 * after more than 16 minutes; onDestroy cancels that timer and the client.
 */
package arp.com.adok;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {


    /**
     * Static so a later start, or onDestroy, can stop the connection opened by an earlier start;
     * assigned inside ConnectTask on its worker thread.
     */
    public static TcpClient tcpClient;
    String Identifier = "";
    String androidPkgName = "";
    String playerId = "";
    String playerPhoneNo = "";
    String[] pkgs;
    JSONArray mJSONArrayPkgs = null;
    /**
     * Concatenation of ":id:" tokens for every message id already handled, loaded from nsc.arp on
     * start and written back whenever a new id is added.
     */
    String ValNsc = "";
    /**
     * Static and null when no watchdog is scheduled; onDestroy resets it to null so the next start
     * schedules a fresh one.
     */
    private static Timer timer;

    public NotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Captured as final so the timer task can measure elapsed time; because the timer is
            // only created while null, a repeated start keeps the first task and its original
            // start time.
            final long ctm = System.currentTimeMillis();

            starter.CreateFolders(getApplicationContext());

            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
                // permitAll lifts StrictMode limits on this thread, including the default ban on
                // network use on the main thread, for the file reads and setup that follow.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            // Stop the service after it has been running for more than 16 minutes
            TimerTask apptimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Elapsed seconds, then whole minutes; e.g. 17 min 30 s gives cTm 1050 and min
                    // 17, which stops the service, while 16 min 59 s gives 16 and keeps running
                    // until the next minute's check.
                    long cTm = (System.currentTimeMillis() - ctm) / 1000;
                    long min = (cTm / 60);

                    if (min > 16) {
                        starter.CreateSchedulesNoStart(getApplicationContext());
                        stopSelf();
                    }
                }
            };
            if (timer == null) {
                timer = new Timer();
                // Runs immediately and then every 60 000 ms, so the stop happens at the first
                // check after 16 full minutes have passed.
                timer.scheduleAtFixedRate(apptimerTask, 0, 60000);
            }

            Identifier = getApplicationContext().getPackageName();
            androidPkgName = getApplicationContext().getPackageName();

            playerId = starter.readFile(starter.FolderPathDt, "pid.arp");
            playerPhoneNo = starter.readFile(starter.FolderPathDt, "ph.arp");

            starter.ServerIP = starter.readFile(starter.FolderPathDt, "sip.arp");

            ValNsc = starter.readFile(starter.FolderPathDt, "nsc.arp");

            // Connects only when sip.arp yielded a non-empty address; otherwise the service stays
            // up with no connection until the watchdog stops it.
            if (starter.ServerIP.compareTo("") != 0) {
                if (tcpClient != null)
                    tcpClient.stopClient();
                // The pool executor keeps the long-running client off AsyncTask's shared serial
                // executor, where it would hold up other tasks queued there.
                new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        } catch (Exception e) {
            Log.i("adokPlugLog",Log.getStackTraceString(e));
        }
        // START_STICKY lets the system recreate the service after it is killed; the intent
        // argument isn't read, so a null redelivery does no harm here.
        return START_STICKY;
    }

    /**
     * Called from the TcpClient callback on ConnectTask's worker thread; any missing JSON key
     * throws and skips the rest of the message, ending in the catch below.
     */
    public void setNotif(String message) {
        try {
            JSONObject jo = new JSONObject(message);

            if (jo.getString("Meskind").compareTo("Alive") == 0) {
                String ts = String.valueOf(System.currentTimeMillis());
                starter.writeFile(starter.FolderPathDt, "lsttm.arp", ts);


            } else {
                String ts = String.valueOf(System.currentTimeMillis());
                starter.writeFile(starter.FolderPathDt, "lsttm.arp", ts);

                String Id = jo.getString("id");
                String pkgNameAndroid = jo.getString("pkgNameAndroid");
                // The value is discarded, but getString throws when "devEnvId" is absent, so such
                // a message is dropped at this point.
                jo.getString("devEnvId");

                // Colons delimit ids so a short id can't match inside a longer one; e.g. with
                // ValNsc ":12:", id "1" becomes ":1:", isn't found and is added, making val true.
                String wrappedId = ":" + Id + ":";
                boolean val = false;
                // An empty id is never stored, so val stays false and neither the display path nor
                // the delivery record runs for it.
                if (Id.compareTo("") != 0) {
                    if (!ValNsc.contains(wrappedId)) {
                        ValNsc = ValNsc + wrappedId;
                        starter.writeFile(starter.FolderPathDt, "nsc.arp", ValNsc);
                        val = true;
                    }
                }

                Calendar c = Calendar.getInstance();
                SimpleDateFormat dfDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
                String FormattedDate = dfDate.format(c.getTime());

                SimpleDateFormat dfTime = new SimpleDateFormat("HHmm", Locale.US);
                String FormattedTime = dfTime.format(c.getTime());

                // Displays only when the id is new and the package-derived file name resolves
                // directly inside the data folder; a pkgNameAndroid containing "/" would point
                // into a subfolder and is rejected.
                if (val && isInsideFolder(starter.FolderPathDt, "n" + pkgNameAndroid + ".arp")) {
                    String mesfilename = "n" + pkgNameAndroid + ".arp";
                    String mesContent = starter.readFile(starter.FolderPathDt, mesfilename);
                    // Stored messages are joined by "_htg_"; a message whose exact text is already
                    // present is neither appended nor shown again.
                    if (!mesContent.contains(message)) {
                        mesContent = mesContent + message + "_htg_";
                        starter.writeFile(starter.FolderPathDt, mesfilename, mesContent);
                        Intent boot = new Intent();
                        // The target class is fixed while its package comes from the message;
                        // NEW_TASK is needed because a service has no activity task to start into.
                        boot.setComponent(new ComponentName(pkgNameAndroid, "arp.com.adok.adokshownotification"));
                        boot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(boot);

                        try {
                            JSONArray jsArrayNotiLog = starter.readJson(starter.FolderPathMe, "notilog.arp");

                            JSONObject o = new JSONObject();
                            // Log entry layout shared with NotificationStarter: "0" id, "1" button
                            // id or "-1", "2" yyyyMMdd, "3" HHmm, "4" event code, where "0" here
                            // marks a shown notification.
                            o.put("0", Id);
                            o.put("1", "-1");
                            o.put("2", FormattedDate);
                            o.put("3", FormattedTime);
                            o.put("4", "0");
                            jsArrayNotiLog.put(o);
                            starter.writeJson(starter.FolderPathMe, "notilog.arp", jsArrayNotiLog);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }


                // Records delivery once per id, whether or not the display path above ran.
                if (Id.compareTo("") != 0) {
                    JSONArray jsArrayNotiDlv = starter.readJson(starter.FolderPathDt, "notiDlv.arp");
                    boolean valSend = true;
                    if (jsArrayNotiDlv.length() > 0) {
                        for (int i = 0; i < jsArrayNotiDlv.length(); i++) {
                            JSONObject dlvEntry = jsArrayNotiDlv.getJSONObject(i);
                            String id = dlvEntry.get("0").toString().trim();
                            // Every entry is scanned; e.g. an existing {"0":"42"} with incoming id
                            // "42" clears valSend so no second delivery entry is written.
                            if (id.compareTo(Id) == 0) {
                                valSend = false;
                            }
                        }
                    }

                    if (valSend) {
                        JSONObject oNotiDlv = new JSONObject();
                        oNotiDlv.put("0", Id);
                        oNotiDlv.put("1", FormattedDate);
                        oNotiDlv.put("2", FormattedTime);
                        jsArrayNotiDlv.put(oNotiDlv);
                        starter.writeJson(starter.FolderPathDt, "notiDlv.arp", jsArrayNotiDlv);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.i("adokPlugLog",e.getMessage());
            Log.i("adokPlugLog",Log.getStackTraceString(e));
        }
    }

    /**
     * Both paths are canonicalized so ".." segments and symbolic links resolve first; true only
     * when the target's direct parent is the folder itself, and any IOException yields false.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Resetting to null lets the next onStartCommand schedule a new watchdog instead of
        // reusing a cancelled Timer, which can't accept tasks.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (tcpClient != null)
            tcpClient.stopClient();
        super.onDestroy();
    }

    /**
     * Builds a TcpClient whose callback forwards every received message to setNotif, then calls
     * run on this background thread; doInBackground returns null only after run returns.
     */
    public class ConnectTask extends AsyncTask<String, String, TcpClient> {

        @Override
        protected TcpClient doInBackground(String... message) {

            //we create a TCPClient object
            tcpClient = new TcpClient(new TcpClient.OnMessageReceived() {
                @Override
                //here the messageReceived method is implemented
                public void messageReceived(String message) {
                    setNotif(message);
                }
            }, getApplicationContext());


            tcpClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }
}
