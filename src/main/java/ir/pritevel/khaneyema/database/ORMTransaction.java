/*
 * Maps Transaction objects to the transactions table in SQLite and runs filtered reads and sums
 * over it. The one Transaction held by an instance serves two roles: it is the record for insert,
 * update and delete, and it is the filter for reads. Its type, accounts, date range and sort
 * settings become WHERE and ORDER BY text through getWhereQuery and getSortQuery, and optional
 * lists of source and destination account ids can narrow that filter. Reads join each row with its
 * source account, destination account and the destination's parent account, then build new
 * Transaction objects from the rows. Each database method opens and closes its own connection
 * unless the inherited isTransaction flag is set, in which case it uses the db already held;
 * getPrices sets that flag itself to run many getTotal calls inside one SQLite transaction.
 */
package ir.pritevel.khaneyema.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import ir.pritevel.khaneyema.DateType;
import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.Price;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Transaction;

import java.util.ArrayList;

public class ORMTransaction extends Table {

    public static final String TAG = "ORMTransaction";
    public static final String TABLE_NAME = "transactions";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_AMOUNT = "amt";
    public static final String FIELD_SOURCE = "sacc";
    public static final String FIELD_DEST = "dacc";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DESCRIPTION = "desc";
    public static final String FIELD_DATE = "date";
    /**
     * Aliases for the three joins of the accounts table in getQuery: the source account, the
     * destination account, and the destination account's parent.
     */
    public static final String SRC_ACCOUNT_ALIAS = "acc";
    public static final String DEST_ACCOUNT_ALIAS = "destacc";
    public static final String DEST_ACCOUNT_PARENT_ALIAS = "destaccp";

    /**
     * Acts as the row to write in insert, update and delete, and as the filter template for
     * select, getTotal and getPrices, which read its type, accounts, dates and sort settings.
     */
    Transaction transaction;
    /**
     * When null, getWhereQuery falls back to the transaction's single source or destination
     * account; when set, the list takes precedence over that account.
     */
    ArrayList<Long> srcAccIds;
    ArrayList<Long> destAccIds;

    public ORMTransaction(Context context, SQLiteDatabase db, Transaction transaction) {
        super(context, db);
        this.transaction = transaction;
    }

    /**
     * Stores the two lists according to the transaction's type, so it must be called after the
     * type is set. Expense and TYPE_ALL keep the given order, and income swaps the lists. A type
     * matching none of the three leaves both fields as they were.
     */
    public void setIds(ArrayList<Long> srcAccIds, ArrayList<Long> destAccIds) {
        if (transaction.getType() == Transaction.TYPE_EXPENSE)
        {
            this.srcAccIds = srcAccIds;
            this.destAccIds = destAccIds;
        }
        else if (transaction.getType() == Transaction.TYPE_INCOME)
        {
            this.srcAccIds = destAccIds;
            this.destAccIds = srcAccIds;
        }
        else if (transaction.getType() == Transaction.TYPE_ALL)
        {
            this.srcAccIds = srcAccIds;
            this.destAccIds = destAccIds;
        }
    }
    /**
     * Replaces only the source list, without the type-based swap that setIds applies.
     */
    public void setSourceAccIds(ArrayList<Long> srcAccIds) {
        this.srcAccIds = srcAccIds;
    }

    public void setDestinationAccIds(ArrayList<Long> destAccIds) {
        this.destAccIds = destAccIds;
    }

    /**
     * Exchanges the two list references; a null list moves to the other side as null.
     */
    public void swapAccIds(){
        ArrayList<Long> temp = srcAccIds;
        srcAccIds = destAccIds;
        destAccIds = temp;
    }

