/*
 * Uploads stored crash logs in the background. doInBackground returns "-1" when offline, when the
 * log folder had to be created, or when nothing is sendable. Otherwise it pairs each Log.arp entry
 * with key/value details from its <time>.arp file, wraps them with device and player fields and an
 * md5 check value, and posts them form-encoded to ServerName. Only a reply of "1" empties the
 * detail files. getPostDataString builds the request body, and onPostExecute does nothing with the
 * result.
 */
package arp.com.adok;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendCrashReport extends AsyncTask<String, Void, String> {

    /**
     * Used for the connectivity check, storage permission, log folder paths and the telephony
     * service.
     */
    Context AppContext;
    String ServerName = "";


    public SendCrashReport(String name, Context context) {
        this.AppContext = context;
        ServerName = name;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        try
        {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            // Checked before any file access, so an offline device leaves the logs untouched and
            // returns "-1".
            boolean internet = starter.isInternetAvailable(AppContext);

            if (internet == false) {
                return "-1";
            }

            String LogFolderPath = "";
            // The log folder is ADoK/log/<package> under external storage when the permission
            // check passes, otherwise under the app's internal files directory.
            if (starter.CheckFileAccessPermission(AppContext)) {
                LogFolderPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "ADoK" + File.separator + "log" + File.separator + AppContext.getPackageName();
            } else {
                LogFolderPath = AppContext.getFilesDir().getPath() + File.separator + "ADoK" + File.separator + "log" + File.separator + AppContext.getPackageName();
            }

            File logFolder = new File(LogFolderPath);
            // A folder that didn't exist can hold no logs, so it is only created and the method
            // returns "-1".
            if (!logFolder.exists()) {
                logFolder.mkdirs();
                return "-1";
            }

            JSONArray jsonArrayErr = starter.readJson(LogFolderPath, "Log.arp");

            if (jsonArrayErr.length() > 0) {

                JSONArray jsonArrayErrForSend = new JSONArray();

                for (int i = 0; i < jsonArrayErr.length(); i++) {
                    JSONArray jsonArrayErrInFile = new JSONArray();
                    JSONObject objErrInFile = jsonArrayErr.getJSONObject(i);
                    // Field "0" is a long timestamp that also names the detail file; e.g. 123
                    // reads "123.arp". Fields "1" to "5" are copied as trimmed strings.
                    Long timeName = Long.parseLong(objErrInFile.get("0").toString().trim());
                    String adokVersion = objErrInFile.get("1").toString().trim();
                    String verName = objErrInFile.get("2").toString().trim();
                    String verCode = objErrInFile.get("3").toString().trim();
                    String exceptionMessage = objErrInFile.get("4").toString().trim();
                    String exceptionStackTrace = objErrInFile.get("5").toString().trim();

                    JSONArray jsArrayDetailErrs = starter.readJson(LogFolderPath, String.valueOf(timeName) + ".arp");

                    // Entries whose detail file is empty are left out of the upload, which is how
                    // already-sent logs are skipped.
                    if (jsArrayDetailErrs.length() > 0) {
                        for (int j = 0; j < jsArrayDetailErrs.length(); j++) {
                            JSONObject DetailErrs = jsArrayDetailErrs.getJSONObject(j);
                            // Detail keys "1" and "2" are renamed to "0" and "1" in the outgoing
                            // pair.
                            String key = DetailErrs.get("1").toString().trim();
                            String value = DetailErrs.get("2").toString().trim();

                            JSONObject objDetailESend = new JSONObject();

                            objDetailESend.put("0", key);
                            objDetailESend.put("1", value);

                            jsonArrayErrInFile.put(objDetailESend);
                        }

                        JSONObject jsonSend = new JSONObject();
                        jsonSend.put("s", jsonArrayErrInFile);

                        JSONObject jsonReq = new JSONObject();
                        jsonReq.put("0", timeName);
                        jsonReq.put("1", adokVersion);
                        jsonReq.put("2", verName);
                        jsonReq.put("3", verCode);
                        jsonReq.put("4", exceptionMessage);
                        jsonReq.put("5", exceptionStackTrace);
                        // Field "6" nests the details as {"s": [...]} beside the six copied
                        // fields.
                        jsonReq.put("6", jsonSend);

                        jsonArrayErrForSend.put(jsonReq);
                    }
                }

                // Nothing is posted when every entry was skipped; control then reaches the "-1"
                // return below.
                if (jsonArrayErrForSend.length() > 0) {


                    JSONObject jsonErrs = new JSONObject();


                    String pid = starter.readFile(starter.FolderPathDt, "pid.arp");
                    // These reads refresh starter's shared fields as well as filling the request,
                    // so other code reading starter.MyTag or starter.appId sees the values loaded
                    // here.
                    starter.MyTag = starter.readFile(starter.FolderPathMe, "mtg.arp");
                    starter.GetDeviceId(AppContext);
                    starter.appId = starter.readFile(starter.FolderPathMe, "apid.arp");
                    String manufacturer = android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
                    String model = android.os.Build.MODEL.toLowerCase(Locale.ENGLISH);
                    TelephonyManager tm = (TelephonyManager) AppContext.getSystemService(Context.TELEPHONY_SERVICE);
                    String networkOperatorName = tm.getNetworkOperatorName();
                    String simOperatorName = tm.getSimOperatorName();
                    String SystemReleaseVersion = android.os.Build.VERSION.RELEASE.toString();
                    String SystemCodeName = android.os.Build.VERSION.CODENAME.toString();
                    String sdkver = String.valueOf(android.os.Build.VERSION.SDK_INT);

                    JSONObject jsonErr = new JSONObject();
                    jsonErr.put("v", jsonArrayErrForSend);

                    jsonErrs.put("appId", starter.appId);
                    jsonErrs.put("playerId", pid);
                    jsonErrs.put("brand", manufacturer);
                    jsonErrs.put("model", model);
                    jsonErrs.put("NetworkOperatorName", networkOperatorName);
                    jsonErrs.put("SimOperatorName", simOperatorName);
                    jsonErrs.put("DeviceSoftwareVersion", SystemReleaseVersion);
                    jsonErrs.put("sdkver", sdkver);
                    jsonErrs.put("codeName", SystemCodeName);
                    jsonErrs.put("err", jsonErr);

                    // Check value built from the player id; e.g. pid "7" hashes "dtSend7**".
                    jsonErrs.put("md", starter.md5("dtSend" + pid + "**"));


                    // Plain HTTP POST with 15-second connect and read timeouts; a timeout throws
                    // and ends in the catch as an "Exception: " result.
                    String urlHost = "http://" + ServerName + "/GamesData/ADok/v1.3/CrashReport.php";
                    URL url = new URL(urlHost);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(15000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    // Top-level keys become form fields, and nested objects such as "err" are sent
                    // as their JSON text.
                    writer.write(getPostDataString(jsonErrs));
                    writer.flush();
                    writer.close();
                    os.close();
                    // getResponseCode completes the request and waits for the server's status.
                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(
                                        conn.getInputStream()));
                        StringBuffer sb = new StringBuffer("");
                        String line = "";

                        // Only the first line of the response is used
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                            // The loop stops after one line, so only the first line of the reply
                            // is compared below.
                            break;
                        }

                        in.close();
                        result = sb.toString();

                        // Only a trimmed reply of exactly "1" counts as accepted; anything else
                        // leaves the detail files for a later retry.
                        if (result.trim().compareTo("1") == 0) {

                            for (int i = 0; i < jsonArrayErr.length(); i++) {
                                JSONObject obj = jsonArrayErr.getJSONObject(i);
                                long timeName = Long.parseLong(obj.get("0").toString().trim());

                                // Every Log.arp entry's detail file is emptied, Log.arp itself
                                // stays, and those entries are skipped on later runs until new
                                // details are written.
                                starter.writeFile(LogFolderPath, String.valueOf(timeName) + ".arp", "");
                            }
                        }
                        return result;
                    } else {
                        // Any status other than 200 returns "notOk" and keeps the logs.
                        result = "notOk";
                        return result;
                    }
                }
            }
            return "-1";
        } catch (Exception e) {
            // Any failure, including malformed JSON or a non-numeric timestamp, is reported as
            // "Exception: " plus its message instead of being thrown.
            result = "Exception: " + e.getMessage();
            return result;
        }
    }

    /**
     * Joins key=value pairs with "&" in the order keys() returns them, URL-encoding both sides as
     * UTF-8; e.g. {"a":"x y","b":1} becomes "a=x+y&b=1".
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Empty, so the returned status is dropped unless a caller reads it through get().
     */
    @Override
    protected void onPostExecute(String result) {

    }
}
