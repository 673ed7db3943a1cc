/*
 * Schedules, cancels and restores the app's reminder and backup alarms through AlarmManager. Each
 * alarm is keyed by its request code, which serves as both the PendingIntent request code and the
 * "Type" extra that AlarmStarter switches on. Scheduling and cancelling also write a status string
 * through SettingHelper. checkAndStartAlarms reads those strings back and re-creates any alarm
 * whose PendingIntent no longer exists, so the stored status is what carries an alarm across
 * restarts.
 */
package ir.pritevel.khaneyema;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

public class AlarmController {

    /**
     * Codes double as the "Type" extra and must stay distinct, since PendingIntents with the same
     * code and target class are treated as one.
     */
    public static final int TRANSACTION_REMINDER_REQUEST_CODE = 100;
    public static final int RECURRING_EXPENSE_REMINDER_REQUEST_CODE = 200;
    public static final int CUSTOM_REMINDER_REQUEST_CODE = 300;
    public static final int AUTO_BACKUP_REQUEST_CODE = 400;

    /**
     * Millisecond intervals are computed in int and then widened; the largest, one week, is
     * 604,800,000 and still fits in an int.
     */
    public static final long INTERVAL_DAY = 1000 * 60 * 60 * 24;
    public static final long INTERVAL_1_WEEK = 1000 * 60 * 60 * 24 * 7;
    public static final long INTERVAL_3_DAYS = 1000 * 60 * 60 * 24 * 3;
    public static final long INTERVAL_6_HOURS = 1000 * 60 * 60 * 6;

    /**
     * interval -1 schedules a one-shot alarm; any other value repeats inexactly from today at
     * hour:minute, a weekly one from the next Friday, the only day AlarmStarter notifies on.
     */
    public static void scheduleAlarm(Context context, int alarmRequestCode, long interval, int hour, int minute) {
        Intent intent = new Intent(context, AlarmStarter.class);
        intent.putExtra("Type", alarmRequestCode);
        // Flag 0 returns an existing matching PendingIntent, and AlarmManager replaces any alarm
        // set with the same PendingIntent, so rescheduling a code replaces its earlier alarm
        // rather than adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), alarmRequestCode, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Moves the start forward to the next Friday. For example, on Tuesday (3) it adds (6 - 3 +
        // 7) % 7 = 3 days, on Saturday (7) it adds 6, and on Friday it adds 0 and keeps today.
        if (interval == INTERVAL_1_WEEK)
            calendar.add(Calendar.DAY_OF_MONTH, (Calendar.FRIDAY - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (interval == -1) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
        }
        // Only the transaction reminder stores its period; any other interval stores "", which
        // checkAndStartAlarms ignores. Other codes store "on", which is restored with
        // INTERVAL_DAY.
        String s = "";
        if (alarmRequestCode == TRANSACTION_REMINDER_REQUEST_CODE) {
            if (interval == INTERVAL_DAY) {
                s = "every_day";
            } else if (interval == INTERVAL_1_WEEK) {
                s = "every_week";
            } else {
                s = "";
            }
        } else {
            s = "on";
        }
        setAlarmStatus(context, alarmRequestCode, s);
    }

    /**
     * Unlike the other overload this one stores no status, so checkAndStartAlarms never restores
     * an alarm started here.
     */
    public static void scheduleAlarm(Context context, int alarmRequestCode) {
        Intent intent = new Intent(context, AlarmStarter.class);
        intent.putExtra("Type", alarmRequestCode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), alarmRequestCode, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 0,
				pendingIntent);
    }