    /**
     * Column positions in this SELECT are read by index in getObjectsFromCursor (0 id, 1 amount, 2
     * to 5 source, 6 to 9 destination, 10 type, 11 date, 12 description, 15 parent name), so
     * reordering here must be matched there. LEFT JOIN keeps rows whose account rows are missing,
     * with nulls in those columns.
     */
    private String getQuery(){
        return "SELECT " + TABLE_NAME + "." + FIELD_ID + "," +
                TABLE_NAME + "." + FIELD_AMOUNT + "," +
                TABLE_NAME + "." + FIELD_SOURCE + "," +
                SRC_ACCOUNT_ALIAS + ".name," +
                SRC_ACCOUNT_ALIAS + ".color," +
                SRC_ACCOUNT_ALIAS + ".icon," +
                TABLE_NAME + "." + FIELD_DEST + "," +
                DEST_ACCOUNT_ALIAS + ".name," +
                DEST_ACCOUNT_ALIAS + ".color," +
                DEST_ACCOUNT_ALIAS + ".icon," +
                TABLE_NAME + "." + FIELD_TYPE + "," +
                TABLE_NAME + "." + FIELD_DATE + "," +
                TABLE_NAME + "." + FIELD_DESCRIPTION + "," +
                DEST_ACCOUNT_ALIAS + ".type," +
                DEST_ACCOUNT_ALIAS + ".pid," +
                DEST_ACCOUNT_PARENT_ALIAS + ".name" +
                " FROM " + TABLE_NAME +
                " LEFT JOIN accounts AS " + SRC_ACCOUNT_ALIAS + " ON " +
                TABLE_NAME + "." + FIELD_SOURCE + "=" + SRC_ACCOUNT_ALIAS + "._id" +
                " LEFT JOIN accounts AS " + DEST_ACCOUNT_ALIAS + " ON " +
                TABLE_NAME + "." + FIELD_DEST  + "=" + DEST_ACCOUNT_ALIAS + "._id" +
                " LEFT JOIN accounts AS " + DEST_ACCOUNT_PARENT_ALIAS + " ON " +
                DEST_ACCOUNT_ALIAS + ".pid=" + DEST_ACCOUNT_PARENT_ALIAS + "._id" +
                getWhereQuery();
    }

    /**
     * Builds the clause from the current field values each time it is called, so getPrices can
     * move the transaction's dates between calls to getTotal and have each call filter a new
     * window.
     */
    private String getWhereQuery(){
        StringBuilder whereClause = new StringBuilder();

        // type -1 covers types 0 and 1: source ids match the source of type 0 and the destination of type 1
        if (transaction.getType() == Transaction.TYPE_ALL)
        {
            // Every TYPE_ALL query starts with this type restriction, so the account conditions
            // below are always joined with AND.
            whereClause.append(TABLE_NAME).append(".").append(FIELD_TYPE).append(" IN ").append("(").append(Transaction.TYPE_EXPENSE).append(",").append(Transaction.TYPE_INCOME).append(")");
            if (srcAccIds != null)
            {
                whereClause.append(" AND ");
                // The ids are joined with commas, so a list [3, 4] yields the condition ((sacc IN
                // (3,4) AND transactions.type=expense) OR (dacc IN (3,4) AND
                // transactions.type=income)).
                String ids = TextUtils.join(",", srcAccIds.toArray());
                whereClause.append("(");
                whereClause.append("(").append(FIELD_SOURCE).append(" IN ").append("(").append(ids).append(")").
                        append(" AND ").append(TABLE_NAME).append(".").append(FIELD_TYPE).append("=").append(Transaction.TYPE_EXPENSE).append(")");
                whereClause.append(" OR ");
                whereClause.append("(").append(FIELD_DEST).append(" IN ").append("(").append(ids).append(")").
                        append(" AND ").append(TABLE_NAME).append(".").append(FIELD_TYPE).append("=").append(Transaction.TYPE_INCOME).append(")");
                whereClause.append(")");
            }
            else if (transaction.getSourceAccount() != null)
            {
                // Without a list, the transaction's single source account id plays the same two
                // roles as the list above.
                whereClause.append(" AND ");
                whereClause.append("(");
                whereClause.append("(").append(FIELD_SOURCE).append("=").append(transaction.getSourceAccount().getId()).
                        append(" AND ").append(TABLE_NAME).append(".").append(FIELD_TYPE).append("=").append(Transaction.TYPE_EXPENSE).append(")");
                whereClause.append(" OR ");
                whereClause.append("(").append(FIELD_DEST).append("=").append(transaction.getSourceAccount().getId()).
                        append(" AND ").append(TABLE_NAME).append(".").append(FIELD_TYPE).append("=").append(Transaction.TYPE_INCOME).append(")");
                whereClause.append(")");
            }

            if (destAccIds != null)
            {
                // Expense rows must have their destination in the list. Income rows pass this part
                // whatever their destination, so for them only the source part above narrows by
                // account.
                whereClause.append(" AND ");
                String ids = TextUtils.join(",", destAccIds.toArray());
                whereClause.append("(");
                whereClause.append("(").append(FIELD_DEST).append(" IN ").append("(").append(ids).append(")").
                        append(" AND ").append(TABLE_NAME).append(".").append(FIELD_TYPE).append("=").append(Transaction.TYPE_EXPENSE).append(")");
                whereClause.append(" OR ");
                whereClause.append(TABLE_NAME).append(".").append(FIELD_TYPE).append("=").append(Transaction.TYPE_INCOME);
                whereClause.append(")");
            }
        }
        else
        {
            // For a single type the match is exact, and the account conditions apply directly to
            // the source and destination columns.
            whereClause.append(TABLE_NAME).append(".").append(FIELD_TYPE).append("=").append(transaction.getType());
            if (srcAccIds != null)
            {
                // The list is checked before the transaction's source account, so a non-null list
                // overrides that account.
                whereClause.append(" AND ");
                String ids = TextUtils.join(",", srcAccIds.toArray());
                whereClause.append(FIELD_SOURCE).append(" IN ").append("(").append(ids).append(")");
            }
            else if (transaction.getSourceAccount() != null)
            {
                whereClause.append(" AND ");
                whereClause.append(FIELD_SOURCE).append("=").append(transaction.getSourceAccount().getId());
            }

            if (destAccIds != null)
            {
                whereClause.append(" AND ");
                String ids = TextUtils.join(",", destAccIds.toArray());
                whereClause.append(FIELD_DEST).append(" IN ").append("(").append(ids).append(")");
            }
            else if (transaction.getDestinationAccount() != null)
            {
                whereClause.append(" AND ");
                whereClause.append(FIELD_DEST).append("=").append(transaction.getDestinationAccount().getId());
            }
        }

        // Both bounds are inclusive, and each is optional: a null date or date2 leaves that side
        // open. The PersianCalendar value goes in through its toString text.
        if (transaction.getDate() != null) {
            whereClause.append(" AND ").append(FIELD_DATE).append(">=").append(transaction.getDate());
        }

        if (transaction.getDate2() != null) {
            whereClause.append(" AND ").append(FIELD_DATE).append("<=").append(transaction.getDate2());
        }

        String whereQuery = whereClause.toString();
        // The string is never empty here because the type condition is always appended first.
        if (whereQuery.length() > 0)
            return " WHERE " + whereQuery;
        else
            return whereQuery;
    }

