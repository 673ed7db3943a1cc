/*
 * Stores templates, which are saved transactions with an optional reminder date and period, in the
 * templates table. selectAll left-joins the accounts table three times: for the source account,
 * the destination account and that destination's parent. It keeps only rows whose type matches the
 * constructor's template transaction and rebuilds Template objects by column position. insert,
 * update and delete write the constructor's template and its transaction. Each operation opens and
 * closes its own database unless one was passed in, and a write that affects a row sets the shared
 * modified flags.
 */
package ir.pritevel.khaneyema.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.Price;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Template;
import ir.pritevel.khaneyema.model.Transaction;

import java.util.ArrayList;

public class ORMTemplate extends ir.pritevel.khaneyema.database.Table{
	
	public static final String TABLE_NAME = "templates";
	public static final String FIELD_ID = "_id";
	public static final String FIELD_REMINDER_DATE = "remdate",FIELD_REMINDER_DATE_PERIOD = "remperiod";

	/**
	 * Taken from the template in the constructor; stays null when the template is null.
	 */
	Transaction transaction;
	Template template;
	
	public ORMTemplate(Context context, SQLiteDatabase db, Template template) {
		super(context, db);
		this.template = template;
		if(template != null)
			this.transaction = template.transaction;
	}
	
	@Override
	public Object select() {
		return null;
	}
	
	public ArrayList<Template> selectAll() {
		return selectAll(null);
	}
	
