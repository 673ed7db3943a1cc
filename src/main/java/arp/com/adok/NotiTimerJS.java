/*
 * Runs as a scheduled job that drains queued push records for this app and posts them as system
 * notifications. onStartJob records its start time and may start SendDataToServer when the app is
 * not in the foreground and a network is available. It then loads stored identifiers and the
 * server address. When an address is stored, it uses timestamps and the package name in .arp files
 * under starter.FolderPathDt to decide whether to start NotificationService through
 * startForeGround. Next it empties n<package>.arp, the queue that NotificationAsync.setNotif
 * appends to, and passes each "_htg_"-separated JSON record to SendNotif. SendNotif either builds
 * and posts a Notification or only stores the record's AdditionalData.
 */
package arp.com.adok;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All work happens synchronously inside onStartJob and SendNotif, and the fields that matter are
 * reloaded from files on every start, so nothing carries over between runs except what is written
 * to disk.
 */
public class NotiTimerJS  extends JobService{

    private static Timer timer;
    String SecretKey = "YOUR_SECRET_KEY";
    /**
     * Identifier and androidPkgName both receive the application package name at the start of each
     * job.
     */
    String Identifier = "";
    String androidPkgName = "";
    Context _ctx;
    /**
     * playerId and playerPhoneNo are read from pid.arp and ph.arp on every job start.
     */
    String playerId = "";
    String playerPhoneNo = "";
    boolean IsAliveSend = true;
    boolean IsAlive = false;
    Socket socket;


    PrintWriter out;
    BufferedReader bufferedReader;
    String pkgs[];
    JSONArray mJSONArrayPkgs = null;
    int counter = 0;
    /**
     * Receives the nsc.arp contents during onStartJob.
     */
    String ValNsc = "";

