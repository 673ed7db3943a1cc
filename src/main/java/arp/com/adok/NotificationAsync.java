/*
 * Keeps a TCP connection for server messages and queues notification records for the packages they
 * name. doInBackground starts a one-minute timer that, once more than 16 minutes have passed,
 * calls starter.CreateSchedulesNoStart and cancels itself. It then loads stored identifiers and
 * the server address and, if an address is set, launches ConnectTask on the thread pool.
 * ConnectTask creates the static TcpClient and runs it, passing each message to setNotif. setNotif
 * refreshes lsttm.arp and, for new ids, appends the record to n<package>.arp, starts that
 * package's adokshownotification activity and logs the delivery.
 */
package arp.com.adok;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task that handles the socket communication
 *
 */
public class NotificationAsync extends AsyncTask<String, Void, String> {

    String Identifier = "";
    String androidPkgName = "";
    String playerId = "";
    String playerPhoneNo = "";
    Context AppContext;
    /**
     * A string of ":id:" tokens loaded from nsc.arp; setNotif appends each new id and writes it
     * back, so doInBackground must have run before messages arrive.
     */
    String ValNsc = "";

    /**
     * Static, so a later ConnectTask replaces the client reference shared by every instance.
     */
    public static TcpClient tcpClient;

    public NotificationAsync(Context context) {
        AppContext = context;
    }


