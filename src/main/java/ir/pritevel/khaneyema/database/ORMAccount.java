/*
 * Maps Account objects to rows of the accounts table around one Account given at construction,
 * used as the lookup id, the type filter or the values to write. Each method marks the database
 * active, runs one statement, then in finally marks it inactive and closes through Database.close.
 * Outside a transaction it takes a connection from the inherited helper; inside one it reuses the
 * supplied connection and leaves it open. Writes that change at least one row set the inherited
 * modified flag.
 */
package ir.pritevel.khaneyema.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.khaneyema.model.Account;

import java.util.ArrayList;

public class ORMAccount extends Table {

    public static final String TABLE_NAME = "accounts";

    /**
     * These columns are listed in table-definition order, which is the order SELECT * returns
     * them; getObjectsFromCursor reads them by index 0 to 5.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_PARENT = "pid";
    public static final String FIELD_COLOR = "color";
    public static final String FIELD_ICON = "icon";

    /**
     * Source of the id, type or field values, depending on the method called.
     */
    Account account;

    public ORMAccount(Context context, SQLiteDatabase db, Account acc) {
        super(context, db);
        account = acc;
    }

    /**
     * Returns the row whose id matches account's id, or null when no row matches or the query
     * throws.
     */
    @Override
    public Account select() {
        ArrayList<Account> result = new ArrayList<>();
        StringBuilder query = new StringBuilder("SELECT * FROM ").append(TABLE_NAME);

        query.append(" WHERE ").append(FIELD_ID).append("=").append(account.getId());

        Cursor cr = null;
        try {
            Database.setDatabaseActive(201);
            if (!isTransaction)
                db = dbHelper.getReadableDatabase();
            cr = db.rawQuery(query.toString(), null);
            // moveToFirst is false for an empty result, so the list stays empty and the method
            // returns null.
            if (cr != null && cr.moveToFirst() && cr.getString(0) != null) {
                result = getObjectsFromCursor(cr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        } finally {
            if (cr != null)
                cr.close();
            Database.setDatabaseNotActive(201);
            if (!isTransaction)
                Database.close(db);
        }
        if (result != null && result.size() > 0)
            return result.get(0);
        else
            return null;
    }

    /**
     * Returns all accounts with the same type as account, ordered by parent id. The result is an
     * empty list when none match and null when the query throws.
     */
    public ArrayList<Account> selectAll() {
        ArrayList<Account> result = new ArrayList<>();
        StringBuilder query = new StringBuilder("SELECT * FROM ").append(TABLE_NAME);

        query.append(" WHERE ").append(FIELD_TYPE).append("=").append(account.getType());
        query.append(" ORDER BY ").append(FIELD_PARENT);

        Cursor cr = null;
        try {
            Database.setDatabaseActive(201);
            if (!isTransaction)
                db = dbHelper.getReadableDatabase();
            cr = db.rawQuery(query.toString(), null);
            if (cr != null && cr.moveToFirst() && cr.getString(0) != null) {
                result = getObjectsFromCursor(cr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        } finally {
            if (cr != null)
                cr.close();
            Database.setDatabaseNotActive(201);
            if (!isTransaction)
                Database.close(db);
        }
        return result;
    }

    /**
     * Expects the cursor already on its first row; do-while maps that row before advancing. The
     * parent is an Account holding only an id.
     */
    private ArrayList<Account> getObjectsFromCursor(Cursor cursor) {
        ArrayList<Account> ret = new ArrayList<>();
        do {
            Account acc = new Account();
            acc.setId(cursor.getLong(0));
            acc.setName(cursor.getString(1));
            acc.setType(cursor.getInt(2));
            Account parentAcc = new Account();
            parentAcc.setId(cursor.getLong(3));
            acc.setParent(parentAcc);
            acc.setColor(cursor.getString(4));
            acc.setIconName(cursor.getString(5));

            ret.add(acc);
        } while (cursor.moveToNext());

        return ret;
    }

    /**
     * Returns the new row id, or 0 if an exception is thrown. SQLiteDatabase.insert returns -1 on
     * failure, so only positive ids set modified.
     */
    @Override
    public long insert() {
        ContentValues cv = new ContentValues();

        cv.put(FIELD_NAME, account.getName());
        cv.put(FIELD_TYPE, account.getType());
        // getParent must be non-null here and in update.
        cv.put(FIELD_PARENT, account.getParent().getId());
        cv.put(FIELD_COLOR, account.getColor());
        cv.put(FIELD_ICON, account.getIconName());

        long id = 0;
        Database.setDatabaseActive(202);
        try {
            if (!isTransaction)
                db = dbHelper.getWritableDatabase();
            id = db.insert(TABLE_NAME, null, cv);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Database.setDatabaseNotActive(202);
            if (!isTransaction)
                Database.close(db);
        }
        if (id > 0)
            setModified(true);

        return id;
    }

    @Override
    public long update() {
        StringBuilder where = new StringBuilder();
        where.append(FIELD_ID).append("=").append(account.getId());

        ContentValues cv = new ContentValues();

        cv.put(FIELD_NAME, account.getName());
        cv.put(FIELD_TYPE, account.getType());
        cv.put(FIELD_PARENT, account.getParent().getId());
        cv.put(FIELD_COLOR, account.getColor());
        cv.put(FIELD_ICON, account.getIconName());

        long result = 0;
        Database.setDatabaseActive(203);
        try {
            if (!isTransaction)
                db = dbHelper.getWritableDatabase();
            result = db.update(TABLE_NAME, cv, where.toString(), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Database.setDatabaseNotActive(203);
            if (!isTransaction)
                Database.close(db);
        }
        if (result > 0)
            setModified(true);

        return result;
    }

    /**
     * Removes the account and its direct children only. For id 5, the rows with id 5 or pid 5 are
     * deleted, but rows whose parent is one of those children stay. With foreign keys on, rows in
     * other tables referencing the deleted accounts cascade.
     */
    @Override
    public long delete() {
        StringBuilder where = new StringBuilder();
        where.append(FIELD_ID).append("=").append(account.getId());
        where.append(" OR ").append(FIELD_PARENT).append("=").append(account.getId());

        long result = 0;
        Database.setDatabaseActive(204);
        try {
            if (!isTransaction)
                db = dbHelper.getWritableDatabase();
            result = db.delete(TABLE_NAME, where.toString(), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Database.setDatabaseNotActive(204);
            if (!isTransaction)
                Database.close(db);
        }
        if (result > 0)
            setModified(true);

        return result;
    }

    public long deleteAll() {
        long result = 0;
        Database.setDatabaseActive(205);
        try {
            if (!isTransaction)
                db = dbHelper.getWritableDatabase();
            // With "1" as the where clause, every row is removed and the number of removed rows is
            // still returned.
            result = db.delete(TABLE_NAME, "1", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Database.setDatabaseNotActive(205);
            if (!isTransaction)
                Database.close(db);
        }
        if (result > 0)
            setModified(true);

        return result;
    }

    /**
     * Returns the parent id first, followed by the ids of its direct children, so parent 3 with
     * children 7 and 8 gives [3, 7, 8]. Returns null on an exception; the account field is not
     * used.
     */
    public ArrayList<Long> getSubAccounts(long parentId) {
        ArrayList<Long> result = new ArrayList<>();
        result.add(parentId);
        StringBuilder query = new StringBuilder("SELECT ").append(FIELD_ID).append(" FROM ").append(TABLE_NAME);
        query.append(" WHERE ").append(FIELD_PARENT).append("=").append(parentId);

        Cursor cr = null;
        try {
            Database.setDatabaseActive(206);
            if (!isTransaction)
                db = dbHelper.getReadableDatabase();

            cr = db.rawQuery(query.toString(), null);
            if (cr != null && cr.moveToFirst() && cr.getString(0) != null) {
                do {
                    result.add(cr.getLong(0));
                } while (cr.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        } finally {
            if (cr != null)
                cr.close();
            Database.setDatabaseNotActive(206);
            if (!isTransaction)
                Database.close(db);
        }
        return result;
    }
}
