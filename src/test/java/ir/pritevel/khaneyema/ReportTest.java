/*
 * Drives MainActivity, ReportActivity and ContainerActivity under Robolectric the way a user
 * would, then checks what the screens, graphs, toasts and exported files show. Each test seeds
 * rows straight through the ORM classes with save and budget, then opens a screen through tab,
 * openReport or budgetList. After every tap, settle or menu drains queued AsyncTasks and
 * main-looper messages before anything is read. The lazily built main field lets tab and
 * budgetList reuse one MainActivity per test. shown, bars and row flatten a screen into one
 * string, so each check is a single assertEquals.
 */
package ir.pritevel.khaneyema;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;

import ir.pritevel.khaneyema.database.Database;
import ir.pritevel.khaneyema.database.ORMAccount;
import ir.pritevel.khaneyema.database.ORMBudget;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Budget;
import ir.pritevel.khaneyema.model.Transaction;
import ir.pritevel.khaneyema.view.BudgetListFragment;
import ir.pritevel.khaneyema.view.QuickReportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Budgets, the advanced report and the exports, run from MainActivity as a user does. The clock
// stays at Robolectric's 1348/10/11 (a Thursday: its week is 10/6 to 10/12); amounts show in toman.
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Every ORM insert, shadow lookup and resource string in these tests goes through this
     * application object.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Id of the account inserted in setUp, used as the paying account next to the fixed ids 1, 3,
     * 7 and 20, which the tests never insert themselves.
     */
    private long bank;
    /**
     * Null until the first tab call builds and sets up the activity; budgetList checks it so it
     * only pauses and resumes an activity that already exists.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Clears the static Database instance, which would otherwise outlive a test in the same
        // JVM, so the ORM calls below start on this test's database.
        Database.mInstance = null;
        // Offline, so MainActivity's update check stays home.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Account acc = new Account();
        acc.setName("بانک");
        acc.setType(2);
        // insert returns the new row's id, which is not known ahead of time and is therefore kept
        // in bank.
        bank = new ORMAccount(app, null, acc).insert();
    }

    // AsyncTasks run one after another: a drained queue and an idle looper mean loaded screens.
    private static void settle() throws Exception {
        // get() on an empty task blocks until every task queued before it has run, and idling the
        // looper then delivers their results. Because those results may start further loads, three
        // rounds are done instead of one.
        for (int i = 0; i < 3; i++) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... v) {
                    return null;
                }
            }.execute().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Amounts are given in rial and shown in toman, so 9000 here reads as 900 on screen. The
     * assertions show type 0 as an expense, 1 as an income and 2 as a transfer from source to
     * dest.
     */
    private static void save(int type, long source, long dest, long rial, int month, int day) throws Exception {
        Transaction t = new Transaction(type);
        t.setAmount(new Price(rial, Price.rial));
        t.setSourceAccount(DataLayerTest.account(source));
        t.setDestinationAccount(DataLayerTest.account(dest));
        t.setDate(new PersianCalendar(1348, month, day, PersianCalendar.PERSIAN_DATE));
        new ORMTransaction(RuntimeEnvironment.getApplication(), null, t).insert();
    }

    /**
     * Moves the pager, waits for the page to load, then returns the first attached fragment of the
     * wanted class. It throws an AssertionError naming the class when none is attached.
     */
    private <T extends Fragment> T tab(int position, Class<T> type) throws Exception {
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(position);
        settle();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Robolectric only records the activity the quick report's button starts, so that intent is
     * taken from the shadow and built by hand into a set-up ReportActivity.
     */
    private ReportActivity openReport() throws Exception {
        tab(0, QuickReportFragment.class).getView().findViewById(R.id.action).performClick();
        ReportActivity r = Robolectric.buildActivity(ReportActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        return r;
    }

    /**
     * Idling after the click lets whatever the menu item posted, such as a dialog or a started
     * activity, happen before the caller looks.
     */
    private static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * DialogFragment.show commits its transaction asynchronously, so the looper is idled first;
     * without that, findFragmentByTag could still return null.
     */
    private static View dialogView(FragmentActivity a, String tag, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    /**
     * A real row view comes from the adapter so that a listener reading the clicked view gets one;
     * position also serves as the row id.
     */
    private static void pick(FragmentActivity a, String tag, int position) throws Exception {
        ListView list = (ListView) dialogView(a, tag, R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    private static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        settle();
    }

    /**
     * A view that is not VISIBLE reads as "-", so an empty total shows as in "دی 1348: -/-"
     * instead of reading stale text.
     */
    private static String text(View v, int id) {
        View view = v.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    // The report's rows as shown: "name amount (children)", then the totals and the pie caption.
    private static String shown(ReportActivity a) {
        // Date and totals come first as "date: expense/income". Group rows are added only while
        // the list is visible, and the pie caption follows " | " only while the chart container is
        // visible.
        View r = a.getWindow().getDecorView();
        StringBuilder out = new StringBuilder(text(r, R.id.date) + ": " + text(r, R.id.total_expense) + "/" + text(r, R.id.total_income));
        ExpandableListAdapter rows = ((android.widget.ExpandableListView) r.findViewById(R.id.list)).getExpandableListAdapter();
        if (r.findViewById(R.id.list).getVisibility() == View.VISIBLE)
            for (int g = 0; g < rows.getGroupCount(); g++) {
                // Each group view is built fresh with no parent; a group with children gets its
                // child count in brackets, so three rows of one category read "(3)".
                View row = rows.getGroupView(g, false, null, null);
                out.append(", ").append(text(row, R.id.category)).append(' ').append(text(row, R.id.amount));
                if (rows.getChildrenCount(g) > 0) out.append(" (").append(rows.getChildrenCount(g)).append(')');
            }
        return out.append(r.findViewById(R.id.chart_container).getVisibility() == View.VISIBLE ? " | " + text(r, R.id.chart_text) : "").toString();
    }

    private static String bars(ReportActivity r) {
        StringBuilder out = new StringBuilder();
        // The bar values come from report.prices in rial, not from the drawn graph, so 700 rial on
        // day 1 reads as "700" in the first place.
        for (Price p : r.report.prices) out.append(out.length() > 0 ? "," : "").append(p.getRial());
        return out.toString();
    }

    private static void receive(Activity a, String key, java.io.Serializable value) {
        // Answers the activity's latest startActivityForResult with RESULT_OK and a single extra,
        // as if the picker it opened had returned it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra(key, value));
    }

    @Test
    public void reportShowsDistributionAndComparativeViewsWithFiltersSortsAndPeriods() throws Exception {
        save(0, 1, 3, 1000, 10, 11);
        save(0, 1, 3, 2000, 10, 5);
        save(0, 1, 3, 700, 10, 1);
        save(0, bank, 7, 4000, 10, 11);
        save(0, 1, 3, 500, 9, 30);
        save(1, 20, 1, 9000, 10, 2);
        save(2, bank, 1, 3000, 10, 11);
        ReportActivity r = openReport();
        // Month 10's expenses are 1000+2000+700+4000 = 7700 rial, shown as 770. Category 3 has
        // three rows making 370 (48.1%) and category 7 one row of 400 (51.9%). The income, the
        // transfer and the 9/30 expense are left out of this total.
        String month = "دی 1348: 770/-, خوراک - نان و لبنیات 370 (3), مسکن - اجاره 400 | نان و لبنیات\n48.1%";
        assertEquals(month, shown(r));
        assertEquals("اجاره\n51.9%", ((PieGraph) r.findViewById(R.id.pie_graph)).getSlice(1).getTitle());
        // The previous month holds only the 500 rial of 9/30, so it shows 50 as one slice at 100%.
        click(r, R.id.previous_date);
        assertEquals("آذر 1348: 50/-, خوراک - نان و لبنیات 50 | نان و لبنیات\n100.0%", shown(r));
        click(r, R.id.next_date);
        assertEquals(month, shown(r));

        // filters: a category, then an account besides it (the fund paid no rent), then off again
        menu(r, R.id.action_category);
        // The category filter returns a list of ids under "Accounts"; with only id 7, just the
        // rent remains.
        receive(r, "Accounts", new ArrayList<>(Arrays.asList(7L)));
        settle();
        assertEquals("دی 1348: 400/-, مسکن - اجاره 400 | اجاره\n100.0%", shown(r));
        menu(r, R.id.action_account);
        // Adding account 1 as a second filter leaves nothing, because account 1 paid only category
        // 3 and the rent came from bank. The list hides and the empty text shows.
        receive(r, "Accounts", new ArrayList<>(Arrays.asList(1L)));
        settle();
        assertEquals("دی 1348: -/-", shown(r));
        assertEquals(View.VISIBLE, r.findViewById(R.id.empty_text).getVisibility());
        // With the category filter cancelled, account 1's three bread expenses remain: 3700 rial,
        // shown as 370.
        click(r, R.id.filter_category_cancel);
        assertEquals("دی 1348: 370/-, خوراک - نان و لبنیات 370 (3) | نان و لبنیات\n100.0%", shown(r));
        click(r, R.id.filter_account_cancel);
        assertEquals(month, shown(r));

        menu(r, R.id.action_type);
        pick(r, "ListDialog", 1);
        // Income type: the one income of 9000 rial shows as 900, in the income total only.
        assertEquals("دی 1348: -/900, حقوق 900 | حقوق\n100.0%", shown(r));
        menu(r, R.id.action_type);
        pick(r, "ListDialog", 2);
        // The caption's 14 matches 130 left from 900 of income after 770 spent, which is about
        // 14.4%.
        assertTrue(shown(r).endsWith(" | " + app.getString(R.string.remaining) + "\n14 %"));
        menu(r, R.id.action_type);
        pick(r, "ListDialog", 3);
        // Transfers are neither expense nor income, so both totals read "-". The single row names
        // source > destination with 3000 rial shown as 300, and no pie caption follows.
        assertEquals("دی 1348: -/-, بانک > صندوق خانه 300", shown(r));
        menu(r, R.id.action_type);
        pick(r, "ListDialog", 0);

        // amount, high to low: one row each, no groups
        menu(r, R.id.action_sort);
        // Sorting by amount lists single transactions instead of groups: 400, then 2000, 1000 and
        // 700 rial shown as 200, 100 and 70.
        pick(r, "ListDialog", 3);
        assertTrue(shown(r).startsWith("دی 1348: 770/-, مسکن - اجاره 400, خوراک - نان و لبنیات 200, خوراک - نان و لبنیات 100, خوراک - نان و لبنیات 70 |"));

        // comparative: days of the month, a tapped bar tells its sum; days of a week; months
        menu(r, R.id.action_comparative_report);
        settle();
        assertEquals(View.VISIBLE, r.findViewById(R.id.bar_graph).getVisibility());
        // One bar per day of the 30-day month. Day 1 has 700, day 5 has 2000, and day 11 has
        // 1000+4000 = 5000 rial.
        assertEquals("700,0,0,0,2000,0,0,0,0,0,5000,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", bars(r));
        View graph = r.findViewById(R.id.bar_graph);
        // 10.5/30 of the width lands in the middle of the eleventh bar, day 11, whose 5000 rial
        // the toast gives as 500 in the global unit.
        float x = graph.getWidth() * 10.5f / 30;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            graph.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
        assertEquals("500 " + Price.getGlobalUnit(app), ShadowToast.getTextOfLatestToast());
        click(r, R.id.date);
        pick(r, "ListDialog", 0);
        // The week runs 10/6 to 10/12, so 10/11 is the sixth bar and holds all 5000 rial.
        assertEquals("0,0,0,0,0,5000,0", bars(r));
        // the week before runs across the end of Azar: 9/29 to 10/5
        click(r, R.id.previous_date);
        // Bars are 9/29, 9/30, 10/1 … 10/5: 500 on 9/30, 700 on 10/1 and 2000 on 10/5.
        assertEquals("0,500,700,0,0,0,2000", bars(r));
        click(r, R.id.date);
        pick(r, "ListDialog", 2);
        // Twelve month bars: month 9 holds its 500 and month 10 holds 7700.
        assertEquals("0,0,0,0,0,0,0,0,500,7700,0,0", bars(r));
        menu(r, R.id.action_distribution_report);
        settle();
        // The year's expenses are 770+50 = 820, still sorted by amount, so the 400 rent leads.
        assertTrue(shown(r).startsWith("1348: 820/-, مسکن - اجاره 400, خوراک - نان و لبنیات 200,"));
    }

    private ListView budgetList() throws Exception {
        // Called after each stored change; pausing and resuming the existing activity is meant to
        // make the budget tab show rows saved since the last call.
        if (main != null) main.pause().resume();
        return tab(1, BudgetListFragment.class).getListView();
    }

    // A row as shown: category, spent / planned, progress and the pie's first slice.
    private static String row(ListView list, int position, View recycled) {
        // recycled is passed as convertView, which lets a test check that a reused row redraws its
        // own pie slice and caption.
        View row = list.getAdapter().getView(position, recycled, list);
        return text(row, R.id.category) + " " + text(row, R.id.balance_amount) + " / " + text(row, R.id.total_amount) + " "
                + ((ProgressBar) row.findViewById(R.id.progress)).getProgress() + "% " + ((PieGraph) row.findViewById(R.id.pie_graph)).getSlice(0).getTitle()
                + " " + text(row, R.id.chart_text);
    }

    private ContainerActivity openBudget(ListView list) throws Exception {
        // Clicks the first budget row and builds the ContainerActivity that click started.
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        return Robolectric.buildActivity(ContainerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void budgetIsAddedOnASubcategoryShownEditedAndDeleted() throws Exception {
        // Two expenses on different categories; only the 30000 rial on category 3 should count
        // toward the budget added below.
        save(0, 1, 3, 30000, 10, 11);
        save(0, 1, 4, 5000, 10, 11);
        ListView list = budgetList();
        shadowOf(main.get()).clickMenuItem(R.id.action_add);
        ContainerActivity form = Robolectric.buildActivity(ContainerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        click(form, R.id.action);
        // An empty form is refused with the enter_amount toast and stays open.
        assertEquals(app.getString(R.string.enter_amount), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.amount)).setText("120000");
        ((EditText) form.findViewById(R.id.name)).setText("خرید روزانه");
        click(form, R.id.category);
        Account bread = new Account();
        // The category picker's result is an Account carrying just an id and a name.
        bread.setId(3);
        bread.setName("نان و لبنیات");
        receive(form, "Account", bread);
        click(form, R.id.account);
        Account all = new Account();
        // The account result carries id -1, the same source id that budget() below stores.
        all.setId(-1);
        receive(form, "Account", all);
        click(form, R.id.date_type);
        pick(form, "ListDialog", 2);
        click(form, R.id.action);
        assertTrue(form.isFinishing());

        // seeded subcategory: no colour or icon of its own; the name typed first stays
        assertEquals("خرید روزانه 3, 000 / 120, 000 2% هزینه\n2.5% هزینه\n2.5%", row(list = budgetList(), 0, null));

        ContainerActivity edit = openBudget(list);
        // An opened budget is read-only until the edit menu item is chosen.
        assertFalse(edit.findViewById(R.id.amount).isEnabled());
        menu(edit, R.id.action_edit);
        ((EditText) edit.findViewById(R.id.amount)).setText("60000");
        click(edit, R.id.action);
        // Halving the plan to 60, 000 doubles the share of the same 3, 000 spent to 5%.
        assertEquals("خرید روزانه 3, 000 / 60, 000 5% هزینه\n5.0% هزینه\n5.0%", row(list = budgetList(), 0, null));

        ContainerActivity delete = openBudget(list);
        menu(delete, R.id.action_delete);
        // Deletion waits for the yes button of MessageDialog; after it the activity finishes and
        // the list is empty.
        dialogView(delete, "MessageDialog", R.id.yes_button).performClick();
        assertTrue(delete.isFinishing());
        assertEquals(0, budgetList().getAdapter().getCount());
    }

    private static void budget(long category, long rial) {
        // Stores a type-2 budget with source -1 and the category as destination, its amount given
        // in rial.
        Budget b = new Budget();
        b.setAmount(new Price(rial, Price.rial));
        b.setSourceAccount(DataLayerTest.account(-1));
        b.setDestinationAccount(DataLayerTest.account(category));
        b.setType(2);
        new ORMBudget(RuntimeEnvironment.getApplication(), null, b).insert();
    }

    @Test
    public void recycledBudgetRowShowsItsOwnPie() throws Exception {
        save(0, 1, 3, 30000, 10, 11);
        budget(2, 100000);
        budget(20, 50000);
        ListView list = budgetList();
        View first = list.getAdapter().getView(0, null, list);
        // Row 1 is drawn into the view made for row 0 and must show its own pie: nothing spent of
        // 50000 rial (5, 000), all of it remaining.
        assertEquals("حقوق 0 / 5, 000 0% باقی‌مانده\n100.0% باقی‌مانده\n100.0%", row(list, 1, first));
        // a budget of 0 with nothing spent has no slice, and no caption
        budget(16, 0);
        list = budgetList();
        // Row 2 is the zero budget, again drawn into a reused view; its caption must come out
        // empty instead of keeping the previous row's text.
        assertEquals("", text(list.getAdapter().getView(2, first, list), R.id.chart_text));
    }

    // The file named in the "saved" message, after typing its name when asked.
    private static File saved(FragmentActivity a, String name) {
        // A null name means no InputDialog is expected. Otherwise the name is typed and confirmed
        // before the saved message is read.
        if (name != null) {
            ((EditText) dialogView(a, "InputDialog", R.id.text)).setText(name);
            dialogView(a, "InputDialog", R.id.yes_button).performClick();
        }
        String message = ((TextView) dialogView(a, "MessageDialog", R.id.message)).getText().toString();
        // The path is whatever follows the file_saved_in_path prefix in the message.
        return new File(message.substring(a.getString(R.string.file_saved_in_path).length()));
    }

    private static String[] pdfPages(File file) throws Exception {
        // In the raw PDF text, \b stops "/Type /Pages" from matching, since "s" after "Page" is no
        // word boundary. Part 0 precedes the first page and is dropped.
        String[] parts = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("/Type /Page\\b");
        return Arrays.copyOfRange(parts, 1, parts.length);
    }

    private static File export(ReportActivity r, int format, String name) {
        menu(r, R.id.action_csv);
        // format is the id of the button in ReportDialog, such as R.id.pdf or R.id.xls.
        dialogView(r, "ReportDialog", format).performClick();
        return saved(r, name);
    }

    private static long column(Sheet sheet, int column) {
        long sum = 0;
        // Starts at row 1 to skip the header; every later cell of the column must parse as a long,
        // or parseLong throws.
        for (int i = 1; i < sheet.getRows(); i++) sum += Long.parseLong(sheet.getCell(column, i).getContents());
        return sum;
    }

    @Test
    @Config(shadows = {ShadowPdfDocument.class, ShadowPdfDocument.ShadowPage.class})
    public void reportAndAllDataAreExportedAsPdfAndXlsWithTheRowsShown() throws Exception {
        // 30 expenses of one category make one group of 30 rows; with the rent, 31 rows fill one
        // page of 25 and part of a second.
        for (int i = 1; i <= 30; i++) save(0, 1, 3, 1000 * i, 10, 11);
        save(0, bank, 7, 4000, 10, 11);
        save(1, 20, 1, 90000, 10, 2);
        save(2, bank, 1, 40000, 10, 11);
        ReportActivity r = openReport();
        // Thirty expenses of 1000·i rial sum to 465000, shown as 46, 500; with the 4000 rent that
        // makes 469000, shown as 46, 900.
        assertTrue(shown(r).startsWith("دی 1348: 46, 900/-, خوراک - نان و لبنیات 46, 500 (30), مسکن - اجاره 400 |"));

        // Without the storage permission, PDF asks for it and opens its dialog once it is granted
        menu(r, R.id.action_csv);
        dialogView(r, "ReportDialog", R.id.pdf).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 100 is passed as the request code for the PDF request. The dialog opens in onResume,
        // which is called by hand here because the activity is not resumed again by itself.
        r.onRequestPermissionsResult(100, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        r.onResume();
        String[] pages = pdfPages(saved(r, "month"));
        // 31 rows at 25 a page fill one page and start a second.
        assertEquals(2, pages.length);
        String[] headers = app.getResources().getStringArray(R.array.report_headers);
        for (String page : pages) assertTrue(page.startsWith(" >>\n(" + String.join(") Tj\n(", headers) + ")"));
        // Row 31 is the rent, paid by bank, on the second page, and no row 32 exists.
        assertTrue(pages[1].contains("(31) Tj\n(1348/10/11) Tj\n(مسکن) Tj\n(اجاره) Tj\n(بانک) Tj\n(4000) Tj\n(0) Tj") && !pages[1].contains("(32) Tj"));
        assertTrue(pages[0].contains("(خوراک) Tj\n(نان و لبنیات) Tj\n(صندوق خانه) Tj\n(1000) Tj"));

        // and the spreadsheet likewise, once the grant is taken back and given again
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(r, R.id.action_csv);
        dialogView(r, "ReportDialog", R.id.xls).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 200 is passed as the request code for the spreadsheet request.
        r.onRequestPermissionsResult(200, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        r.onResume();
        Sheet sheet = Workbook.getWorkbook(saved(r, "month")).getSheet(0);
        // One header row plus 31 transactions; column 5 sums the same 469000 rial as the screen
        // total.
        assertEquals(32, sheet.getRows());
        assertEquals(469000, column(sheet, 5));
        assertEquals("بانک", sheet.getCell(4, 31).getContents());

        menu(r, R.id.action_type);
        pick(r, "ListDialog", 3);
        pages = pdfPages(export(r, R.id.pdf, "transfers"));
        assertEquals(1, pages.length);
        // With the transfer type chosen, one page holds the transfer headers and a single row of
        // 40000 from bank to صندوق خانه.
        assertTrue(pages[0].contains(String.join(") Tj\n(", app.getResources().getStringArray(R.array.transfer_report_headers))
                + ") Tj\n(1) Tj\n(1348/10/11) Tj\n(بانک) Tj\n(صندوق خانه) Tj\n(40000) Tj"));

        // Settings, database, export all data: expenses and incomes, then transfers
        ContainerActivity settings = Robolectric.buildActivity(ContainerActivity.class,
                new Intent(app, ContainerActivity.class).putExtra("Tag", "SettingsFragment")).setup().get();
        AdapterView<?> grid = (AdapterView<?>) settings.findViewById(R.id.grid);
        // Grid item 3 opens the database list, and its row 3 exports everything, with no name
        // asked for.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        pick(settings, "ListDialog", 3);
        Workbook all = Workbook.getWorkbook(saved(settings, null));
        // Sheet 0 has a header, 31 expenses and the income, so 33 rows. Expenses sum 469000 in
        // column 5 and the income 90000 in column 6; sheet 1 has the one transfer under its
        // header.
        assertEquals(33, all.getSheet(0).getRows());
        assertEquals(469000, column(all.getSheet(0), 5));
        assertEquals(90000, column(all.getSheet(0), 6));
        assertEquals("40000", all.getSheet(1).getCell(4, 1).getContents());
        assertEquals(2, all.getSheet(1).getRows());
    }
}