    /**
     * Does its work on the calling thread and returns false, which tells the system no work is
     * pending after return; jobFinished is also called just before returning.
     */
    @Override
    public boolean onStartJob(JobParameters params){

        //region main --------------------------------------------------------------------------------------------------------
        long startJobTime = System.currentTimeMillis();


        String Stlsrect = starter.readFile(starter.FolderPathDt,"lstrect.arp");
        if (Stlsrect.compareTo("") == 0 || Stlsrect.compareTo("none") == 0)
        {

        }
        else
        {
            long lastReciTime = Long.parseLong(Stlsrect);
        }

        // Overwrites lstrect.arp with this run's start time in milliseconds, so the next run reads
        // this value.
        starter.writeFile(starter.FolderPathDt,"lstrect.arp",String.valueOf(startJobTime));




        // SendDataToServer is started only when the importance returned by starter.isAppRunning
        // for this package is something other than IMPORTANCE_FOREGROUND and
        // starter.isInternetAvailable reports a connection.
        if(starter.isAppRunning(getApplicationContext(), getApplicationContext().getPackageName()) != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
            if(starter.isInternetAvailable(getApplicationContext())){
                new SendDataToServer(getApplicationContext()).execute();
            }
        }


        // Called before the reads below, which all take their files from starter.FolderPathDt.
        starter.CreateFolders(getApplicationContext());


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            // On API levels above FROYO, permitAll lifts StrictMode thread checks for the current
            // thread. Later in this same call SendNotif downloads icons with URL.getContent, and
            // this keeps StrictMode from flagging that network access.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Identifier = getApplicationContext().getPackageName();
        androidPkgName = Identifier;


        playerId = starter.readFile(starter.FolderPathDt, "pid" +
                ".arp");
        playerPhoneNo = starter.readFile(starter.FolderPathDt, "ph" +
                ".arp");
        // starter.ServerIP is shared static state filled from sip.arp; when it is empty, the
        // service start and the queue draining below are both skipped.
        starter.ServerIP = starter.readFile(starter.FolderPathDt, "sip" +
                ".arp");

        ValNsc = starter.readFile(starter.FolderPathDt, "nsc" +
                ".arp");

        if (starter.ServerIP.compareTo("") != 0) {

            // nrc.arp acts as a time gate. When it is empty or "none", it is set to now and the
            // check passes. Otherwise the check fails if at most 300 seconds have passed. Example:
            // stored 1,000,000 ms and now 1,250,000 ms give diff 250 s, so pass is false. nrc.arp
            // is only written in the empty branch, so later runs keep comparing against that first
            // stored time.
            String Stlsnr = starter.readFile(starter.FolderPathDt,
                    "nrc" +
                            ".arp");
            long ctm = System.currentTimeMillis();

            boolean pass = true;
            if (Stlsnr.compareTo("") == 0 || Stlsnr.compareTo(
                    "none") == 0) {
                starter.writeFile(starter.FolderPathDt,
                        "nrc" +
                                ".arp", String.valueOf(ctm));
                pass = true;
            } else {
                long lastReciTime = Long.parseLong(Stlsnr);
                long diff = ((ctm - lastReciTime) / 1000);
                if (diff <= 5 * 60) {
                    pass = false;
                }
            }


            if (pass)
            {
                //region check runin
                boolean startApp = false;
                // nas.arp names the package that currently claims the running service. This app
                // takes the claim when the file is empty, when it already names this package, or
                // when the named package is not installed.
                String stnas = starter.readFile(starter.FolderPathDt,
                        "nas" +
                                ".arp");
                if (stnas.compareTo("") == 0) {
                    startApp = true;
                }
                if (stnas.compareTo(getApplicationContext().getPackageName()) == 0) {
                    startApp = true;
                }
                if (!starter.isAppInstalled(getApplicationContext(), stnas)) {
                    startApp = true;
                }

                if (startApp == true) {
                    // Before startForeGround runs, the claim is recorded by writing the current
                    // time to lsttm.arp and this package name to nas.arp.
                    starter.writeFile(starter.FolderPathDt,
                            "lsttm" +
                                    ".arp", String.valueOf(ctm));
                    starter.writeFile(starter.FolderPathDt,
                            "nas" +
                                    ".arp", getApplicationContext().getPackageName());
                    startForeGround();
                } else
                {
                    // Another installed package holds the claim, so this app takes over only if
                    // lsttm.arp is more than 1000 seconds old. NotificationAsync.setNotif
                    // refreshes that file on every server message. An empty file counts as time 0,
                    // which always exceeds the limit. Example: stored 10,000,000 ms and now
                    // 11,200,000 ms give diff 1200 s, so this package takes over.
                    String Stlsttm = starter.readFile(starter.FolderPathDt,
                            "lsttm" +
                                    ".arp");
                    long lastReciTime = 0;
                    if (Stlsttm.compareTo("") != 0) {
                        lastReciTime = Long.parseLong(Stlsttm);
                    }

                    long diff = ((ctm - lastReciTime) / 1000);
                    if (diff > 1000) {
                        starter.writeFile(starter.FolderPathDt,
                                "lsttm" +
                                        ".arp", String.valueOf(ctm));
                        starter.writeFile(starter.FolderPathDt,
                                "nas" +
                                        ".arp", getApplicationContext().getPackageName());
                        startForeGround();
                    }
                }

                //endregion

            }


            // The queue for this package is read and then immediately blanked, so records handled
            // in this run are not read again by the next job.
            String Notis = starter.readFile(starter.FolderPathDt, "n" + getApplicationContext().getPackageName() + ".arp");
            starter.writeFile(starter.FolderPathDt, "n" + getApplicationContext().getPackageName() + ".arp", "");


            // This is the base request code, in seconds. Each non-empty record adds 5, and
            // SendNotif counts up from its own copy, one code per PendingIntent. With base
            // 1,000,000 the first record uses 1,000,005 and up, and the second uses 1,000,010 and
            // up. One tap intent plus up to four buttons fit before two records share a code. The
            // long is parsed through a String, so it must fit in an int.
            long ctmSec = ((System.currentTimeMillis()) / 1000);

            //region Add Noti with seprator

            String spl_Notis[] = Notis.split("_htg_");
            // Java's split drops trailing empty strings. An empty file still yields one empty
            // piece, and doubled separators yield empty pieces in the middle; both kinds are
            // skipped here.
            for (int nc = 0; nc < spl_Notis.length; nc++)
            {
                if (spl_Notis[nc].compareTo("") != 0)
                {
                    ctmSec = ctmSec + 5;

                    SendNotif(spl_Notis[nc], getApplicationContext(), Integer.parseInt(String.valueOf(ctmSec)));
                }
            }


            //endregion

        }

        // Reports the job done with no reschedule request before returning.
        jobFinished(params, false);


        //endregion --------------------------------------------------------------------------------------------------------

        return false;
    }

