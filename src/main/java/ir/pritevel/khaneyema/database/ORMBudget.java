/*
 * Persists budgets in the SQLite table budgets and reads them back as Budget objects, each joined
 * to its source and destination rows in accounts. The Budget passed to the constructor is both the
 * row that insert, update and delete write and the filter that select applies, while selectAll
 * ignores it. Both read methods build the same two-join query, run it and hand the positioned
 * cursor to getObjectsFromCursor, which maps columns by position. Each operation opens and closes
 * its own database handle unless isTransaction is set, and every write that changes at least one
 * row calls setModified(true).
 */
package ir.pritevel.khaneyema.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.Price;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Budget;

import java.util.ArrayList;

public class ORMBudget extends Table {

	public static final String TAG = "ORMBudget";
	
	/**
	 * Two aliases are needed because accounts is joined twice, once for the source account and
	 * once for the destination, so their columns must be told apart.
	 */
	public static final String DEST_ACCOUNT_ALIAS = "destacc";
	public static final String DEST_ACCOUNT_PARENT_ALIAS = "destaccp";
	public static final String SRC_ACCOUNT_ALIAS = "acc";
	
	public static final String TABLE_NAME = "budgets";
	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_AMOUNT = "amt";
	public static final String FIELD_SOURCE = "sacc";
	public static final String FIELD_DEST = "dacc";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_DATE_FROM = "df";
	public static final String FIELD_DATE_TO = "dt";
	
	
	/**
	 * Holds the record to write, or the filter values, depending on which method is called.
	 */
	Budget budget;
	
	public ORMBudget(Context c, SQLiteDatabase db, Budget budget) {
		super(c, db);
		this.budget = budget;
	}
	
	
	/**
	 * The column order here is the contract with getObjectsFromCursor, which reads by index: 0 id,
	 * 1 amount, 2 to 5 source id, name, color and icon, 6 to 10 destination id, name, color, icon
	 * and parent id, 11 type, 12 and 13 the dates, 14 name; inserting a column shifts every later
	 * index.
	 */
	private String getQuery(){
		StringBuilder query = new StringBuilder();
    	
    	query.append("SELECT ") 
		.append(TABLE_NAME).append(".").append(FIELD_ID).append(",")
		.append(TABLE_NAME).append(".").append(FIELD_AMOUNT).append(",")
		.append(TABLE_NAME).append(".").append(FIELD_SOURCE).append(",")
		.append(SRC_ACCOUNT_ALIAS).append(".").append("name").append(",")
		.append(SRC_ACCOUNT_ALIAS).append(".").append("color").append(",")
		.append(SRC_ACCOUNT_ALIAS).append(".").append("icon").append(",")
		.append(TABLE_NAME).append(".").append(FIELD_DEST).append(",")
		.append(DEST_ACCOUNT_ALIAS).append(".").append("name").append(",")
		.append(DEST_ACCOUNT_ALIAS).append(".").append("color").append(",")
		.append(DEST_ACCOUNT_ALIAS).append(".").append("icon").append(",")
		.append(DEST_ACCOUNT_ALIAS).append(".").append("pid").append(",")
		.append(TABLE_NAME).append(".").append(FIELD_TYPE).append(",")
		.append(TABLE_NAME).append(".").append(FIELD_DATE_FROM).append(",")
		.append(TABLE_NAME).append(".").append(FIELD_DATE_TO).append(",")
		.append(TABLE_NAME).append(".").append(FIELD_NAME)
		.append(" FROM ")
		.append(TABLE_NAME)
		.append(" LEFT JOIN ")
		.append("accounts")
		.append(" AS ")
		.append(SRC_ACCOUNT_ALIAS)
		.append(" ON ")
		.append(TABLE_NAME).append(".").append(FIELD_SOURCE).append("=").append(SRC_ACCOUNT_ALIAS).append(".").append("_id")
		.append(" LEFT JOIN ")
		.append("accounts")
		.append(" AS ")
		.append(DEST_ACCOUNT_ALIAS)
		.append(" ON ")
		.append(TABLE_NAME).append(".").append(FIELD_DEST).append("=").append(DEST_ACCOUNT_ALIAS).append(".").append("_id");
		
		return query.toString();
	}
	