    public static void cancelAlarm(Context context, int alarmRequestCode) {
        // This Intent has no "Type" extra yet still matches the scheduled one, because
        // PendingIntent matching ignores extras.
        PendingIntent sender = PendingIntent.getBroadcast(context,
                alarmRequestCode, new Intent(context, AlarmStarter.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the PendingIntent itself makes the FLAG_NO_CREATE lookup in isAlarmActive
        // return null afterwards, so the alarm then counts as inactive.
        sender.cancel();
        alarmManager.cancel(sender);
        // "off" matches none of the checks in checkAndStartAlarms, so a cancelled alarm stays off
        // at the next app start.
        setAlarmStatus(context, alarmRequestCode, "off");
    }

    /**
     * Checks only whether a PendingIntent for this code exists; AlarmManager itself is not asked.
     */
    public static boolean isAlarmActive(Context context, int alarmRequestCode) {
        Intent intent = new Intent(context, AlarmStarter.class);
        PendingIntent pi = PendingIntent.getBroadcast(context,
                alarmRequestCode, intent, PendingIntent.FLAG_NO_CREATE);
        boolean alarmUp = (pi != null);

        return alarmUp;
    }

    private static void setAlarmStatus(Context context, int alarmRequestCode, String status) {
        // Unknown codes fall through and write nothing.
        switch (alarmRequestCode) {
            case TRANSACTION_REMINDER_REQUEST_CODE:
                SettingHelper.putString(context, SettingHelper.TRANSACTION_REMINDER_ALARM_STATUS, status);
                break;
            case RECURRING_EXPENSE_REMINDER_REQUEST_CODE:
                SettingHelper.putString(context, SettingHelper.RECURRING_TRANSACTION_REMINDER_ALARM_STATUS, status);
                break;
            case CUSTOM_REMINDER_REQUEST_CODE:
                SettingHelper.putString(context, SettingHelper.CUSTOM_REMINDER_ALARM_STATUS, status);
                break;
            case AUTO_BACKUP_REQUEST_CODE:
                SettingHelper.putString(context, SettingHelper.AUTO_BACKUP_ALARM_STATUS, status);
                break;
        }
    }

    /**
     * App.onCreate calls this. Each code is rescheduled only when its PendingIntent is missing and
     * the saved status asks for it; a missing status reads as "" and schedules nothing.
     */
    public static void checkAndStartAlarms(Context context) {
        String status = SettingHelper.getString(context, SettingHelper.TRANSACTION_REMINDER_ALARM_STATUS, "");
        if (!isAlarmActive(context, TRANSACTION_REMINDER_REQUEST_CODE)) {
            if (status.equals("every_day")) {
                scheduleAlarm(context, TRANSACTION_REMINDER_REQUEST_CODE, INTERVAL_DAY, App.TRANSACTION_REMINDER_HOUR, App.TRANSACTION_REMINDER_MINUTE);
            } else if (status.equals("every_week")) {
                scheduleAlarm(context, TRANSACTION_REMINDER_REQUEST_CODE, INTERVAL_1_WEEK, App.TRANSACTION_REMINDER_HOUR, App.TRANSACTION_REMINDER_MINUTE);
            }
        }
        status = SettingHelper.getString(context, SettingHelper.RECURRING_TRANSACTION_REMINDER_ALARM_STATUS, "");
        if (!isAlarmActive(context, RECURRING_EXPENSE_REMINDER_REQUEST_CODE)) {
            if (status.equals("on")) {
                scheduleAlarm(context, RECURRING_EXPENSE_REMINDER_REQUEST_CODE, INTERVAL_DAY, App.RECURRING_TRANSACTION_REMINDER_HOUR, App.RECURRING_TRANSACTION_REMINDER_MINUTE);
            }
        }
        status = SettingHelper.getString(context, SettingHelper.CUSTOM_REMINDER_ALARM_STATUS, "");
        if (!isAlarmActive(context, CUSTOM_REMINDER_REQUEST_CODE)) {
            if (status.equals("on")) {
                scheduleAlarm(context, CUSTOM_REMINDER_REQUEST_CODE, INTERVAL_DAY, App.CUSTOM_REMINDER_HOUR, App.CUSTOM_REMINDER_MINUTE);
            }
        }
        status = SettingHelper.getString(context, SettingHelper.AUTO_BACKUP_ALARM_STATUS, "");
        if (!isAlarmActive(context, AUTO_BACKUP_REQUEST_CODE)) {
            if (status.equals("on")) {
                scheduleAlarm(context, AUTO_BACKUP_REQUEST_CODE, INTERVAL_DAY, App.AUTO_BACKUP_HOUR, App.AUTO_BACKUP_MINUTE);
            }
        }
    }
}