    @Override
    protected String doInBackground(String... message) {

        try
        {
            Log.i("adokPlugLog", "start Notif");

            // The start time the timer compares against; it is not reassigned, which lets the
            // anonymous TimerTask read it.
            long ctm = System.currentTimeMillis();



            //region main ------------------------------------------------------------------------------------------------------------------------------------------------------------------
            starter.CreateFolders(AppContext);


            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            Timer mainTimer = new Timer();
            // Fires immediately and then every 60,000 ms. diff counts whole elapsed minutes, so
            // 16.9 minutes still gives 16. The first tick to pass is the one at about 17 minutes,
            // where diff 17 > 16 triggers rescheduling and the timer cancels itself.
            mainTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    long diff = ((now - ctm) / 1000) / 60;

                    if (diff > 16)
                    {
                        starter.CreateSchedulesNoStart(AppContext);
                        mainTimer.cancel();
                    }
                }
            }, 0, 1000 * 60);

            Identifier = AppContext.getPackageName();
            androidPkgName = Identifier;

            playerId = starter.readFile(starter.FolderPathDt, "pid" +
                    ".arp");
            playerPhoneNo = starter.readFile(starter.FolderPathDt, "ph" +
                    ".arp");
            starter.ServerIP = starter.readFile(starter.FolderPathDt, "sip" +
                    ".arp");

            ValNsc = starter.readFile(starter.FolderPathDt, "nsc" +
                    ".arp");

            // An empty server address returns "-1" without connecting. Otherwise this returns "1"
            // right after handing the connection to ConnectTask, whose socket work continues on
            // the pool.
            if (starter.ServerIP.compareTo("") != 0) {

                //region Connect----------------------------------------------------------------------------------------------------------------------------------------------------------------------

                new ConnectTask(AppContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

                return "1";

                //endregion ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
            }

            //endregion main -----------------------------------------------------------------------------------------------------------------------------------------------------------------

        } catch (Exception e) {
            // Any failure here is logged and reported as "-1".
            Log.i("adokPlugLog", "err: " + e.getMessage());
            return "-1";
        }
        return "-1";
    }


    /**
     * Called from TcpClient's callback for each message. Every message, "Alive" or not, refreshes
     * lsttm.arp, the timestamp NotiTimerJS checks to decide whether another package's claim has
     * gone stale.
     */
    public void setNotif(String serverMessage) {


        try {

            JSONObject messageObj = null;

            messageObj = new JSONObject(serverMessage);

            //region refresh TimeOut

            if (messageObj.getString("Meskind").compareTo("Alive") == 0)
            {
                String ctmSTR = String.valueOf(System.currentTimeMillis());
                starter.writeFile(starter.FolderPathDt, "lsttm" +
                        ".arp", ctmSTR);
            } else
            {
                //endregion
                String ctmSTR = String.valueOf(System.currentTimeMillis());
                starter.writeFile(starter.FolderPathDt, "lsttm" +
                        ".arp", ctmSTR);
                //region send noti

                String id = messageObj.getString("id");
                // Notification messages must also carry id, pkgNameAndroid and devEnvId, or
                // getString throws and the message is only logged.
                String pkgNameAndroid = messageObj.getString("pkgNameAndroid");
                String devEnvId = messageObj.getString("devEnvId");

                boolean AddNotif = false;
                //region check Replic
                if (id.compareTo("") == 0) {

                } else {
                    // Wrapping the id in colons stops id 12 from matching inside ":123:". An empty
                    // id leaves AddNotif false, so it is never queued.
                    String TmpID = ":" + id + ":";
                    if (ValNsc.contains(TmpID) == false) {
                        ValNsc += TmpID;
                        starter.writeFile(starter.FolderPathDt, "nsc" +
                                ".arp", ValNsc);
                        AddNotif = true;
                    } else {
                        AddNotif = false;
                    }
                }
                //endregion

                Calendar c = Calendar.getInstance();
                // Locale.US keeps the digits ASCII: eight digits for the day and four for hour and
                // minute, both taken from the same Calendar instant.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
                String formattedDate = df.format(c.getTime());
                SimpleDateFormat df2 = new SimpleDateFormat("HHmm", Locale.US);
                String formattedDate2 = df2.format(c.getTime());

                // isFileNamePart rejects package names containing path separators or NUL before
                // the name is embedded in n<package>.arp. The full message is appended with the
                // "_htg_" separator that NotiTimerJS splits on.
                if (AddNotif && isFileNamePart(pkgNameAndroid)) {
                    String Notis = starter.readFile(starter.FolderPathDt, "n" + pkgNameAndroid + ".arp");

                    if (Notis.contains(serverMessage) == false) {
                        Notis += serverMessage + "_htg_";
                        starter.writeFile(starter.FolderPathDt, "n" + pkgNameAndroid + ".arp", Notis);
                        // Explicit component in the target package; FLAG_ACTIVITY_NEW_TASK is
                        // required when starting an activity from a non-Activity context.
                        Intent i1 = new Intent();
                        i1.setComponent(new ComponentName(pkgNameAndroid, "arp.com.adok.adokshownotification"));
                        i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppContext.startActivity(i1);


                        try {
                            JSONArray tmplNotiLog = null;
                            // A notilog.arp entry has keys "0" to "4": id, "-1", the day, the time
                            // and "0". A JSONException here is caught locally, so the delivery
                            // record below is still written.
                            tmplNotiLog = starter.readJson(starter.FolderPathMe, "notilog.arp");


                            JSONObject mDataJsonObject = new JSONObject();

                            mDataJsonObject.put("0", id);
                            mDataJsonObject.put("1", "-1");
                            mDataJsonObject.put("2", formattedDate);
                            mDataJsonObject.put("3", formattedDate2);
                            mDataJsonObject.put("4", "0");
                            tmplNotiLog.put(mDataJsonObject);
                            starter.writeJson(starter.FolderPathMe, "notilog.arp", tmplNotiLog);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }


                //region Add To NotiDlv
                boolean isAdd = false;
                // notiDlv.arp gets one entry per distinct id, compared against trimmed stored ids,
                // with keys "0" id, "1" day and "2" time. This step runs even for ids already seen
                // in nsc.arp.
                if (id.compareTo("") != 0) {
                    JSONArray tmpReportDlv = null;
                    tmpReportDlv = starter.readJson(starter.FolderPathDt, "notiDlv.arp");
                    isAdd = true;

                    if (tmpReportDlv.length() > 0) {
                        for (int t = 0; t < tmpReportDlv.length(); t++) {
                            JSONObject dlvEntry = tmpReportDlv.getJSONObject(t);
                            String Id = dlvEntry.get("0").toString();
                            if (Id.trim().compareTo(id) == 0) {
                                isAdd = false;

                            }
                        }
                    }

                    if (isAdd) {


                        JSONObject mDataJsonObject = new JSONObject();

                        mDataJsonObject.put("0", id);
                        mDataJsonObject.put("1", formattedDate);
                        mDataJsonObject.put("2", formattedDate2);
                        tmpReportDlv.put(mDataJsonObject);
                        starter.writeJson(starter.FolderPathDt, "notiDlv.arp", tmpReportDlv);


                    }
                }


                //endregion
            }
            //endregion
        } catch (Exception ex) {
            Log.i("adokPlugLog", "err: " + ex.getMessage());
        }

    }

    /**
     * True only when the value has no '/', '\\' or NUL; an empty string also passes.
     */
    private static boolean isFileNamePart(String value) {
        return value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf('\0') < 0;
    }

    public class ConnectTask extends AsyncTask<String, String, TcpClient> {



        /**
         * Overwrites the outer task's AppContext, which setNotif and TcpClient then use.
         */
        public ConnectTask(Context context) {
            AppContext = context;
        }

        @Override
        protected TcpClient doInBackground(String... message) {

            //we create a TCPClient object

            Log.i("adokPlugLog", "doInBackground: " + "Start Tcp");

            // The callback forwards each received line to setNotif on whichever thread TcpClient
            // invokes it from.
            tcpClient = new TcpClient(new TcpClient.OnMessageReceived() {
                @Override
                //here the messageReceived method is implemented
                public void messageReceived(String message) {
                    Log.i("adokPlugLog", "messageReceived: " + message);
                    setNotif(message);
                }
            }, AppContext);
            // Runs the client on this pool thread; the task only completes, with null, once run
            // returns.
            tcpClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }
    }



}