    /**
     * A sort type other than date or amount yields an empty string, so rows come back in whatever
     * order SQLite returns them.
     */
    private String getSortQuery(){
        String query = "";

        switch (transaction.getSortType()){
            case Transaction.SORT_DATE:
                query += " ORDER BY " + FIELD_DATE + (transaction.isASC()? " ASC": " DESC");
                break;
            case Transaction.SORT_AMOUNT:
                query += " ORDER BY " + FIELD_AMOUNT + (transaction.isASC()? " ASC": " DESC");
                break;
        }
        return query;
    }

    /**
     * Returns the filtered, sorted rows as new Transaction objects: an empty list when nothing
     * matches, and null when the query throws, since result is only assigned inside the try.
     */
    @Override
    public ArrayList<Transaction> select() {
        Cursor cursor = null;
        ArrayList<Transaction> transactions = new ArrayList<Transaction>();
        ArrayList<Transaction> result = null;
        try {
            // This marker is paired with setDatabaseNotActive using the same number in the finally
            // block, so it is cleared even when the query throws.
            Database.setDatabaseActive(201L);

            // Inside a caller's transaction the db field is already open and is reused as is;
            // otherwise a connection is opened here and closed in finally.
            if (!isTransaction)
                db = dbHelper.getReadableDatabase();

            cursor = db.rawQuery(getQuery() + getSortQuery(), null);

            // moveToFirst is false for an empty result, which gives the empty list.
            // getObjectsFromCursor relies on the cursor already sitting on the first row.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                result = getObjectsFromCursor(cursor);
            else
                result = transactions;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();

            Database.setDatabaseNotActive(201L);

            if (!isTransaction)
                Database.close(db);
        }
        return result;
    }

    /**
     * Uses the same joins and filter as select but ignores the sort settings, returning the 20
     * rows with the highest ids.
     */
    public ArrayList<Transaction> selectLastTransactions() {
        Cursor cursor = null;
        ArrayList<Transaction> transactions = new ArrayList<>();
        ArrayList<Transaction> result = null;
        String query = getQuery() + " ORDER BY " + TABLE_NAME + "." + FIELD_ID + " DESC LIMIT 20";

        try {
            Database.setDatabaseActive(202L);

            if (!isTransaction)
                db = dbHelper.getReadableDatabase();

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                result = getObjectsFromCursor(cursor);
            else
                result = transactions;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();

            Database.setDatabaseNotActive(202L);

            if (!isTransaction)
                Database.close(db);
        }
        return result;
    }

