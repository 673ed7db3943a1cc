/*
 * Posts a form-encoded request to one of a fixed set of PHP pages on a game server, off the main
 * thread, and turns the reply into values and ready flags on the static starter class.
 * doInBackground reads the server host from a stored file and builds a JSON object of app and
 * device identity fields plus page-specific fields taken positionally from the constructor's
 * varargs. It URL-encodes the object with getPostDataString and posts it. Every outcome, whether a
 * reply, a non-200 status, a missing host or an exception, goes through HandleResult, which
 * dispatches on the page name; register and login replies continue into HandleRegister and
 * HandleLogin, which also write player details to files. onPostExecute ignores the returned
 * string, and onCancelled stores the same per-page failure values as HandleResult's failure
 * branch.
 */
package arp.com.adok;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one page: PageName, fixed at construction, selects both the request fields
 * and the reply handling. The varargs passed to execute are not read; the request data comes from
 * the constructor's varargs.
 */
public class SendDataPost extends AsyncTask<String, Void, String> {

    /*
    endpoints
    SyncWebData.php
    GetWebDataLeader.php
    GetWebMyDataLeader.php
    GetWebData.php
    RegisterUser.php
    getCodeTaied.php
    forgetPassword.php
    LoginUserWithUserPass.php
    GetDate.php
    GetTime.php
    ChangePass.php
    ChangeNickName.php
    GetJoinLeagueData.php
    GetLeagueSavedData.php
    SyncWebDataLeague.php
    GetWebDataLeaderLeague.php
    GetWebDataReward.php
    SetWebDataReward.php
    GetLeagueData.php
     */

    Context AppContext;
    /**
     * Page-specific arguments, indexed by position per page: for GetWebDataLeader.php, index 0 is
     * encrypted into data, index 1 becomes per and index 2 becomes page. If a page gets too few
     * elements, the ArrayIndexOutOfBoundsException is caught in doInBackground and reported as a
     * failure.
     */
    String[] Datas;
    /**
     * Host name placed into the request URL. When it is empty after the file lookup, no request is
     * made and the page's failure values are stored.
     */
    String ServerName = "";
    /**
     * Must equal one of the case labels exactly, including case and the .php suffix. An unmatched
     * name still posts the identity fields, but HandleResult and onCancelled then change no
     * starter field.
     */
    String PageName = "";
    /**
     * Set while the register or login request is built and read later by HandleRegister or
     * HandleLogin on this same instance. It picks which set of files receives the player details.
     */
    boolean IsActiveWithSms = false;

    /**
     * Only stores the arguments; nothing is sent until execute runs doInBackground.
     */
    public SendDataPost(Context context, String pagName, String... data) {
        AppContext = context;
        Datas = data;
        PageName = pagName;
    }