    /**
     * NotificationService is started only when a network is available, but lstsnr.arp receives the
     * current time whether or not it was started.
     */
    public void startForeGround()
    {



        if (starter.isInternetAvailable(getApplicationContext()))
        {
            Intent intent = new Intent(getApplicationContext(), NotificationService.class);
            getApplicationContext().startService(intent);
        }

        String ctmSTR = String.valueOf(System.currentTimeMillis());
        starter.writeFile(starter.FolderPathDt, "lstsnr" +
                ".arp", ctmSTR);

    }

    /**
     * Every listed key is read with getString or getJSONArray, so a record missing any of them
     * throws JSONException. The catch at the end handles it, and nothing is posted or stored for
     * that record. requestCode is a local copy, so its increments do not reach the caller.
     */
    public void SendNotif(String MessData, Context context , int requestCode)
    {

        try
        {


            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            {
                // Thread policy is relaxed again because this method can also be called on its
                // own, and it may download bitmaps over the network.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            JSONObject messageObj = new JSONObject(MessData);

            String id = messageObj.getString("id");
            String appId = messageObj.getString("appId");
            String title = messageObj.getString("title");
            String message = messageObj.getString("message");
            String url = messageObj.getString("url");
            String sound = messageObj.getString("sound");
            String smalIcon = messageObj.getString("smalIcon");
            String largeIcon = messageObj.getString("largeIcon");
            String bigPicture = messageObj.getString("bigPicture");
            String ledColor = messageObj.getString("ledColor");
            String accentColor = messageObj.getString("accentColor");
            String gId = messageObj.getString("gId");
            String priority = messageObj.getString("priority");
            String kind = messageObj.getString("kind");
            String bigText = messageObj.getString("bigText");
            String summary = messageObj.getString("summary");
            String pkgNameAndroid = messageObj.getString("pkgNameAndroid");
            JSONArray AdditionalData = messageObj.getJSONArray("AdditionalData");
            JSONArray btns = messageObj.getJSONArray("btns");
            String actionType = messageObj.getString("actionType");
            String tagName = messageObj.getString("tagName");
            String hiddenNoti = messageObj.getString("hiddenNoti");
            String showTime = messageObj.getString("showTime");

            String chanelId = messageObj.getString("chanelId");
            String chanelName = messageObj.getString("chanelName");
            String chanelDes = messageObj.getString("chanelDes");

            String dialogTitle = messageObj.getString("dialogTitle");
            String btnYesText = messageObj.getString("btnYesText");
            String btnNoText = messageObj.getString("btnNoText");
            String dialogMessage = messageObj.getString("dialogMessage");
            String dialogActionType = messageObj.getString("dialogActionType");
            String dialogActionUrl = messageObj.getString("dialogActionUrl");
            String isVibrate = messageObj.getString("isVibrate");
            String iconId = messageObj.getString("iconId");


            // Tag filter: a record is used when its tagName is "def" or equals starter.MyTag, or
            // when starter.MyTag is empty. Otherwise it is dropped completely, including its
            // AdditionalData.
            boolean pass = false;

            if (tagName.compareTo("def") == 0)
            {
                pass = true;
            } else if (tagName.compareTo(starter.MyTag) == 0)
            {
                pass = true;
            } else if (starter.MyTag.compareTo("") == 0)
            {
                pass = true;
            }

            if (pass)
            {
                // hiddenNoti "0" builds and posts a visible notification; any other value only
                // stores AdditionalData, in the else branch at the end.
                if (hiddenNoti.compareTo("0") == 0)
                {

                    // Resources come from the package named in the record, which need not be this
                    // app. resId is that package's launcher icon and serves as the fallback for
                    // the small and large icons. If the package is not installed,
                    // getResourcesForApplication throws and the record ends in the catch.
                    Resources res = context.getPackageManager().getResourcesForApplication(pkgNameAndroid);
                    int resId = context.getPackageManager().getApplicationInfo(pkgNameAndroid, 0).icon;

                    Bitmap DefaultNotiIcon = BitmapFactory.decodeResource(res, resId);
                    int DefId = res.getIdentifier("notibtn", "drawable", pkgNameAndroid);
                    Notification.Builder mBuilder;



                    // On API 26 and later the record's channel is registered before the builder is
                    // created with its id, because a notification posted to an unregistered
                    // channel is not shown. Older versions use the constructor without a channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        //region notification channel for oreo
                        this.createNotificationChannel(chanelName,chanelDes,chanelId,ledColor);
                        mBuilder = new Notification.Builder(context, chanelId);
                        //endregion
                    }else
                    {

                        mBuilder = new Notification.Builder(context);
                    }


                    mBuilder.setContentTitle(title)
                            .setContentText(message);
                    mBuilder.setAutoCancel(true);


                    // The tap action is an explicit broadcast to NotificationStarter. It carries
                    // the notification id, actionType as NotiType, type "notiBase", the url and
                    // the dialog fields.
                    Intent sendIntent1 = new Intent(context, NotificationStarter.class);
                    sendIntent1.setAction(android.content.Intent.ACTION_VIEW);
                    sendIntent1.putExtra("NotiId", id);
                    sendIntent1.putExtra("NotiType", actionType);
                    sendIntent1.putExtra("type", "notiBase");
                    sendIntent1.putExtra("url", url);

                    sendIntent1.putExtra("dialogTitle", dialogTitle);
                    sendIntent1.putExtra("btnYesText", btnYesText);
                    sendIntent1.putExtra("btnNoText", btnNoText);
                    sendIntent1.putExtra("dialogMessage", dialogMessage);
                    sendIntent1.putExtra("dialogActionType", dialogActionType);
                    sendIntent1.putExtra("dialogActionUrl", dialogActionUrl);



                    // With FLAG_UPDATE_CURRENT, a PendingIntent that has the same request code and
                    // an equal intent is reused with new extras. Each intent therefore takes its
                    // own code; otherwise a later notification would overwrite an earlier one's
                    // extras.
                    PendingIntent startingIntent = PendingIntent.getBroadcast(context, requestCode, sendIntent1, PendingIntent.FLAG_UPDATE_CURRENT);

                    requestCode++;

                    mBuilder.setContentIntent(startingIntent);
                    // A non-empty sound name becomes an android.resource URI into the record
                    // package's raw folder when the name exists as a raw or drawable resource.
                    // When the name is not found, or when sound is empty, the default notification
                    // sound is used.
                    if (sound.compareTo("") != 0) {
                        Uri alarmSound = Uri.parse("android.resource://" + pkgNameAndroid + "/raw/" + sound);
                        int soundid1 = res.getIdentifier(sound, "raw", pkgNameAndroid);
                        if (soundid1 > 0) {
                            mBuilder.setSound(alarmSound);
                        } else

                            //region fall back to drawable or default sound


                        {
                            int soundid2 = res.getIdentifier(sound, "drawable", pkgNameAndroid);
                            if (soundid2 > 0)
                            {
                                mBuilder.setSound(alarmSound);
                            } else
                            {
                                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                mBuilder.setSound(defaultSoundUri);
                            }
                        }
                        //endregion
                    } else
                    {
                        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        mBuilder.setSound(defaultSoundUri);
                    }

                    //region check iconid smalic
                    if (iconId.matches("\\d+(?:\\.\\d+)?"))
                    {
                        // A numeric iconId is used directly as the small icon resource id only
                        // when it is above 17300000; a value at or below that sets no small icon
                        // here.
                        if (Integer.parseInt(iconId) > 17300000)
                        {
                            mBuilder.setSmallIcon(Integer.parseInt(iconId));
                        }

                    } else
                    {
                        // For a named smalIcon the lookup order is raw, then drawable, then the
                        // package's launcher icon. getIdentifier returns 0 for a missing name,
                        // which is why each result is tested with > 0.
                        if (smalIcon.compareTo("") != 0) {
                            int smallIconResourceId1 = res.getIdentifier(smalIcon, "raw", pkgNameAndroid);
                            if (smallIconResourceId1 > 0)
                            {
                                mBuilder.setSmallIcon(smallIconResourceId1);
                            } else
                            {
                                int smallIconResourceId2 = res.getIdentifier(smalIcon, "drawable", pkgNameAndroid);
                                if (smallIconResourceId2 > 0)
                                {
                                    mBuilder.setSmallIcon(smallIconResourceId2);
                                } else
                                {
                                    if (resId > 0) {
                                        mBuilder.setSmallIcon(resId);
                                    }
                                }
                            }
                        } else
                        {
                            // With no smalIcon given, a resource named "app_icon" in raw is tried
                            // before the launcher icon.
                            int smallIconResourceId1 = res.getIdentifier("app_icon", "raw", pkgNameAndroid);
                            if (smallIconResourceId1 > 0)
                            {
                                mBuilder.setSmallIcon(smallIconResourceId1);
                            } else
                            {
                                if (resId > 0) {
                                    mBuilder.setSmallIcon(resId);
                                }
                            }
                        }
                    }
                    //endregion


                    Bitmap bigIcon = null;

                    //region check Largeic

                    if (largeIcon.compareTo("") != 0)
                    {
                        if (largeIcon.contains("http://"))
                        {
                            URL url1 = new URL(largeIcon);
                            InputStream is = (InputStream) url1.getContent();
                            bigIcon = BitmapFactory.decodeStream(is);
                            is.close();
                            mBuilder.setLargeIcon(bigIcon);
                        } else
                        {
                            int largeIconId1 = res.getIdentifier(largeIcon, "raw", pkgNameAndroid);
                            if (largeIconId1 > 0)
                            {
                                bigIcon = BitmapFactory.decodeResource(res, largeIconId1);
                                mBuilder.setLargeIcon(bigIcon);
                            } else
                            {
                                int largeIconId2 = res.getIdentifier(largeIcon, "drawable", pkgNameAndroid);
                                if (largeIconId2 > 0)
                                {
                                    bigIcon = BitmapFactory.decodeResource(res, largeIconId2);
                                    mBuilder.setLargeIcon(bigIcon);
                                } else
                                {
                                    if (resId > 0) {
                                        mBuilder.setLargeIcon(DefaultNotiIcon);
                                    }
                                }
                            }
                        }

                    } else
                    {
                        // Without a largeIcon, "app_icon" in raw is tried first, and then the
                        // launcher bitmap is used.
                        int largeIconId1 = res.getIdentifier("app_icon", "raw", pkgNameAndroid);
                        if (largeIconId1 > 0)
                        {
                            bigIcon = BitmapFactory.decodeResource(res, largeIconId1);
                            mBuilder.setLargeIcon(bigIcon);
                        } else
                        {
                            if (resId > 0) {
                                mBuilder.setLargeIcon(DefaultNotiIcon);
                            }
                        }
                    }


                    // Color.parseColor accepts forms such as "#FF0000" and throws
                    // IllegalArgumentException otherwise, which ends the record in the catch. The
                    // light blinks 3000 ms on and 3000 ms off.
                    if (ledColor.compareTo("") != 0) {
                        int ledColorInt = Color.parseColor(ledColor);
                        mBuilder.setLights(ledColorInt, 3000, 3000);
                    }


                    //endregion ------------------------


                    //region set Vibrate
                    if (isVibrate.compareTo("0") != 0)
                    {
                        // A vibrate pattern starts with a delay and then alternates on and off:
                        // wait 1 s, vibrate 1 s, wait 1 s, vibrate 1 s, wait 1 s. Any isVibrate
                        // other than "0" selects it.
                        long[] vibratePattern = {1000,1000,1000,1000,1000};
                        mBuilder.setVibrate(vibratePattern);

                    } else
                    {
                        // A single zero delay with no "on" segment, so the pattern does not
                        // vibrate.
                        long[] vibratePattern = {0};
                        mBuilder.setVibrate(vibratePattern);
                    }
                    //endregion

                    //region set Pre

                    if (priority.compareTo("high") == 0)
                    {
                        // "high" maps to PRIORITY_MAX, "low" to PRIORITY_LOW, and anything else to
                        // PRIORITY_DEFAULT. On API 26 and later the channel's importance governs
                        // instead.
                        mBuilder.setPriority(Notification.PRIORITY_MAX);
                    } else if (priority.compareTo("low") == 0)
                    {
                        mBuilder.setPriority(Notification.PRIORITY_LOW);
                    } else
                    {
                        mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                    }
                    //endregion


                    for (int k = 0; k < btns.length(); k++) {

                        //region set Btns

                        JSONObject btn = (JSONObject) btns.get(k);

                        // Every button object must carry all twelve keys. Each button becomes an
                        // action whose broadcast carries type "Btn" and the button id, besides its
                        // own url and dialog fields.
                        String nBtnId = btn.getString("id");
                        String BtnNotiId = btn.getString("nId");
                        String btnText = btn.getString("btnText");
                        String btnUrl = btn.getString("url");
                        String btnIcon = btn.getString("icon");
                        String btnActionType = btn.getString("actionType");
                        String btnDialogTitle = btn.getString("dialogTitle");
                        String btnBtnYesText = btn.getString("btnYesText");
                        String btnBtnNoText = btn.getString("btnNoText");
                        String btndialogMessage = btn.getString("dialogMessage");
                        String btndialogActionType = btn.getString("dialogActionType");
                        String btndialogActionUrl = btn.getString("dialogActionUrl");


                        // Button icon: the value stays -1 for a numeric icon at or below 17300000,
                        // and a numeric icon above that is used directly. An empty icon tries
                        // "notibtn" in drawable, then raw. A named icon tries raw, then "notibtn"
                        // in drawable.
                        int btnIconRId = -1;
                        if (btnIcon.compareTo("") == 0 || btnIcon.matches("\\d+(?:\\.\\d+)?"))
                        {
                            if (btnIcon.matches("\\d+(?:\\.\\d+)?"))
                            {
                                if (Integer.parseInt(btnIcon) > 17300000)
                                {
                                    btnIconRId = Integer.parseInt(btnIcon);
                                }
                            } else
                            {
                                btnIconRId = res.getIdentifier("notibtn", "drawable", pkgNameAndroid);

                                if (btnIconRId <= 0) {
                                    btnIconRId = res.getIdentifier("notibtn", "raw", pkgNameAndroid);
                                }
                            }


                        } else
                        {
                            btnIconRId = res.getIdentifier(btnIcon, "raw", pkgNameAndroid);

                            if (btnIconRId <= 0) {
                                btnIconRId = res.getIdentifier("notibtn", "drawable", pkgNameAndroid);
                            }

                        }


                        Intent sendIntent2 = new Intent(context, NotificationStarter.class);
                        sendIntent2.setAction(android.content.Intent.ACTION_VIEW);
                        sendIntent2.putExtra("NotiId", id);
                        sendIntent2.putExtra("NotiType", btnActionType);
                        sendIntent2.putExtra("type", "Btn");
                        sendIntent2.putExtra("Btnid", nBtnId);

                        sendIntent2.putExtra("url", btnUrl);

                        sendIntent2.putExtra("dialogTitle", btnDialogTitle);
                        sendIntent2.putExtra("btnYesText", btnBtnYesText);
                        sendIntent2.putExtra("btnNoText", btnBtnNoText);
                        sendIntent2.putExtra("dialogMessage", btndialogMessage);
                        sendIntent2.putExtra("dialogActionType", btndialogActionType);
                        sendIntent2.putExtra("dialogActionUrl", btndialogActionUrl);





                        // Each button takes the next request code after the tap intent. With base
                        // 1,000,005, the tap intent uses 1,000,005, the first button 1,000,006 and
                        // the second 1,000,007.
                        PendingIntent startingIntent1 = PendingIntent.getBroadcast(context, requestCode, sendIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

                        requestCode++;


                        mBuilder.addAction(btnIconRId, btnText, startingIntent1);

                        //endregion


                    }

                    // Each AdditionalData pair is stored through starter.SetData with
                    // SyncType.Local; the hidden branch at the end does the same.
                    for (int l = 0; l < AdditionalData.length(); l++)
                    {
                        JSONObject item = (JSONObject) AdditionalData.get(l);
                        String dtKey = item.getString("dtKey");
                        String dtValue = item.getString("dtValue");

                        starter.SetData(dtKey, dtValue, starter.SyncType.Local);
                    }


                    //region big View


                    if (kind.trim().compareTo("1") == 0)
                    {
                        // For kind "1" a blank bigPicture becomes "big", which is looked up as a
                        // resource named "big" in raw, then drawable. Any other value is treated
                        // as a URL and downloaded.
                        if (bigPicture.trim().compareTo("") == 0)
                        {
                            bigPicture = "big";
                        }


                        if (bigPicture.compareTo("") != 0)
                        {
                            Bitmap bigPic = null;
                            if (bigPicture.compareTo("big") == 0) {

                                int largeIconId1 = res.getIdentifier(bigPicture, "raw", pkgNameAndroid);
                                if (largeIconId1 > 0)
                                {
                                    bigPic = BitmapFactory.decodeResource(res, largeIconId1);
                                } else
                                {
                                    int largeIconId2 = res.getIdentifier(bigPicture, "drawable", pkgNameAndroid);
                                    if (largeIconId2 > 0)
                                    {
                                        bigPic = BitmapFactory.decodeResource(res, largeIconId2);
                                    }
                                }

                            } else {
                                URL url1 = new URL(bigPicture);
                                InputStream is = (InputStream) url1.getContent();
                                bigPic = BitmapFactory.decodeStream(is);
                                is.close();
                            }
                            // bigLargeIcon is added only when bigIcon holds a downloaded or
                            // resource bitmap, not when the launcher fallback was used. No picture
                            // means no style at all.
                            if (bigPic != null && bigIcon != null)
                            {
                                mBuilder.setStyle(new Notification.BigPictureStyle()
                                        .bigPicture(bigPic)
                                        .bigLargeIcon(bigIcon)
                                        .setBigContentTitle(title)
                                        .setSummaryText(summary));
                            } else if (bigPic != null)
                            {
                                mBuilder.setStyle(new Notification.BigPictureStyle()
                                        .bigPicture(bigPic)

                                        .setBigContentTitle(title)
                                        .setSummaryText(summary));
                            }
                        }

                    } else if (kind.trim().compareTo("2") == 0)
                    {
                        // Kind "2" uses BigTextStyle with bigText; any other kind keeps the plain
                        // layout.
                        mBuilder.setStyle(new Notification.BigTextStyle()
                                .bigText(bigText)
                                .setBigContentTitle(title)
                                .setSummaryText(summary));
                    }

                    //endregion

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The accent color applies only on API 21 and later and is parsed like
                        // ledColor.
                        if (accentColor.compareTo("") != 0) {
                            mBuilder.setColor(Color.parseColor(accentColor));
                        }


                    }



                    // The record's id must parse as an int, and every branch parses it the same
                    // way. Posting with an id that is already showing replaces that notification.
                    int Id = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        Id = Integer.parseInt(id);

                    } else
                    {

                        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN)
                        {
                            Id = Integer.parseInt(id);
                        } else
                        {
                            Id = Integer.parseInt(id);
                        }

                    }
                    // Build the notification
                    Notification notification = mBuilder.build();


                    // Get the NotificationManager
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    notificationManager.notify(Id, notification);


                } else
                {

                // Hidden records post nothing but still store their AdditionalData pairs.
                JSONObject item;
                for (int l = 0; l < AdditionalData.length(); l++)
                {
                    item = (JSONObject) AdditionalData.get(l);
                    String dtKey = item.getString("dtKey");
                    String dtValue = item.getString("dtValue");
                    starter.SetData(dtKey, dtValue, starter.SyncType.Local);
                }


            }
            }


        } catch (Exception ex)
        {
        }

    }

    // Oreo notification channel support
    private void createNotificationChannel(String chanalName,String ChanalDes,String ChanalId,String ledColor) {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Importance is fixed at DEFAULT whatever the record's priority. If a channel with
            // this id already exists, re-registering it updates its name and description but not
            // its importance.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(ChanalId, chanalName, importance);

            // Lights are enabled on the channel only when a color is given; the color is parsed as
            // in SendNotif.
            if (ledColor.compareTo("") != 0) {
                channel.enableLights(true);
                channel.setLightColor(Color.parseColor(ledColor));
            }

            channel.setDescription(ChanalDes);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }



    /**
     * Returns true, asking for a reschedule if the system stops the job while it is still counted
     * as running.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }


}
