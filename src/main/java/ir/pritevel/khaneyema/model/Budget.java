/*
 * Holds one budget: a planned amount, the balance counted against it, the accounts it links, and a
 * period kind with an optional from/to range. The remaining amount and the spent and remaining
 * percentages are all derived from `amount` and `balance`, so both must be set before those
 * getters are called. Because `setType` wipes the range, set the type first and the dates after
 * it.
 */
package ir.pritevel.khaneyema.model;

import ir.pritevel.khaneyema.DateType;
import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.Price;

import java.io.Serializable;

public class Budget implements Serializable {


    private long id;
    private String name;
    private Price amount;
    private Account destinationAccount;
    private Account sourceAccount;
    /**
     * New budgets start with the day period kind, and both range dates stay null until set.
     */
    private int type = DateType.DAY;
    private PersianCalendar dateFrom;
    private PersianCalendar dateTo;
    private Price balance;

    public Account getSourceAccount() {
        return sourceAccount;
    }

    public void setSourceAccount(Account sourceAccount) {
        this.sourceAccount = sourceAccount;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Price getAmount() {
        return amount;
    }

    public void setAmount(Price amount) {
        this.amount = amount;
    }

    public Account getDestinationAccount() {
        return destinationAccount;
    }

    public void setDestinationAccount(Account destinationAccount) {
        this.destinationAccount = destinationAccount;
    }



    // changing the type clears the date range
    public int getType() {
        return type;
    }

    /**
     * Call this before `setDateFrom` and `setDateTo`, because any dates set earlier are lost here,
     * even when the type does not change.
     */
    public void setType(int type) {
        this.type = type;
        dateFrom = null;
        dateTo = null;
    }

    public PersianCalendar getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(PersianCalendar dateFrom) {
        this.dateFrom = dateFrom;
    }

    public PersianCalendar getDateTo() {
        return dateTo;
    }

    public void setDateTo(PersianCalendar dateTo) {
        this.dateTo = dateTo;
    }

    public Price getBalance() {
        return balance;
    }

    public void setBalance(Price balance) {
        this.balance = balance;
    }

    public Price getRemainingBalance() {
        return amount.subtract(balance);
    }

    // Percentage of balance spent as a float (e.g., 50.0)
    public float getSpentPercent() {
        // The cast binds before the `* 100`, so the multiplication is done in float rather than on
        // the integer rial value. For example, a balance of 50 rial against an amount of 200 gives
        // 25.0. A zero amount gives Infinity, or NaN when the balance is also zero.
        return ((float) balance.getRial() * 100) / (float) amount.getRial();
    }

    // Percentage of amount remaining as a float (e.g., 50.0)
    public float getRemainingPercent() {
    // This equals 100 minus `getSpentPercent()`. For example, an amount of 200 and a balance of 50
    // leave 150, which gives 75.0.
    return ((float) amount.subtract(balance).getRial()* 100) / (float) amount.getRial();
    }

}
