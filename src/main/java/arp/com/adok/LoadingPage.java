/*
 * Shows a dimmed screen with a logo and an uncancellable progress dialog while it finds an ad
 * campaign, then opens MainWin, or shows a toast and closes if none is found. onCreate builds the
 * views, loads or downloads the logo, and starts a timer whose body runs once on the timer thread.
 * That body reads ids from .arp files, asks getVideo.php for a campaign, and stores the JSON reply
 * in starter's static fields and in a cache folder's lvd.arp. GetFromStorage rotates through those
 * cache folders to reload a saved campaign offline. starter.campid carries the outcome, with "-1"
 * meaning none.
 */
package arp.com.adok;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingPage extends Activity
{
    /**
     * Kept as a field so the download thread's UI callback can set the bitmap after onCreate has
     * returned.
     */
    ImageView imgLogo;
    RelativeLayout activityUI;
    /**
     * Dismissed before MainWin starts only when DevelopEnv is not B4a.
     */
    ProgressDialog progress;
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Permitting everything on the main thread's StrictMode policy lets the fallback logo
        // download in the FileNotFoundException branch run synchronously on the UI thread instead
        // of being rejected as network on the main thread.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        Context context = this.getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Screen size in density-independent units, for example 1080x1920 px at density 3.0 gives
        // 360 by 640.
        Float dpHeight= metrics.heightPixels / metrics.density;
        Float dpWidth = metrics.widthPixels / metrics.density;
        // One-element array so the anonymous TimerTask can change it; it serves as a run-once
        // counter for the timer body.
        final int plcnt[]={0};
        //region Forming Controls
        activityUI = new RelativeLayout(this);
        ViewGroup.LayoutParams activityUIParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activityUI.setGravity(Gravity.CENTER);
        activityUI.setLayoutParams(activityUIParams);

        // Full-size black TextView at alpha 180 of 255, added before the logo so it sits
        // underneath as a dimming backdrop.
        TextView txtOverlapper=new TextView(this);
        RelativeLayout.LayoutParams txtOverlapperParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        txtOverlapper.setLayoutParams(txtOverlapperParams);
        txtOverlapper.setBackgroundColor(Color.argb(180, 0, 0, 0));
        activityUI.addView(txtOverlapper);

        imgLogo=new ImageView(this);
        // Logo width is 80% of the screen width and height is width divided by 3.1411. At 360 dp
        // wide this gives 288 by 91 after intValue truncation, leftMargin 72 + 144 = 216, and at
        // 640 dp high a topMargin of 192.
        Double logoHeight=dpWidth*0.80/3.1411;
        Double logoWidth=dpWidth*0.80;
        Double leftMargin=dpWidth*0.2+logoWidth/2;
        Double topMargin=dpHeight*.30;

        RelativeLayout.LayoutParams imgLogoParams=new RelativeLayout.LayoutParams(logoWidth.intValue(),logoHeight.intValue());
        imgLogoParams.leftMargin=leftMargin.intValue();
        imgLogoParams.topMargin= topMargin.intValue();
        imgLogo.setLayoutParams(imgLogoParams);
        // FIT_XY stretches the bitmap to exactly this box whatever its own aspect ratio.
        imgLogo.setScaleType(ImageView.ScaleType.FIT_XY);
        activityUI.addView(imgLogo);

        this.addContentView(activityUI,activityUIParams);
        //endregion

        final Timer timer=new Timer();

        if (progress!=null)
            progress.dismiss();
        progress=new ProgressDialog(LoadingPage.this);
        progress.setTitle("\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc");
        progress.setMessage("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0631 \u06af\u0630\u0627\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a");
        // Not cancellable, so the back key cannot close it while the campaign lookup runs.
        progress.setCancelable(false);
        progress.show();

        // The logo is cached as fls/adokLogo under starter.FolderPath. A cached file is decoded
        // here on the UI thread. A missing one is downloaded on a worker thread that hands the
        // bitmap back through runOnUiThread, since views may only be touched on the UI thread.
        File f=new File(starter.FolderPath+ File.separator+"fls","adokLogo");
        Bitmap img1=null;
        if (f.exists()) {
            try {
                // decodeStream returns null for data it cannot decode, which leaves the image view
                // empty.
                img1 = BitmapFactory.decodeStream(new FileInputStream(f));
            } catch (FileNotFoundException e) {
                // Reached when the file exists but cannot be opened for reading; the download then
                // runs synchronously on the UI thread.
                img1 = starter.DownloadImage(getApplicationContext(), "http://adnet-cdn.example/GamesData/ADok/Files/adokLogo.png", starter.FolderPath + File.separator + "fls", "adokLogo");
            }
        }
        else
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap logo = starter.DownloadImage(getApplicationContext(),"http://adnet-cdn.example/GamesData/ADok/Files/adokLogo.png",starter.FolderPath+File.separator+"fls","adokLogo");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null bitmap leaves the view without an image.
                            if (logo != null)
                                imgLogo.setImageBitmap(logo);
                        }
                    });
                }
            }).start();
        if (img1!=null)
            imgLogo.setImageBitmap(img1);
        // The first run comes 3000 ms after scheduling, then every 2000 ms until cancelled. All
        // the work below runs on the Timer's background thread, which is why network calls are
        // made directly and UI work goes through runOnUiThread.
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // This inner TimerTask is never scheduled: it is built and its run() called at
                // once, so it executes on the same timer thread.
                new TimerTask()
                    {
                    @Override
                    public void run()
                    {
                        // The counter is bumped and the timer cancelled before any slow work, so
                        // the body runs exactly once and no later period repeats it.
                        if (plcnt[0]==0) {
                            plcnt[0]++;
                            timer.cancel();
                            // Resolves starter.ServerName and appId when either is empty. If
                            // ServerName is still empty afterwards, both network requests below
                            // are skipped.
                            if (starter.ServerName.compareTo("") == 0 || starter.appId.compareTo("") == 0) {

                                starter.GetServerName(getApplicationContext());
                            }
                            String playerId = starter.readFile(starter.FolderPathDt, "pid.arp");
                            // Sent with each request as the h parameter.
                            String h = starter.md5(playerId + "arp");


                            String brand = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
                            String model = Build.MODEL.toLowerCase(Locale.ENGLISH);

                            TelephonyManager Tel = (TelephonyManager) LoadingPage.this
                                    .getSystemService(Context.TELEPHONY_SERVICE);
                            String NetworkOperatorName = Tel.getNetworkOperatorName();
                            String SimOperatorName = Tel.getSimOperatorName();
                            String DeviceSoftwareVersion = Build.VERSION.RELEASE.toString();
                            String codeName = Build.VERSION.CODENAME.toString();
                            String deviType=String.valueOf(Build.VERSION.SDK_INT);
                            // The API key is read from a .arp file in the data folder that is
                            // named after this app's package.
                            String apiKey=starter.readFile(starter.FolderPathDt,LoadingPage.this.getApplicationContext().getPackageName()+".arp");
                            starter.campid = "-1";
                            String lv = starter.readFile(starter.FolderPathDt, "lv.arp");
                            String lvl = starter.readFile(starter.FolderPathDt, "lvl.arp");
                            boolean getFromStorage = false;

                            // lv.arp holds the campaign to request. Empty or "0" means there is
                            // none, so the later request lets the server choose one.
                            if (lv.compareTo("") != 0 && lv.compareTo("0") != 0)
                                starter.campid = lv;
                            else {
                                starter.campid = "-1";
                                getFromStorage = true;
                            }

                            int lastCampId = -1;

                            // When not empty or "0", lvl.arp must hold a decimal integer, because
                            // Integer.parseInt throws on anything else.
                            if (lvl.compareTo("") != 0 && lvl.compareTo("0") != 0)
                                lastCampId = Integer.parseInt(lvl);
                            else {
                                getFromStorage = true;
                                lastCampId = -1;
                            }

                            // cst.arp is read from FolderPath, not FolderPathDt, and empty or "0"
                            // is sent as -1. Only spaces are escaped, here and in the full URL, so
                            // other reserved characters in any value reach the query unchanged.
                            String address = starter.readFile(starter.FolderPath, "cst.arp");
                            if (address.compareTo("") == 0 || address.compareTo("0") == 0)
                                address = "-1";
                            address = address.replace(" ", "%20");
                            // Named-campaign path. If a server is known, that campaign is
                            // requested. If none is known, a cached campaign is used and MainWin
                            // opens right away.
                            if (starter.campid.compareTo("-1") != 0) {
                                if (starter.ServerName.compareTo("") != 0) {
                                    String parameters = "http://" + starter.ServerName + "/GamesData/ADok/getVideo.php?" +
                                            "playerId=" + playerId + "&" +"apiKey="+apiKey+"&"+
                                            "address=" + address + "&" +
                                            "Identifier=" + LoadingPage.this.getApplicationContext().getPackageName() + "&" +
                                            "lastCampId=" + lastCampId + "&" +
                                            "campid=" + starter.campid + "&" +
                                            "brand=" + brand + "&" +
                                            "Model=" + model + "&" +
                                            "NetworkOperatorName=" + NetworkOperatorName + "&" +
                                            "SimOperatorName=" + SimOperatorName + "&" +
                                            "DeviceSoftwareVersion=" + DeviceSoftwareVersion + "&" +
                                            "h=" + h;

                                    parameters = parameters.replace(" ", "%20");

                                    // A reply that is not a JSON object, or that lacks any of the
                                    // 23 keys, throws JSONException. That sets getFromStorage,
                                    // which leads to the server-choice request below.
                                    String ret = starter.getResponseText(parameters);
                                    try {
                                        JSONObject campObj = new JSONObject(ret);
                                        starter.campid = campObj.getString("campId");
                                        starter.logoAdd = campObj.getString("picAdd");
                                        starter.name = campObj.getString("name");
                                        starter.description = campObj.getString("description");
                                        starter.btnText = campObj.getString("btnText");
                                        starter.btnKind = campObj.getString("btnKind");
                                        starter.tablighKindId = campObj.getString("tablighKindId");
                                        starter.vidAddress = campObj.getString("vidAddress");
                                        starter.dateTimeUpd = campObj.getString("datetimeUpd");
                                        starter.canSkip = campObj.getString("canSkip");
                                        starter.ghalebId = campObj.getString("ghalebId");
                                        starter.img1 = campObj.getString("img1");
                                        starter.img2 = campObj.getString("img2");
                                        starter.img3 = campObj.getString("img3");
                                        starter.img4 = campObj.getString("img4");
                                        starter.cafebazarLinkAnd = campObj.getString("cafebazarLinkAnd");
                                        starter.playstoreLinkAnd = campObj.getString("playstoreLinkAnd");
                                        starter.intentAnd = campObj.getString("intentAnd");
                                        starter.linkAnd = campObj.getString("linkAnd");
                                        starter.phonenoAnd = campObj.getString("phonenoAnd");
                                        starter.smsAnd = campObj.getString("smsAnd");
                                        starter.androidPkgName = campObj.getString("androidPkgName");
                                        starter.vidOrientation = campObj.getString("vidOrientation");
                                        // Joins the 23 fields with '#' in the order GetFromStorage
                                        // reads them back by index. The order here and there must
                                        // match, and no field may contain '#'.
                                        String rgv = starter.campid + "#" + starter.logoAdd + "#" +
                                                starter.name + "#" +
                                                starter.description + "#" +
                                                starter.btnText + "#" +
                                                starter.btnKind + "#" +
                                                starter.tablighKindId + "#" +
                                                starter.vidAddress + "#" +
                                                starter.dateTimeUpd + "#" +
                                                starter.canSkip + "#" +
                                                starter.ghalebId + "#" +
                                                starter.img1 + "#" +
                                                starter.img2 + "#" +
                                                starter.img3 + "#" +
                                                starter.img4 + "#" +
                                                starter.cafebazarLinkAnd + "#" +
                                                starter.playstoreLinkAnd + "#" +
                                                starter.intentAnd + "#" +
                                                starter.linkAnd + "#" +
                                                starter.phonenoAnd + "#" +
                                                starter.smsAnd + "#" +
                                                starter.androidPkgName + "#" +
                                                starter.vidOrientation;
                                        // campid comes from the server and is used as a folder
                                        // name. isInsideCacheFolder rejects values such as "../dt"
                                        // that would resolve outside the ch folder; a rejected
                                        // campid falls back to the server-choice request.
                                        if (isInsideCacheFolder(starter.campid))
                                            starter.writeFile(starter.FolderPathCh + File.separator + starter.campid, "lvd.arp", rgv);
                                        else {
                                            starter.campid = "-1";
                                            getFromStorage = true;
                                        }

                                    } catch (JSONException e) {
                                        starter.campid = "-1";
                                        getFromStorage = true;

                                    }
                                } else {
                                    // Offline path: GetFromStorage has already loaded a cached
                                    // campaign into starter's fields, so the flags are reset and
                                    // MainWin opens without the later checks.
                                    if (GetFromStorage()) {
                                        starter.IsShowCompelete = false;
                                        starter.IsClicked = false;
                                        starter.IsSkiped = false;
                                        Intent in = new Intent(getApplicationContext(), MainWin.class);
                                        // With B4a the intent gets FLAG_ACTIVITY_NEW_TASK;
                                        // otherwise the progress dialog is dismissed instead.
                                        if (starter.DevelopEnv == starter.DevelopEnvironments.B4a)
                                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        else {
                                            if (progress != null)
                                                progress.dismiss();
                                        }
                                        // Started from starter.currentActivity rather than this
                                        // activity; finish() then closes the loading page.
                                        starter.currentActivity.startActivity(in);
                                        finish();
                                        return;
                                    } else
                                        getFromStorage = true;
                                }
                            } else
                                getFromStorage = true;
                            // Server-choice request. It sends the same device data and lastCampId,
                            // adds deviType=and, and omits campid.
                            if (getFromStorage && starter.ServerName.compareTo("") != 0) {

                                String parameters = "http://" + starter.ServerName + "/GamesData/ADok/getVideo.php?" +
                                        "playerId=" + playerId + "&" +
                                        "address=" + address + "&" +
                                        "apiKey="+apiKey+"&" +
                                        "Identifier=" + getPackageName() + "&" +
                                        "lastCampId=" + lastCampId + "&" +
                                        "brand=" + brand + "&" +
                                        "Model=" + model + "&" +
                                        "NetworkOperatorName=" + NetworkOperatorName + "&" +
                                        "SimOperatorName=" + SimOperatorName + "&" +
                                        "DeviceSoftwareVersion=" + DeviceSoftwareVersion + "&" +
                                        "deviType=and&"+
                                        "h=" + h;

                                parameters = parameters.replace(" ", "%20");
                                String ret = starter.getResponseText(parameters);

                                try {
                                    JSONObject campObj = new JSONObject(ret);
                                    starter.campid = campObj.getString("campId");
                                    starter.logoAdd = campObj.getString("picAdd");
                                    starter.name = campObj.getString("name");
                                    starter.description = campObj.getString("description");
                                    starter.btnText = campObj.getString("btnText");
                                    starter.btnKind = campObj.getString("btnKind");
                                    starter.tablighKindId = campObj.getString("tablighKindId");
                                    starter.vidAddress = campObj.getString("vidAddress");
                                    starter.dateTimeUpd = campObj.getString("datetimeUpd");
                                    starter.canSkip = campObj.getString("canSkip");
                                    starter.ghalebId = campObj.getString("ghalebId");
                                    starter.img1 = campObj.getString("img1");
                                    starter.img2 = campObj.getString("img2");
                                    starter.img3 = campObj.getString("img3");
                                    starter.img4 = campObj.getString("img4");
                                    starter.cafebazarLinkAnd = campObj.getString("cafebazarLinkAnd");
                                    starter.playstoreLinkAnd = campObj.getString("playstoreLinkAnd");
                                    starter.intentAnd = campObj.getString("intentAnd");
                                    starter.linkAnd = campObj.getString("linkAnd");
                                    starter.phonenoAnd = campObj.getString("phonenoAnd");
                                    starter.smsAnd = campObj.getString("smsAnd");
                                    starter.androidPkgName = campObj.getString("androidPkgName");
                                    starter.vidOrientation = campObj.getString("vidOrientation");

                                    String rgv = starter.campid + "#" + starter.logoAdd + "#" +
                                            starter.name + "#" +
                                            starter.description + "#" +
                                            starter.btnText + "#" +
                                            starter.btnKind + "#" +
                                            starter.tablighKindId + "#" +
                                            starter.vidAddress + "#" +
                                            starter.dateTimeUpd + "#" +
                                            starter.canSkip + "#" +
                                            starter.ghalebId + "#" +
                                            starter.img1 + "#" +
                                            starter.img2 + "#" +
                                            starter.img3 + "#" +
                                            starter.img4 + "#" +
                                            starter.cafebazarLinkAnd + "#" +
                                            starter.playstoreLinkAnd + "#" +
                                            starter.intentAnd + "#" +
                                            starter.linkAnd + "#" +
                                            starter.phonenoAnd + "#" +
                                            starter.smsAnd + "#" +
                                            starter.androidPkgName + "#" +
                                            starter.vidOrientation;
                                    // The campaign folder is created if missing before lvd.arp is
                                    // saved, so later GetFromStorage calls find it among the cache
                                    // folders.
                                    if (isInsideCacheFolder(starter.campid)) {
                                        File campDir = new File(starter.FolderPathCh + File.separator + starter.campid);
                                        if (!campDir.exists()) {
                                            campDir.mkdirs();
                                        }
                                        starter.writeFile(starter.FolderPathCh + File.separator + starter.campid, "lvd.arp", rgv);
                                    } else
                                        starter.campid = "-1";
                                } catch (JSONException e) {
                                    starter.campid = "-1";
                                }

                            } else if (getFromStorage) {
                                GetFromStorage();
                            }
                            // An empty campid or "-1" means every source failed. The toast goes
                            // through runOnUiThread because Toast needs the UI thread, and the
                            // activity then finishes.
                            if (starter.campid.compareTo("-1") == 0 || starter.campid.compareTo("") == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getBaseContext(), "\u0646\u06cc\u0627\u0632 \u0628\u0647 \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0627\u06cc\u0646\u062a\u0631\u0646\u062a", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                finish();
                                return;
                            } else {
                                // Resets the per-showing flags in starter before MainWin takes
                                // over the campaign now held in starter's fields.
                                starter.IsShowCompelete = false;
                                starter.IsClicked = false;
                                starter.IsSkiped = false;
                                Intent in = new Intent(getApplicationContext(), MainWin.class);
                                if (starter.DevelopEnv == starter.DevelopEnvironments.B4a)
                                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                else {
                                    if (progress != null)
                                        progress.dismiss();
                                }
                                starter.currentActivity.startActivity(in);
                                finish();
                            }
                        }
                    }
                }.run();

            }
        },3000,2000);
    }
    /**
     * Returns true only when name resolves to a path strictly below the cache folder. With
     * FolderPathCh /x/ch, "12" gives /x/ch/12 and is accepted, while "../dt" gives /x/dt and is
     * rejected. "" or "." resolve to /x/ch itself, which the trailing separator in the prefix
     * rejects. A canonicalisation IOException also counts as outside.
     */
    private static boolean isInsideCacheFolder(String name) {
        try {
            File base = new File(starter.FolderPathCh).getCanonicalFile();
            File dir = new File(base, name).getCanonicalFile();
            return dir.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Picks the next cached campaign in turn, loads it into starter's fields and returns true.
     * lvo.arp holds the id last served and lvoi.arp its index in the folder list; both are
     * rewritten on success so the next call moves on. Example with folders [A, B, C], lvoi 0 and
     * lvo A: p becomes 1, B is loaded and saved as lvo B, lvoi 1. The next call gets C, then p
     * wraps to 0 for A.
     */
    public static boolean GetFromStorage(){
        String ldn="-1";
        File f = new File(starter.FolderPathDt, "lvo.arp");
        ldn = starter.readFile(starter.FolderPathDt, "lvo.arp");
        if (ldn.compareTo("") == 0)
            ldn = "-1";
        int p = 0;
        String pos=starter.readFile(starter.FolderPathDt,"lvoi.arp");

        if (pos.compareTo("")==0)
            p=0;
        else
            p=Integer.parseInt(pos);

        // listFiles returns null when the cache folder is missing or unreadable, so the folder
        // must exist. Its order is not fixed by the platform, so the rotation follows whatever
        // order the file system reports.
        File directory = new File(starter.FolderPathCh);
        File[] fList = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // Starts one past the saved index, and an index at or past the end wraps to 0.
        p++;
        if (p>=fList.length)
            p=0;
        // With zero or one cached folder nothing is loaded and false is returned, even if that
        // single folder is valid.
        if (fList.length > 1) {
            // Makes at most one pass over the list. The folder matching the last served id is
            // skipped so the same campaign is not served twice in a row.
            for (int i = 0; i < fList.length; i++) {
                if (fList[p].getName().compareTo(ldn) != 0) {
                    ldn = fList[p].getName();
                    String rgv = starter.readFile(starter.FolderPathCh + File.separator + ldn, "lvd.arp");
                    if (rgv.compareTo("") != 0) {
                        String[] rgvs = rgv.split("#");
                        // Needs all 23 fields. String.split drops trailing empty strings, so an
                        // entry whose last fields are empty fails this check and is skipped.
                        if (rgvs.length > 22) {
                            starter.campid = rgvs[0];
                            starter.logoAdd = rgvs[1];
                            starter.name = rgvs[2];
                            starter.description = rgvs[3];
                            starter.btnText= rgvs[4];
                            starter.btnKind = rgvs[5];
                            starter.tablighKindId = rgvs[6];
                            starter.vidAddress = rgvs[7];
                            starter.dateTimeUpd = rgvs[8];
                            starter.canSkip= rgvs[9];
                            starter.ghalebId = rgvs[10];
                            starter.img1 = rgvs[11];
                            starter.img2= rgvs[12];
                            starter.img3 = rgvs[13];
                            starter.img4 = rgvs[14];
                            starter.cafebazarLinkAnd= rgvs[15];
                            starter.playstoreLinkAnd = rgvs[16];
                            starter.intentAnd = rgvs[17];
                            starter.linkAnd = rgvs[18];
                            starter.phonenoAnd = rgvs[19];
                            starter.smsAnd = rgvs[20];
                            starter.androidPkgName = rgvs[21];
                            starter.vidOrientation = rgvs[22];
                            starter.writeFile(starter.FolderPathDt, "lvo.arp", starter.campid);
                            starter.writeFile(starter.FolderPathDt, "lvoi.arp", String.valueOf(p));
                            return true;
                        }
                        // An entry that exists but has too few fields moves p here and again
                        // below, two positions in all. A missing or empty lvd.arp moves it by one.
                        p++;
                        if (p>=fList.length)
                            p=0;
                    }
                }
                p++;
                if (p>=fList.length)
                    p=0;
            }
        }
        // Also reached when every folder was skipped or invalid; starter's fields then stay as
        // they were.
        return false;
    }
}
