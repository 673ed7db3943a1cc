/*
 * Carries the state of one report screen. The embedded `transaction` is used as the query: it
 * holds the transaction type, the date range in `date`/`date2`, and the sort type. The date
 * methods set that range to the current day, week, month or year, or to a custom range, and step
 * it forward or back by the same period. `setTransactions` takes the loaded rows and, unless they
 * are sorted by amount or are transfers, merges the rows that share a category into one summed
 * row. It keeps the merged originals in `subTransactions` at the same index. The totals start at
 * zero in `Price.theUnit`.
 */
package ir.pritevel.khaneyema.model;

import android.content.Context;

import ir.pritevel.khaneyema.DateType;
import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.Price;
import ir.pritevel.khaneyema.R;

import java.io.Serializable;
import java.util.ArrayList;

public class Report implements Serializable {
    /**
     * Used as a filter rather than a real record: its type and sort type steer `setTransactions`,
     * and its `date`/`date2` hold the report range.
     */
    public Transaction transaction;

    public boolean isLoading;
    public boolean showChart;

    public ArrayList<Transaction> transactions;
    public Price balance;
    public Price expenses;
    public Price incomes;

    // transactions and subTransactions arrays have the same size
    public ArrayList<ArrayList<Transaction>> subTransactions;
    public ArrayList<Price> prices;
    public ArrayList<Long> bankAccIds;
    public ArrayList<Long> categoryAccIds;
    public int chartType;

    // the type of date period: day, week, month, year or custom range
    public int datePeriodType;

    /**
     * Only sets the transaction type. `datePeriodType` keeps its default of zero, and `date2`
     * stays unset until a `setDatePeriod` overload is called.
     */
    public Report(int type) {
        showChart = true;
        balance = new Price(0, Price.theUnit);
        expenses = new Price(0, Price.theUnit);
        incomes  = new Price(0, Price.theUnit);

        this.transaction = new Transaction(type);
    }


    public Report(int type, int datePeriod) {
        showChart = true;
        balance = new Price(0, Price.theUnit);
        expenses = new Price(0, Price.theUnit);
        incomes  = new Price(0, Price.theUnit);

        this.transaction = new Transaction(type);
        setDatePeriod(datePeriod);
    }




    // this function makes the transaction start date and end date
    // based on the current date and the period type (like day)
    public void setDatePeriod(int periodType) {
        // The period kind is recorded even when it matches no branch below. For `CUSTOM` or an
        // unknown kind, the stored dates stay as they were. For `DAY`, one `PersianCalendar`
        // object is stored as both start and end.
        datePeriodType = periodType;
        PersianCalendar pc = PersianCalendar.getNow();

        if (periodType == DateType.DAY) {
            transaction.setDate(pc);
            transaction.setDate2(pc);
        }
        else if (periodType == DateType.WEEK) {
            transaction.setDate(pc.getBeginningOfCurrentWeek());
            transaction.setDate2(pc.getEndOfCurrentWeek());
        }
        else if (periodType == DateType.MONTH) {
            transaction.setDate(pc.getBeginningOfCurrentMonth());
            transaction.setDate2(pc.getEndOfCurrentMonth());
        }
        else if (periodType == DateType.YEAR) {
            transaction.setDate(pc.getBeginningOfCurrentYear());
            transaction.setDate2(pc.getEndOfCurrentYear());
        }
    }

    public void setDatePeriod(PersianCalendar dateFrom, PersianCalendar dateTo) {
        // Marks the range as custom, so `gotoNextDate` and `gotoPreviousDate` leave it unchanged.
        datePeriodType = DateType.CUSTOM;
        transaction.setDate(dateFrom);
        transaction.setDate2(dateTo);
    }

    /**
     * Steps from the current start date, not the end date. Month and year are moved by one and
     * then snapped to their first and last days, and `getNextWeek` returns the new start at index
     * 0 and the end at index 1. Nothing happens for `CUSTOM`.
     */
    public void gotoNextDate() {
        PersianCalendar pc = transaction.getDate();
        if (datePeriodType == DateType.DAY) {
            pc = pc.getNextDay();
            transaction.setDate(pc);
            transaction.setDate2(pc);
        }
        else if (datePeriodType == DateType.WEEK) {
            PersianCalendar pcs[] = pc.getNextWeek();
            transaction.setDate(pcs[0]);
            transaction.setDate2(pcs[1]);
        }
        else if (datePeriodType == DateType.MONTH) {
            pc = pc.getNextMonth();
            transaction.setDate(pc.getBeginningOfCurrentMonth());
            transaction.setDate2(pc.getEndOfCurrentMonth());
        }
        else if (datePeriodType == DateType.YEAR) {
            pc = pc.getNextYear();
            transaction.setDate(pc.getBeginningOfCurrentYear());
            transaction.setDate2(pc.getEndOfCurrentYear());
        }
    }
    /**
     * Mirrors `gotoNextDate` in the backward direction, with the same snapping, and it too leaves
     * a custom range unchanged.
     */
    public void gotoPreviousDate() {
        PersianCalendar pc = transaction.getDate();
        if (datePeriodType == DateType.DAY) {
            pc = pc.getPreviousDay();
            transaction.setDate(pc);
            transaction.setDate2(pc);
        } else if (datePeriodType == DateType.WEEK) {
            PersianCalendar pcs[] = pc.getPreviousWeek();
            transaction.setDate(pcs[0]);
            transaction.setDate2(pcs[1]);
        } else if (datePeriodType == DateType.MONTH) {
            pc = pc.getPreviousMonth();
            transaction.setDate(pc.getBeginningOfCurrentMonth());
            transaction.setDate2(pc.getEndOfCurrentMonth());
        } else if (datePeriodType == DateType.YEAR) {
            pc = pc.getPreviousYear();
            transaction.setDate(pc.getBeginningOfCurrentYear());
            transaction.setDate2(pc.getEndOfCurrentYear());
        }
    }

