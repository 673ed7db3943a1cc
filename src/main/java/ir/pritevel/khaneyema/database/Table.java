/*
 * Base for the table mappers: each instance holds either a caller-supplied database or the shared
 * Database helper. All tables share one static bit set that records which tables changed.
 */
package ir.pritevel.khaneyema.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class Table {

	SQLiteDatabase db;
	Database dbHelper;
	/**
	 * True when a database was passed in; subclasses then use it without opening or closing it.
	 */
	boolean isTransaction;
	private static short modified;

	public Table(Context context, SQLiteDatabase db) {
		super();
		if (db == null) {
			dbHelper = Database.getInstance(context);
			isTransaction = false;
		} else {
			this.db = db;
			isTransaction = true;
		}
	}
	
	public abstract Object select();
	public abstract long insert();
	public abstract long update();
	public abstract long delete();

	
	public static boolean getModified(int tableNum) {
		// The flag for a table is bit tableNum-1 of the short, so tableNum runs from 1 to 16; for
		// example, tableNum 3 gives mask 4.
		int mask = 1 << (tableNum-1);
		return (modified & mask) == mask;
	}
	
	public static void setModified(int tableNum, boolean value) {
		int mask = 1 << (tableNum-1);
		if (value)
			modified |= mask;
		else
			modified &= ~mask;
	}
	
	/**
	 * Sets or clears all 16 bits at once, and because the field is static on Table, each
	 * subclass's call changes the same field.
	 */
	public static void setModified(boolean value) {
		modified =  value ? (short)0xffff : (short)0;
	}
	
	public static void setModifiedAll(boolean value) {
		ORMAccount.setModified(value);
		ORMTransaction.setModified(value);
		ORMBudget.setModified(value);
		ORMTemplate.setModified(value);
		ORMNotification.setModified(value);
		ORMReminder.setModified(value);
	}
}
