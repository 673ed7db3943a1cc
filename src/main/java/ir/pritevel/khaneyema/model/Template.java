/*
 * Pairs a saved transaction with a name and a reminder schedule. The schedule uses the period
 * constants below and defaults to once, with no reminder date until one is set.
 */
package ir.pritevel.khaneyema.model;

import ir.pritevel.khaneyema.PersianCalendar;

import java.io.Serializable;

public class Template implements Serializable {
    public static final int PERIOD_ONCE         = 0;
    public static final int PERIOD_DAILY        = 1;
    public static final int PERIOD_MONTHLY      = 2;

    public long id;
    public Transaction transaction;
    public String name;
    public int reminderPeriod = PERIOD_ONCE;
    public PersianCalendar reminderDate;

    public Template(Transaction trans) {
        this.transaction = trans;
    }
}
