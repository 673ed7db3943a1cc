/*
 * A plain record for one message, with its id and a time value.
 */
package ir.pritevel.khaneyema.model;

public class Notification {

    public long id;
    public String message;
    public long time;
}