	public ArrayList<Template> selectAll(String condition) {
		ArrayList<Template> list = new ArrayList<Template>();

		// The column order here fixes the indexes getObjectsFromCursor reads: 0 _id, 1 amt, 2
		// sacc, 3 to 5 source name, color and icon, 6 dacc, 7 to 9 destination name, color and
		// icon, 10 type, 11 date, 12 desc, 13 remdate, 14 remperiod, 15 and 16 destination type
		// and pid, 17 the parent's name. Adding or moving a column shifts every later index.
		StringBuilder selectQuery = new StringBuilder();
		selectQuery.append("SELECT ");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append("_id");
		selectQuery.append(",");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append("amt");
		selectQuery.append(",");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append("sacc");
		selectQuery.append(",");
		selectQuery.append("acc");
		selectQuery.append(".");
		selectQuery.append("name");
		selectQuery.append(",");
		selectQuery.append("acc");
		selectQuery.append(".");
		selectQuery.append("color");
		selectQuery.append(",");
		selectQuery.append("acc");
		selectQuery.append(".");
		selectQuery.append("icon");
		selectQuery.append(",");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append("dacc");
		selectQuery.append(",");
		selectQuery.append("destacc");
		selectQuery.append(".");
		selectQuery.append("name");
		selectQuery.append(",");
		selectQuery.append("destacc");
		selectQuery.append(".");
		selectQuery.append("color");
		selectQuery.append(",");
		selectQuery.append("destacc");
		selectQuery.append(".");
		selectQuery.append("icon");
		selectQuery.append(",");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append("type");
		selectQuery.append(",");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append("date");
		selectQuery.append(",");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append("desc");
		selectQuery.append(",");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append(ORMTemplate.FIELD_REMINDER_DATE);
		selectQuery.append(",");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append(ORMTemplate.FIELD_REMINDER_DATE_PERIOD);
		selectQuery.append(",");
		selectQuery.append("destacc");
		selectQuery.append(".");
		selectQuery.append("type");
		selectQuery.append(",");
		selectQuery.append("destacc");
		selectQuery.append(".");
		selectQuery.append("pid");
		selectQuery.append(",");
		selectQuery.append("destaccp");
		selectQuery.append(".");
		selectQuery.append("name");
		
		selectQuery.append(" FROM ");
		selectQuery.append(TABLE_NAME);
		// LEFT JOIN keeps a template even when its source or destination account has no matching
		// row; that account's columns then come back NULL.
		selectQuery.append(" LEFT JOIN ");
		selectQuery.append("accounts");
		selectQuery.append(" AS ");
		selectQuery.append("acc");
		selectQuery.append(" ON ");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append("sacc");
		selectQuery.append("=");
		selectQuery.append("acc");
		selectQuery.append(".");
		selectQuery.append("_id");
		
		selectQuery.append(" LEFT JOIN ");
		selectQuery.append("accounts");
		selectQuery.append(" AS ");
		selectQuery.append("destacc");
		selectQuery.append(" ON ");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append("dacc");
		selectQuery.append("=");
		selectQuery.append("destacc");
		selectQuery.append(".");
		selectQuery.append("_id");
		
		// The third join matches the destination account's pid to another account's _id, giving
		// the parent name read at column 17; with no matching parent that column is NULL.
		selectQuery.append(" LEFT JOIN ");
		selectQuery.append("accounts");
		selectQuery.append(" AS ");
		selectQuery.append("destaccp");
		selectQuery.append(" ON ");
		selectQuery.append("destacc");
		selectQuery.append(".");
		selectQuery.append("pid");
		selectQuery.append("=");
		selectQuery.append("destaccp");
		selectQuery.append(".");
		selectQuery.append("_id");
		
		selectQuery.append(" WHERE ");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append("type");
		selectQuery.append("=");
		// With a null template the transaction is null, so this throws before the try block and
		// the exception reaches the caller instead of producing a null list.
		selectQuery.append(transaction.getType());
		// AND binds tighter than OR, so a condition containing OR must be parenthesised to stay
		// inside the type filter, as selectAllActiveAlarms does; columns shared with the accounts
		// table need the table prefix.
		if (condition!=null)
			selectQuery.append(" AND " + condition);
		
		Cursor cursor = null;
		try {
			Database.setDatabaseActive(202L);
			if (!isTransaction)
				db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(selectQuery.toString(), null);
			if (cursor != null && cursor.moveToFirst()) {
				// An empty result, or a NULL _id in the first row, leaves the empty list.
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
			if (!isTransaction)
				Database.close(db);
		}
		return list;
	}
	
	/**
	 * Reads from the current row onward, so the cursor must already be on its first row. Each row
	 * yields a new Transaction wrapped in a new Template; amount, both accounts, type, date and
	 * description go on the transaction, and the reminder fields go on the template.
	 */
	private ArrayList<Template> getObjectsFromCursor(Cursor cursor) {
		ArrayList<Template> list = new ArrayList<Template>();
		do {
			Transaction transaction=new Transaction();
			Template template=new Template(transaction);
			template.id=cursor.getLong(0);
			// Rebuilt with Price.theUnit from the amt column, which insert and update fill from
			// getRial().
			transaction.setAmount(new Price(cursor.getLong(1), Price.theUnit));
			Account sourceAccount = new Account();
			sourceAccount.setId(cursor.getLong(2));
			sourceAccount.setName(cursor.getString(3));
			sourceAccount.setColor(cursor.getString(4));
			sourceAccount.setIconName(cursor.getString(5));
			transaction.setSourceAccount(sourceAccount);
			Account destAccount = new Account();
			destAccount.setId(cursor.getLong(6));
			destAccount.setName(cursor.getString(7));
			destAccount.setColor(cursor.getString(8));
			destAccount.setIconName(cursor.getString(9));
			transaction.setDestinationAccount(destAccount);
			transaction.setType(cursor.getInt(10));
			PersianCalendar date=null;
			try {
				// A string that PersianCalendar rejects leaves the transaction date null rather
				// than aborting the whole read.
				date = new PersianCalendar(cursor.getString(11), 1);
			} catch (Exception e) {}
			transaction.setDate(date);
			transaction.setDescription(cursor.getString(12));
			PersianCalendar reminderDate = null;
			try {
				// Same handling as the transaction date: a reminder string that fails to parse
				// leaves reminderDate null.
				reminderDate = new PersianCalendar(cursor.getString(13), 1);
			} catch (Exception e) {}
			template.reminderDate=reminderDate;
			// A period of 0 makes selectAllActiveAlarms drop the template once its reminder date
			// has passed.
			template.reminderPeriod=cursor.getInt(14);
			transaction.destAccountParentName=cursor.getString(17);
			list.add(template);
		} while (cursor.moveToNext());
		return list;
	}
	
	@Override
	public long insert() {
		long id = 0L;

		ContentValues values = new ContentValues();
		// Amount, both accounts and date must be set on the transaction, since each is
		// dereferenced; only a null reminderDate is allowed and is stored as NULL.
		values.put("amt", transaction.getAmount().getRial());
		values.put("sacc", transaction.getSourceAccount().getId());
		values.put("dacc", transaction.getDestinationAccount().getId());
		values.put("type", transaction.getType());
		values.put("date", transaction.getDate().toString());
		values.put("desc", transaction.getDescription());
		values.put(ORMTemplate.FIELD_REMINDER_DATE, template.reminderDate!=null?template.reminderDate.toString():null);
		values.put(ORMTemplate.FIELD_REMINDER_DATE_PERIOD, template.reminderPeriod);
		
		Database.setDatabaseActive(203L);
		try {
			if (!isTransaction)
				db = dbHelper.getWritableDatabase();
			// insert returns -1 on error, and an exception leaves id at 0, so only a positive id
			// triggers setModified.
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

		// Matches the row by template.id; a template never inserted, or already deleted, updates
		// nothing and returns 0.
		String whereClause = ORMTemplate.FIELD_ID + "=" + template.id;

		ContentValues content = new ContentValues();
		content.put("amt", transaction.getAmount().getRial());
		content.put("sacc", transaction.getSourceAccount().getId());
		content.put("dacc", transaction.getDestinationAccount().getId());
		content.put("type", transaction.getType());
		content.put("date", transaction.getDate().toString());
		content.put("desc", transaction.getDescription());
		content.put(ORMTemplate.FIELD_REMINDER_DATE, template.reminderDate!=null?template.reminderDate.toString():null);
		content.put(ORMTemplate.FIELD_REMINDER_DATE_PERIOD, template.reminderPeriod);
		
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

		String whereClause = ORMTemplate.FIELD_ID + "=" + template.id;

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

		// "1" rather than null makes delete report the number of rows removed.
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

	/**
	 * A NULL remdate, which insert stores when reminderDate is null, makes the TRIM test NULL, so
	 * such templates are excluded whatever their period.
	 */
	public ArrayList<Template> selectAllActiveAlarms() {
		// The reminder column is qualified with the table name because the query joins accounts.
		// The type filter from selectAll still applies. Daily and monthly reminders stay active
		// after their date; a one-time one only until it.
		return selectAll( "TRIM("+TABLE_NAME+"."+FIELD_REMINDER_DATE+") != '' AND ("+TABLE_NAME+"."+FIELD_REMINDER_DATE+" >= " + PersianCalendar.getNow().toString() + " OR "+TABLE_NAME+"."+FIELD_REMINDER_DATE_PERIOD+" != 0)");
	}
	
	/**
	 * Reports whether any template of any type has a non-blank reminder date at or after now.
	 * Unlike selectAllActiveAlarms it applies no type filter and ignores the period, so a
	 * repeating reminder whose date has passed does not count. LIMIT 1 keeps the count at 0 or 1,
	 * and a failed query leaves it at 0, giving false. The template is never read, so one built
	 * with null works.
	 */
	public boolean isAlarmExist() {
		long count = 0L;

		StringBuilder selectQuery = new StringBuilder();
		selectQuery.append("SELECT ");
		selectQuery.append(ORMTemplate.FIELD_ID);
		selectQuery.append(" FROM ");
		selectQuery.append(ORMTemplate.TABLE_NAME);
		selectQuery.append(" WHERE ");
		selectQuery.append("TRIM(");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append(ORMTemplate.FIELD_REMINDER_DATE);
		selectQuery.append(")");
		selectQuery.append(" != '' ");
		selectQuery.append(" AND ");
		selectQuery.append(TABLE_NAME);
		selectQuery.append(".");
		selectQuery.append(ORMTemplate.FIELD_REMINDER_DATE);
		selectQuery.append(" >= ");
		selectQuery.append(PersianCalendar.getNow().toString());
		selectQuery.append(" LIMIT 1");
		Cursor cursor = null;
		try {
			Database.setDatabaseActive(207L);
			if (!isTransaction)
				db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(selectQuery.toString(), null);
			count = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			Database.setDatabaseNotActive(207L);
			if (!isTransaction)
				Database.close(db);
		}
				
		return (count > 0);
	}
	
}
