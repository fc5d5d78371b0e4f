package xyz.evnera.wastedtime.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import xyz.evnera.wastedtime.helpers.Constants;

/**
 * Ships the database as the asset wasted_time.db and copies it into the app's databases folder,
 * instead of building tables in onCreate.
 */
public class BookDatabase extends SQLiteOpenHelper {

    //The Android's default system path of your application database.
    private static String DB_PATH = "";

    private static String DB_NAME = "wasted_time.db";

    private static final int DB_VERSION = 1;

    private SQLiteDatabase mDataBase;
    private final Context mContext;
    private boolean mNeedUpdate = false;


    public BookDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        this.mContext = context;
        // The copy must happen before opening, so the helper opens the copied file rather than
        // creating an empty one.
        createDataBase();
        this.getReadableDatabase();
    }

    /**
     * Acts only after onUpgrade flagged a newer version. The delete must come first, because
     * copyDataBase skips the copy when the file exists.
     */
    public void updateDataBase() {
        if (mNeedUpdate) {

            File dbFile = new File(DB_PATH + DB_NAME);

            if (dbFile.exists()) {
                dbFile.delete();
            }
            copyDataBase();

            mNeedUpdate = false;
        }
    }

    public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        return this.getWritableDatabase().update(tableName, values, whereClause, whereArgs);
    }

    public long countRows(String query) {
        return DatabaseUtils.longForQuery(this.getWritableDatabase(), query, null);
    }

    public long insert(String tableName, ContentValues values) {
        return this.getWritableDatabase().insert(tableName, null, values);
    }

    public long delete(String tableName, String whereQuery, String[] whereArgs) {
        return this.getWritableDatabase().delete(tableName, whereQuery, whereArgs);
    }

    public Cursor rawQuery(String query, String[] arguments) {
        return this.getWritableDatabase().rawQuery(query, arguments);
    }

    public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String OrderBy) {
        return this.getWritableDatabase().query(tableName, columns, selection, selectionArgs, groupBy, having, OrderBy);
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {

        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     */
    private void createDataBase() {

        boolean dbExist = checkDataBase();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        int lastDBVersion = sharedPreferences.getInt(Constants.DB_VERSION_PREF, 0);

        int appVersion = 0;

        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A stored version of 0 means none was ever recorded. A newer versionCode also forces a
        // fresh copy, e.g. stored 3 with app 4, replacing any locally written rows.
        boolean newAppInstall = lastDBVersion == 0;

        boolean needRecreation = newAppInstall || lastDBVersion < appVersion;

        if (!dbExist || needRecreation) {
            File file = new File(DB_PATH + DB_NAME);

            if (file.exists()) {
                file.delete();
            }
            this.copyDataBase();
            Log.d("DB created", "createDatabase database created");

            // This is reached only if the copy succeeded; a failed copy throws an Error first.
            sharedPreferences.edit().putInt(Constants.DB_VERSION_PREF, appVersion).apply();
        }
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     */
    private void copyDataBase() {
        // Copies only when the file is missing; callers delete it first to force a copy.
        if (!checkDataBase()) {
            //By calling this method, an empty database will be created in the default system path of your application.
            // SQLiteDatabase is Android's custom class for handling SQLite databases
            this.getReadableDatabase();
            // Closing releases the empty file the helper just created, before it is overwritten.
            this.close();
            try {
                copyDBFile();
            } catch (IOException mIOException) {
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    //Copy the database from assets
    private void copyDBFile() throws IOException {
        InputStream mInput = mContext.getAssets().open(DB_NAME);
        OutputStream mOutput = new FileOutputStream(DB_PATH + DB_NAME);
        byte[] mBuffer = new byte[1024];
        int mLength;
        // read returns -1 at end of stream, which ends the loop.
        while ((mLength = mInput.read(mBuffer)) > 0) {
            mOutput.write(mBuffer, 0, mLength);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }

    //open the database, so we can query it
    public SQLiteDatabase openDataBase() throws SQLException {
        //Open the database
        String mPath = DB_PATH + DB_NAME;
        // This opens a handle separate from the helper's own; close() closes both.
        mDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        return mDataBase;
    }

    @Override
    public synchronized void close() {

        if (mDataBase != null)
            mDataBase.close();

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This only sets a flag; the file is replaced when updateDataBase is called.
        if (newVersion > oldVersion) {
            mNeedUpdate = true;
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Keeps all writes in the single main file that the copy logic replaces, rather than in a
        // separate -wal file.
        db.disableWriteAheadLogging();
    }
}
