/*
 * Runs queries against the SQLite file managed by BookDatabase. Constructing it builds a
 * BookDatabase, open() obtains the SQLiteDatabase handle that both query methods use, and close()
 * releases it. Queries must run between open() and close(), since mDb is null before open() and
 * after close(). Query failures are logged under TAG and rethrown, and returned cursors are left
 * for the caller to close.
 */
package xyz.evnera.wastedtime.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Database {

    protected static final String TAG = "DataAdapter";

    private final Context mContext;
    private SQLiteDatabase mDb;
    private BookDatabase mDbBook;


    public Database(Context context) {
        this.mContext = context;
        mDbBook = new BookDatabase(mContext);
    }

    public void open() throws SQLException {
        try {
            mDb = mDbBook.openDataBase();
        } catch (SQLException mSQLException) {
            Log.e(TAG, "open >>" + mSQLException.toString());
            throw mSQLException;
        }
    }

    public void close() {
        mDbBook.close();
        mDb = null;
    }

    /**
     * Builds SELECT * FROM table WHERE column = value; table and column names go into the SQL as
     * given.
     */
    public Cursor simpleSelectWhereQuery(String sTableName, String columnName, Object columnContent) throws SQLException {

        String columnNewContent;
        String[] selectionArgs = null;

        if (columnContent instanceof String) {
            // bound as an argument so the value cannot change the query
            columnNewContent = "?";
            selectionArgs = new String[]{(String) columnContent};
        } else {
            // Other types use their string form, e.g. Integer 42 on column id gives "... WHERE id
            // = 42", while a String "Bob" gives "... WHERE name = ?" with {"Bob"} bound.
            columnNewContent = columnContent + "";
        }

        Cursor mCur;
        try {
            String stringQuery = "SELECT * FROM " + sTableName + " WHERE " + columnName + " = " + columnNewContent;
            mCur = mDb.rawQuery(stringQuery, selectionArgs);
        } catch (SQLException mSQLException) {
            Log.e(TAG, "simpleSelectWhereQuery >>" + mSQLException.toString());
            throw mSQLException;
        }
        return mCur;
    }

    /**
     * Runs the SQL exactly as passed, with no bound arguments.
     */
    public Cursor complexQuery(String query) {
        Cursor mCur;
        try {
            mCur = mDb.rawQuery(query, null);
        } catch (SQLException mSQLException) {
            Log.e(TAG, "simpleSelectWhereQuery >>" + mSQLException.toString());
            throw mSQLException;
        }
        return mCur;
    }
}