    public boolean existTransactionForToday() {
        // Matches rows whose stored date equals the current date's toString text, the same form
        // insert writes, so only records stored with today's exact value count.
        String query = "SELECT " + FIELD_ID + " FROM " + TABLE_NAME + " WHERE " + FIELD_DATE + " = " + PersianCalendar.getNow().toString();

        Cursor cursor = null;
        long totalCount = 0;

        try {
            Database.setDatabaseActive(210L);

            if (!isTransaction)
                db = dbHelper.getReadableDatabase();

            cursor = db.rawQuery(query, null);

            // The row count is enough here because only the presence of a match is needed. If the
            // query throws, totalCount stays 0 and the method returns false.
            totalCount = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

            Database.setDatabaseNotActive(210L);

            if (!isTransaction)
                Database.close(db);
        }

        return totalCount > 0;
    }

    /**
     * Returns one summed Price per day or per month for the current filter, by moving the
     * transaction's date window and calling getTotal once per slot. It requires a non-null date on
     * the transaction.
     */
    public ArrayList<Price> getPrices(int datePeriodType) {
        ArrayList<Price> prices = new ArrayList<Price>();

        // 1: days of a week, 2: days of the current month, 3: months of the current year
        long listCount = 0;
        // Any other datePeriodType gives listCount 0, and the method returns an empty list without
        // opening the database.
        if (datePeriodType == DateType.WEEK)
            listCount = 7;
        else if (datePeriodType == DateType.MONTH)
            listCount = transaction.getDate().getCurrentMonthLength();
        else if (datePeriodType == DateType.YEAR)
            listCount = 12;

        if (listCount > 0) {
            // isTransaction stays true until the loop ends, so each getTotal call in the loop
            // reuses this db and does not close it. The single close happens after endTransaction.
            isTransaction = true;
            // All getTotal calls in the loop share this one connection and transaction, and it is
            // closed once after the loop.
            db = dbHelper.getReadableDatabase();
            db.beginTransaction();

            // The original date and date2 objects are kept here and put back after the loop, so
            // the caller's filter holds the same values after the call.
            PersianCalendar date = transaction.getDate();
            PersianCalendar date2 = transaction.getDate2();

            PersianCalendar beginingDate = date.Clone();

            // In year mode the first window runs from the start of the year to the end of its
            // first month. Week and month modes use a single day as both bounds.
            if (datePeriodType != DateType.WEEK && datePeriodType != DateType.MONTH) {
                beginingDate = beginingDate.getBeginningOfCurrentYear();
                transaction.setDate(beginingDate);
                transaction.setDate2(beginingDate.getEndOfCurrentMonth());
            } else {
                transaction.setDate(beginingDate);
                transaction.setDate2(beginingDate);
            }

            // Each pass adds one total, then moves the window. With datePeriodType 1 starting on day D,
            // the list holds totals for D, D+1, ... D+6. With datePeriodType 3 it holds 12 monthly
            // totals, starting from the first month of the year of the given date.
            for (int i = 0; i < listCount; i++) {
                prices.add(getTotal());
                if (datePeriodType != DateType.WEEK && datePeriodType != DateType.MONTH) {
                    beginingDate = beginingDate.getNextMonth();
                    transaction.setDate(beginingDate);
                    transaction.setDate2(beginingDate.getEndOfCurrentMonth());
                } else {
                    // getNextDay rolls over into the next month, as the bar labels do; addDay
                    // would wrap to day 1 of the same month.
                    beginingDate = beginingDate.getNextDay();
                    transaction.setDate(beginingDate);
                    transaction.setDate2(beginingDate);
                }
            }

            // The caller's own date range is restored before the transaction ends.
            transaction.setDate(date);
            transaction.setDate2(date2);

            // Marking success before endTransaction commits the transaction instead of rolling it
            // back. The loop only reads, so this mainly closes the transaction cleanly before the
            // connection is released.
            db.setTransactionSuccessful();
            db.endTransaction();

            Database.close(db);
            isTransaction = false;
        }

        return prices;
    }

