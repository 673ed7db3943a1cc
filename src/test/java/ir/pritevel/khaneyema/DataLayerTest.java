/*
 * Robolectric tests of the storage and date layers beneath the screens: a new database's tables
 * and seeded rows, the upgrade from a version-1 layout, stored transactions summed into totals and
 * balances, Price's parsing and formatting of rial and toman amounts, and Persian–Gregorian date
 * conversion and stepping. Each test starts from setUp, which drops the cached Database instance
 * and resets the static price unit, so state from one test does not reach the next. The helpers
 * rows and schema flatten query results into strings, so a whole table or layout can be checked
 * with one assertEquals.
 */
package ir.pritevel.khaneyema;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import ir.pritevel.khaneyema.database.Database;
import ir.pritevel.khaneyema.database.ORMAccount;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Clears the instance that Database.getInstance hands out, so the next call opens a
        // database for this test's application instead of reusing one left by an earlier test.
        Database.mInstance = null;
        // theUnit is static, and priceReadsAndPrintsRialAndToman leaves it at toman; without this
        // reset that unit would carry into later tests.
        Price.theUnit = Price.rial;
    }

    /**
     * Reads every row of a query as one string with its columns joined by "|", e.g. "1|name|2|0".
     * A NULL column appears as "null", and an empty result gives an empty list.
     */
    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> out = new ArrayList<>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++)
                row.append(i > 0 ? "|" : "").append(c.getString(i));
            out.add(row.toString());
        }
        c.close();
        return out;
    }

    /**
     * Describes each user table as its name followed by its columns' names and types in name
     * order, one table per line, e.g. "accounts[_id|INTEGER, color|TEXT, ...]". Android's metadata
     * table and sqlite_sequence are skipped, so two databases can be compared as plain strings.
     */
    private static String schema(SQLiteDatabase db) {
        StringBuilder out = new StringBuilder();
        for (String table : rows(db, "SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata','sqlite_sequence') ORDER BY name"))
            out.append(table).append(rows(db, "SELECT name, type FROM pragma_table_info('" + table + "') ORDER BY name")).append('\n');
        return out.toString();
    }

    @Test
    public void newDatabaseHoldsTablesFundAndSeededCategories() {
        SQLiteDatabase db = Database.getInstance(ctx).getReadableDatabase();
        assertEquals(6, rows(db, "SELECT name FROM sqlite_master WHERE type='table' AND name IN ('accounts','transactions','budgets','notifs','templates','reminders')").size());
        // Account 1 is the fund: account type 2, with no parent.
        assertEquals("1|" + ctx.getString(R.string.account_khaneyema) + "|2|0",
                rows(db, "SELECT _id, name, type, pid FROM accounts WHERE _id=1").get(0));
        String[] expense = ctx.getResources().getStringArray(R.array.expense_cats);
        String[] income = ctx.getResources().getStringArray(R.array.income_cats);
        // Each array entry is name-parent, plus icon and colour for a top-level category; the rows
        // from _id 2 on follow the expense entries first and then the income ones, in order.
        List<String> cats = rows(db, "SELECT name, type, pid, icon, color FROM accounts WHERE _id>1 ORDER BY _id");
        assertEquals(expense.length + income.length, cats.size());
        for (int i = 0; i < cats.size(); i++) {
            boolean isExpense = i < expense.length;
            String[] item = (isExpense ? expense[i] : income[i - expense.length]).split("-");
            String[] row = cats.get(i).split("\\|");
            assertEquals(item[0], row[0]);
            assertEquals(isExpense ? "0" : "1", row[1]);
            assertEquals(item[1], row[2]);
            if (item.length == 4) {
                assertEquals(item[2], row[3]);
                assertEquals(item[3], row[4]);
            } else {
                // a subcategory's parent is a top-level category of the same type
                assertEquals(row[1] + "|0", rows(db, "SELECT type, pid FROM accounts WHERE _id=" + row[2]).get(0));
            }
        }
        // A new database makes the fund the default account.
        assertEquals(1, SettingHelper.getLong(ctx, SettingHelper.DEAFULT_BANK_ACCOUNT_ID, 0));
    }

    @Test
    public void versionOneDatabaseUpgradesToTheNewSchema() {
        // The layout a fresh install creates, kept as the target the upgrade must reach.
        String fresh = schema(Database.getInstance(ctx).getReadableDatabase());
        Database.mInstance.close();
        ctx.deleteDatabase(Database.DATABASE_NAME);

        // Builds by hand a version-1 file holding only accounts and transactions, so opening it
        // through Database must run the upgrade to the current version.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(Database.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, name TEXT, type INTEGER, pid INTEGER, color TEXT, icon TEXT)");
        old.execSQL("CREATE TABLE transactions (_id INTEGER PRIMARY KEY, amt INTEGER, sacc INTEGER, dacc INTEGER, type INTEGER, date INTEGER, desc TEXT)");
        old.setVersion(1);
        old.close();
        // The old instance was closed above; clearing it makes getInstance open the rewritten
        // file.
        Database.mInstance = null;

        assertEquals(fresh, schema(Database.getInstance(ctx).getReadableDatabase()));
    }

    /**
     * An Account carrying only an id, for calls that look accounts up by id.
     */
    static Account account(long id) {
        Account acc = new Account();
        acc.setId(id);
        return acc;
    }

    /**
     * Inserts one transaction of the given type and rial amount between two account ids, dated
     * 1403/5/10, and returns what insert gives back.
     */
    private long save(int type, long source, long dest, long rial) throws Exception {
        Transaction t = new Transaction(type);
        t.setAmount(new Price(rial, Price.rial));
        t.setSourceAccount(account(source));
        t.setDestinationAccount(account(dest));
        t.setDate(new PersianCalendar(1403, 5, 10, PersianCalendar.PERSIAN_DATE));
        return new ORMTransaction(ctx, null, t).insert();
    }

    @Test
    public void expenseCountsInTotalAndBalanceAndTransferMovesBalance() throws Exception {
        Account bank = new Account();
        bank.setName("بانک");
        bank.setType(2);
        long bankId = new ORMAccount(ctx, null, bank).insert();

        // An expense of 25000 from the fund to category 3, an income of 90000 from category 20
        // into the bank, and a transfer of 40000 from the bank to the fund.
        save(Transaction.TYPE_EXPENSE, 1, 3, 25000);
        save(Transaction.TYPE_INCOME, 20, bankId, 90000);
        save(Transaction.TYPE_TRANSFER, bankId, 1, 40000);

        Transaction expenses = new Transaction(Transaction.TYPE_EXPENSE);
        expenses.setSourceAccount(account(1));
        ORMTransaction expenseOrm = new ORMTransaction(ctx, null, expenses);
        assertEquals(25000, expenseOrm.getTotal().getRial());
        // a week's daily sums, then the total again from the same object
        expenses.setDate(new PersianCalendar(1403, 5, 10, PersianCalendar.PERSIAN_DATE));
        assertEquals(25000, expenseOrm.getPrices(1).get(0).getRial());
        assertEquals(25000, expenseOrm.getTotal().getRial());
        ORMTransaction orm = new ORMTransaction(ctx, null, new Transaction());
        // Fund: +40000 transferred in, -25000 spent = 15000. Bank: +90000 income, -40000
        // transferred out = 50000.
        assertEquals(40000 - 25000, orm.getBalance(account(1)).getRial());
        assertEquals(90000 - 40000, orm.getBalance(account(bankId)).getRial());
        // The transfer nets out across the two accounts, leaving 90000 income minus 25000 expense.
        assertEquals(90000 - 25000, orm.getTotalBalance().getRial());

        // a query that fails reads as no account
        SQLiteDatabase closed = Database.getInstance(ctx).getReadableDatabase();
        closed.close();
        assertNull(new ORMAccount(ctx, closed, account(bankId)).select());
    }

    @Test
    public void priceReadsAndPrintsRialAndToman() {
        Price price = new Price(0L, Price.toman);
        // In toman, the part after "/" is the fraction, and a toman is ten rials: 1234567/5 toman
        // is 12345675 rials.
        price.setAmount("1234567/5");
        assertEquals(12345675, price.getRial());
        // The output groups thousands with ", " and keeps the toman fraction after "/".
        assertEquals("1, 234, 567/5", price.getAmount());
        assertEquals("تومان", price.getUnit(ctx));

        Price rial = new Price(0L, Price.rial);
        // Rials take no fraction: "/9" is dropped, leaving 12345.
        rial.setAmount("12345/9", Price.rial);
        assertEquals(12345, rial.getRial());
        assertEquals("12, 345", rial.getAmount());
        assertEquals("-1, 000", new Price(-1000L, Price.rial).getAmount());

        // a product stays in rials, whatever the global unit
        assertEquals(123456789012L, new Price(123456789012L, Price.rial).multiply(1f).getRial());
        Price.theUnit = Price.toman;
        assertEquals(1500, new Price(1000L, Price.rial).multiply(1.5f).getRial());
    }

    /**
     * Builds a PersianCalendar from a Gregorian date. Time counts months from 0, hence month - 1,
     * and normalize fills in derived fields such as the weekday before the conversion.
     */
    private static PersianCalendar fromGregorian(int year, int month, int day) {
        Time t = new Time();
        t.set(day, month - 1, year);
        t.normalize(true);
        return new PersianCalendar(t);
    }

    @Test
    public void persianCalendarConvertsKnownGregorianDates() throws Exception {
        // 2024-03-20 is the first day of 1403, so the day before is the 29th of the twelfth month
        // of 1402.
        assertEquals("14030101", fromGregorian(2024, 3, 20).toString());
        assertEquals("14021229", fromGregorian(2024, 3, 19).toString());
        PersianCalendar dey = fromGregorian(2026, 12, 22);
        assertEquals("14051001", dey.toString());
        // Rebuilding the date from its yyyymmdd string must give the same weekday as the date
        // converted from Gregorian.
        assertEquals(dey.getDayOfWeek(), new PersianCalendar(dey.toString(), PersianCalendar.PERSIAN_DATE).getDayOfWeek());
        // Month 9 has 30 days, so five steps back from 1405/10/01 go through 09/30 down to 09/26.
        assertEquals("14050926", new PersianCalendar("14051001", PersianCalendar.PERSIAN_DATE).getPreviousDay().getPreviousDay()
                .getPreviousDay().getPreviousDay().getPreviousDay().toString());
    }

    /**
     * Counts the days between two Gregorian dates through their Persian forms, so the result can
     * be checked against ChronoUnit.
     */
    private static int dayDiff(LocalDate from, LocalDate to) {
        return PersianCalendarUtils.dayDiff(fromGregorian(from.getYear(), from.getMonthValue(), from.getDayOfMonth()),
                fromGregorian(to.getYear(), to.getMonthValue(), to.getDayOfMonth()));
    }

    @Test
    public void persianCalendarStepsAndCountsDays() throws Exception {
        // 1405 and 1406 are common years of 365 days
        assertEquals("14050101", fromGregorian(2026, 3, 21).toString());
        assertEquals("14060101", fromGregorian(2027, 3, 21).toString());
        // Each of these new years falls 365 days after the one before: 2026-03-21 to 2027-03-21,
        // then 2027-03-21 to 2028-03-20, which crosses February 29, 2028.
        assertEquals("14070101", fromGregorian(2028, 3, 20).toString());
        PersianCalendar day = new PersianCalendar(1405, 5, 10, PersianCalendar.PERSIAN_DATE);
        // The first six months have 31 days. From 1405/5/10, adding 21 reaches 5/31 and 4 more
        // reach 6/04; adding 52 reaches 6/31.
        assertEquals("14050604", day.AddDays(25).toString());
        assertEquals("14050631", day.AddDays(52).toString());
        // Months 10 and 11 have 30 days: from the 10th, adding 20 reaches the 30th, and 5 more
        // reach the 5th of the next month.
        assertEquals("14051105", new PersianCalendar(1405, 10, 10, PersianCalendar.PERSIAN_DATE).AddDays(25).toString());
        assertEquals("14051205", new PersianCalendar(1405, 11, 10, PersianCalendar.PERSIAN_DATE).AddDays(25).toString());

        PersianCalendar farvardin = new PersianCalendar(1406, 1, 30, PersianCalendar.PERSIAN_DATE);
        // The month before Farvardin 30 is the twelfth month of 1405; the day is clamped to its
        // last day, 29, since 1405 is a common year.
        assertEquals("14051229", farvardin.getPreviousMonth().toString());
        farvardin.subtractMonth();
        assertEquals("14061229", farvardin.toString());

        LocalDate esfand = LocalDate.of(2027, 3, 1);
        // 2027-03-01 to 2027-04-05 crosses the new year and is 35 days; the second pair spans
        // seven years.
        assertEquals(ChronoUnit.DAYS.between(esfand, LocalDate.of(2027, 4, 5)), dayDiff(esfand, LocalDate.of(2027, 4, 5)));
        LocalDate ordibehesht = LocalDate.of(2027, 5, 1);
        assertEquals(ChronoUnit.DAYS.between(ordibehesht, LocalDate.of(2034, 6, 1)), dayDiff(ordibehesht, LocalDate.of(2034, 6, 1)));
    }
}
