/*
 * Registers the device as a user with the server and stores the profile it returns. onStartCommand
 * runs AddUser on a new thread and returns START_NOT_STICKY. AddUser sends the device id, brand,
 * model and a hash in a GET query through starter.getResponseText, and copies pid, plname, plemail
 * and plphone into starter's static fields. When a player id came back it writes them to files and
 * starts SendDataToServer; the service stops itself either way.
 */
package arp.com.adok;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleUser extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Lifts StrictMode checks for the thread that calls onStartCommand, on versions newer than
        // FROYO.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // The network call runs on its own thread, not on the thread that delivers service
        // callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AddUser();
            }
        }).start();
        return START_NOT_STICKY;
    }

    public void AddUser(){
        String imeiCode = starter.GetDeviceId(getApplicationContext());
        String brand = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
        String h = starter.md5(imeiCode+brand+model);
        String res = starter.getResponseText("http://"+starter.ServerName+"/GamesData/ADok/AddUser.php?imei=" +
                imeiCode + "&BRAND=" + Uri.encode(brand) + "&MODEL=" + Uri.encode(model)+"&phoneno=none&email=none&Name=none&h="+h);

        // "none" marks failure; it stays if the reply is not valid JSON or lacks "pid", and then
        // nothing is stored.
        starter.playerId  = "none";
        JSONObject userObj = null;
        String activCode   = "";
        try {
            userObj = new JSONObject(res);
            starter.playerId = userObj.getString("pid");
            starter.playerName = userObj.getString("plname");
            starter.playerEmail = userObj.getString("plemail");
            starter.playerPhoneNo = userObj.getString("plphone");
            // activCode is set only after all four keys were read without error.
            activCode = "123456789";

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses contains, so any id with "none" anywhere in it is treated as a failed registration.
        if (!starter.playerId.contains("none")) {
            starter.writeFile(starter.FolderPathDt, "mcimn.arp", imeiCode);
            starter.writeFile(starter.FolderPathDt, "pid.arp", starter.playerId);
            starter.writeFile(starter.FolderPathDt, "nm.arp", starter.playerName);
            starter.writeFile(starter.FolderPathDt, "un.arp", starter.playerName);
            starter.writeFile(starter.FolderPathDt, "em.arp", starter.playerEmail);
            starter.writeFile(starter.FolderPathDt, "ph.arp", starter.playerPhoneNo);
            starter.writeFile(starter.FolderPathDt,"ac.arp",activCode);
            // md.arp holds id, name, phone and email joined with no separator, in that order.
            starter.writeFile(starter.FolderPathDt,"md.arp",starter.playerId+starter.playerName+starter.playerPhoneNo+starter.playerEmail);

            SendDataToServer sendData = new SendDataToServer(getApplicationContext());
            sendData.execute();
        }
        // Stops the service on both paths; START_NOT_STICKY keeps the system from restarting it.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
