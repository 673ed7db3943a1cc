package ir.pritevel.khaneyema;

import android.app.Application;

public class App extends Application {

    /**
     * Notification ids.
     */
    public static final int NOTIFICATION_TYPE_MESSAGE = 100;
    public static final int NOTIFICATION_TYPE_TRANSACTION_REMINDER = 200;
    public static final int NOTIFICATION_TYPE_RECURRING_TRANSACTION_REMINDER = 300;
    public static final int NOTIFICATION_TYPE_CUSTOM_TRANSACTION_REMINDER = 400;
    public static final int NOTIFICATION_TYPE_NEW_VERSION = 500;

    /**
     * Hours are 24-hour values passed to Calendar.HOUR_OF_DAY, so 21 means 21:00.
     */
    public static final int TRANSACTION_REMINDER_HOUR = 21;
    public static final int TRANSACTION_REMINDER_MINUTE = 0;
    public static final int RECURRING_TRANSACTION_REMINDER_HOUR = 10;
    public static final int RECURRING_TRANSACTION_REMINDER_MINUTE = 0;
    public static final int CUSTOM_REMINDER_HOUR = 20;
    public static final int CUSTOM_REMINDER_MINUTE = 0;
    public static final int AUTO_BACKUP_HOUR = 23;
    public static final int AUTO_BACKUP_MINUTE = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs on every process start, so alarms lost to a reboot or
        // force-stop are restored the next time the app runs.
        AlarmController.checkAndStartAlarms(getApplicationContext());
        // An alarm, a notification action or a push message may start the process without
        // MainActivity, so the stored unit is read here too (unit 2 when none is saved).
        Price.theUnit = SettingHelper.getInt(this, SettingHelper.CURRENCY_UNIT, Price.toman);
    }
}
