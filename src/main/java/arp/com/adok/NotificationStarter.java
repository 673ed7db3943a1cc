/*
 * Handles taps on a notification or one of its buttons. It reads the NotiId, NotiType, type and
 * url extras, appends an entry to notilog.arp, then chooses an action by NotiType. "1" opens this
 * app, "3" shows ShowAlertActivity with dialog text, "4" opens an activity of this package named
 * by url, "5" views url, "9" fills the dialer, "10" opens an SMS composer, "11" an email composer
 * and "7" a social profile page, while any other value views url. Every launch adds
 * FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an activity.
 */
package arp.com.adok;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationStarter extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        starter.CreateFolders(context);
        // The intent must carry extras, and type and NotiType must be non-null, since compareTo is
        // called on both below and would throw on null.
        String NotiId = intent.getExtras().getString("NotiId");
        String NotiType = intent.getExtras().getString("NotiType");
        String type = intent.getExtras().getString("type");
        String url = intent.getExtras().getString("url");

        Calendar c = Calendar.getInstance();
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String FormattedDate = dfDate.format(c.getTime());

        SimpleDateFormat dfTime = new SimpleDateFormat("HHmm", Locale.US);
        String FormattedTime = dfTime.format(c.getTime());

        // compareTo of zero is exact string equality; only "Btn" counts as a button press, and any
        // other type is logged as a tap on the notification body.
        if(type.compareTo("Btn")==0)
        {
            String Btnid = intent.getExtras().getString("Btnid");
            intent.getExtras().getString("burl");

            try
            {
                // The entry uses the same layout as NotificationService's log; "1" holds the
                // pressed button's id and "4" is "2" for a button press.
                JSONArray jsArrayNotiLog=starter.readJson(starter.FolderPathMe, "notilog.arp");

                JSONObject o = new JSONObject();
                o.put("0", NotiId);
                o.put("1", Btnid);
                o.put("2", FormattedDate);
                o.put("3", FormattedTime);
                o.put("4", "2");
                jsArrayNotiLog.put(o);

                starter.writeJson(starter.FolderPathMe, "notilog.arp", jsArrayNotiLog);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                // A body tap stores "-1" as the button id and "1" as the event code, separating it
                // from shows ("0") and button presses ("2").
                JSONArray jsArrayNotiLog=starter.readJson(starter.FolderPathMe, "notilog.arp");

                JSONObject o = new JSONObject();
                o.put("0", NotiId);
                o.put("1", "-1");
                o.put("2", FormattedDate);
                o.put("3", FormattedTime);
                o.put("4", "1");
                jsArrayNotiLog.put(o);

                starter.writeJson(starter.FolderPathMe, "notilog.arp", jsArrayNotiLog);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        if(NotiType.compareTo("1")==0)
        {
            // Requires this package to declare a launcher activity, since
            // getLaunchIntentForPackage returns null when there is none.
            Intent execIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            execIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(execIntent);
        }
        else
        {
            if(NotiType.compareTo("3")==0)
            {
                Intent showMessageIntent = new Intent(context, ShowAlertActivity.class);

                String dialogTitle = intent.getExtras().getString("dialogTitle");
                String btnYesText = intent.getExtras().getString("btnYesText");
                String btnNoText = intent.getExtras().getString("btnNoText");
                String dialogMessage = intent.getExtras().getString("dialogMessage");
                String dialogActionType = intent.getExtras().getString("dialogActionType");
                String dialogActionUrl = intent.getExtras().getString("dialogActionUrl");

                showMessageIntent.putExtra("NotiId", NotiId);
                showMessageIntent.putExtra("NotiType", NotiType);
                // type is always forwarded as "notiBase", whatever type arrived, while id,
                // NotiType and url pass through unchanged.
                showMessageIntent.putExtra("type", "notiBase");
                showMessageIntent.putExtra("url", url);

                showMessageIntent.putExtra("dialogTitle", dialogTitle);
                showMessageIntent.putExtra("btnYesText", btnYesText);
                showMessageIntent.putExtra("btnNoText", btnNoText);
                showMessageIntent.putExtra("dialogMessage", dialogMessage);
                showMessageIntent.putExtra("dialogActionType", dialogActionType);
                showMessageIntent.putExtra("dialogActionUrl", dialogActionUrl);
                showMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(showMessageIntent);
            }
            else
            {
                if(NotiType.compareTo("4")==0)
                {
                    Intent boot = new Intent();
                    // The class name is this package plus "." plus url; e.g. package "com.x" and
                    // url "MainActivity" target "com.x.MainActivity".
                    boot.setComponent(new ComponentName(context.getPackageName(), context.getPackageName()+"."+url));
                    boot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(boot);
                }
                else
                {
                    if(NotiType.compareTo("5")==0)
                    {
                        Uri webpage = Uri.parse(url);
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(webIntent);
                    }
                    else
                    {
                        if(NotiType.compareTo("9")==0)
                        {
                            // url holds the phone number; ACTION_DIAL only fills the dialer and
                            // places no call.
                            Intent intentCall = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", url, null));
                            intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intentCall);
                        }
                        else
                        {
                            if(NotiType.compareTo("10")==0)
                            {
                                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                sendIntent.setType("vnd.android-dir/mms-sms");

                                // url holds "<address>_dot_<body>"
                                String[] separatedUrl = url.split("_dot_", -1);
                                sendIntent.putExtra("address", separatedUrl[0]);
                                sendIntent.putExtra("sms_body", separatedUrl[1]);
                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(sendIntent);
                            }
                            else
                            {
                                if(NotiType.compareTo("11")==0)
                                {
                                    // url holds "<address>_dot_<subject>_dot_<text>"
                                    String[] separatedUrl = url.split("_dot_", -1);

                                    Intent Email = new Intent(Intent.ACTION_SENDTO);
                                    Email.setData(Uri.parse("mailto:"));
                                    Email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Email.putExtra(Intent.EXTRA_EMAIL, new String[]{separatedUrl[0]});
                                    Email.putExtra(Intent.EXTRA_SUBJECT, separatedUrl[1]);
                                    Email.putExtra(Intent.EXTRA_TEXT, separatedUrl[2]);
                                    // This is the only branch that checks for a handling app
                                    // first; when none exists nothing opens, while the other
                                    // branches would throw ActivityNotFoundException.
                                    if (Email.resolveActivity(context.getPackageManager()) != null)
                                    {
                                        context.startActivity(Email);
                                    }
                                }
                                else
                                {
                                    if(NotiType.compareTo("7")==0)
                                    {
                                        Uri uri = Uri.parse("http://instagram.com/_u/"+url);
                                        Intent InstaIntent = new Intent(Intent.ACTION_VIEW, uri);
                                        InstaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        // Pinning the package opens the profile in that app; if it
                                        // isn't installed the catch below opens the plain web
                                        // profile URL instead.
                                        InstaIntent.setPackage("com.instagram.android");

                                        try
                                        {
                                            context.startActivity(InstaIntent);
                                        }
                                        catch (ActivityNotFoundException e)
                                        {
                                            Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/"+url));
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(i);
                                        }
                                    }
                                    else
                                    {
                                        // Fallback for "5"-like and unknown types: any NotiType
                                        // not matched above simply views url.
                                        Intent i=new Intent(Intent.ACTION_VIEW);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        i.setData(Uri.parse(url));
                                        context.startActivity(i);
                                    }

                                }
                            }
                        }
                    }

                }
            }
        }
    }
}
