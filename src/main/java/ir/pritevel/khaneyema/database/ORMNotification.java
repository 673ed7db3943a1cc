/*
 * Stores notification messages with their times in the table notifs and lists them newest first.
 * It follows the same open, flag, run and close pattern as the other tables, but only listing,
 * inserting and clearing do any work; update, delete and select return 0 or null without touching
 * the database.
 */
package ir.pritevel.khaneyema.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.khaneyema.model.Notification;

import java.util.ArrayList;

public class ORMNotification extends Table {


	public static final String TABLE_NAME = "notifs";
	Notification notif;
	
	public ORMNotification(Context c, SQLiteDatabase db, Notification notif) {
		super(c, db);
		this.notif = notif;
	}

	public ArrayList<Notification> selectAll() {
		ArrayList<Notification> notifs = null;
		Cursor c = null;

		try{
			Database.setDatabaseActive(202L);
			
			if(!isTransaction)
				db = dbHelper.getReadableDatabase();
				
			// Sorting by time descending puts the most recent notification first in the list.
			c = db.rawQuery("SELECT * FROM notifs ORDER BY time DESC", null);
			
			// stays null when the query fails
			if(c != null && c.moveToFirst() && c.getString(0) != null)
				notifs = getObjectsFromCursor(c);
			else
				notifs = new ArrayList<Notification>();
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

		return notifs;
	}
	
	
	
	/**
	 * Columns are read by position from SELECT *, so the table's column order must stay id,
	 * message, time.
	 */
	private ArrayList<Notification> getObjectsFromCursor(Cursor c) {
		ArrayList<Notification> notifs = new ArrayList<Notification>();
		
		do
		{	
			Notification n = new Notification();
			n.id = c.getLong(0);
			n.message = c.getString(1);
			n.time = c.getLong(2);
			notifs.add(n);
			
		}while(c.moveToNext());
		
		
		return notifs;
	}

	@Override
	public long insert() {
		ContentValues values = new ContentValues();
		values.put("message", notif.message);
		values.put("time", notif.time);
		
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
		
		return 0;
	}

	@Override
	public long delete() {
		return 0;
	}
	
	public long deleteAll() {
		
		long ret = 0;
		
		Database.setDatabaseActive(206L);
		
		try
		{
			if(!isTransaction)
				db = dbHelper.getWritableDatabase();
			
			// The where clause "1" clears the whole table while still reporting the number of
			// removed rows.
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

	@Override
	public Object select() {
		return null;
	}
}