    /**
     * Sums the amounts of every row matching getWhereQuery and wraps the result in a Price. The
     * sum is 0 when no row matches or when the query throws.
     */
    public Price getTotal() {
        // SUM over no rows gives NULL, and IFNULL turns that into 0. For example, amounts 500 and
        // 250 in the window give 750, and an empty window gives 0.
        String query = "SELECT " +
                "IFNULL((SELECT SUM(" + FIELD_AMOUNT + ")" +
                " FROM " + TABLE_NAME + getWhereQuery() + "),0)";

        Cursor cursor = null;

        long total = 0;
        try {
            Database.setDatabaseActive(210L);

            if (!isTransaction)
                db = dbHelper.getReadableDatabase();

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                total = cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

            Database.setDatabaseNotActive(210L);

            if (!isTransaction)
                Database.close(db);
        }
        return new Price(total, Price.theUnit);
    }

    /**
     * Nets an account's flow over all types: the total of rows where it is the destination minus
     * the total where it is the source. An account that received 300 and sent 100 gets 200.
     */
    public Price getBalance(Account account) {
        // The account id is placed into the query text directly, so the account must already have
        // its id set.
        String query = "SELECT " +
                "(" +
                "IFNULL((SELECT SUM(" + FIELD_AMOUNT + ")" +
                " FROM " + TABLE_NAME +
                " WHERE " + FIELD_DEST + "=" + account.getId() + "),0)" +
                ")" +
                " - " +
                "(" +
                "IFNULL((SELECT SUM(" + FIELD_AMOUNT + ")" +
                " FROM " + TABLE_NAME +
                " WHERE " + FIELD_SOURCE + "=" + account.getId() + "),0)" +
                ")";

        Cursor cursor = null;

        long total = 0;
        try {
            Database.setDatabaseActive(211L);

            if (!isTransaction)
                db = dbHelper.getReadableDatabase();

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                total = cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

            Database.setDatabaseNotActive(211L);

            if (!isTransaction)
                Database.close(db);
        }
        return new Price(total, Price.theUnit);
    }

    /**
     * Income total minus expense total over the whole table, ignoring accounts and dates. For
     * example, 1000 of income and 400 of expenses give 600, and a table with only expenses gives a
     * negative value.
     */
    public Price getTotalBalance() {
        String query = "SELECT " +
                "(" +
                "IFNULL((SELECT SUM(" + FIELD_AMOUNT + ")" +
                " FROM " + TABLE_NAME +
                " WHERE " + FIELD_TYPE + "=" + Transaction.TYPE_INCOME + "),0)" +
                ")" +
                " - " +
                "(" +
                "IFNULL((SELECT SUM(" + FIELD_AMOUNT + ")" +
                " FROM " + TABLE_NAME +
                " WHERE " + FIELD_TYPE + "=" + Transaction.TYPE_EXPENSE + "),0)" +
                ")";

        Cursor cursor = null;

        long total = 0;
        try {
            Database.setDatabaseActive(212L);

            if (!isTransaction)
                db = dbHelper.getReadableDatabase();

            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                total = cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

            Database.setDatabaseNotActive(212L);

            if (!isTransaction)
                Database.close(db);
        }

        return new Price(total, Price.theUnit);
    }

    /**
     * Reads rows from the current cursor position to the end, so the caller must have already
     * moved to the first row. Each row becomes a new Transaction with new source and destination
     * Account objects filled from the joined columns.
     */
    private ArrayList<Transaction> getObjectsFromCursor(Cursor cursor){

        ArrayList<Transaction> transactions = new ArrayList<Transaction>();
        do {
            Transaction transaction = new Transaction();
            transaction.setId(cursor.getLong(0));
            transaction.setAmount(new Price(cursor.getLong(1),Price.theUnit));

            Account sourceAcc = new Account();
            // The account name, color and icon come from the LEFT JOINs, so they are null when no
            // account row matches the stored id.
            sourceAcc.setId(cursor.getLong(2));
            sourceAcc.setName(cursor.getString(3));
            sourceAcc.setColor(cursor.getString(4));
            sourceAcc.setIconName(cursor.getString(5));
            transaction.setSourceAccount(sourceAcc);

            Account destinationAcc = new Account();
            destinationAcc.setId(cursor.getLong(6));
            destinationAcc.setName(cursor.getString(7));
            destinationAcc.setColor(cursor.getString(8));
            destinationAcc.setIconName(cursor.getString(9));
            transaction.setDestinationAccount(destinationAcc);

            transaction.setType(cursor.getInt(10));
            // A date that cannot be parsed, including a null column, leaves the date null instead
            // of stopping the whole list.
            PersianCalendar date = null;
            try {
                date = new PersianCalendar(cursor.getString(11), 1);
            }catch (Exception ex){

            }
            transaction.setDate(date);
            transaction.setDescription(cursor.getString(12));
            // Column 15 is the destination parent's name from the third join, which is null when
            // the destination has no matching parent row.
            transaction.destAccountParentName = cursor.getString(15);
            transactions.add(transaction);
        } while (cursor.moveToNext());
        return transactions;
    }

