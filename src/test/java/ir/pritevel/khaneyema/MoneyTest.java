/*
 * Robolectric tests that drive the app through its screens as a user would: typing into forms,
 * picking categories and accounts in AccountActivity, turning date wheels in dialogs and
 * confirming, then checking toasts, on-screen figures and the rows the database holds. An action
 * that starts another activity for a result is finished by building that activity from the
 * recorded intent, tapping in it and handing its result back to the caller with receiveResult.
 * Clicks and dialog shows post work on the paused main looper, so most helpers call idle before
 * anything is read. setUp gives each test a fresh Database instance, runs AsyncTasks inline and
 * leaves the device offline.
 */
package ir.pritevel.khaneyema;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import ir.pritevel.khaneyema.database.Database;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.view.AccountListFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Expenses, incomes, transfers, the quick report, accounts and categories, used from the screens
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Drops the instance that Database.getInstance hands out, so this test's database is
        // opened anew rather than taken over from an earlier test.
        Database.mInstance = null;
        // the quick report's AsyncTask runs at once, so its figures are there after idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // offline, so MainActivity's update check reaches no host
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void idle() {
        // Runs every task queued on the main looper, such as fragment transactions and posted view
        // updates, so their effects can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View v, int id) {
        v.findViewById(id).performClick();
        idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Creates MainActivity through its full lifecycle and lets posted work settle, so the pager's
     * pages exist when page looks for them.
     */
    MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    // 0 quick report, 2 income, 3 expense
    static View page(MainActivity main, int i) {
        // FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
        // id>:<position>, so a page is found by its position without going through the adapter.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
    }

    Activity next(Class<? extends Activity> type) {
        // getNextStartedActivity takes the latest started intent off the queue, so each call uses
        // up one start.
        return Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    static DialogFragment dialog(FragmentActivity a, String tag) {
        // show commits its transaction later; idling first lets the dialog be found by its tag.
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static int index(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(((Account) list.getItemAtPosition(i)).getName()))
                return i;
        // A missing row fails the test with the name that was looked for.
        throw new AssertionError(name);
    }

    static void tap(ListView list, String name) {
        int i = index(list, name);
        // Passes i as both position and id, with the child view at the same index as the row.
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    // Taps a field that opens AccountActivity, taps the row named name there (opening the
    // category parent first when given) and hands the choice back.
    void choose(FragmentActivity host, View form, int field, String parent, String name) {
        form.findViewById(field).performClick();
        // The field starts AccountActivity for a result. The recorded intent is used both to build
        // the chooser and to match the result to its request.
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        AccountActivity acc = Robolectric.buildActivity(AccountActivity.class, asked).setup().get();
        // Tapping a top-level category opens it, so its subcategories become the list's rows.
        if (parent != null)
            tap(list(acc), parent);
        tap(list(acc), name);
        // Delivers the chooser's result code and data to the host as if AccountActivity had
        // finished.
        shadowOf(host).receiveResult(asked, shadowOf(acc).getResultCode(), shadowOf(acc).getResultIntent());
        idle();
    }

    // A turn of a wheel, as NumberPicker's own scrolling sets it (clamped, listener told).
    static void spin(View picker, int value) {
        try {
            // setValueInternal is private. Its second argument makes NumberPicker tell its
            // listener, which setValue does not.
            Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
            m.setAccessible(true);
            m.invoke(picker, value, true);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void pickDay(FragmentActivity host, View dateField, int day) {
        dateField.performClick();
        // The date field opens a DialogFragment tagged DateDialog, and btn2 confirms the day on
        // the wheel.
        View d = dialog(host, "DateDialog").getView();
        spin(d.findViewById(R.id.day_picker), day);
        click(d, R.id.btn2);
    }

    /**
     * Fills an entry form in the order the screen offers its fields; the amount is typed in toman.
     */
    void fill(MainActivity main, View form, String amount, String parent, String cat, String account, int day, String desc) {
        ((EditText) form.findViewById(R.id.amount)).setText(amount);
        choose(main, form, R.id.category, parent, cat);
        choose(main, form, R.id.account, null, account);
        pickDay(main, form.findViewById(R.id.date), day);
        ((EditText) form.findViewById(R.id.description)).setText(desc);
    }

    // the expense most tests start from: 2,500 on Food > Restaurant, on the 5th
    void dinner(MainActivity main) {
        View form = page(main, 3);
        fill(main, form, "2500", "خوراک", "رستوران", "صندوق خانه", 5, "شام");
        click(form, R.id.action);
    }

    /**
     * Unlike the helper in DataLayerTest, this returns all rows as one string with each row ended
     * by ";", e.g. "1|name;26|other;", and "" when nothing matches.
     */
    String rows(String sql) {
        SQLiteDatabase db = Database.getInstance(app).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++)
                out.append(i > 0 ? "|" : "").append(c.getString(i));
            out.append(';');
        }
        c.close();
        // Hands the handle back through Database.close once the cursor is done.
        Database.close(db);
        return out.toString();
    }

    // From the main screen's menu to Settings, then the grid's item: 1 categories, 2 accounts
    ActivityController<AccountActivity> settings(MainActivity main, int item) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Settings opens in ContainerActivity, whose grid position picks which list
        // AccountActivity shows.
        AdapterView<?> grid = (AdapterView<?>) next(ContainerActivity.class).findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(item), item, item);
        ActivityController<AccountActivity> a = Robolectric.buildActivity(AccountActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        return a;
    }

    static Fragment shown(AccountActivity a) {
        // Without tabs, the list fragment sits in the container. With tabs, instantiateItem on a
        // FragmentPagerAdapter returns the fragment already added for the current page instead of
        // making a new one.
        return a.noTab ? a.getSupportFragmentManager().findFragmentById(R.id.container)
                : (Fragment) a.mSectionsPagerAdapter.instantiateItem(a.mViewPager, a.mViewPager.getCurrentItem());
    }

    static ListView list(AccountActivity a) {
        return (ListView) shown(a).getView().findViewById(R.id.list);
    }

    static boolean longPress(AccountActivity a, int i) {
        ListView list = list(a);
        // Calls the listener directly and returns whether it took the press; false means no action
        // mode was started.
        return list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
    }

    // A long press on the row named name, then the action mode's item.
    static void act(AccountActivity a, String name, int item) {
        assertTrue(longPress(a, index(list(a), name)));
        try {
            // mMode is private in AccountListFragment and holds the action mode the long press
            // started; its menu item is then run as if tapped.
            Field f = AccountListFragment.class.getDeclaredField("mMode");
            f.setAccessible(true);
            ((ActionMode) f.get(shown(a))).getMenu().performIdentifierAction(item, 0);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    static void typeName(AccountActivity a, String name) {
        // The dialog that adds or renames an account; its yes button saves the typed name.
        View d = dialog(a, "NewAccountDialog").getView();
        ((EditText) d.findViewById(R.id.text)).setText(name);
        click(d, R.id.yes_button);
    }

    static void yes(FragmentActivity a) {
        // Confirms the question dialog that a delete raises.
        click(dialog(a, "MessageDialog").getView(), R.id.yes_button);
    }

    ActivityController<AccountActivity> addAccount(MainActivity main, String name) {
        // Item 2 of the settings grid opens the accounts list, where the add menu item asks for a
        // name.
        ActivityController<AccountActivity> a = settings(main, 2);
        shadowOf(a.get()).clickMenuItem(R.id.action_add);
        typeName(a.get(), name);
        return a;
    }

    @Test
    public void expenseAndIncomeAreEnteredAndSaved() {
        MainActivity main = main();
        View expense = page(main, 3);
        // An empty amount is refused with a toast, and nothing is written.
        click(expense, R.id.action);
        assertEquals(app.getString(R.string.enter_amount), ShadowToast.getTextOfLatestToast());
        assertEquals("", rows("SELECT * FROM transactions"));

        // Dey has 30 days: the day wheel stops there
        fill(main, expense, "2500", "خوراک", "رستوران", "صندوق خانه", 31, "شام");
        // Dates are stored as Persian yyyymmdd, so day 31, clamped to 30 in the tenth month of
        // 1348, is stored as 13481030 below.
        click(expense, R.id.action);
        assertEquals(app.getString(R.string.expense_saved), ShadowToast.getTextOfLatestToast());
        // A saved form clears its amount for the next entry.
        assertEquals("", text(expense, R.id.amount));

        View income = page(main, 2);
        fill(main, income, "9000", "حقوق", "پاداش", "صندوق خانه", 1, "عیدی");
        // The income is stored from category 21 into the fund, id 1, as the row below shows.
        click(income, R.id.action);
        assertEquals(app.getString(R.string.income_saved), ShadowToast.getTextOfLatestToast());
        // toman typed, rials stored; an expense goes from the account to the category, an income back
        assertEquals("25000|1|5|0|13481030|شام;90000|21|1|1|13481001|عیدی;",
                rows("SELECT amt, sacc, dacc, type, date, desc FROM transactions ORDER BY _id"));
    }

    @Test
    public void storedTransactionIsOpenedFromQuickReportEditedAndDeleted() {
        MainActivity main = main();
        dinner(main);
        ListView last = (ListView) page(main, 0).findViewById(R.id.list);
        // The quick report names a subcategory together with its parent, as "parent - child".
        assertEquals("خوراک - رستوران", text(last.getChildAt(0), R.id.category));
        last.performItemClick(last.getChildAt(0), 0, 0);
        Intent open = shadowOf(app).getNextStartedActivity();

        ContainerActivity c = Robolectric.buildActivity(ContainerActivity.class, open).setup().get();
        // A stored transaction opens read-only; the edit menu item unlocks the form.
        assertFalse(c.findViewById(R.id.amount).isEnabled());
        shadowOf(c).clickMenuItem(R.id.action_edit);
        ((EditText) c.findViewById(R.id.amount)).setText("3000");
        choose(c, c.findViewById(R.id.container), R.id.category, "خوراک", "میوه و سبزی");
        click(c.findViewById(R.id.container), R.id.action);
        assertTrue(c.isFinishing());
        // 3000 toman is stored as 30000 rials and the category becomes 4, while the date and
        // description stay as the dinner on the 5th left them.
        assertEquals("30000|1|4|13481005|شام;", rows("SELECT amt, sacc, dacc, date, desc FROM transactions"));

        // Reopens the same stored transaction from the saved intent, this time to delete it.
        c = Robolectric.buildActivity(ContainerActivity.class, open).setup().get();
        shadowOf(c).clickMenuItem(R.id.action_delete);
        yes(c);
        assertTrue(c.isFinishing());
        assertEquals("", rows("SELECT * FROM transactions"));
    }

    @Test
    public void transferBetweenTwoAccountsFromAccountsScreen() {
        MainActivity main = main();
        ActivityController<AccountActivity> accounts = addAccount(main, "بانک");
        shadowOf(accounts.get()).clickMenuItem(R.id.action_transfer);
        // The transfer menu item starts ContainerActivity with a transfer form, which next then
        // builds.
        ContainerActivity t = (ContainerActivity) next(ContainerActivity.class);
        View form = t.findViewById(R.id.container);
        ((EditText) form.findViewById(R.id.amount)).setText("700");
        // On this form the category field picks the source account and the account field the
        // destination, as the stored sacc 26 and dacc 1 show below.
        choose(t, form, R.id.category, null, "بانک");
        choose(t, form, R.id.account, null, "بانک");
        click(form, R.id.action);
        // The same account on both sides is refused before anything is written.
        assertEquals(app.getString(R.string.src_dest_account_must_not_equal), ShadowToast.getTextOfLatestToast());
        assertEquals("", rows("SELECT * FROM transactions"));

        choose(t, form, R.id.account, null, "صندوق خانه");
        click(form, R.id.action);
        assertEquals(app.getString(R.string.transfer_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(t.isFinishing());
        // 700 toman is 7000 rials, moved from the new account (id 26) to the fund (id 1), with
        // type 2 for a transfer.
        assertEquals("7000|26|1|2;", rows("SELECT amt, sacc, dacc, type FROM transactions"));
        // back on the accounts screen, each balance shows the transfer
        accounts.pause().resume();
        idle();
        ListView list = list(accounts.get());
        // The fund, which received the 700, comes first; the new account, which gave it, reads
        // -700.
        assertEquals("700", text(list.getChildAt(0), R.id.amount));
        assertEquals("-700", text(list.getChildAt(1), R.id.amount));
    }

    /**
     * The report's three figures and its row count, joined with "|", e.g. "6, 500|2, 500|9,
     * 000|2".
     */
    static String figures(View report) {
        return text(report, R.id.value_1) + "|" + text(report, R.id.value_2) + "|" + text(report, R.id.value_3)
                + "|" + ((ListView) report.findViewById(R.id.list)).getCount();
    }

    @Test
    public void quickReportFollowsPeriodAndAccount() {
        MainActivity main = main();
        addAccount(main, "بانک");
        dinner(main);
        View form = page(main, 2);
        fill(main, form, "9000", "حقوق", "پاداش", "بانک", 1, "عیدی");
        click(form, R.id.action);
        View report = page(main, 0);
        assertEquals("دی 1348|همه حساب‌ها", text(report, R.id.date_title) + "|" + text(report, R.id.account_title));
        // 9,000 income less 2,500 expense gives the first figure, 6,500; then come the expense of
        // 2,500, the income of 9,000 and two listed transactions.
        assertEquals("6, 500|2, 500|9, 000|2", figures(report));

        // today (the 11th) has nothing
        click(report, R.id.date_title);
        // Entry 0 of the period list is today, and entry 4 is a custom range.
        ListView periods = (ListView) dialog(main, "ListDialog").getView().findViewById(R.id.list);
        periods.performItemClick(periods.getChildAt(0), 0, 0);
        idle();
        assertEquals("11 دی 1348", text(report, R.id.date_title));
        // Only the expense and income sums follow the period; the first figure and the row count
        // stay as they were for the whole month.
        assertEquals("6, 500|0|0|2", figures(report));

        // a custom range, the 1st to the 4th
        click(report, R.id.date_title);
        periods = (ListView) dialog(main, "ListDialog").getView().findViewById(R.id.list);
        periods.performItemClick(periods.getChildAt(4), 4, 4);
        View range = dialog(main, "DateRangeDialog").getView();
        pickDay(main, range.findViewById(R.id.date1), 1);
        pickDay(main, range.findViewById(R.id.date2), 4);
        click(range, R.id.yes_button);
        assertEquals("از48/10/1 تا 48/10/4", text(report, R.id.date_title));
        // The income on the 1st falls inside the range; the expense on the 5th does not.
        assertEquals("6, 500|0|9, 000|2", figures(report));

        choose(main, report, R.id.account_title, null, "صندوق خانه");
        assertEquals("صندوق خانه", text(report, R.id.account_title));
        // With only the fund selected, the first figure is -2,500. The expense still reads 0
        // because the range ends on the 4th, the income reads 0 because the 9,000 went to the
        // bank, and the one row left is the dinner.
        assertEquals("-2, 500|0|0|1", figures(report));
    }

    @Test
    public void accountsAreAddedEditedMadeDefaultAndDeleted() {
        MainActivity main = main();
        AccountActivity a = addAccount(main, "بانک").get();
        // The new account gets type 2 and no parent, like the fund, and takes _id 26.
        assertEquals("1|صندوق خانه|2|0;26|بانک|2|0;", rows("SELECT _id, name, type, pid FROM accounts WHERE type=2"));
        act(a, "بانک", R.id.action_edit);
        typeName(a, "بانک ملی");
        act(a, "بانک ملی", R.id.action_set_default);
        // Making an account the default stores its id, 26, in the settings.
        assertEquals(26, SettingHelper.getLong(app, SettingHelper.DEAFULT_BANK_ACCOUNT_ID, 0));
        // a new expense starts on the default account
        assertEquals("بانک ملی", text(page(main(), 3), R.id.account));

        act(a, "بانک ملی", R.id.action_delete);
        yes(a);
        // Deleting the default account leaves only the fund.
        assertEquals("1|صندوق خانه;", rows("SELECT _id, name FROM accounts WHERE type=2"));
        assertEquals(1, list(a).getCount());
    }

    @Test
    public void categoriesAreAddedOpenedMovedAndDeletedWithTheirTransactions() {
        MainActivity main = main();
        dinner(main);
        AccountActivity a = settings(main, 1).get();
        ListView list = list(a);

        // The categories page shows a hint until its button is pressed; pressing it hides the hint
        // and records that in the settings.
        View hint = shown(a).getView().findViewById(R.id.hint_layout);
        assertEquals(app.getString(R.string.categories_page_hint), text(hint, R.id.hint_text));
        click(hint, R.id.hint_button);
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(SettingHelper.getBoolean(app, SettingHelper.CATEGORIES_HINT_GOT_IT, false));

        shadowOf(a).clickMenuItem(R.id.action_add);
        View d = dialog(a, "NewAccountDialog").getView();
        ((Spinner) d.findViewById(R.id.color_spinner)).setSelection(2);
        ((Spinner) d.findViewById(R.id.icon_spinner)).setSelection(40);
        // Lets the spinners' selections land before the name is typed and saved.
        idle();
        typeName(a, "سفر");
        tap(list, "سفر");
        shadowOf(a).clickMenuItem(R.id.action_add);
        typeName(a, "هتل");
        // سفر gets the colour at spinner position 2 and icon position 40, stored as acc_41. هتل,
        // added inside the opened سفر, gets parent 26 and the colour and icon the dialog starts
        // with.
        assertEquals("26|سفر|0|0|#E91E63|acc_41;27|هتل|0|26|#607D8B|acc_1;", rows("SELECT * FROM accounts WHERE _id>25"));
        assertEquals(2, list.getCount());

        // Back leaves the opened category and returns to the top level.
        a.onBackPressed();
        tap(list, "خوراک");
        // Moving starts another AccountActivity for a result; tapping a category there and
        // pressing the move button picks the new parent.
        act(a, "رستوران", R.id.action_move);
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        AccountActivity to = Robolectric.buildActivity(AccountActivity.class, asked).setup().get();
        tap(list(to), "سفر");
        to.findViewById(R.id.move_account_button).performClick();
        shadowOf(a).receiveResult(asked, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        idle();
        // رستوران (_id 5) now has سفر (_id 26) as its parent.
        assertEquals("26;", rows("SELECT pid FROM accounts WHERE _id=5"));
        assertEquals(3, list.getCount());

        // the category goes with its subcategories and the expense on one of them
        a.onBackPressed();
        act(a, "سفر", R.id.action_delete);
        yes(a);
        // The delete removed سفر, both subcategories under it, and the dinner expense recorded on
        // رستوران.
        assertEquals("", rows("SELECT * FROM accounts WHERE _id>25 OR _id=5") + rows("SELECT * FROM transactions"));
        assertEquals(8, list.getCount());

        // the category being moved is not a level to move it into
        act(a, "آموزش", R.id.action_move);
        asked = shadowOf(app).getNextStartedActivityForResult().intent;
        to = Robolectric.buildActivity(AccountActivity.class, asked).setup().get();
        tap(list(to), "آموزش");
        to.findViewById(R.id.move_account_button).performClick();
        // آموزش (_id 16) stays top-level.
        assertEquals("0;", rows("SELECT pid FROM accounts WHERE _id=16"));
    }

    /**
     * Clicks the check box inside the named row rather than the row itself, since tapping a
     * category's row opens it.
     */
    static void check(AccountActivity a, String name) {
        ListView list = list(a);
        click(list.getChildAt(index(list, name)), R.id.check);
    }

    // The report's category filter: a subcategory checked inside its category, then the category,
    // then the subcategory let go
    @Test
    public void multiChoiceTakesASubcategoryOnceAndLetsItGo() {
        // AccountType 0 lists expense categories, and ChooseMode 2 lets several be checked and
        // returned under "Accounts".
        Intent chooser = new Intent(app, AccountActivity.class).putExtra("AccountType", 0).putExtra("ChooseMode", 2);
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, chooser).setup().get();
        tap(list(a), "خوراک");
        check(a, "رستوران");
        a.onBackPressed();
        idle();
        // Checking خوراک takes it together with its subcategories 3, 4 and 5, with 5, already
        // checked, kept only once; letting 5 go then leaves [2, 3, 4].
        check(a, "خوراک");
        tap(list(a), "خوراک");
        check(a, "رستوران");
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals("[2, 3, 4]", shadowOf(a).getResultIntent().getSerializableExtra("Accounts").toString());
    }

    // The budget form's category field opens this chooser, with an "all" row on top.
    @Test
    public void longPressInAnOpenedCategoryOfTheChooserTakesThatRow() {
        Intent chooser = new Intent(app, AccountActivity.class).putExtra("AccountType", 0).putExtra("ChooseMode", 3);
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, chooser).setup().get();
        // A long press on the top row is not taken.
        assertFalse(longPress(a, 0));
        tap(list(a), "خوراک");
        // Inside the opened خوراک, its own row can still be long-pressed, and editing it renames
        // _id 2.
        act(a, "خوراک", R.id.action_edit);
        typeName(a, "غذا");
        assertEquals("غذا;", rows("SELECT name FROM accounts WHERE _id=2"));
    }
}