    /**
     * Runs on the worker thread and returns whatever HandleResult returns. The whole body sits in
     * one try block, so any exception, from file reads, JSON building, encryption or network I/O,
     * becomes HandleResult(0, "").
     */
    @Override
    protected String doInBackground(String... datas) {
        try {

            // permitAll removes the thread-policy restrictions for the current thread, on API
            // levels above FROYO.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            ServerName = "";
            // The host comes from lstserv.arp under starter.FolderPathDt.
            String lstServerName = starter.readFile(starter.FolderPathDt, "lstserv.arp");
            if (ServerName.compareTo("") != 0) {
                if (ServerName.compareTo(lstServerName) != 0) {
                    starter.writeFile(starter.FolderPathDt, "lstserv.arp", ServerName);
                }
            } else if (lstServerName.compareTo("") != 0) {
                // The stored host becomes the server name. If the file content is empty,
                // ServerName stays empty and the check below stores the page's failure values.
                ServerName = lstServerName;
            }

            if (ServerName.compareTo("") != 0) {

                // Plain http URL made of the host, the fixed GamesData/ADok/ directory and the
                // page name.
                URL url = new URL("http://"+ServerName+"/GamesData/ADok/"+PageName);

                JSONObject jsonParam = new JSONObject();

                // The API key is read from a file named after the package with .arp appended.
                // playerId comes from pid.arp and is also mixed into most of the md hashes below.
                String appId = starter.readFile(starter.FolderPathDt, AppContext.getPackageName() + ".arp");
                String playerId = starter.readFile(starter.FolderPathDt, "pid.arp");
                String IMEIID = starter.GetDeviceId(AppContext);
                // Locale.ENGLISH keeps the lowercasing independent of the device locale. These
                // same strings also feed the md hash for register and login.
                String BrandTb = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
                String ModeTb = Build.MODEL.toLowerCase(Locale.ENGLISH);

                jsonParam.put("apikey", appId);
                jsonParam.put("pkgName", AppContext.getPackageName());
                jsonParam.put("playerId", playerId);
                jsonParam.put("imei", IMEIID);
                jsonParam.put("BRAND", BrandTb);
                jsonParam.put("MODEL", ModeTb);

                // Two-step dispatch: this switch turns the page name into an index, and the next
                // switch builds the page's fields. Names that match no case keep -1, so only the
                // identity fields are sent.
                int iPageName = -1;

                switch (PageName)
                {
                    case "GetLeagueData.php":
                        iPageName = 0;
                        break;
                    case "SyncWebData.php":
                        iPageName = 1;
                        break;
                    case "GetWebDataLeader.php":
                        iPageName = 2;
                        break;
                    case "GetWebMyDataLeader.php":
                        iPageName = 3;
                        break;
                    case "GetWebData.php":
                        iPageName = 4;
                        break;
                    case "RegisterUser.php":
                        iPageName = 5;
                        break;
                    case "getCodeTaied.php":
                        iPageName = 6;
                        break;
                    case "forgetPassword.php":
                        iPageName = 7;
                        break;
                    case "LoginUserWithUserPass.php":
                        iPageName = 8;
                        break;
                    case "GetDate.php":
                        iPageName = 9;
                        break;
                    case "GetTime.php":
                        iPageName = 10;
                        break;
                    case "ChangePass.php":
                        iPageName = 11;
                        break;
                    case "ChangeNickName.php":
                        iPageName = 12;
                        break;
                    case "GetJoinLeagueData.php":
                        iPageName = 13;
                        break;
                    case "GetLeagueSavedData.php":
                        iPageName = 14;
                        break;
                    case "SyncWebDataLeague.php":
                        iPageName = 15;
                        break;
                    case "GetWebDataLeaderLeague.php":
                        iPageName = 16;
                        break;
                    case "GetWebDataReward.php":
                        iPageName = 17;
                        break;
                    case "SetWebDataReward.php":
                        iPageName = 18;
                        break;
                }

                // Each case adds an md field (an MD5 of a fixed word joined to playerId or the
                // package name) and its own data fields. Indices 9 and 10, GetDate.php and
                // GetTime.php, have no case here, so those pages send only the identity fields.
                switch (iPageName) {
                    case 0:
                        // tp is sent unencrypted, exactly as passed in.
                        jsonParam.put("tp", Datas[0]);
                        jsonParam.put("md", starter.md5("getleague" + "**" + AppContext.getPackageName()));
                        break;
                    case 1:
                        jsonParam.put("data", CryptoHelper.encrypt(Datas[0]));
                        jsonParam.put("md", starter.md5("dtSenddata" + playerId + "**"));
                        // SyncResult is called here, before the request goes out, and again in
                        // HandleResult once the outcome is known, so it runs twice for every sync.
                        starter.SyncResult();
                        break;
                    case 2:
                        jsonParam.put("data", CryptoHelper.encrypt(Datas[0]));
                        jsonParam.put("per", Datas[1]);
                        jsonParam.put("page", Datas[2]);
                        jsonParam.put("md", starter.md5("dtgetdatal" + playerId + "**"));
                        // LeaderResult is called before sending and again from HandleResult on
                        // both success and failure.
                        starter.LeaderResult();
                        break;
                    case 3:
                        jsonParam.put("data", CryptoHelper.encrypt(Datas[0]));
                        jsonParam.put("per", Datas[1]);
                        jsonParam.put("md", starter.md5("dtgetdatal" + playerId + "**"));
                        // Like the leaderboard page, MyLeaderResult runs before sending and again
                        // after the reply.
                        starter.MyLeaderResult();
                        break;
                    case 4:
                        jsonParam.put("md", starter.md5("dtgetdata" + playerId + "**"));
                        break;
                    case 5:
                        // Five values are joined with ':' before encryption; for example a, b, c,
                        // 1, e becomes "a:b:c:1:e".
                        jsonParam.put("data", CryptoHelper.encrypt(Datas[0] + ":" + Datas[1] + ":" + Datas[2] + ":" + Datas[3] + ":" + Datas[4]));
                        // This hash uses only the device fields (IMEIID, BrandTb, ModeTb), so it
                        // does not depend on pid.arp.
                        jsonParam.put("md", starter.md5(IMEIID + BrandTb + ModeTb));
                        // Only the exact text "1" in Datas[3] selects the files with names ending
                        // in "t" (such as pidt.arp) in HandleRegister. Any other value, even "01",
                        // selects the main file set.
                        if (Datas[3].compareTo("1") == 0) {
                            IsActiveWithSms = true;
                        } else {
                            IsActiveWithSms = false;
                        }
                        break;
                    case 6:
                        // The phone number comes from pht.arp, which the register and login
                        // handlers write when IsActiveWithSms is true, and not from Datas.
                        String TempPhone = starter.readFile(starter.FolderPathDt, "pht.arp");
                        jsonParam.put("md", starter.md5("resendsms" + playerId));
                        jsonParam.put("phone", TempPhone);
                        break;
                    case 7:
                        jsonParam.put("md", starter.md5("forgetpass" + playerId));
                        jsonParam.put("username", Datas[0]);
                        break;
                    case 8:
                        // Login joins three values, and the third one doubles as the SMS flag
                        // tested just below.
                        String userPassEncrypt = CryptoHelper.encrypt(Datas[0] + ":" + Datas[1] + ":" + Datas[2]);
                        if (Datas[2].compareTo("1") == 0) {
                            IsActiveWithSms = true;
                        } else {
                            IsActiveWithSms = false;
                        }
                        jsonParam.put("data", userPassEncrypt);
                        jsonParam.put("md", starter.md5(IMEIID + BrandTb + ModeTb));
                        break;
                    case 11:
                        // Here playerId comes before the suffix, the reverse of the dt-prefixed
                        // hashes.
                        jsonParam.put("md", starter.md5(playerId + "chngpass"));
                        // Two caller values and playerId are joined with ':' and encrypted.
                        jsonParam.put("data", CryptoHelper.encrypt(Datas[0] + ":" + Datas[1] + ":" + playerId));
                        break;
                    case 12:
                        jsonParam.put("md", starter.md5(playerId + "chngNickName"));
                        jsonParam.put("data", CryptoHelper.encrypt(Datas[0] + ":" + playerId));
                        break;
                    case 13:
                        jsonParam.put("md", starter.md5("getJoinLeague" + "**" + AppContext.getPackageName()));
                        // The league id is sent unencrypted as lId.
                        jsonParam.put("lId", Datas[0]);
                        break;
                    case 14:
                        jsonParam.put("md", starter.md5("GetLeagueData" + "**" + AppContext.getPackageName()));
                        jsonParam.put("lId", Datas[0]);
                        jsonParam.put("myCount", Datas[1]);
                        break;
                    case 15:
                        jsonParam.put("md", starter.md5("dtSenddata" + playerId + "**"));
                        // Uses the same md input as SyncWebData.php, so both pages send the same
                        // hash for the same player.
                        jsonParam.put("data", CryptoHelper.encrypt(Datas[0]));
                        jsonParam.put("lId", Datas[1]);
                        break;
                    case 16:
                        // Cases 16, 17 and 18 reuse the dtgetdatal hash of the leaderboard pages 2
                        // and 3.
                        jsonParam.put("md", starter.md5("dtgetdatal" + playerId + "**"));
                        jsonParam.put("leagueId", Datas[0]);
                        jsonParam.put("myCount", Datas[1]);
                        break;
                    case 17:
                        jsonParam.put("md", starter.md5("dtgetdatal" + playerId + "**"));
                        jsonParam.put("leagueId", Datas[0]);
                        break;
                    case 18:
                        jsonParam.put("md", starter.md5("dtgetdatal" + playerId + "**"));
                        jsonParam.put("rewardId", Datas[0]);
                        jsonParam.put("leagueId", Datas[1]);
                        jsonParam.put("myCount", Datas[2]);
                        break;
                }

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Read and connect timeouts are 15 seconds each. A timeout throws, so it ends in
                // the catch as a failure.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is the form-encoded text from getPostDataString, written as UTF-8.
                writer.write(getPostDataString(jsonParam));

                writer.flush();
                writer.close();
                os.close();
                // getResponseCode waits for the status line. Any status other than 200 is treated
                // as a failure.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The reply is decoded with the platform default charset, since no charset is
                    // given to the reader.
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    // Only the first line of the reply is read, and anything after the first line
                    // break is ignored. An empty body leaves sb empty, and "" is not "-1", so
                    // HandleResult is called with state 1 and an empty result.
                    line = in.readLine();
                    if (line != null) {
                        sb.append(line);
                    }
                    in.close();
                    // A reply of "-1" from the server is handled exactly like a transport failure.
                    if (sb.toString().trim().compareTo("-1") == 0) {
                       return HandleResult(0, "");
                    } else {
                       // The trimmed first line is passed on, so the per-page handlers receive
                       // replies without surrounding whitespace.
                       return HandleResult(1, sb.toString().trim());
                    }
                } else {
                    return HandleResult(0, "");
                }
            } else {
                // No host was found, so the failure values are stored without contacting any
                // server.
                return HandleResult(0, "");
            }
        } catch (Exception e) {
            // Any exception from building or sending the request ends here.
            return HandleResult(0, "");
        }
    }

    // resultState 1: the server answered with data, 0: the request failed
    public String HandleResult(int resultState, String result) {
        // The return value depends on the page. On success it may be decrypted text, "1" or "". On
        // failure it is "none".
        String TempTxt = "";
        // This catch covers decryption, substring with an index of -1, parseInt and array indexing
        // in the success branch.
        try {
            switch (resultState) {
                case 1:
                    switch (PageName) {
                        case "GetLeagueData.php":
                            TempTxt = new String(CryptoHelper.decrypt(result));
                            // The data is stored before the ready flag is raised.
                            starter.GetLeagueDataResult = TempTxt;
                            starter.IsGetLeagueData = true;
                            break;
                        case "SyncWebData.php":
                            // Only the exact reply "1" marks the data as synced. IsSyncedWeb is
                            // set true in both cases, which marks the attempt as finished.
                            if (result.compareTo("1") == 0) {
                                starter.IsSynced = true;
                                starter.IsSyncedWeb = true;
                                TempTxt = "1";
                            } else {
                                starter.IsSynced = false;
                                starter.IsSyncedWeb = true;
                            }
                            starter.SyncResult();
                            break;
                        case "GetWebDataLeader.php":
                            TempTxt = new String(CryptoHelper.decrypt(result));
                            starter.LeaderData = TempTxt;
                            // Everything after the last "}]" is cut off, keeping those two
                            // characters. The rest is then split on _htg_ into a page count and
                            // the JSON list. Example: "3_htg_[{..}]x" becomes "3_htg_[{..}]",
                            // giving count 3 and data "[{..}]". Without "}]", lastIndexOf returns
                            // -1 and only the first character is kept. The split then has one
                            // part, reading index 1 throws, and the outer catch stores the failure
                            // values.
                            int LastIndex = starter.LeaderData.lastIndexOf("}]");
                            starter.LeaderData = starter.LeaderData.substring(0, LastIndex + 2);
                            String[] TmpLDt = starter.LeaderData.split("_htg_");
                            // Any text after a second _htg_ is not kept.
                            starter.LeaderData = TmpLDt[1];
                            starter.LeaderPageCount = Integer.parseInt(TmpLDt[0]);
                            starter.IsLeaderCatched = true;
                            starter.IsLeaderCatchedDataRecieved = true;
                            starter.LeaderResult();
                            break;
                        case "GetWebMyDataLeader.php":
                            TempTxt = new String(CryptoHelper.decrypt(result));
                            starter.MyLeaderData = TempTxt;
                            // Same cut at the last "}]" as the leaderboard page, but there is no
                            // page count to split off.
                            int LastIndex2 = starter.MyLeaderData.lastIndexOf("}]");
                            starter.MyLeaderData = starter.MyLeaderData.substring(0, LastIndex2 + 2);
                            starter.IsMyLeaderCatched = true;
                            starter.IsMyLeaderCatchedDataRecieved = true;
                            // The data is already stored in starter, so this page returns an empty
                            // string.
                            TempTxt = "";
                            starter.MyLeaderResult();
                            break;
                        case "GetWebData.php":
                            // The reply "none" means nothing is stored. Otherwise the text after
                            // the last _htg_ is dropped, the rest is split into records on _htg_,
                            // and each record is split on _dot_ into a key and a value for
                            // starter.SetData. Example: "a_dot_1_htg_b_dot_2_htg_" gives
                            // SetData(a,1) and SetData(b,2). If the text contains no _htg_,
                            // substring(0, -1) throws and the failure values are stored.
                            TempTxt = "none";
                            if (result.compareTo("none") != 0) {
                                TempTxt = new String(CryptoHelper.decrypt(result));
                                int LstIndx = TempTxt.lastIndexOf("_htg_");
                                TempTxt = TempTxt.substring(0, LstIndx).trim();
                                String[] DSKeys = TempTxt.split("_htg_");
                                for (int i = 0; i < DSKeys.length; i++) {
                                    if (DSKeys[i].trim() != "") {
                                        String[] SepKeyValues = DSKeys[i].trim().split("_dot_");
                                        // A record without _dot_ is skipped. Parts after a second
                                        // _dot_ are ignored.
                                        if (SepKeyValues.length > 1) {
                                            starter.SetData(SepKeyValues[0], SepKeyValues[1], starter.SyncType.Sync);
                                        }
                                    }
                                }
                            }
                            // Any reply that gets this far sets GetLastData to "1" and
                            // IsGetLastData to true, whether or not it had data. The method then
                            // returns "".
                            TempTxt = "1";
                            starter.GetLastData = TempTxt;
                            starter.IsGetLastData = true;
                            TempTxt = "";
                            break;
                        case "RegisterUser.php":
                            TempTxt = new String(CryptoHelper.decrypt(result));
                            // Text after the last "}" is dropped before parsing, so trailing
                            // characters after the JSON object are removed.
                            int lastCurlBr = TempTxt.lastIndexOf("}");
                            TempTxt = HandleRegister(TempTxt.substring(0, lastCurlBr + 1));
                            break;
                        case "getCodeTaied.php":
                            TempTxt = new String(CryptoHelper.decrypt(result));
                            int lastCurlBr2 = TempTxt.lastIndexOf("}");
                            TempTxt = TempTxt.substring(0, lastCurlBr2 + 1);
                            try {
                                JSONObject jObj = new JSONObject(TempTxt);
                                // cTaied values -2 and -4 are stored as they are, and any other
                                // integer, including 0, becomes "1". A non-numeric cTaied throws
                                // NumberFormatException, which this JSONException catch does not
                                // handle. It goes to the outer catch instead, and the method then
                                // returns the trimmed JSON text rather than "none".
                                starter.CodeTaied = jObj.getString("cTaied");
                                int ar = Integer.parseInt(starter.CodeTaied);
                                if (ar == -2) {
                                    starter.CodeTaieResult = "-2";
                                } else if (ar == -4) {
                                    starter.CodeTaieResult = "-4";
                                } else {
                                    starter.CodeTaieResult = "1";
                                }
                                starter.IsGetCodeTaied = true;
                            } catch (JSONException je) {
                                // A JSON parse failure stores the failure values, and this page
                                // then returns "none".
                                TempTxt = HandleResult(0, "");
                            }
                            break;
                        case "forgetPassword.php":
                            TempTxt = new String(CryptoHelper.decrypt(result));
                            int lastCurlBr3 = TempTxt.lastIndexOf("}");
                            TempTxt = TempTxt.substring(0, lastCurlBr3 + 1);
                            try {
                                JSONObject jObj = new JSONObject(TempTxt);
                                // This writes the same starter.CodeTaied field as
                                // getCodeTaied.php, so whichever page replies last sets it.
                                starter.CodeTaied = jObj.getString("cTaied");
                                int ar = Integer.parseInt(starter.CodeTaied);
                                // Codes -3 and -2 are stored as they are, and any other integer
                                // becomes "1". The failure branch also stores "-3" for this page.
                                if (ar == -3) {
                                    starter.ForgetPasswordResult = "-3";
                                } else if (ar == -2) {
                                    starter.ForgetPasswordResult = "-2";
                                } else {
                                    starter.ForgetPasswordResult = "1";
                                }
                                starter.IsForgetPassword = true;
                            } catch (JSONException je) {
                                TempTxt = HandleResult(0, "");
                            }
                            break;
                        case "LoginUserWithUserPass.php":
                            TempTxt = new String(CryptoHelper.decrypt(result));
                            int lastCurlBr5 = TempTxt.lastIndexOf("}");
                            // HandleLogin parses the JSON that is left after the text following
                            // the last "}" is cut off.
                            TempTxt = HandleLogin(TempTxt.substring(0, lastCurlBr5 + 1));
                            break;
                        case "GetDate.php":
                            if (result.compareTo("-1") == 0) {
                                starter.curDate = "-2";
                                starter.IsGetDate = true;
                                TempTxt = starter.curDate;
                            } else {
                                result = result.trim();
                                // Every "ok:" in the reply is removed and the rest is stored;
                                // "ok:X" becomes "X". A reply without "ok:" stores the failure
                                // values and returns "none".
                                if (result.contains("ok:")) {
                                    result = result.replace("ok:", "");
                                    TempTxt = result;
                                    starter.curDate = TempTxt;
                                    starter.IsGetDate = true;
                                } else {
                                    TempTxt = HandleResult(0, "");
                                }
                            }
                            break;
                        case "GetTime.php":
                            if (result.compareTo("-1") == 0) {
                                starter.curTime = "-2";
                                starter.IsGetTime = true;
                                TempTxt = starter.curTime;
                            } else {
                                // The same "ok:" handling as GetDate. The reply was already
                                // trimmed in doInBackground.
                                if (result.contains("ok:")) {
                                    result = result.replace("ok:", "");
                                    TempTxt = result;
                                    starter.curTime = TempTxt;
                                    starter.IsGetTime = true;
                                } else {
                                    TempTxt = HandleResult(0, "");
                                }
                            }
                            break;
                        case "ChangePass.php":
                            TempTxt = new String(CryptoHelper.decrypt(result));
                            int lastCurl = TempTxt.lastIndexOf("}");
                            TempTxt = TempTxt.substring(0, lastCurl + 1);
                            try {
                                JSONObject jObj = new JSONObject(TempTxt);
                                // The server's result field is stored without any change or
                                // mapping.
                                starter.ChangePassResult = jObj.getString("result");
                                starter.IsChangePass = true;
                            } catch (JSONException je) {
                                TempTxt = HandleResult(0, "");
                            }
                            break;
                        case "ChangeNickName.php":
                            TempTxt = new String(CryptoHelper.decrypt(result));
                            int lastCurl2 = TempTxt.lastIndexOf("}");
                            TempTxt = TempTxt.substring(0, lastCurl2 + 1);
                            try {
                                JSONObject jObj = new JSONObject(TempTxt);
                                starter.ChangeNickNameResult = jObj.getString("result");
                                starter.IsChangeNickName = true;
                            } catch (JSONException je) {
                                TempTxt = HandleResult(0, "");
                            }
                            break;
                        case "GetJoinLeagueData.php":
                            // The decrypted text is classified by case-sensitive substrings, and
                            // "fail" is checked first. With "fail": "Expired" gives -2, "Already"
                            // gives -3, "Found" gives -4, and anything else gives 0. Without
                            // "fail", text containing "ok" gives 1. Text with neither word is kept
                            // as the raw decrypted string.
                            starter.GetJoinLeagueDataResult = new String(CryptoHelper.decrypt(result));
                            if(starter.GetJoinLeagueDataResult.contains("fail"))
                            {
                                if(starter.GetJoinLeagueDataResult.contains("Expired")) {
                                    starter.GetJoinLeagueDataResult = "-2";
                                }
                                else if(starter.GetJoinLeagueDataResult.contains("Already")) {
                                    starter.GetJoinLeagueDataResult = "-3";
                                }
                                else if(starter.GetJoinLeagueDataResult.contains("Found")) {
                                    starter.GetJoinLeagueDataResult = "-4";
                                }
                                else {
                                    starter.GetJoinLeagueDataResult = "0";
                                }
                            }else if(starter.GetJoinLeagueDataResult.contains("ok")) {
                                starter.GetJoinLeagueDataResult = "1";
                            }
                            starter.IsGetJoinLeagueData = true;
                            // The Beg flag is cleared together with the ready flag on every
                            // outcome, including the failure and cancel paths.
                            starter.IsGetJoinLeagueDataBeg=false;
                            break;
                        case "GetLeagueSavedData.php":
                            starter.LeagueSavedDataResult = new String(CryptoHelper.decrypt(result));
                            if(starter.LeagueSavedDataResult.contains("fail"))
                            {
                                // "NoDataFound" is checked before "appNotFound", and both checks
                                // are case-sensitive. As with joining, text without "fail" or "ok"
                                // is kept raw.
                                if(starter.LeagueSavedDataResult.contains("NoDataFound")) {
                                    starter.LeagueSavedDataResult = "-2";
                                }
                                else if(starter.LeagueSavedDataResult.contains("appNotFound")) {
                                    starter.LeagueSavedDataResult = "-4";
                                }
                                else {
                                    starter.LeagueSavedDataResult = "0";
                                }
                            }else if(starter.LeagueSavedDataResult.contains("ok")) {
                                starter.LeagueSavedDataResult = "1";
                            }
                            starter.IsGetLeagueSavedData = true;
                            starter.IsGetLeagueSavedDataBeg=false;
                            break;
                        case "SyncWebDataLeague.php":
                            // The reply "1" sets SyncWebResult to "1" and "-2" sets it to "-2".
                            // Any other reply gives "0", and IsSyncedWebLeague is set true in all
                            // three cases.
                            if(result.trim().compareTo("1") == 0)
                            {
                                starter.IsSyncedLeague = true;
                                starter.IsSyncedWebLeague = true;
                                starter.SyncWebResult="1";
                            }
                            else if(result.trim().compareTo("-2") == 0)
                            {
                                starter.IsSyncedLeague = false;
                                starter.IsSyncedWebLeague = true;
                                starter.SyncWebResult="-2";
                            }
                            else
                            {
                                starter.IsSyncedLeague = false;
                                starter.IsSyncedWebLeague = true;
                                starter.SyncWebResult="0";
                            }
                            break;
                        case "GetWebDataLeaderLeague.php":
                            if(result.compareTo("-1") == 0)
                            {
                                // The failure values are stored, but the returned value is not
                                // used, so this page returns "".
                                HandleResult(0, "");
                            }
                            else {
                                // Unlike the other leaderboard pages, the decrypted text is stored
                                // without any trimming.
                                starter.LeagueLeaderJsonText = new String(CryptoHelper.decrypt(result));
                                starter.IsLeaderLeagueCatched = true;
                                starter.IsLeaderLeagueCatchedDataRecieved = true;
                            }
                            break;
                        case "GetWebDataReward.php":
                            starter.RewardJsonText = new String(CryptoHelper.decrypt(result));
                            starter.IsRewardCatched = true;
                            starter.IsRewardCatchedDataRecieved = true;
                            break;
                        case "SetWebDataReward.php":
                            // The result starts at "0". Only the exact replies "-2" and "1" change
                            // it, so any other reply leaves "0".
                            starter.SetRewardRes="0";
                            if(result.compareTo("-1") == 0)
                            {
                                starter.SetRewardRes="0";
                            }
                            else if(result.compareTo("-2") == 0)
                            {
                                starter.SetRewardRes="-2";
                            }
                            else if(result.compareTo("1") == 0)
                            {
                                starter.SetRewardRes="1";
                            }
                            starter.IsSetRewardCatchedDataRecieved = true;
                            break;
                    }
                    break;
                // Failure branch. Each page gets its failure value and a true ready flag, the
                // leaderboard pages also run their callbacks, and the method returns "none".
                case 0:
                    switch (PageName) {
                        case "GetLeagueData.php":
                            starter.GetLeagueDataResult = "none";
                            starter.IsGetLeagueData = true;
                            break;
                        case "SyncWebData.php":
                            starter.IsSynced = false;
                            starter.IsSyncedWeb = true;
                            starter.SyncResult();
                            break;
                        case "GetWebDataLeader.php":
                            starter.IsLeaderCatched = false;
                            starter.LeaderData = "none";
                            starter.IsLeaderCatchedDataRecieved = true;
                            starter.LeaderResult();
                            break;
                        case "GetWebMyDataLeader.php":
                            starter.IsMyLeaderCatched = false;
                            starter.MyLeaderData = "none";
                            starter.IsMyLeaderCatchedDataRecieved = true;
                            starter.MyLeaderResult();
                            break;
                        case "GetWebData.php":
                            // Unlike every other page, failure here leaves the ready flag false.
                            // The value "-1" is what marks the failure.
                            starter.GetLastData = "-1";
                            starter.IsGetLastData = false;
                            break;
                        case "RegisterUser.php":
                            // The failure code "-4" differs from the codes HandleRegister stores
                            // after a reply: -2, -3 and 1.
                            starter.RsgisterResult = "-4";
                            starter.IsRegister = true;
                            break;
                        case "getCodeTaied.php":
                            starter.CodeTaieResult = "-3";
                            starter.IsGetCodeTaied = true;
                            break;
                        case "forgetPassword.php":
                            starter.ForgetPasswordResult = "-3";
                            starter.IsForgetPassword = true;
                            break;
                        case "LoginUserWithUserPass.php":
                            // "-3" is also what HandleLogin stores when cTaied is -2.
                            starter.LoginResult = "-3";
                            starter.IsLogin = true;
                            break;
                        case "GetDate.php":
                            starter.curDate = "-2";
                            starter.IsGetDate = true;
                            break;
                        case "GetTime.php":
                            starter.curTime = "-2";
                            starter.IsGetTime = true;
                            break;
                        case "ChangePass.php":
                            starter.ChangePassResult = "-4";
                            starter.IsChangePass = true;
                            break;
                        case "ChangeNickName.php":
                            starter.ChangeNickNameResult = "-4";
                            starter.IsChangeNickName = true;
                            break;
                        case "GetJoinLeagueData.php":
                            starter.GetJoinLeagueDataResult = "0";
                            starter.IsGetJoinLeagueData = true;
                            starter.IsGetJoinLeagueDataBeg = false;
                            break;
                        case "GetLeagueSavedData.php":
                            starter.LeagueSavedDataResult = "none";
                            starter.IsGetLeagueSavedData = true;
                            starter.IsGetLeagueSavedDataBeg=false;
                            break;
                        case "SyncWebDataLeague.php":
                            starter.IsSyncedLeague = false;
                            starter.IsSyncedWebLeague = true;
                            starter.SyncWebResult="0";
                            break;
                        case "GetWebDataLeaderLeague.php":
                            starter.IsLeaderLeagueCatched = false;
                            starter.LeagueLeaderJsonText = "none";
                            starter.IsLeaderLeagueCatchedDataRecieved = true;
                            break;
                        case "GetWebDataReward.php":
                            starter.RewardJsonText = "none";
                            starter.IsRewardCatched = false;
                            starter.IsRewardCatchedDataRecieved = true;
                            break;
                        case "SetWebDataReward.php":
                            starter.SetRewardRes="0";
                            starter.IsSetRewardCatchedDataRecieved = true;
                            break;
                    }
                    TempTxt = "none";
                    break;
            }
        } catch (Exception ex) {
            // The result of this call is discarded, so the method returns whatever TempTxt held
            // when the exception was thrown.
            HandleResult(0, "");
        }
        return TempTxt;
    }

    /**
     * Parses the reply JSON, and all six keys must be present or getString throws JSONException.
     * That exception stores the failure values and makes the method return "none". The starter
     * player fields are set before cTaied is checked, so they change even when an error code is
     * returned. cTaied -2 is stored as "-2", both -3 and -4 become "-3", and any other integer
     * becomes "1" and writes the player details to files. On the normal path the JSON text passed
     * in is returned.
     */
    public String HandleRegister(String arExpRet) {
        try {
            JSONObject jObj = new JSONObject(arExpRet);
            String pid = jObj.getString("pid");
            starter.playerName = jObj.getString("plname");
            starter.playerEmail = jObj.getString("plemail");
            starter.playerPhoneNo = jObj.getString("plphone");
            starter.CodeTaied = jObj.getString("cTaied");
            starter.playerUserName = jObj.getString("username");
            int ar = Integer.parseInt(starter.CodeTaied);
            if (ar == -2) {
                starter.RsgisterResult = "-2";
            } else if (ar == -3) {
                starter.RsgisterResult = "-3";
            } else if (ar == -4) {
                starter.RsgisterResult = "-3";
            } else {
                starter.RsgisterResult = "1";

                // On the SMS path, file names end in "t" before .arp. Otherwise the main names are
                // used, including pid.arp, which later requests read as playerId. The md file
                // holds pid, name, phone and email joined together: pid 7, name ann, phone 555 and
                // email e give "7ann555e".
                if (IsActiveWithSms) {
                    starter.writeFile(starter.FolderPathDt, "pidt.arp", pid);
                    starter.writeFile(starter.FolderPathDt, "nmt.arp", starter.playerName);
                    starter.writeFile(starter.FolderPathDt, "emt.arp", starter.playerEmail);
                    starter.writeFile(starter.FolderPathDt, "pht.arp", starter.playerPhoneNo);
                    starter.writeFile(starter.FolderPathDt, "act.arp", starter.CodeTaied);
                    starter.writeFile(starter.FolderPathDt, "unt.arp", starter.playerUserName);
                    starter.writeFile(starter.FolderPathDt, "mdt.arp", pid + starter.playerName + starter.playerPhoneNo + starter.playerEmail);
                } else {
                    starter.writeFile(starter.FolderPathDt, "pid.arp", pid);
                    starter.writeFile(starter.FolderPathDt, "nm.arp", starter.playerName);
                    starter.writeFile(starter.FolderPathDt, "em.arp", starter.playerEmail);
                    starter.writeFile(starter.FolderPathDt, "ph.arp", starter.playerPhoneNo);
                    starter.writeFile(starter.FolderPathDt, "ac.arp", starter.CodeTaied);
                    starter.writeFile(starter.FolderPathDt, "un.arp", starter.playerUserName);
                    starter.writeFile(starter.FolderPathDt, "md.arp", pid + starter.playerName + starter.playerPhoneNo + starter.playerEmail);
                }
            }
            // IsRegister is raised only after the result code and any file writes are done,
            // including for error codes.
            starter.IsRegister = true;
        } catch (JSONException je) {
            arExpRet = HandleResult(0, "");
        }
        return arExpRet;
    }

    /**
     * Differs from HandleRegister in three ways: username is not read, no username file is
     * written, and the code mapping is different. cTaied -2 gives "-3", both -3 and -4 give "-2",
     * and any other integer gives "1". A JSONException stores the failure values and returns
     * "none".
     */
    public String HandleLogin(String arExpRet) {
        try {
            JSONObject jObj = new JSONObject(arExpRet);
            String pid = jObj.getString("pid");
            starter.playerName = jObj.getString("plname");
            starter.playerEmail = jObj.getString("plemail");
            starter.playerPhoneNo = jObj.getString("plphone");
            // Parsing and re-printing normalizes the number, so "05" is stored as "5". Text that
            // is not a number throws NumberFormatException, which the outer HandleResult catch
            // handles.
            starter.CodeTaied = String.valueOf(Integer.parseInt(jObj.getString("cTaied")));
            int ar = Integer.parseInt(starter.CodeTaied);
            if (ar == -2) {
                starter.LoginResult = "-3";
            } else if (ar == -3) {
                starter.LoginResult = "-2";
            } else if (ar == -4) {
                starter.LoginResult = "-2";
            } else {
                starter.LoginResult = "1";

                // The flag set when the request was built picks the file set, as in
                // HandleRegister.
                if (IsActiveWithSms) {
                    starter.writeFile(starter.FolderPathDt, "pidt.arp", pid);
                    starter.writeFile(starter.FolderPathDt, "nmt.arp", starter.playerName);
                    starter.writeFile(starter.FolderPathDt, "emt.arp", starter.playerEmail);
                    starter.writeFile(starter.FolderPathDt, "pht.arp", starter.playerPhoneNo);
                    starter.writeFile(starter.FolderPathDt, "act.arp", starter.CodeTaied);
                    starter.writeFile(starter.FolderPathDt, "mdt.arp", pid + starter.playerName + starter.playerPhoneNo + starter.playerEmail);
                } else {
                    starter.writeFile(starter.FolderPathDt, "pid.arp", pid);
                    starter.writeFile(starter.FolderPathDt, "nm.arp", starter.playerName);
                    starter.writeFile(starter.FolderPathDt, "em.arp", starter.playerEmail);
                    starter.writeFile(starter.FolderPathDt, "ph.arp", starter.playerPhoneNo);
                    starter.writeFile(starter.FolderPathDt, "ac.arp", starter.CodeTaied);
                    starter.writeFile(starter.FolderPathDt, "md.arp", pid + starter.playerName + starter.playerPhoneNo + starter.playerEmail);
                }
            }
            // IsLogin is set true on every parsed reply, including error codes.
            starter.IsLogin = true;
        } catch (JSONException je) {
            arExpRet = HandleResult(0, "");
        }
        return arExpRet;
    }

    /**
     * Builds key=value pairs joined by '&', with both the key and the value URL-encoded in UTF-8,
     * so spaces become '+'. For example, a = "x y" and b = "1&2" become a=x+y&b=1%262. An empty
     * object gives "". The pair order follows params.keys(), and values are turned into text with
     * toString.
     */
    public String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * The string from doInBackground is not used here, because HandleResult already wrote the
     * results to starter from the worker thread.
     */
    @Override
    protected void onPostExecute(String result) {

    }

    /**
     * Runs on the main thread after a cancelled task's doInBackground has returned. It stores the
     * same per-page values as HandleResult's failure branch, so a cancelled request looks like a
     * failed one. If the worker had already stored results for the reply, these failure values
     * overwrite them.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        switch (PageName) {
            case "GetLeagueData.php":
                starter.GetLeagueDataResult = "none";
                starter.IsGetLeagueData = true;
                break;
            case "SyncWebData.php":
                starter.IsSynced = false;
                starter.IsSyncedWeb = true;
                starter.SyncResult();
                break;
            case "GetWebDataLeader.php":
                starter.IsLeaderCatched = false;
                starter.LeaderData = "none";
                starter.IsLeaderCatchedDataRecieved = true;
                starter.LeaderResult();
                break;
            case "GetWebMyDataLeader.php":
                starter.IsMyLeaderCatched = false;
                starter.MyLeaderData = "none";
                starter.IsMyLeaderCatchedDataRecieved = true;
                starter.MyLeaderResult();
                break;
            // As in HandleResult, this page is the only one whose ready flag is left false.
            case "GetWebData.php":
                starter.GetLastData = "-1";
                starter.IsGetLastData = false;
                break;
            case "RegisterUser.php":
                starter.RsgisterResult = "-4";
                starter.IsRegister = true;
                break;
            case "getCodeTaied.php":
                starter.CodeTaieResult = "-3";
                starter.IsGetCodeTaied = true;
                break;
            case "forgetPassword.php":
                starter.ForgetPasswordResult = "-3";
                starter.IsForgetPassword = true;
                break;
            case "LoginUserWithUserPass.php":
                starter.LoginResult = "-3";
                starter.IsLogin = true;
                break;
            case "GetDate.php":
                starter.curDate = "-2";
                starter.IsGetDate = true;
                break;
            case "GetTime.php":
                starter.curTime = "-2";
                starter.IsGetTime = true;
                break;
            case "ChangePass.php":
                starter.ChangePassResult = "-4";
                starter.IsChangePass = true;
                break;
            case "ChangeNickName.php":
                starter.ChangeNickNameResult = "-4";
                starter.IsChangeNickName = true;
                break;
            case "GetJoinLeagueData.php":
                starter.GetJoinLeagueDataResult = "0";
                starter.IsGetJoinLeagueData = true;
                starter.IsGetJoinLeagueDataBeg = false;
                break;
                case "GetLeagueSavedData.php":
                    starter.LeagueSavedDataResult = "none";
                    starter.IsGetLeagueSavedData = true;
                    starter.IsGetLeagueSavedDataBeg=false;
                    break;
            case "SyncWebDataLeague.php":
                starter.IsSyncedLeague = false;
                starter.IsSyncedWebLeague = true;
                starter.SyncWebResult="0";
                break;
            case "GetWebDataLeaderLeague.php":
                starter.IsLeaderLeagueCatched = false;
                starter.LeagueLeaderJsonText = "none";
                starter.IsLeaderLeagueCatchedDataRecieved = true;
                break;
            case "GetWebDataReward.php":
                starter.RewardJsonText = "none";
                starter.IsRewardCatched = false;
                starter.IsRewardCatchedDataRecieved = true;
                break;
            case "SetWebDataReward.php":
                starter.SetRewardRes="0";
                starter.IsSetRewardCatchedDataRecieved = true;
                break;
        }
    }
}
