/*
 * Fetches one video ad campaign from a server in the background and caches its details and video
 * file under folders that starter manages. doInBackground marks a fetch as running in dling.arp
 * and reads the player id, api key, server and previous campaign from files. It contacts the
 * server only when no previous video id is stored and a server name is known. It posts device
 * details as a form-encoded body, parses the JSON reply into the instance fields, saves them as a
 * '#'-joined record, then downloads the video if it is missing. onPostExecute clears the marker;
 * LoadImage and LoadImageBanner rely on campid, logoAdd and dateTimeUpd set by an earlier run.
 */
package arp.com.adok;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoAsync extends AsyncTask<String, Void, String> {

    /**
     * All campaign values start empty, so the download check below, which compares campid and
     * vidAddress against "", stays false when the reply cannot be parsed; ServerName stays empty
     * unless lstserv.arp has content, and then no request is made.
     */
    String ServerName = "", Identifier = "", androidPkgName = "", btnKind = "", btnText = "", cafebazarLinkAnd = "", canSkip = "", description = "",
            ghalebId = "", img1 = "", img2 = "", img3 = "", img4 = "", intentAnd = "", linkAnd = "", logoAdd = "", phonenoAnd = "",
            playstoreLinkAnd = "", smsAnd = "", tablighKindId = "", vidOrientation = "",
            campid = "", dateTimeUpd = "", name = "", vidAddress = "";
    Context AppContext;

    public GetVideoAsync(Context context) {
        AppContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {

            // The folders must exist before any readFile or writeFile below touches them.
            starter.CreateFolders(AppContext);

            // The current time in dling.arp marks a fetch in progress; onPostExecute empties it,
            // and that also happens after errors because exceptions are caught and "-1" is
            // returned instead.
            starter.writeFile(starter.FolderPathCh, "dling.arp", String.valueOf(System.currentTimeMillis()));

            Identifier = AppContext.getApplicationContext().getPackageName();
            // Lifts StrictMode checks for the thread running this method on versions newer than
            // FROYO.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            String playerId            = starter.readFile(starter.FolderPathDt,"pid.arp");
            String apiKey              = starter.readFile(starter.FolderPathDt,Identifier+".arp");
            String res="";
            String lastServer = starter.readFile(starter.FolderPathDt,"lstserv.arp");
            if (lastServer.compareTo("") != 0)
                ServerName = lastServer;
            String lastVidId = starter.readFile(starter.FolderPathDt,"lv.arp");
            boolean canServ = false;
            // A request is made only when lv.arp is empty or "0"; a successful parse writes the
            // campaign id there, so later runs skip the server while that value stays.
            if (lastVidId.compareTo("") == 0 || lastVidId.compareTo("0") == 0)
                canServ = true;
            if (canServ && ServerName.compareTo("") != 0)
            {
                TelephonyManager tMgr = (TelephonyManager) AppContext.getSystemService(Context.TELEPHONY_SERVICE);
                starter.GetDeviceId(AppContext);

                String BRAND = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
                String MODEL = Build.MODEL.toLowerCase(Locale.ENGLISH);
                String NetworkOperatorName = tMgr.getNetworkOperatorName();
                String SimOperatorName = tMgr.getSimOperatorName();
                String DeviceSoftwareVersion = Build.VERSION.RELEASE.toString();
                String lastCampId = starter.readFile(starter.FolderPathDt,"lvl.arp");

                // "-1" is sent when no earlier campaign id is stored.
                if (lastCampId.compareTo("") == 0)
                    lastCampId = "-1";

                String address = starter.readFile(starter.FolderPath,"cst.arp");
                if (address.compareTo("") == 0) address ="none:none:none";
                else
                    address = address.replace(" ","%20");
                // h is the md5 of the player id plus a fixed suffix, sent with the other fields.
                String h = starter.md5(playerId+"arp");
                String pickUrl = "http://"+ServerName+"/GamesData/ADok/getVideo.php";
                URL url             = new URL(pickUrl);
                JSONObject postDataParams = new JSONObject();
                starter.readFile(starter.FolderPathDt,AppContext.getPackageName()+".arp");
                postDataParams.put("playerId"             ,playerId            );
                postDataParams.put("address"              ,address             );
                postDataParams.put("apiKey"               ,apiKey              );
                postDataParams.put("Identifier"           ,Identifier          );
                postDataParams.put("lastCampId"           ,lastCampId          );
                postDataParams.put("brand"                ,BRAND               );
                postDataParams.put("Model"                ,MODEL               );
                postDataParams.put("NetworkOperatorName"  ,NetworkOperatorName );
                postDataParams.put("SimOperatorName"      ,SimOperatorName     );
                postDataParams.put("DeviceSoftwareVersion",DeviceSoftwareVersion);
                postDataParams.put("h"                    ,h                   );

                // Connect and read each time out after 15000 ms; setDoOutput must be true before
                // getOutputStream so the form body can be written.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(1000 * 15);
                conn.setConnectTimeout(1000 * 15);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();
                // Blocks until the reply arrives; any status other than 200 skips parsing and ends
                // at the final return of "-1".
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sbr = new StringBuffer("");
                    // only the first line of the response is used
                    String line = br.readLine();
                    if (line != null) {
                        sbr.append(line);
                    }
                    br.close();
                    res = sbr.toString();
                    // A reply of "-1" means there is no campaign; it is still returned as is.
                    if (res.compareTo("-1") != 0) {
                        JSONObject campObj = null;
                        // Every key is read with getString, so one missing key throws before
                        // lv.arp and the records are written; fields read before it keep their
                        // values.
                        try {
                            campObj = new JSONObject(res);
                            campid = campObj.getString("campId");
                            logoAdd= campObj.getString("picAdd");
                            name   = campObj.getString("name");
                            description = campObj.getString("description");
                            btnText = campObj.getString("btnText");
                            btnKind = campObj.getString("btnKind");
                            tablighKindId = campObj.getString("tablighKindId");
                            vidAddress = campObj.getString("vidAddress");
                            dateTimeUpd = campObj.getString("datetimeUpd");
                            canSkip = campObj.getString("canSkip");
                            ghalebId = campObj.getString("ghalebId");
                            img1 = campObj.getString("img1");
                            img2 = campObj.getString("img2");
                            img3 = campObj.getString("img3");
                            img4 = campObj.getString("img4");

                            cafebazarLinkAnd = campObj.getString("cafebazarLinkAnd");
                            playstoreLinkAnd = campObj.getString("playstoreLinkAnd");
                            intentAnd = campObj.getString("intentAnd");
                            linkAnd = campObj.getString("linkAnd");
                            phonenoAnd = campObj.getString("phonenoAnd");
                            smsAnd = campObj.getString("smsAnd");
                            androidPkgName = campObj.getString("androidPkgName");
                            vidOrientation = campObj.getString("vidOrientation");

                            // campid and dateTimeUpd come from the reply and become path parts:
                            // the folder must resolve inside FolderPathCh and the video file
                            // inside that folder, so a campId such as "../x" is rejected; clearing
                            // campid also stops the download below.
                            File campDir = new File(starter.FolderPathCh + File.separator + campid);
                            if (!isWithin(new File(starter.FolderPathCh), campDir)
                                    || !isWithin(campDir, new File(campDir, "vid_" + dateTimeUpd))) {
                                campid = "";
                                dateTimeUpd = "";
                                throw new JSONException("campId");
                            }

                            starter.writeFile(starter.FolderPathDt, "lv.arp", campid);
                            // Twenty-three values joined by '#' in a fixed order, so readers can
                            // split the record by position.
                            String montaziTak = campid+"#"+logoAdd+"#"+name+"#"+description+"#"+btnText+"#"+btnKind+"#"+tablighKindId+"#"+
                                    vidAddress+"#"+dateTimeUpd+"#"+canSkip+"#"+ghalebId+"#"+img1+"#"+img2+"#"+img3+"#"+img4+"#"+cafebazarLinkAnd+"#"
                                    +playstoreLinkAnd+"#"+intentAnd+"#"+linkAnd+"#"+phonenoAnd+"#"+smsAnd+"#"+androidPkgName+"#"+vidOrientation;

                            // The record is kept both in the campaign's own folder and as
                            // lvdlast.arp for the latest campaign.
                            starter.writeFile(starter.FolderPathCh + File.separator + campid, "lvd.arp", montaziTak);
                            starter.writeFile(starter.FolderPathCh,"lvdlast.arp",montaziTak);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //download video
                        if (campid.compareTo("") != 0 && vidAddress.compareTo("") != 0 && vidAddress.compareTo("-1") != 0
                                && isWithin(new File(starter.FolderPathCh), new File(starter.FolderPathCh + File.separator + campid))
                                && isWithin(new File(starter.FolderPathCh), new File(starter.FolderPathCh + File.separator + campid, "vid_" + dateTimeUpd)))
                        {
                            // Reached only when campid and vidAddress are non-empty, vidAddress is
                            // not "-1", and both paths pass isWithin again, which also covers
                            // values set before a JSONException skipped the first check.
                            File direct = new File(starter.FolderPathCh + File.separator + campid);
                            if(!direct.exists())
                                direct.mkdirs();
                            // The name carries dateTimeUpd, so an updated campaign gets a new file
                            // while an unchanged one is not fetched twice.
                            File vidPath = new File(starter.FolderPathCh + File.separator + campid, "vid_"+dateTimeUpd);
                            if(!vidPath.exists())
                            {
                                try {
                                    URL urlVid = new URL(vidAddress);
                                    HttpURLConnection c = (HttpURLConnection) urlVid.openConnection();
                                    c.setRequestMethod("GET");
                                    c.connect();
                                    // getContentLength gives -1 when the server sends no length;
                                    // the size check below is then skipped.
                                    int lenghtOfFile = c.getContentLength();
                                    FileOutputStream fos = new FileOutputStream(vidPath);
                                    InputStream is = c.getInputStream();
                                    // Copies in 1024-byte chunks until read returns -1.
                                    byte[] buffer = new byte[1024];
                                    int len1 = 0;
                                    while ((len1 = is.read(buffer)) > 0) {
                                        fos.write(buffer, 0, len1);
                                    }
                                    fos.close();
                                    is.close();
                                    // downFile is the same path as vidPath; if the server
                                    // announced, say, 500000 bytes but fewer were written, the
                                    // file is deleted.
                                    final File downFile = new File(starter.FolderPathCh + File.separator + campid, "vid_"+dateTimeUpd);

                                    // drop incomplete downloads
                                    if (lenghtOfFile != -1 && downFile.length() != lenghtOfFile)
                                        downFile.delete();
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // drop the part of a broken download
                                    vidPath.delete();
                                }
                            }
                        }
                    }
                    // Returns the raw first line of a 200 reply whether or not parsing or the
                    // download worked.
                    return sbr.toString();
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return "-1";
    }
    @Override
    protected void onPostExecute(String res)
    {
        // Empties the in-progress marker written at the start of doInBackground.
        starter.writeFile(starter.FolderPathCh,"dling.arp","");
    }


    /**
     * Saves the logo from logoAdd as linkText followed by dateTimeUpd in the campaign folder,
     * downloading only when the folder or file is missing; with an empty campid the folder is
     * FolderPathCh itself.
     */
    public void LoadImage(String linkText){
        String campidDir = starter.FolderPathCh + File.separator+ campid.toString();
        File direct = new File(campidDir);

        if(!direct.exists()) {
            direct.mkdirs();
            starter.DownloadImage(AppContext, logoAdd, campidDir, linkText+dateTimeUpd);
        }
        else
        {
            File file = new File(campidDir, linkText+dateTimeUpd);
            if (!file.exists()) {
                starter.DownloadImage(AppContext, logoAdd, campidDir, linkText+dateTimeUpd);
            }
        }
    }

    /**
     * Like LoadImage but with a caller-given URL and a num suffix, so several banners of one
     * campaign get distinct file names.
     */
    public void LoadImageBanner(String linkText,String linkAddres,String num){
        String campidDir = starter.FolderPathCh + File.separator+ campid.toString();
        File direct = new File(campidDir);

        if(!direct.exists()) {
            direct.mkdirs();
            starter.DownloadImage(AppContext, linkAddres, campidDir, linkText+dateTimeUpd+num);
        }
        else
        {
            File file = new File(campidDir, linkText+dateTimeUpd+num);
            if (!file.exists()) {
                starter.DownloadImage(AppContext, linkAddres, campidDir, linkText+dateTimeUpd+num);
            }
        }
    }
    /**
     * Canonical paths resolve ".." and symlinks; adding the separator keeps "/a/bc" from counting
     * as inside "/a/b", while the base itself counts as inside.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Builds key=value pairs joined by '&', both sides URL-encoded as UTF-8, in the order
     * JSONObject.keys yields; {"a":"x y"} becomes "a=x+y".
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

}