    /**
     * Returns null for a period kind that matches no branch. Week and custom ranges use the same
     * "from … until …" text, while day, month and year are built from the start date alone.
     */
    public String getDateTitle(Context ctx, int periodType) {
        String title = null;
        PersianCalendar dateFrom = transaction.getDate();
        if (periodType == DateType.DAY)
            title = dateFrom.toLongString(ctx);
        else if (periodType == DateType.WEEK) {
            PersianCalendar dateTo = transaction.getDate2();
            title = ctx.getString(R.string.from) + dateFrom.toShortString() + " " + ctx.getString(R.string.until) + " " + dateTo.toShortString();
        }
        else if (periodType == DateType.MONTH) {
            title = dateFrom.getMonthName(ctx) + " " + String.valueOf(dateFrom.getYear());
        }
        else if (periodType == DateType.YEAR)
            title = String.valueOf(dateFrom.getYear());
        else if (periodType == DateType.CUSTOM) {
            PersianCalendar dateTo = transaction.getDate2();
            title = ctx.getString(R.string.from) + dateFrom.toShortString() + " " + ctx.getString(R.string.until) + " " + dateTo.toShortString();
        }

        return title;
    }
    public String getDateTitle(Context ctx) {
        return getDateTitle(ctx, datePeriodType);
    }

    public void setTransactions(ArrayList<Transaction> transactions) {
        // Returns null for a period kind that matches no branch. Week and custom ranges use the
        // same "from … until …" text, while day, month and year are built from the start date
        // alone.
        int size = transactions.size();
        this.transactions = new ArrayList<Transaction>();
        this.subTransactions = new ArrayList<ArrayList<Transaction>>();

        // Amount-sorted lists and transfer reports are kept as given, and each row gets an empty
        // sub-list so that both lists stay index-aligned.
        if (transaction.getSortType() != Transaction.SORT_AMOUNT) {
            if (transaction.getType() == Transaction.TYPE_TRANSFER) {
                this.transactions = transactions;
                for (int i = 0; i < size; i++) {
                    this.subTransactions.add(new ArrayList<Transaction>());
                }
            }
            else {
                // the below algorithm compress more than one transaction under same category/bank
                for (int i = 0; i < size; i++) {
                    // Rows already merged into an earlier row were replaced by id -1 markers, so
                    // they are skipped in both loops. A row stored with id -1 would be skipped the
                    // same way.
                    if (transactions.get(i).getId() == -1) // this transaction was annotated
                        continue;

                    ArrayList<Transaction> subTrans = new ArrayList<Transaction>();
                    // Groups by the category id of each row, which comes from each row's own type
                    // and not from the report's type. Example: categories A, B, A with amounts 10,
                    // 5, 20 give rows [A 30, B 5] and sub-lists [[first A, second A], []].
                    long id = transactions.get(i).getCategory().getId();
                    boolean foundMore = false;
                    for (int j = 0; j < size; j++) {
                        if (i == j)
                            continue;
                        if (transactions.get(j).getId() == -1) // this transaction was annotated
                            continue;
                        if (transactions.get(j).getCategory().getId() == id) {
                            foundMore = true;
                            // The current row is added only once, just before its first match, so
                            // a row with no matches keeps an empty sub-list.
                            if (subTrans.size() == 0)
                                subTrans.add(transactions.get(i));
                            subTrans.add(transactions.get(j));

                            // annotate
                            Transaction trans = new Transaction();
                            // Writes the id -1 marker into the caller's list, so that list is
                            // changed in place.
                            trans.setId(-1);
                            transactions.set(j, trans);
                        }
                    }

                    // sum of amounts if added
                    if (foundMore) {
                        // The sum starts at zero in `Price.rial`, not in `Price.theUnit`, and each
                        // amount is added through `Price.add`.
                        Price sum = new Price(0, Price.rial);
                        int subSize = subTrans.size();
                        for (int j = 0; j < subSize; j++) {
                            sum = sum.add(subTrans.get(j).getAmount());
                        }

                        Transaction trans = new Transaction();
                        // The type is set before the bank and category because those setters
                        // choose the source or destination slot from the type. The summed row
                        // keeps no id, dates or description.
                        trans.setType(subTrans.get(0).getType());
                        trans.setAmount(sum);
                        trans.setBank(subTrans.get(0).getBank());
                        trans.setCategory(subTrans.get(0).getCategory());
                        trans.destAccountParentName = subTrans.get(0).destAccountParentName;
                        transactions.set(i, trans);
                    }

                    // Unmerged rows are added as they were passed in, while merged rows are added
                    // as the new summed row.
                    this.transactions.add(transactions.get(i));
                    this.subTransactions.add(subTrans);
                }
            }
        }
        else {
            // Same as the transfer case: the caller's list is used directly, and each row is
            // paired with an empty sub-list.
            this.transactions = transactions;
            for (int i = 0; i < size; i++) {
                this.subTransactions.add(new ArrayList<Transaction>());
            }
        }
    }
}