    /**
     * Writes the held transaction as a new row. The amount, both accounts and the date must be
     * non-null, since each is dereferenced before the try. Returns the new row id.
     */
    @Override
    public long insert() {
        ContentValues contentValues = new ContentValues();
        // The amount is stored as the getRial value, and reads wrap stored amounts back into a
        // Price with Price.theUnit.
        contentValues.put(FIELD_AMOUNT, transaction.getAmount().getRial());
        contentValues.put(FIELD_SOURCE, transaction.getSourceAccount().getId());
        contentValues.put(FIELD_DEST, transaction.getDestinationAccount().getId());
        contentValues.put(FIELD_TYPE,transaction.getType());
        contentValues.put(FIELD_DATE, transaction.getDate().toString());
        contentValues.put(FIELD_DESCRIPTION,transaction.getDescription());

        long result = 0L;
        // The active marker is set before the try and cleared in finally, so every path through
        // the insert clears it.
        Database.setDatabaseActive(203L);
        try {
            if (!isTransaction)
                db = dbHelper.getWritableDatabase();

            result = db.insert(TABLE_NAME, null, contentValues);
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            Database.setDatabaseNotActive(203L);

            if (!isTransaction)
                Database.close(db);
        }

        // SQLiteDatabase.insert returns -1 on failure, and a thrown exception leaves result at 0,
        // so only a real new row marks the table modified.
        if (result > 0L)
            setModified(true);

        return result;
    }

    /**
     * Overwrites every stored column of the row whose id equals the transaction's id, and returns
     * the number of rows changed, which is 0 when no row has that id.
     */
    @Override
    public long update() {
        // The id goes into the where text directly, so the transaction must carry the id of an
        // existing row.
        String whereClause = FIELD_ID + "=" + transaction.getId();
        ContentValues contentValues = new ContentValues();
        contentValues.put(FIELD_AMOUNT, transaction.getAmount().getRial());
        contentValues.put(FIELD_SOURCE,transaction.getSourceAccount().getId());
        contentValues.put(FIELD_DEST,transaction.getDestinationAccount().getId());
        contentValues.put(FIELD_TYPE,transaction.getType());
        contentValues.put(FIELD_DATE, transaction.getDate().toString());
        contentValues.put(FIELD_DESCRIPTION,transaction.getDescription());

        long result = 0L;
        Database.setDatabaseActive(204L);
        try {
            if (!isTransaction)
                db = dbHelper.getWritableDatabase();

            result = db.update(TABLE_NAME,contentValues, whereClause, null);
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            Database.setDatabaseNotActive(204L);

            if (!isTransaction)
                Database.close(db);
        }

        if (result > 0L)
            setModified(true);

        return result;
    }

    /**
     * Removes the row with the transaction's id and returns how many rows were deleted, 0 when
     * none matched or the delete threw.
     */
    @Override
    public long delete() {
        String whereClause = FIELD_ID + "=" + transaction.getId();

        long result = 0L;
        Database.setDatabaseActive(205L);
        try {
            if (!isTransaction)
                db = dbHelper.getWritableDatabase();

            result = db.delete(TABLE_NAME,whereClause, null);
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            Database.setDatabaseNotActive(205L);

            if (!isTransaction)
                Database.close(db);
        }

        if (result > 0L)
            setModified(true);

        return  result;
    }

    /**
     * Empties the table. Passing "1" as the where clause makes SQLiteDatabase.delete return the
     * number of rows removed, which drives the modified flag below.
     */
    public long deleteAll() {
        long result = 0L;
        Database.setDatabaseActive(206L);
        try {
            if (!isTransaction)
                db = dbHelper.getWritableDatabase();

            result = db.delete(TABLE_NAME,"1", null);
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            Database.setDatabaseNotActive(206L);

            if (!isTransaction)
                Database.close(db);
        }

        if (result > 0L)
            setModified(true);

        return  result;
    }
}
