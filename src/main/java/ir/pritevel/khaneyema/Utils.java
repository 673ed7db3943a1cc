/*
 * Helpers used across the app's screens, each standing alone except the notification methods.
 * showNotification and showNotificationForRecurringReminder both build through newNotification,
 * which falls back to the app name for a null title. Both then post through notify under the
 * caller's id, so a later post with the same id replaces the earlier one. The other helpers
 * convert units, read package data, check connectivity and format text.
 */
package ir.pritevel.khaneyema;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.TextView;

import ir.pritevel.khaneyema.model.Transaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens: sizes, fonts, the action bar title, notifications and
 * text formats.
 */
public class Utils {

    /**
     * Dp times the screen density gives pixels: 8 dp at density 2.0 is 16 px.
     */
    public static float getPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void setTypeface(Context context, TextView... views) {
        for (TextView view : views) {
            // Null views are skipped, so views that a layout may lack can be passed without a
            // check.
            if (view != null)
                view.setTypeface(Typefaces.get(context, "BYekan"));
        }
    }

    /**
     * Some callers run before the action bar exists, so a missing one is skipped.
     */
    public static void setCustomTitle(AppCompatActivity activity, String title, boolean showUp) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null)
            return;
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(showUp);
    }

    public static boolean isNetworkConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, and the result is false.
        return info != null && info.isConnected();
    }

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package reads as version code 0, and the version name below reads as an
            // empty string.
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Posts notification id with the app's name as title when title is null. A tap starts tap
     * with its extras.
     */
    public static void showNotification(Context context, Intent tap, String title, String text, int id) {
        // The id doubles as the request code, so each notification id keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT puts tap's current extras into an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = newNotification(context, title, text).setContentIntent(pendingIntent);
        notify(context, id, builder);
    }

    /**
     * Shows a template's transaction with a Save action, which stores it through
     * NotificationActionReceiver, and a Cancel action, which only dismisses it.
     */
    public static void showNotificationForRecurringReminder(Context context, Transaction transaction, int id) {
        // Both intents carry NotifId, the same id this notification is posted under.
        Intent save = new Intent(context, NotificationActionReceiver.class).setAction("SAVE_ACTION");
        save.putExtra("Transaction", transaction);
        save.putExtra("NotifId", id);
        Intent cancel = new Intent(context, NotificationActionReceiver.class).setAction("CANCEL_ACTION");
        cancel.putExtra("NotifId", id);

        // Category "Food" with amount 50000 gives "Food 50000 " followed by the unit text.
        String text = transaction.getCategory().getName() + " " + transaction.getAmount().getAmount()
                + " " + transaction.getAmount().getUnit(context);
        // A tap only opens MainActivity. Save and Cancel differ by action, so their PendingIntents
        // stay apart even for id 0, where -id equals id.
        NotificationCompat.Builder builder = newNotification(context, null, text)
                .setContentIntent(PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class), 0))
                .addAction(0, context.getString(R.string.expense_save), PendingIntent.getBroadcast(context, id, save, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, context.getString(R.string.cancel), PendingIntent.getBroadcast(context, -id, cancel, PendingIntent.FLAG_UPDATE_CURRENT));
        notify(context, id, builder);
    }

    /**
     * Auto-cancel removes the notification when it is tapped, and the big-text style shows the
     * whole text when expanded.
     */
    private static NotificationCompat.Builder newNotification(Context context, String title, String text) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title != null ? title : context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
    }

    private static void notify(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A second notify with the same id replaces the notification already shown.
        manager.notify(id, builder.build());
    }

    /**
     * Quotes a CSV field, doubling the quotes inside it.
     */
    public static String dq(String text) {
        // For a"b the result is "a""b", and null gives "".
        return "\"" + (text == null ? "" : text.replace("\"", "\"\"")) + "\"";
    }

    public static String getTimeStamp(String prefix) {
        // Locale.US keeps the digits ASCII whatever the device locale. The result is the prefix,
        // an underscore, the date as yyyyMMdd, another underscore and the time as HHmmss.
        return prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public static boolean isEmailValid(String email) {
        // Null gives false instead of reaching the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * No custom-tabs library is in the build, so the page opens in the browser.
     */
    public static void showCustomTab(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can open the URL, the exception is only printed and the activity keeps
            // running.
            e.printStackTrace();
        }
    }

    /**
     * The Persian date and the time of day, e.g. "1395/2/14  18:05".
     */
    public static String getDateTime(Context context, long millis) {
        Time time = new Time();
        // Time reads millis in the device's time zone. Hour and minute are zero-padded, so 9:05
        // becomes "09:05".
        time.set(millis);
        return new PersianCalendar(time).toFullString() + "  " + String.format(Locale.US, "%02d:%02d", time.hour, time.minute);
    }
}