	/**
	 * Adds one condition for each non-null filter on the held budget and joins them with AND; for
	 * example a source id of 3 and a destination id of 7 give " WHERE sacc=3 AND dacc=7".
	 */
	private String getWhereQuery(){
		StringBuilder where = new StringBuilder();
		boolean hasOne = false;
		if(budget.getSourceAccount() != null){
			where.append(FIELD_SOURCE);
			where.append("=");
			where.append(budget.getSourceAccount().getId());
			
			hasOne = true;
		}
		
		if(budget.getDestinationAccount() != null){
			if(hasOne)
				where.append(" AND ");
			
			where.append(FIELD_DEST);
			where.append("=");
			where.append(budget.getDestinationAccount().getId());
			
			hasOne = true;
		}
		
		if(budget.getDateFrom() != null){
			if(hasOne)
				where.append(" AND ");
			
			where.append(FIELD_DATE_FROM);
			where.append(">=");
			where.append(budget.getDateFrom());
			
			hasOne = true;
		}
		
		if(budget.getDateTo() != null){
			if(hasOne)
				where.append(" AND ");
			
			where.append(FIELD_DATE_TO);
			where.append("<=");
			where.append(budget.getDateTo());
		}
		
		// With no filters set, the string stays empty and no WHERE is added, so select then
		// returns the same rows as selectAll.
		String whereClause = where.toString();
		if(whereClause.length() > 0)
			whereClause = " WHERE " + whereClause;
		
		return whereClause;
	}

	@Override
	public ArrayList<Budget> select() {
		ArrayList<Budget> budgets = null;
	
		String query = getQuery() + getWhereQuery();
		
		Cursor c = null;
		
		try{
			// Each operation sets this flag with its own number and clears it with the same number
			// in finally, so the pair stays matched even when the query throws.
			Database.setDatabaseActive(201L);
			
			// Outside a transaction the method opens its own handle and closes it in finally;
			// inside one it uses the db already held and leaves it open for the caller.
			if(!isTransaction)
				db = dbHelper.getReadableDatabase();
				
			// When the result has no rows, or the first row's id is NULL, an empty list is
			// returned rather than null.
			c = db.rawQuery(query, null);
			
			// stays null when the query fails
			if(c != null && c.moveToFirst() && c.getString(0) != null)
				budgets = getObjectsFromCursor(c);
			else
				budgets = new ArrayList<Budget>();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(c != null)
				c.close();
		
			Database.setDatabaseNotActive(201L);
			
			if(!isTransaction)
				Database.close(db);
		}

		return budgets;
	};
	
	
	/**
	 * Same flow as select but without the WHERE clause, so the held budget's fields are not read.
	 */
	public ArrayList<Budget> selectAll() {
		ArrayList<Budget> budgets = null;
	
		String query = getQuery();
		
		Cursor c = null;
		
		try{
			Database.setDatabaseActive(202L);
			
			if(!isTransaction)
				db = dbHelper.getReadableDatabase();
				
			c = db.rawQuery(query, null);
			
			// stays null when the query fails
			if(c != null && c.moveToFirst() && c.getString(0) != null)
				budgets = getObjectsFromCursor(c);
			else
				budgets = new ArrayList<Budget>();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(c != null)
				c.close();
		
			Database.setDatabaseNotActive(202L);
			
			if(!isTransaction)
				Database.close(db);
		}

		return budgets;
	}
	
	
	
	/**
	 * Expects the cursor already moved to its first row, because the do-while reads a row before
	 * it calls moveToNext.
	 */
	private ArrayList<Budget> getObjectsFromCursor(Cursor c) {
		ArrayList<Budget> budgets = new ArrayList<Budget>();
		
		do
		{	
			Budget budget = new Budget();
			budget.setId(c.getLong(0));
			budget.setAmount(new Price(c.getLong(1), Price.theUnit));
			
			// When the stored account id is not positive, a placeholder account with id -1 is
			// attached instead, so the budget never has a null account; insert and update map -1
			// back to NULL.
			if(c.getLong(2) > 0){
				Account sacc = new Account();
				sacc.setId(c.getLong(2));
				sacc.setName(c.getString(3));
				sacc.setColor(c.getString(4));
				sacc.setIconName(c.getString(5));
				
				budget.setSourceAccount(sacc);		
			}
			else{
				Account sacc = new Account();
				sacc.setId(-1L);
				
				budget.setSourceAccount(sacc);
			}
			
			if(c.getLong(6) > 0){
				Account dacc = new Account();
				
				dacc.setId(c.getLong(6));
				dacc.setName(c.getString(7));
				dacc.setColor(c.getString(8));
				dacc.setIconName(c.getString(9));
				budget.setDestinationAccount(dacc);
				
				// Only the parent's id is known from the query, so the parent account carries no
				// name, color or icon.
				Account p = new Account();
				p.setId(c.getLong(10));
				dacc.setParent(p);
			}
			else{
				Account dacc = new Account();
				dacc.setId(-1L);
				
				budget.setDestinationAccount(dacc);
			}
			budget.setType(c.getInt(11));
			PersianCalendar calf = null, calt = null;
			// A date that cannot be parsed is left null instead of failing the whole read.
			try {
				calf = new PersianCalendar(c.getString(12), 1);
			}
			catch (Exception e) {
				
			}
			budget.setDateFrom(calf);
			try {
				calt = new PersianCalendar(c.getString(13), 1);
			}
			catch (Exception e) {
				
			}
			budget.setDateTo(calt);
			
			budget.setName(c.getString(14));
				
			budgets.add(budget);
			
		}while(c.moveToNext());
		
		
		return budgets;
	}

