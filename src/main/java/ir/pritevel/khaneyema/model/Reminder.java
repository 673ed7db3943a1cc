/*
 * A serializable record for one reminder: its date, a period code, a title and a description.
 */
package ir.pritevel.khaneyema.model;

import ir.pritevel.khaneyema.PersianCalendar;

import java.io.Serializable;

public class Reminder implements Serializable {

    public long id;

    public PersianCalendar date;
    public int datePeriod;
    public String title;
    public String description;
}
