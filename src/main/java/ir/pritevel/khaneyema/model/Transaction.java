/*
 * Models one money movement between a source account and a destination account, with an amount,
 * type and description. It also serves as a report query, through the second date, the sort type
 * and the ascending flag. For expenses and incomes, `getBank`/`getCategory` and their setters map
 * onto the source and destination slots by type. For transfers, those accessors return null and
 * the setters do nothing, so transfers must use the plain account accessors. The date period
 * helpers fill `date`/`date2` from the current date.
 */
package ir.pritevel.khaneyema.model;

import android.text.TextUtils;

import ir.pritevel.khaneyema.DateType;
import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.Price;

import java.io.Serializable;

public class Transaction implements Serializable {
    public static final int TYPE_EXPENSE    = 0;
    public static final int TYPE_INCOME     = 1;
    public static final int TYPE_TRANSFER   = 2;
    public static final int TYPE_ALL        = -1;

    public static final int SORT_ID         = 0;
    public static final int SORT_CATEGORY   = 1;
    public static final int SORT_MAIN_CATEGORY = 2;
    public static final int SORT_DATE       = 3;
    public static final int SORT_AMOUNT     = 4;

    private long id;
    private PersianCalendar date;
    private PersianCalendar date2;
    private Price amount;
    private int type; // TYPE_EXPENSE, TYPE_INCOME or TYPE_TRANSFER
    private Account sourceAccount;
    private Account destinationAccount;
    private String description;
    /**
     * Defaults to date order, and `isASC` defaults to false.
     */
    private int sortType = SORT_DATE;
    private boolean isASC;
    private String percent;
    /**
     * When non-empty, it is put before the category name in `getTransactionName`, and merged rows
     * in `Report` keep it.
     */
    public String destAccountParentName;


    /**
     * Leaves the type at 0, which is `TYPE_EXPENSE`, the id at 0 and both dates null.
     */
    public Transaction() {
    }

    /**
     * Starts with the start date set to now, while `date2` stays null.
     */
    public Transaction(int type) {
        this.type = type;
        this.id = 0;

        date = PersianCalendar.getNow();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Price getAmount() {
        return amount;
    }

    public void setAmount(Price amount) {
        this.amount = amount;
    }

    public Account getSourceAccount() {
        return sourceAccount;
    }

    public void setSourceAccount(Account sourceAccount) {
        this.sourceAccount = sourceAccount;
    }

    public Account getDestinationAccount() {
        return destinationAccount;
    }

    public void setDestinationAccount(Account destinationAccount) {
        this.destinationAccount = destinationAccount;
    }

    public PersianCalendar getDate() {
        return date;
    }

    public void setDate(PersianCalendar date) {
        this.date = date;
    }

    public PersianCalendar getDate2() {
        return date2;
    }

    public void setDate2(PersianCalendar date) {
        this.date2 = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public boolean isASC() {
        return isASC;
    }

    public void setASC(boolean isASC) {
        this.isASC = isASC;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    // for converting Transaction to Account, transaction only can have one account
    // based on it's type
    public void setCategory(Account category) {
        // An expense pays into its category, so the category goes in the destination slot, while
        // an income draws from it through the source slot. For any other type nothing is stored.
        if (type == TYPE_EXPENSE)
            setDestinationAccount(category);
        else if (type == TYPE_INCOME)
            setSourceAccount(category);
    }

    // for converting Transaction to Account, transaction only can have one account
    // based on it's type
    public void setBank(Account bank) {
        // The bank is the source of an expense and the destination of an income, the opposite of
        // `setCategory`.
        if (type == TYPE_EXPENSE)
            setSourceAccount(bank);
        else if (type == TYPE_INCOME)
            setDestinationAccount(bank);
    }

    // the category is the destination of an expense and the source of an income
    public Account getCategory() {
        // Returns null for transfers and `TYPE_ALL`.
        if (type == TYPE_EXPENSE)
            return getDestinationAccount();
        else if (type == TYPE_INCOME)
            return getSourceAccount();

        return null;
    }

    // for converting Transaction to Account, transaction only can has one account
    // based on it's type
    public Account getBank() {
        // Returns null for any type other than expense or income.
        if (type == TYPE_EXPENSE)
            return getSourceAccount();
        else if (type == TYPE_INCOME)
            return getDestinationAccount();

        return null;
    }


    // this function makes the transaction date from
    // current date and the period type (like day)
    public void setDatePeriod(int datePeriodType) {
        // Unlike `Report.setDatePeriod`, this does not record which period kind was used, and for
        // `CUSTOM` or an unknown kind the dates stay as they were.
        PersianCalendar pc = PersianCalendar.getNow();

        if (datePeriodType == DateType.DAY) {
            setDate(pc);
            setDate2(pc);
        }
        else if (datePeriodType == DateType.WEEK) {
            setDate(pc.getBeginningOfCurrentWeek());
            setDate2(pc.getEndOfCurrentWeek());
        }
        else if (datePeriodType == DateType.MONTH) {
            setDate(pc.getBeginningOfCurrentMonth());
            setDate2(pc.getEndOfCurrentMonth());
        }
        else if (datePeriodType == DateType.YEAR) {
            setDate(pc.getBeginningOfCurrentYear());
            setDate2(pc.getEndOfCurrentYear());
        }
    }

    public void setDatePeriod(PersianCalendar date1, PersianCalendar date2) {
        setDate(date1);
        setDate2(date2);
    }

    /**
     * A transfer shows "source > destination". Any other type shows the category name, prefixed
     * with "parent - " when `destAccountParentName` is neither null nor empty, since
     * `TextUtils.isEmpty` covers both cases.
     */
    public String getTransactionName() {
        if (getType() == Transaction.TYPE_TRANSFER)
            return getSourceAccount().getName() + " > " + getDestinationAccount().getName();
        else if (TextUtils.isEmpty(destAccountParentName))
            return getCategory().getName();
        else
            return destAccountParentName + " - " + getCategory().getName();
    }
}
