/*
 * Receives each alarm set by AlarmController and acts on its "Type" extra. The transaction
 * reminder notifies only when no transaction exists for today. The recurring and custom reminders
 * scan their active entries for ones due today. The auto backup copies the database to
 * "Auto_backup.db". The two scanning branches cancel their own alarm when no active entries
 * remain, which also stores "off", so the alarm is not restored at the next app start.
 */
package ir.pritevel.khaneyema;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import ir.pritevel.khaneyema.database.ORMReminder;
import ir.pritevel.khaneyema.database.ORMTemplate;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Reminder;
import ir.pritevel.khaneyema.model.Template;
import ir.pritevel.khaneyema.model.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AlarmStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra("Type", -1);
        Logger.i("AlarmStarter", "Alarm " + type + " started.");
        // Broadcasts without the extra are ignored.
        if (type == -1) {
            return;
        }
        switch (type) {
            case AlarmController.TRANSACTION_REMINDER_REQUEST_CODE:
                // A missing status counts as daily.
                String status = SettingHelper.getString(context, SettingHelper.TRANSACTION_REMINDER_ALARM_STATUS, "every_day");
                if (status.equals("every_week")) {
                    Calendar calendar = Calendar.getInstance(Locale.US);
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // A weekly reminder whose inexact repeat fires on a day other than Friday does
                    // nothing, matching the Friday start chosen in AlarmController.scheduleAlarm.
                    if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) {
                        break;
                    }
                }
                ORMTransaction ormTransaction = new ORMTransaction(context, null, null);
                boolean existTransactionForToday = ormTransaction.existTransactionForToday();
                if (!existTransactionForToday) {
                    Utils.showNotification(context, new Intent(context, MainActivity.class), null, context.getString(R.string.transaction_reminder_message), App.NOTIFICATION_TYPE_TRANSACTION_REMINDER);
                }
                break;
            case AlarmController.RECURRING_EXPENSE_REMINDER_REQUEST_CODE:
                ORMTemplate ormTemplate = new ORMTemplate(context, null, new Template(new Transaction(Transaction.TYPE_EXPENSE)));
                ArrayList<Template> templates = ormTemplate.selectAllActiveAlarms();
                // A null list leaves the branch without cancelling, unlike an empty one.
                if (templates == null) {
                    return;
                }
                if (templates.size() == 0) {
                    AlarmController.cancelAlarm(context, AlarmController.RECURRING_EXPENSE_REMINDER_REQUEST_CODE);
                } else {
                    // n counts notices already shown, so each due template gets its own id, 300,
                    // 301 and so on, instead of sharing one.
                    int n = 0;
                    PersianCalendar today = PersianCalendar.getNow();
                    String todayStr = today.toString();
                    for (Template template : templates) {
                        // Templates without a date are skipped, even daily ones.
                        if (template.reminderDate == null)  continue;
                        boolean alarmNow = false;
                        // A template is due if it is once-only with today's date string, if it is
                        // daily, or if it is monthly with today's day of month; for example, a
                        // monthly reminder dated the 5th fires on every 5th. Any other period
                        // never fires here.
                        if ((template.reminderPeriod == Template.PERIOD_ONCE && template.reminderDate.toString().equals(todayStr))
                                || template.reminderPeriod == Template.PERIOD_DAILY) {
                            alarmNow = true;
                        } else if (template.reminderPeriod == Template.PERIOD_MONTHLY) {
                            int d1 = template.reminderDate.getDayOfMonth();
                            int d2 = today.getDayOfMonth();
                            if (d1 == d2) {
                                alarmNow = true;
                            }
                        }
                        if (alarmNow) {
                            Utils.showNotificationForRecurringReminder(context, template.transaction, App.NOTIFICATION_TYPE_RECURRING_TRANSACTION_REMINDER + n);
                            n++;
                        }
                    }
                }
                break;
            case AlarmController.CUSTOM_REMINDER_REQUEST_CODE:
                ORMReminder ormReminder = new ORMReminder(context, null, null);
                ArrayList<Reminder> reminders = ormReminder.selectAllActiveAlarms();
                if (reminders == null) {
                    return;
                }
                if (reminders.size() == 0) {
                    AlarmController.cancelAlarm(context, AlarmController.CUSTOM_REMINDER_REQUEST_CODE);
                } else {
                    int n = 0;
                    // Only reminders whose date string equals today's Persian date notify; the
                    // hour comes from the daily alarm itself.
                    String nowIntStr = PersianCalendar.getNow().toString();
                    for (Reminder reminder : reminders) {
                        if (reminder.date != null) {
                            if (reminder.date.toString().equals(nowIntStr)) {
                                Utils.showNotification(context, new Intent(context, MainActivity.class), reminder.title, reminder.description, App.NOTIFICATION_TYPE_CUSTOM_TRANSACTION_REMINDER + n);
                                n++;
                            }
                        }
                    }
                }
                break;
            case AlarmController.AUTO_BACKUP_REQUEST_CODE:
                if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    backupDb(context);
                    return;
                }
                backupDb(context);
        }
    }

    /**
     * An IOException is only printed; the alarm stays scheduled, so the next run tries again.
     */
    private void backupDb(Context context) {
        try {
            Storage.backupDatabase("Auto_backup.db");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
