/*
 * Maps Reminder objects to rows of the reminders table. selectAll builds a SELECT with an optional
 * raw WHERE clause and turns the cursor rows into Reminder objects. insert, update and delete
 * write the Reminder given to the constructor. Each operation opens and closes its own database
 * through the inherited helper unless a database was passed in; in that case it runs on that
 * database and leaves it open. Each write that affects a row calls the shared static
 * setModified(true).
 */
package ir.pritevel.khaneyema.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.model.Reminder;

import java.util.ArrayList;

public class ORMReminder extends ir.pritevel.khaneyema.database.Table{
	
	public static final String TABLE_NAME = "reminders";
	public static final String FIELD_ID = "_id", FIELD_TITLE = "title",FIELD_DESC = "desc",FIELD_DATE = "date";

	/**
	 * The reminder that insert, update and delete read; selectAll never touches it, so it may be
	 * null when the object is only used for reads.
	 */
	Reminder reminder;

	public ORMReminder(Context context, SQLiteDatabase db, Reminder reminder) {
		super(context, db);
		this.reminder = reminder;
	}
	
	@Override
	public Object select() {
		return null;
	}
	
	public ArrayList<Reminder> selectAll() {
		return selectAll(null);
	}
	
	public ArrayList<Reminder> selectAll(String condition) {
		ArrayList<Reminder> list = new ArrayList<Reminder>();
		// The condition is spliced into the SQL as given, so it must be a valid expression over
		// the reminder columns; null selects every row.
		String queryCond = (condition!=null)?" WHERE "+condition:"";
		String selectQuery =  "SELECT * FROM " + TABLE_NAME+queryCond;
		Cursor cursor = null;
		try {
			Database.setDatabaseActive(202L);
			if (!isTransaction)
				db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(selectQuery, null);
			// No rows, or a NULL in column 0 of the first row, which getObjectsFromCursor reads as
			// the id, leaves the empty list.
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getString(0) != null) {
					list = getObjectsFromCursor(cursor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// a failed query yields null rather than an empty list
			list = null;
		} finally {
			if (cursor != null)
				cursor.close();
			Database.setDatabaseNotActive(202L);
			// A database handed to the constructor belongs to the caller, so it is neither opened
			// nor closed here; only the cursor is always closed.
			if (!isTransaction)
				Database.close(db);
		}
		return list;
	}
	
	/**
	 * Expects the cursor already on its first row, since the do-while reads the current row before
	 * moving. Columns 0 to 3 are read by position as id, title, description and date, following
	 * the table's column order.
	 */
	private ArrayList<Reminder> getObjectsFromCursor(Cursor cursor) {
		ArrayList<Reminder> list = new ArrayList<Reminder>();
		do {
			Reminder reminder = new Reminder();
			reminder.id=cursor.getLong(0);
			reminder.title=cursor.getString(1);
			reminder.description=cursor.getString(2);
			PersianCalendar date = null;
			try {
				date = new PersianCalendar(cursor.getString(3), 1);
			} catch (Exception e) {}
			reminder.date=date;
			list.add(reminder);
		} while (cursor.moveToNext());
		return list;
	}
	
	public ArrayList<Reminder> selectAllActiveAlarms() {
		// A NULL or blank date fails the TRIM test, so only reminders whose date compares at or
		// after the string form of the current time are returned.
		return selectAll( "TRIM("+FIELD_DATE+") != '' AND "+FIELD_DATE+" >= " + PersianCalendar.getNow().toString());
	}

	@Override
	public long insert() {
		long id = 0L;

		ContentValues values = new ContentValues();
		values.put(FIELD_TITLE, reminder.title);
		values.put(FIELD_DESC, reminder.description);
		values.put(FIELD_DATE, reminder.date.toString());
		
		Database.setDatabaseActive(203L);
		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			// SQLiteDatabase.insert returns the new row id, or -1 on error, and an exception
			// leaves id at 0, so only a positive id counts as a write.
			id = db.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.setDatabaseNotActive(203L);
			if (!isTransaction)
				Database.close(db);
		}

		if (id>0)
			setModified(true);
		
		return id;
	}

	@Override
	public long update() {
		long count = 0L;

		String whereClause = ORMReminder.FIELD_ID + "=" + reminder.id;

		ContentValues content = new ContentValues();
		content.put(FIELD_TITLE, reminder.title);
		content.put(FIELD_DESC, reminder.description);
		content.put(FIELD_DATE, reminder.date.toString());
		
		Database.setDatabaseActive(204L);
		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			count = db.update(TABLE_NAME, content, whereClause, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.setDatabaseNotActive(204L);
			if (!isTransaction)
				Database.close(db);
		}

		if (count>0)
			setModified(true);
		
		return count;
	}

	@Override
	public long delete() {
		long count = 0L;

		String whereClause = ORMReminder.FIELD_ID + "=" + reminder.id;

		Database.setDatabaseActive(205L);
		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			count = db.delete(TABLE_NAME, whereClause, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.setDatabaseNotActive(205L);
			if (!isTransaction)
				Database.close(db);
		}
		
		if (count>0)
			setModified(true);
				
		return count;
	}
	
	public long deleteAll() {
		long count = 0L;

		// A where clause of "1" matches every row and, unlike null, makes delete return the number
		// of rows removed, which the count check below needs.
		String whereClause = "1";

		Database.setDatabaseActive(206L);
		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			count = db.delete(TABLE_NAME, whereClause, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.setDatabaseNotActive(206L);
			if (!isTransaction)
				Database.close(db);
		}
		
		if (count>0)
			setModified(true);
				
		return count;
	}

}
