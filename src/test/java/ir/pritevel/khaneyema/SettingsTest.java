/*
 * Runs each job of the settings grid as a user would: backups and restore, passcode, currency
 * unit, expense templates with reminders, transaction and custom reminders, messages, and the
 * help, info, feedback, invite and poll intents. setUp links Environment's data directory to
 * Robolectric's data dir, turns the network off and makes AsyncTasks run inline; tearDown puts the
 * static state back. Tests open a ContainerActivity by its "Tag" extra, tap grid and dialog rows
 * by position, follow the intents the shadow recorded in order, and fire alarms by request code.
 * Helpers chain the repeated steps for forms, row action modes, fragment view rebuilds and
 * restored state.
 */
package ir.pritevel.khaneyema;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ir.pritevel.khaneyema.database.Database;
import ir.pritevel.khaneyema.database.ORMAccount;
import ir.pritevel.khaneyema.database.ORMNotification;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.view.HelpFragment;
import ir.pritevel.khaneyema.view.NotifFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The settings screen's jobs, run as a user runs them: taps on the grid, the dialogs' lists and
// buttons, typed text, started intents followed, alarms fired through their PendingIntents.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Assigned in setUp, after Robolectric has built this test's application.
     */
    Application app;
    /**
     * Read at construction, before setUp replaces DIR_ANDROID_DATA, so tearDown can restore the
     * path Robolectric started with.
     */
    File dataDirectory = Environment.getDataDirectory();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the static database instance so this test does not reuse a handle opened in an
        // earlier test.
        Database.mInstance = null;
        // A device keeps the database under Environment.getDataDirectory()/data/<package>, which
        // Storage reads; Robolectric keeps it in its own data dir, so that path is linked to it.
        File data = new File(app.getCacheDir(), "data");
        new File(data, "data").mkdirs();
        // createSymbolicLink throws if the link already exists, so this relies on a cache
        // directory that has no such link yet.
        Files.createSymbolicLink(new File(data, "data/" + app.getPackageName()).toPath(), new File(app.getApplicationInfo().dataDir).toPath());
        // Environment.getDataDirectory() returns this static field, so replacing it by reflection
        // moves what Storage reads to the linked folder.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
        // No update check to a real host, and background loads run at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With Runnable::run as the executor, each task's background work runs on the calling
        // thread as soon as it is executed; its results still need idle() to arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // Static state outlives a test in Robolectric's sandbox: a refresh left asked for here would
    // run in a later test's MainActivity that finishes in onCreate, which Robolectric resumes.
    @After
    public void tearDown() {
        // Restores the field so later tests in the same sandbox see Robolectric's own data path
        // again.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataDirectory);
        MainActivity.doRefresh = false;
    }

    static void idle() {
        // Runs every message due on the paused main looper; helpers call it after each tap so
        // posted work has happened before checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ContainerActivity open(String tag) {
        // Builds ContainerActivity through create, start and resume, with the "Tag" extra naming
        // the fragment it should show.
        return Robolectric.buildActivity(ContainerActivity.class, new Intent(app, ContainerActivity.class).putExtra("Tag", tag)).setup().get();
    }

    Intent started() {
        // Each call removes one intent from the shadow's queue, so calls must follow the order in
        // which the screens started them.
        return shadowOf(app).getNextStartedActivity();
    }

    ContainerActivity follow(Intent intent) {
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    static void tapRow(AdapterView<?> list, int position) {
        // No row view is passed, only the position, which also serves as the id.
        list.performItemClick(null, position, position);
        idle();
    }

    static DialogFragment dialog(FragmentActivity a, String tag) {
        // Returns null when no dialog has the tag, which the currency test uses to see that a
        // dialog has closed.
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps row position of the newest dialog list (ListDialogFragment). */
    static void pick(FragmentActivity a, int... positions) {
        // Each position is tapped in whichever ListDialog is current at that moment, so pick(a, 1,
        // 0) taps row 1 and then row 0 of the list that tap opened.
        for (int p : positions)
            tapRow((AdapterView<?>) dialog(a, "ListDialog").getView().findViewById(R.id.list), p);
    }

    static void click(FragmentActivity a, String tag, int id) {
        // Idles first so a dialog just shown is attached, and again afterwards so the click's
        // toasts and follow-up dialogs have appeared.
        idle();
        dialog(a, tag).getView().findViewById(id).performClick();
        idle();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the scheduled alarm of this request code through its PendingIntent. */
    void fire(int code) {
        // Only the first alarm whose PendingIntent has the request code is fired; idling then lets
        // its receiver finish. It throws when no such alarm is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == code) {
                alarms().fireAlarm(alarm);
                idle();
                return;
            }
        throw new AssertionError("no alarm " + code);
    }

    Notification posted(int id) {
        // Returns null when no notification with that id is showing, which several tests assert
        // after a cancel or a skipped reminder.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    Account account(long id) {
        Account a = new Account();
        a.setId(id);
        // Loads the stored row for the id, so the pickers' results carry the names a real picker
        // would return.
        return new ORMAccount(app, null, a).select();
    }

    int messages() {
        // Counts the stored message rows; the backup test uses the count to tell a restored
        // database from an emptied one.
        return new ORMNotification(app, null, null).selectAll().size();
    }

    /** The intent inside the next started chooser. */
    Intent chosen() {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Asserts the started intent is a chooser, then returns the intent it wraps.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static Fragment page(MainActivity main, int position) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
        // fragments it adds, so this finds a page without going through the adapter.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Types the form's amount, picks its category and fund (AccountActivity) and taps its action button. */
    void fillAndSave(FragmentActivity host, View form, String amount, long categoryId) {
        type(form, R.id.amount, amount);
        form.findViewById(R.id.category).performClick();
        // Each picker result is answered against the intent its tap just started. The category
        // comes from categoryId, and the fund is always account 1.
        shadowOf(host).receiveResult(started(), Activity.RESULT_OK, new Intent().putExtra("Account", account(categoryId)));
        form.findViewById(R.id.account).performClick();
        shadowOf(host).receiveResult(started(), Activity.RESULT_OK, new Intent().putExtra("Account", account(1)));
        form.findViewById(R.id.action).performClick();
        idle();
    }

    /** Long-clicks row position of the list and taps an item of the action mode it opens. */
    static void rowAction(FragmentActivity a, AdapterView<?> list, int position, int itemId) {
        // The long-click starts the container fragment's action mode. That mode is read from its
        // mMode field by reflection, and the item is run through its menu.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container);
        ((ActionMode) ReflectionHelpers.getField(f, "mMode")).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Shows another fragment over the container's and goes back, so its view is made again; returns the new list. */
    static AdapterView<?> awayAndBack(ContainerActivity a) {
        // Replacing the fragment with a back-stack entry destroys the list's view; popping brings
        // the fragment back with a new view, which is looked up again.
        a.switchFragment(NotifFragment.newInstance(""), true);
        idle();
        a.getSupportFragmentManager().popBackStackImmediate();
        return a.findViewById(R.id.list);
    }

    /** Opens the intent's screen, then builds it again from its saved state sent through a Parcel, as after the system dropped it. */
    ContainerActivity rebuilt(Intent intent) {
        Bundle state = new Bundle();
        // The first activity goes through pause, save, stop and destroy, so its state is taken the
        // way the system takes it before dropping a screen.
        Robolectric.buildActivity(ContainerActivity.class, intent).setup().pause().saveInstanceState(state).stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing and reading the Bundle through a Parcel means only what survives parceling
        // reaches the rebuilt activity.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup(parcel.readBundle(getClass().getClassLoader())).get();
    }

    @Test
    public void databaseBackupAutoBackupRestoreAndDelete() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent push = new Intent(app, GcmNotificationListenerService.class).putExtra("message", "پیام");
        // The push is stored as one message row; that row is what restore must bring back after
        // delete all data removes it.
        Robolectric.buildService(GcmNotificationListenerService.class, push).create().startCommand(0, 1);
        ContainerActivity a = open("SettingsFragment");
        AdapterView<?> grid = a.findViewById(R.id.grid);
        File backups = new File(Environment.getExternalStorageDirectory(), Storage.BACKUP_FOLDER);

        // back up, and share the file
        tapRow(grid, 3);
        // Grid item 3 opens the database list, where row 0 makes a backup, the only file in the
        // folder at this point.
        pick(a, 0);
        File backup = backups.listFiles()[0];
        assertTrue(text(dialog(a, "MessageDialog").getView(), R.id.message).contains(backup.getAbsolutePath()));
        // Yes on the saved message shares the file through a chooser wrapping ACTION_SEND with the
        // file's Uri.
        click(a, "MessageDialog", R.id.yes_button);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(backup), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // auto backup on: alarm 400 writes Auto_backup.db; off: the alarm is gone
        tapRow(grid, 3);
        // Row 1 opens the auto-backup choice, where 0 turns it on and, further down, 1 turns it
        // off and cancels the alarm.
        pick(a, 1, 0);
        fire(AlarmController.AUTO_BACKUP_REQUEST_CODE);
        assertTrue(new File(backups, "Auto_backup.db").exists());
        tapRow(grid, 3);
        pick(a, 1, 1);
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // delete all data: only 0000 does it
        tapRow(grid, 3);
        pick(a, 4);
        // A wrong code gives expression_wrong and leaves the database file in place; only the
        // exact four zeros delete it.
        type(dialog(a, "InputDialog").getView(), R.id.text, "000");
        click(a, "InputDialog", R.id.yes_button);
        assertEquals(app.getString(R.string.expression_wrong), toast());
        assertTrue(Storage.getMainDatabaseFile().exists());
        tapRow(grid, 3);
        pick(a, 4);
        type(dialog(a, "InputDialog").getView(), R.id.text, "0000");
        click(a, "InputDialog", R.id.yes_button);
        assertEquals(app.getString(R.string.all_data_deleted), toast());
        assertFalse(Storage.getMainDatabaseFile().exists());

        // restore a picked file (a document Uri), after confirming
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ABackup%2F" + backup.getName());
        // Reading the content Uri returns the bytes of the earlier backup, so the restore gets a
        // real database taken before the delete.
        shadowOf(app.getContentResolver()).registerInputStream(document, new FileInputStream(backup));
        tapRow(grid, 3);
        // Row 2 opens the restore choice, and 1 there picks a file through a GET_CONTENT chooser.
        pick(a, 2, 1);
        Intent picker = started();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        click(a, "MessageDialog", R.id.yes_button);
        assertEquals(app.getString(R.string.restore_completed), toast());
        // The restored database holds the one message stored before the backup, though delete all
        // data had removed it.
        assertEquals(1, messages());

        // a picked file that is not a database is refused
        File other = new File(app.getCacheDir(), "notes.txt");
        Files.write(other.toPath(), "x".getBytes());
        tapRow(grid, 3);
        pick(a, 2, 1);
        // The text file is refused with file_not_supported and no confirmation dialog appears.
        shadowOf(a).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals(app.getString(R.string.file_not_supported), toast());

        // restore from a recent backup
        new ORMNotification(app, null, null).deleteAll();
        tapRow(grid, 3);
        // Row 2, then 0 for recent backups, then the first file listed; after confirming, the
        // deleted message row is back.
        pick(a, 2, 0, 0);
        click(a, "MessageDialog", R.id.yes_button);
        assertEquals(app.getString(R.string.restore_completed), toast());
        assertEquals(1, messages());
    }

    @Test
    public void passcode() {
        ContainerActivity a = open("SettingsFragment");
        AdapterView<?> grid = a.findViewById(R.id.grid);

        // Grid item 5 opens PasswordDialog. Saving needs the new code typed twice, and each
        // missing or mismatched field gets its own toast.
        tapRow(grid, 5);
        View set = dialog(a, "PasswordDialog").getView();
        type(set, R.id.text2, "1234");
        click(a, "PasswordDialog", R.id.yes_button);
        assertEquals(app.getString(R.string.enter_confirm_password), toast());
        type(set, R.id.text3, "4321");
        click(a, "PasswordDialog", R.id.yes_button);
        assertEquals(app.getString(R.string.passwords_not_match), toast());
        type(set, R.id.text3, "1234");
        click(a, "PasswordDialog", R.id.yes_button);
        assertEquals(app.getString(R.string.password_saved), toast());

        // asked for at the next start
        assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

        tapRow(grid, 5);
        // Row 1 changes the code: a wrong current code is refused, and the right one lets the new
        // one replace it.
        pick(a, 1);
        View change = dialog(a, "PasswordDialog").getView();
        type(change, R.id.text1, "0000");
        type(change, R.id.text2, "5678");
        type(change, R.id.text3, "5678");
        click(a, "PasswordDialog", R.id.yes_button);
        assertEquals(app.getString(R.string.wrong_password), toast());
        type(change, R.id.text1, "1234");
        click(a, "PasswordDialog", R.id.yes_button);
        assertEquals(app.getString(R.string.password_changed), toast());

        tapRow(grid, 5);
        // Row 0 removes the code; it needs the current one, and afterwards the PASS setting reads
        // as absent.
        pick(a, 0);
        click(a, "PasswordDialog", R.id.yes_button);
        assertEquals(app.getString(R.string.enter_current_password), toast());
        type(dialog(a, "PasswordDialog").getView(), R.id.text1, "5678");
        click(a, "PasswordDialog", R.id.yes_button);
        assertEquals(app.getString(R.string.password_removed), toast());
        assertNull(SettingHelper.getString(app, SettingHelper.PASS, null));
    }

    @Test
    public void currencyUnitChangesAmountsOnMainScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Page 3 is the expense form: 1000 is saved on category 2, and page 0's report shows it in
        // toman.
        fillAndSave(main, page(main, 3).getView(), "1000", 2);
        View report = page(main, 0).getView();
        assertEquals("1, 000", text(report, R.id.value_2));
        assertEquals(app.getString(R.string.toman), text(report, R.id.unit_2));

        controller.pause();
        ActivityController<ContainerActivity> settings = Robolectric.buildActivity(ContainerActivity.class, new Intent(app, ContainerActivity.class).putExtra("Tag", "SettingsFragment")).setup();
        // Grid item 4 opens the unit list while MainActivity is paused.
        tapRow((AdapterView<?>) settings.get().findViewById(R.id.grid), 4);
        // after a rotation the list comes back without its listener: a tap only closes it
        ContainerActivity a = settings.recreate().get();
        pick(a, 0);
        assertNull(dialog(a, "ListDialog"));
        tapRow((AdapterView<?>) a.findViewById(R.id.grid), 4);
        // Row 0 picks rial; on resume the report turns 1, 000 toman into 10, 000 rial.
        pick(a, 0);
        controller.resume();
        idle();
        assertEquals("10, 000", text(report, R.id.value_2));
        assertEquals(app.getString(R.string.rial), text(report, R.id.unit_2));
    }

    @Test
    public void templatesFillTheExpenseFormAndRemindWithSaveAndCancel() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View expense = page(main, 3).getView();
        // The templates button starts the list screen, which is built by hand from the started
        // intent.
        expense.findViewById(R.id.templates).performClick();
        ActivityController<ContainerActivity> listController = Robolectric.buildActivity(ContainerActivity.class, started()).setup();
        ContainerActivity list = listController.get();
        AdapterView<?> rows = list.findViewById(R.id.list);

        // add a template with a reminder today: alarm 200
        shadowOf(list).clickMenuItem(R.id.action_add);
        Intent toNew = started();
        ContainerActivity form = follow(toNew);
        ((CheckBox) form.findViewById(R.id.reminder_check)).setChecked(true);
        form.findViewById(R.id.reminder_date).performClick();
        // btn2 of DateDialog sets the reminder date, today by the section's own comment, before
        // the form is saved with 250 on category 2.
        click(form, "DateDialog", R.id.btn2);
        fillAndSave(form, form.findViewById(R.id.container), "250", 2);
        assertTrue(form.isFinishing());
        // Pausing and resuming the list makes it show the template just saved.
        listController.pause().resume();
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(AlarmController.isAlarmActive(app, AlarmController.RECURRING_EXPENSE_REMINDER_REQUEST_CODE));
        // The row must survive the list's view being made again.
        rows = awayAndBack(list);
        assertEquals(1, rows.getCount());

        // a fund made the default now stays off the stored template when it is edited
        tapRow((AdapterView<?>) open("SettingsFragment").findViewById(R.id.grid), 2);
        AccountActivity funds = Robolectric.buildActivity(AccountActivity.class, started()).setup().get();
        shadowOf(funds).clickMenuItem(R.id.action_add);
        MoneyTest.typeName(funds, "بانک");
        MoneyTest.act(funds, "بانک", R.id.action_set_default);

        // edit it, in a form the system rebuilt from its saved state
        rowAction(list, rows, 0, R.id.action_edit);
        // The edit form is rebuilt from parcelled saved state before the new amount is typed, so
        // the template must survive that.
        form = rebuilt(started());
        type(form.findViewById(R.id.container), R.id.amount, "300");
        form.findViewById(R.id.action).performClick();
        listController.pause().resume();
        assertEquals("300", text(rows.getAdapter().getView(0, null, rows), R.id.amount));

        // pick it: the expense form is filled (in a new list, as Robolectric tells results apart by intent filter)
        expense.findViewById(R.id.templates).performClick();
        Intent toTemplates = started();
        ContainerActivity picker = follow(toTemplates);
        tapRow((AdapterView<?>) picker.findViewById(R.id.list), 0);
        // The picker's own result intent is handed back to MainActivity against the intent that
        // started the picker.
        shadowOf(main).receiveResult(toTemplates, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("300", text(expense, R.id.amount));
        assertEquals(account(2).getName(), text(expense, R.id.category));
        assertEquals(account(1).getName(), text(expense, R.id.account));

        // alarm 200 fires in a process of its own, which no screen set the unit in (App reads it)
        controller.pause();
        // Zeroing the static unit and running onCreate again puts the app in the state of a fresh
        // process, where only App can set the unit.
        Price.theUnit = 0;
        app.onCreate();
        fire(AlarmController.RECURRING_EXPENSE_REMINDER_REQUEST_CODE);
        Notification n = posted(App.NOTIFICATION_TYPE_RECURRING_TRANSACTION_REMINDER);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("300 " + app.getString(R.string.toman)));
        // Cancel only dismisses it; Save stores the expense, which the main screen shows on resume
        // (the save leaves the refresh flags set)
        n.actions[1].actionIntent.send();
        idle();
        assertNull(posted(App.NOTIFICATION_TYPE_RECURRING_TRANSACTION_REMINDER));
        assertFalse(new ORMTransaction(app, null, null).existTransactionForToday());
        // actions[0] is Save, which stores the 300 and toasts expense_saved.
        n.actions[0].actionIntent.send();
        idle();
        assertEquals(app.getString(R.string.expense_saved), toast());
        controller.resume();
        idle();
        assertEquals("300", text(page(main, 0).getView(), R.id.value_2));

        // the next day the one-time reminder is over and alarm 200 stops
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        fire(AlarmController.RECURRING_EXPENSE_REMINDER_REQUEST_CODE);
        // A day later the one-time template has no reminder left, so firing cancels the alarm.
        assertFalse(AlarmController.isAlarmActive(app, AlarmController.RECURRING_EXPENSE_REMINDER_REQUEST_CODE));

        // a daily (10) and a monthly (20) template from today remind on the following days
        for (int period = 1; period <= 2; period++) {
            shadowOf(list).clickMenuItem(R.id.action_add);
            form = follow(started());
            ((CheckBox) form.findViewById(R.id.reminder_check)).setChecked(true);
            form.findViewById(R.id.reminder_date).performClick();
            click(form, "DateDialog", R.id.btn2);
            form.findViewById(R.id.reminder_date_type).performClick();
            idle();
            // Row 1 of the period list is daily and row 2 monthly; their amounts are "10" and
            // "20".
            pick(form, period);
            fillAndSave(form, form.findViewById(R.id.container), period + "0", 2);
        }
        int day = PersianCalendar.getNow().getDayOfMonth();
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        fire(AlarmController.RECURRING_EXPENSE_REMINDER_REQUEST_CODE);
        assertTrue(posted(App.NOTIFICATION_TYPE_RECURRING_TRANSACTION_REMINDER).extras.getString(Notification.EXTRA_TEXT).contains("10 " + app.getString(R.string.toman)));
        // The next day only the daily template posts, under the base id; the monthly one would use
        // the base id + 1 and has posted nothing yet.
        assertNull(posted(App.NOTIFICATION_TYPE_RECURRING_TRANSACTION_REMINDER + 1));
        // The clock moves forward a day at a time until the day of the month matches again, which
        // is when the monthly template is due.
        while (PersianCalendar.getNow().getDayOfMonth() != day)
            ShadowSystemClock.advanceBy(Duration.ofDays(1));
        fire(AlarmController.RECURRING_EXPENSE_REMINDER_REQUEST_CODE);
        assertTrue(posted(App.NOTIFICATION_TYPE_RECURRING_TRANSACTION_REMINDER + 1).extras.getString(Notification.EXTRA_TEXT).contains("20 " + app.getString(R.string.toman)));
        // Repeating templates keep the alarm scheduled.
        assertTrue(AlarmController.isAlarmActive(app, AlarmController.RECURRING_EXPENSE_REMINDER_REQUEST_CODE));

        // delete one
        listController.pause().resume();
        rowAction(list, rows, 0, R.id.action_delete);
        click(list, "MessageDialog", R.id.yes_button);
        // Of the three templates (one-time, daily, monthly), deleting one leaves two.
        assertEquals(2, rows.getAdapter().getCount());
    }

    // The app's own System.currentTimeMillis follows Robolectric's clock, which starts on a Thursday
    @Test
    @Config(instrumentedPackages = "ir.pritevel.khaneyema")
    public void transactionReminderNotifiesOnlyOnADayWithoutTransaction() {
        ContainerActivity a = open("SettingsFragment");
        AdapterView<?> grid = a.findViewById(R.id.grid);
        // chosen on a Saturday, the weekly reminder first fires on the next Friday at 21:00 and posts
        ShadowSystemClock.advanceBy(Duration.ofHours(60));
        tapRow(grid, 7);
        // Grid item 7 opens the reminder list; row 0 is the transaction reminder, and 2 picks
        // weekly.
        pick(a, 0, 2);
        ShadowAlarmManager.ScheduledAlarm weekly = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY * 7, weekly.interval);
        long wait = weekly.triggerAtTime - ShadowSystem.currentTimeMillis();
        assertTrue(wait > 0 && wait < AlarmManager.INTERVAL_DAY * 7);
        Calendar friday = Calendar.getInstance();
        friday.setTimeInMillis(weekly.triggerAtTime);
        assertEquals(Calendar.FRIDAY, friday.get(Calendar.DAY_OF_WEEK));
        assertEquals(21, friday.get(Calendar.HOUR_OF_DAY));
        // The clock is set to the trigger time so the reminder's check of the current day runs on
        // that Friday.
        SystemClock.setCurrentTimeMillis(weekly.triggerAtTime);
        fire(AlarmController.TRANSACTION_REMINDER_REQUEST_CODE);
        assertEquals(app.getString(R.string.transaction_reminder_message), posted(App.NOTIFICATION_TYPE_TRANSACTION_REMINDER).extras.getString(Notification.EXTRA_TEXT));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        tapRow(grid, 7);
        // Re-picking with 1 replaces the weekly alarm with a daily one.
        pick(a, 0, 1);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);

        fire(AlarmController.TRANSACTION_REMINDER_REQUEST_CODE);
        assertEquals(app.getString(R.string.transaction_reminder_message), posted(App.NOTIFICATION_TYPE_TRANSACTION_REMINDER).extras.getString(Notification.EXTRA_TEXT));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        fillAndSave(main, page(main, 3).getView(), "50", 2);
        // A transaction saved today makes the reminder skip posting.
        fire(AlarmController.TRANSACTION_REMINDER_REQUEST_CODE);
        assertNull(posted(App.NOTIFICATION_TYPE_TRANSACTION_REMINDER));
    }

    @Test
    public void customRemindersAddEditDeleteAndNotify() {
        ContainerActivity a = open("SettingsFragment");
        // Row 1 of the reminder list opens the custom reminders.
        tapRow((AdapterView<?>) a.findViewById(R.id.grid), 7);
        pick(a, 1);
        ActivityController<ContainerActivity> listController = Robolectric.buildActivity(ContainerActivity.class, started()).setup();
        ContainerActivity list = listController.get();
        AdapterView<?> rows = list.findViewById(R.id.list);

        shadowOf(list).clickMenuItem(R.id.action_add);
        ActivityController<ContainerActivity> newForm = Robolectric.buildActivity(ContainerActivity.class, started()).setup();
        ContainerActivity form = newForm.get();
        View root = form.findViewById(R.id.container);
        root.findViewById(R.id.action).performClick();
        // A form with no title is refused with enter_reminder_title.
        assertEquals(app.getString(R.string.enter_reminder_title), toast());
        type(root, R.id.title, "قبض برق");
        type(root, R.id.description, "پرداخت تا آخر ماه");
        root.findViewById(R.id.reminder_date).performClick();
        click(form, "DateDialog", R.id.btn2);
        // after a rotation the form keeps the picked date
        form = newForm.recreate().get();
        form.findViewById(R.id.action).performClick();
        assertTrue(form.isFinishing());
        listController.pause().resume();
        assertEquals(1, rows.getAdapter().getCount());
        rows = awayAndBack(list);
        assertEquals(1, rows.getCount());

        // The custom reminder's notification carries the typed title and description.
        fire(AlarmController.CUSTOM_REMINDER_REQUEST_CODE);
        Notification n = posted(App.NOTIFICATION_TYPE_CUSTOM_TRANSACTION_REMINDER);
        assertEquals("قبض برق", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("پرداخت تا آخر ماه", n.extras.getString(Notification.EXTRA_TEXT));

        // Tapping a row opens it for editing; the new title shows in the list after a reload.
        tapRow(rows, 0);
        form = follow(started());
        type(form.findViewById(R.id.container), R.id.title, "قبض آب");
        form.findViewById(R.id.action).performClick();
        listController.pause().resume();
        assertEquals("قبض آب", text(rows.getAdapter().getView(0, null, rows), R.id.category));

        tapRow(rows, 0);
        form = follow(started());
        // Delete needs the MessageDialog confirmation, then the list is empty.
        shadowOf(form).clickMenuItem(R.id.action_delete);
        click(form, "MessageDialog", R.id.yes_button);
        assertTrue(form.isFinishing());
        listController.pause().resume();
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void messagesNewestFirstOpenOneAndDeleteAll() {
        for (String message : new String[]{"پیام اول", "پیام دوم"}) {
            Intent push = new Intent(app, GcmNotificationListenerService.class).putExtra("message", message);
            Robolectric.buildService(GcmNotificationListenerService.class, push).create().startCommand(0, 1);
            // Each push is followed by a minute on the clock, so the second message is newer and
            // must be listed first.
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60000);
        }
        ContainerActivity a = open("SettingsFragment");
        tapRow((AdapterView<?>) a.findViewById(R.id.grid), 6);
        ContainerActivity messages = follow(started());
        idle();
        ListFragment list = (ListFragment) messages.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals("پیام دوم", text(list.getListAdapter().getView(0, null, list.getListView()), R.id.title));

        // Opening a row shows its full text in the container.
        tapRow(list.getListView(), 0);
        assertEquals("پیام دوم", text(messages.findViewById(R.id.container), R.id.message));

        // Back to the list before the delete-all menu item, which empties it after confirmation.
        messages.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(messages).clickMenuItem(R.id.action_delete);
        click(messages, "MessageDialog", R.id.yes_button);
        assertEquals(0, list.getListAdapter().getCount());
    }

    @Test
    public void helpInfoFeedbackInviteAndPollStartTheirIntents() {
        ContainerActivity a = open("SettingsFragment");
        AdapterView<?> grid = a.findViewById(R.id.grid);

        tapRow(grid, 8);
        ContainerActivity help = follow(started());
        ListFragment questions = (ListFragment) help.getSupportFragmentManager().findFragmentById(R.id.container);
        // Questions come from one asset file. Answers come from another, split on "#" with "*"
        // turned into newlines, so answer 1 goes with question 1.
        String[] q = HelpFragment.loadText(app, "help/q_help.txt");
        assertEquals(q.length, questions.getListAdapter().getCount());
        tapRow(questions.getListView(), 1);
        assertEquals(q[1], text(help.findViewById(R.id.container), R.id.title));
        assertEquals(HelpFragment.loadAll(app, "help/a_help.txt").replace("*", "\n").split("#")[1],
                text(help.findViewById(R.id.container), R.id.detail));

        tapRow(grid, 9);
        ContainerActivity info = follow(started());
        // The info screen shows the company email; tapping it opens a mailto chooser to that
        // address.
        TextView developer = info.findViewById(R.id.developer);
        assertEquals(app.getString(R.string.company_email) + "  -  v6.5", developer.getText().toString());
        developer.performClick();
        assertEquals(Uri.fromParts("mailto", app.getString(R.string.company_email), null), chosen().getData());

        // Grid items 10, 11 and 14 start feedback mail, an invite text and a poll page opened with
        // ACTION_VIEW.
        tapRow(grid, 10);
        assertEquals(Uri.fromParts("mailto", app.getString(R.string.app_email), null), chosen().getData());
        tapRow(grid, 11);
        assertEquals(app.getString(R.string.invite_description), chosen().getStringExtra(Intent.EXTRA_TEXT));
        tapRow(grid, 14);
        Intent poll = started();
        assertEquals(Intent.ACTION_VIEW, poll.getAction());
        assertEquals("https://app-site.example/polling.html", poll.getDataString());
    }
}
