/*
 * Runs off the main thread as an AsyncTask. It reads the server name and player id from files and
 * bundles the three JSON logs into one object. It encrypts that object with CryptoHelper and posts
 * it as a URL-encoded form to SendData.php on that server. The result is "1" only when the first
 * line of the response is "1" and the logs were emptied. Every other path returns "-1" and leaves
 * the files as they were.
 */
package arp.com.adok;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

// Uploads the notification log (Me/notilog.arp), the delivery reports (Dt/notiDlv.arp) and the run
// times (Me/tmn.arp) of a registered player; empties them once the server answers "1".
public class SendDataToServer extends AsyncTask<String, Void, String> {

    Context AppContext;

    public SendDataToServer(Context context) {
        AppContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String serverName = starter.readFile(starter.FolderPathDt, "lstserv.arp");
            String playerId = starter.readFile(starter.FolderPathDt, "pid.arp");
            JSONArray notiLog = starter.readJson(starter.FolderPathMe, "notilog.arp");
            JSONArray notiDlv = starter.readJson(starter.FolderPathDt, "notiDlv.arp");
            JSONArray tmn = starter.readJson(starter.FolderPathMe, "tmn.arp");
            // Nothing is sent while pid.arp or lstserv.arp is empty, or when all three logs are
            // empty (lengths 0 + 0 + 0).
            if (serverName.compareTo("") == 0 || playerId.compareTo("") == 0
                    || notiLog.length() + notiDlv.length() + tmn.length() == 0)
                return "-1";

            JSONObject data = new JSONObject();
            data.put("notilog", notiLog);
            data.put("notiDlv", notiDlv);
            data.put("tmn", tmn);
            String pkg = AppContext.getPackageName();
            // The app id comes from Dt/<package>.arp, which starter.start writes. md is
            // starter.md5 of "dtSend" + playerId + "**", a hex string that needs no URL encoding,
            // unlike the other fields.
            String body = "appId=" + URLEncoder.encode(starter.readFile(starter.FolderPathDt, pkg + ".arp"), "UTF-8")
                    + "&pkgName=" + URLEncoder.encode(pkg, "UTF-8")
                    + "&playerId=" + URLEncoder.encode(playerId, "UTF-8")
                    + "&data=" + URLEncoder.encode(CryptoHelper.encrypt(data.toString()), "UTF-8")
                    + "&md=" + starter.md5("dtSend" + playerId + "**");

            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + serverName + "/GamesData/ADok/SendData.php").openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "-1";
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String result = in.readLine();
            in.close();
            // Empty text is what readJson turns into an empty array, so the next run counts 0
            // records and returns "-1" without posting.
            if (result != null && result.trim().compareTo("1") == 0) {
                starter.writeFile(starter.FolderPathMe, "notilog.arp", "");
                starter.writeFile(starter.FolderPathDt, "notiDlv.arp", "");
                starter.writeFile(starter.FolderPathMe, "tmn.arp", "");
                return "1";
            }
            return "-1";
        } catch (Exception e) {
            // Any exception, such as malformed JSON in a log file or a network error, ends here
            // with the logs kept for a later try.
            return "-1";
        }
    }
}