	@Override
	public long insert() {
		ContentValues values = new ContentValues();
		values.put(FIELD_NAME, budget.getName());
		values.put(FIELD_AMOUNT, budget.getAmount().getRial());
		// Both accounts must be non-null here; an id of -1, the placeholder set when reading, is
		// stored as NULL.
		values.put(FIELD_SOURCE, budget.getSourceAccount().getId() == -1 ? null : budget.getSourceAccount().getId());
		values.put(FIELD_DEST, budget.getDestinationAccount().getId() == -1 ? null : budget.getDestinationAccount().getId());
		values.put(FIELD_TYPE, budget.getType());
		values.put(FIELD_DATE_FROM, budget.getDateFrom() == null ? null : budget.getDateFrom().toString());
		values.put(FIELD_DATE_TO, budget.getDateTo() == null ? null : budget.getDateTo().toString());
		
		// Stays 0 if the insert throws; since SQLiteDatabase.insert returns -1 on failure, neither
		// case marks the table modified.
		long id = 0;
		
		Database.setDatabaseActive(203L);
		
		try
		{
			if(!isTransaction)
				db = dbHelper.getWritableDatabase();
			
			id = db.insert(TABLE_NAME, null, values);
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
		finally
		{
			Database.setDatabaseNotActive(203L);
			
			if(!isTransaction)
				Database.close(db);
		}	
		
		if(id > 0)
			setModified(true);
		
		return id;
	}

	@Override
	public long update() {		
		// Matches the single row whose id equals the held budget's id; the returned count is 0
		// when no such row exists.
		StringBuilder where = new StringBuilder();
		where.append(FIELD_ID);
		where.append("=");
		where.append(budget.getId());
		
		ContentValues values = new ContentValues();
		values.put(FIELD_NAME, budget.getName());
		values.put(FIELD_AMOUNT, budget.getAmount().getRial());
		values.put(FIELD_SOURCE, budget.getSourceAccount().getId() == -1 ? null : budget.getSourceAccount().getId());
		values.put(FIELD_DEST, budget.getDestinationAccount().getId() == -1 ? null : budget.getDestinationAccount().getId());
		values.put(FIELD_TYPE, budget.getType());
		values.put(FIELD_DATE_FROM, budget.getDateFrom() == null ? null : budget.getDateFrom().toString());
		values.put(FIELD_DATE_TO, budget.getDateTo() == null ? null : budget.getDateTo().toString());
		
		long ret = 0;
		
		Database.setDatabaseActive(204L);
		
		try
		{
			if(!isTransaction)
				db = dbHelper.getWritableDatabase();
			
			ret = db.update(TABLE_NAME, values, where.toString(), null);
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
		finally
		{
			Database.setDatabaseNotActive(204L);
			
			if(!isTransaction)
				Database.close(db);
		}	
		
		if(ret > 0)
			setModified(true);
		
		return ret;
	}

	@Override
	public long delete() {
		StringBuilder where = new StringBuilder();
		where.append(FIELD_ID);
		where.append("=");
		where.append(budget.getId());		
		long ret = 0;
		
		Database.setDatabaseActive(205L);
		
		try
		{
			if(!isTransaction)
				db = dbHelper.getWritableDatabase();
			
			ret = db.delete(TABLE_NAME, where.toString(), null);
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
		finally
		{
			Database.setDatabaseNotActive(205L);
			
			if(!isTransaction)
				Database.close(db);
		}	
		
		if(ret > 0)
			setModified(true);
		
		return ret;
	}
	
	public long deleteAll() {
		
		long ret = 0;
		
		Database.setDatabaseActive(206L);
		
		try
		{
			if(!isTransaction)
				db = dbHelper.getWritableDatabase();
			
			// Passing "1" as the where clause deletes every row and still returns how many were
			// removed.
			ret = db.delete(TABLE_NAME, "1", null);
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
		finally
		{
			Database.setDatabaseNotActive(206L);
			
			if(!isTransaction)
				Database.close(db);
		}	
		
		if(ret > 0)
			setModified(true);
		
		return ret;
	}
}
