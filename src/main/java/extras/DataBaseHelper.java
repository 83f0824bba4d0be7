/*
 * Builds a read-only SQLite database of trouble-code descriptions from a SQL script asset and
 * looks codes up in it. createDataBase must run before openDataBase, and openDataBase before
 * getAllDataFromDB; close releases the handle. The table searched is named by a car-brand
 * preference.
 */
package extras;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The trouble-code database. createDataBase builds it on first use from the SQL script in the
 * assets; each car brand has a table (or a view) of codes and their descriptions.
 */
public class DataBaseHelper {

    private static final String DB_NAME = "dtc_codes.db";
    private static final String DB_SCRIPT = "dtc_codes.sql";

    private final Context myContext;
    private SQLiteDatabase myDataBase;

    public DataBaseHelper(Context context) {
        this.myContext = context;
    }

    public void createDataBase() throws IOException {
        File dbFile = myContext.getDatabasePath(DB_NAME);
        // An existing file is kept as it is, so a changed script takes effect only once the
        // database file is gone.
        if (dbFile.exists()) {
            return;
        }
        InputStream in = myContext.getAssets().open(DB_SCRIPT);
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            script.write(buffer, 0, n);
        }
        in.close();

        // The databases directory may not exist yet on a fresh install.
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // All statements run in one transaction, so a failing statement rolls back every earlier
        // one.
        db.beginTransaction();
        try {
            // Splits at a semicolon followed by optional whitespace and a newline, so a semicolon
            // in the middle of a line does not split; blank pieces, such as the one after the last
            // statement, are skipped.
            for (String statement : script.toString("UTF-8").split(";\\s*\n")) {
                if (statement.trim().length() > 0) {
                    db.execSQL(statement);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public void openDataBase() throws SQLException {
        myDataBase = SQLiteDatabase.openDatabase(myContext.getDatabasePath(DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * The description of a code from the table of the chosen car brand ("dtc_codes" when none was
     * chosen).
     */
    public String getAllDataFromDB(String code, Context context) {
        String table = context.getSharedPreferences(ApiService.Pref_Name, ApiService.Pref_Mode)
                .getString(ApiService.CAR_BRAND, "dtc_codes");
        // A table name cannot be a bound parameter, so it goes into the SQL text; the code is
        // bound, and COLLATE NOCASE makes "p0300" match "P0300".
        Cursor cursor = myDataBase.rawQuery("SELECT description FROM " + table + " WHERE code = ? COLLATE NOCASE",
                new String[]{code});
        try {
            // Only the first matching row is used; when no row matches, the fixed fallback text is
            // returned.
            return cursor.moveToFirst() ? cursor.getString(0) : "No description available";
        } finally {
            cursor.close();
        }
    }

    public void close() {
        if (myDataBase != null) {
            myDataBase.close();
        }
    }
}
