/*
 * Singleton SQLiteOpenHelper that builds the schema for new installs, migrates older versions one
 * step at a time, and seeds the accounts table from string resources. A static counter of active
 * operations is shared by every data-access call: callers increment it before using a connection,
 * decrement it in a finally block, and then pass the connection to close. Because close skips
 * closing while the counter is above zero, one caller finishing cannot close a connection that
 * another is still using.
 */
package ir.pritevel.khaneyema.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.pritevel.khaneyema.Logger;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.SettingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Database extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "khaneyema.db";
    /**
     * Raising this runs onUpgrade on existing files, while fresh installs only run
     * createNewDatabase, so each schema change must be added in both places.
     */
    public static final int DATABASE_VERSION = 6;

    //This keeps track of active database operations.
    //No closing must be done whenever this is not zero.
    private static AtomicInteger activeLoaders = new AtomicInteger(0);

    /**
     * The application context from getInstance, used during seeding to read string resources and
     * write the default-account setting.
     */
    private Context context;

    /**
     * Shared helper instance; set back to null when closing throws, so the next getInstance builds
     * a fresh helper.
     */
    public static Database mInstance;

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Closes only when no operation is counted as active. The helper hands every caller the same
     * cached connection, so closing it mid-query would break the other caller's work.
     */
    public synchronized static void close(SQLiteDatabase db) {
        if (db == null)
            return;
        try {
            Logger.i("Database_Close", String.valueOf(activeLoaders.get()));
            if (activeLoaders.get() == 0)
                db.close();
        } catch (Exception e) {
            mInstance = null;
        }
    }

    /**
     * Synchronized so concurrent first calls cannot create two helpers; the application context
     * keeps the helper from holding on to a short-lived context.
     */
    public synchronized static Database getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new Database(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off for each new connection; turning them on here makes the
        // ON DELETE CASCADE clauses on transactions, budgets and templates work on every
        // connection.
        db.execSQL("pragma foreign_keys=on");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables must exist before the seed rows are inserted.
        createNewDatabase(db); //create tables
        addInitialDataToDb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative and run in order. A version 1 file runs all five blocks; a
        // version 4 file runs only the last two, which add budgets.name, the two template columns
        // and the reminders table.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE budgets (_id INTEGER PRIMARY KEY, amt INTEGER DEFAULT NULL, sacc INTEGER DEFAULT NULL, dacc INTEGER, type INTEGER, df INTEGER, dt INTEGER," +
                    " FOREIGN KEY (sacc) REFERENCES accounts(_id) ON DELETE CASCADE," +
                    " FOREIGN KEY (dacc) REFERENCES accounts(_id) ON DELETE CASCADE)");
        }
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE notifs (_id INTEGER PRIMARY KEY, message TEXT, time INTEGER)");
        }
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE IF NOT EXISTS templates (_id INTEGER PRIMARY KEY, amt INTEGER, sacc INTEGER, dacc INTEGER, type INTEGER, date INTEGER, desc TEXT," +
                    " foreign key (sacc) references accounts(_id) on delete cascade," +
                    " foreign key (dacc) references accounts(_id) on delete cascade)");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE budgets ADD COLUMN name TEXT");
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE templates ADD COLUMN remdate INTEGER");
            db.execSQL("ALTER TABLE templates ADD COLUMN remperiod INTEGER");

            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, title TEXT, desc TEXT, date INTEGER)");
        }
    }

    public static void upgradeDB(Context context, int newVersion) {

    }

    /**
     * Builds the full version 6 schema directly, so it must match what the onUpgrade steps
     * produce. Accounts is created first because the other tables reference it.
     */
    public void createNewDatabase(SQLiteDatabase db) {
        List<String> tableDelimetedQueries = new ArrayList<>();
        tableDelimetedQueries.add("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, name TEXT, type INTEGER, pid INTEGER, color TEXT, icon TEXT)");
        tableDelimetedQueries.add("CREATE TABLE transactions (_id INTEGER PRIMARY KEY, amt INTEGER, sacc INTEGER, dacc INTEGER, type INTEGER, date INTEGER, desc TEXT," +
                " foreign key (sacc) references accounts(_id) on delete cascade," +
                " foreign key (dacc) references accounts(_id) on delete cascade)");
        tableDelimetedQueries.add("CREATE TABLE budgets (_id INTEGER PRIMARY KEY, name TEXT, amt INTEGER DEFAULT NULL, sacc INTEGER DEFAULT NULL, dacc INTEGER, type INTEGER, df INTEGER, dt INTEGER," +
                " FOREIGN KEY (sacc) REFERENCES accounts(_id) ON DELETE CASCADE," +
                " FOREIGN KEY (dacc) REFERENCES accounts(_id) ON DELETE CASCADE)");
        tableDelimetedQueries.add("CREATE TABLE notifs (_id INTEGER PRIMARY KEY, message TEXT, time INTEGER)");
        tableDelimetedQueries.add("CREATE TABLE templates (_id INTEGER PRIMARY KEY, amt INTEGER, sacc INTEGER, dacc INTEGER, type INTEGER, date INTEGER, desc TEXT, remdate INTEGER, remperiod INTEGER," +
                " foreign key (sacc) references accounts(_id) on delete cascade," +
                " foreign key (dacc) references accounts(_id) on delete cascade)");
        tableDelimetedQueries.add("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, title TEXT, desc TEXT, date INTEGER)");

        int numberOfTables = tableDelimetedQueries.size();
        for (int i = 0; i < numberOfTables; i++) {
            db.execSQL(tableDelimetedQueries.get(i));
        }
    }

    /**
     * Inserts one root account with type 2 and pid 0. It then inserts every expense category with
     * type 0 and every income category with type 1, taken from the resource arrays.
     */
    private void addInitialDataToDb(SQLiteDatabase db) {

        String khaneyemamushtaraken = context.getResources().getString(R.string.account_khaneyema);

        String[] expensCats = context.getResources().getStringArray(R.array.expense_cats);
        String[] incomeCats = context.getResources().getStringArray(R.array.income_cats);

        //Khaneyema mushtaraken
        String nonCat = "'" + khaneyemamushtaraken + "',2,0,null,null)";
        db.execSQL("INSERT INTO accounts (name, type, pid, icon, color) VALUES(" + nonCat);

        //Categories
        //expense, income
        for (int i = 0; i < 2; i++) {
            String catType;
            String[] strArr;
            if (i == 0) {
                catType = String.valueOf(0);
                strArr = expensCats;
            } else {
                catType = String.valueOf(1);
                strArr = incomeCats;
            }

            for (String category : strArr) {
                //name-pid or name-pid-icon-color
                String[] splitCategory = category.split("-");
                if (splitCategory.length == 2) {
                    String query = "'" + splitCategory[0]
                            + "',"
                            + catType
                            + ","
                            + splitCategory[1]
                            + ",null,null)";
                    db.execSQL("INSERT INTO accounts (name, type, pid, icon, color) VALUES(" + query);
                } else if (splitCategory.length == 4) {
                    String query = "'" + splitCategory[0]
                            + "',"
                            + catType
                            + ","
                            + splitCategory[1]
                            + ",'" + splitCategory[2]
                            + "','" + splitCategory[3]
                            + "')";
                    db.execSQL("INSERT INTO accounts (name, type, pid, icon, color) VALUES(" + query);
                }
            }
        }

        //Default account for transaction
        SettingHelper.putLong(context, SettingHelper.DEAFULT_BANK_ACCOUNT_ID, 1);
    }

    /**
     * Looks up each expected table in sqlite_master and returns false at the first one missing;
     * the connection is closed on every return path. Each replace only works because the previous
     * table name is still in the query text.
     */
    public boolean isDbValid() {
        SQLiteDatabase db = this.getReadableDatabase();
        int nameCount = 0;
        Cursor cursor;
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='*'";
        //accounts
        query = query.replace("*", "accounts");
        cursor = db.rawQuery(query, null);
        if (cursor != null) {
            nameCount = cursor.getCount();
            cursor.close();
        }
        if (nameCount == 0) {
            db.close();
            return false;
        }

        //transactions
        query = query.replace("accounts", "transactions");
        cursor = db.rawQuery(query, null);
        nameCount = 0;
        if (cursor != null) {
            nameCount = cursor.getCount();
            cursor.close();
        }
        if (nameCount == 0) {
            db.close();
            return false;
        }

        // budgets
        query = query.replace("transactions", "budgets");
        cursor = db.rawQuery(query, null);
        nameCount = 0;
        if (cursor != null) {
            nameCount = cursor.getCount();
            cursor.close();
        }
        if (nameCount == 0) {
            db.close();
            return false;
        }

        // notifs
        query = query.replace("budgets", "notifs");
        cursor = db.rawQuery(query, null);
        nameCount = 0;
        if (cursor != null) {
            nameCount = cursor.getCount();
            cursor.close();
        }
        if (nameCount == 0) {
            db.close();
            return false;
        }

        // templates
        query = query.replace("notifs", "templates");
        cursor = db.rawQuery(query, null);
        nameCount = 0;
        if (cursor != null) {
            nameCount = cursor.getCount();
            cursor.close();
        }
        if (nameCount == 0) {
            db.close();
            return false;
        }

        db.close();
        return true;
    }

    /**
     * Must be paired with setDatabaseNotActive in a finally block; otherwise the counter stays
     * above zero and close never closes again.
     */
    public static synchronized void setDatabaseActive(long id) {
        if (activeLoaders == null)
            activeLoaders = new AtomicInteger(0);
        activeLoaders.incrementAndGet();
    }

    public static synchronized void setDatabaseNotActive(long id) {
        if (activeLoaders == null)
            activeLoaders = new AtomicInteger(0);
        activeLoaders.decrementAndGet();
    }

    /**
     * True while at least one operation is counted as running.
     */
    public static boolean isDatabaseActive() {
        if (activeLoaders == null)
            activeLoaders = new AtomicInteger(0);
        return activeLoaders.get() > 0;
    }

    /**
     * Forces the counter to zero, so the next close call will close even if an operation is still
     * running.
     */
    public static void resetActivities() {
        if (activeLoaders == null)
            activeLoaders = new AtomicInteger(0);
        activeLoaders.set(0);
    }
}
