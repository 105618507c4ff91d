/*
 * Creates and migrates the local SQLite database "transaction_log", which holds one row per
 * gateway transaction. Android's SQLiteOpenHelper calls onCreate for a new database, which builds
 * the whole current table in one statement. It calls onUpgrade when the stored version is below
 * CURRENT_SCHEMA_VERSION, which steps an older table forward one version at a time. Both paths
 * must end with the same columns, so a new column goes into the CREATE statement and into a new
 * upgrade block, and the version constant is raised by one. SQL_DATE_FORMAT is a shared UTC
 * formatter for date strings.
 */
package com.welrinix.ifterminal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class TransactionLogOpenHelper extends SQLiteOpenHelper {

    /**
     * The version passed here is what the framework compares with the version stored in the
     * database file to choose between onCreate, onUpgrade or neither.
     */
    public TransactionLogOpenHelper(Context context) {
        super(context, "transaction_log", null, TransactionLogOpenHelper.CURRENT_SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full schema at the current version, so a new database never runs through
        // onUpgrade; its column list must match what every upgrade step produces together.
        String schema =
        // @formatter:off
            "CREATE TABLE transactions (" +
           "  _id INTEGER PRIMARY KEY NOT NULL," +
           "  gateway_transaction_id TEXT NOT NULL," +
           "  approved INTEGER NOT NULL," +
           "  authorized_timestamp INTEGER NOT NULL," +
           "  authorized_amount INTEGER NOT NULL," +
           "  captured_timestamp INTEGER," +
           "  captured_amount INTEGER," +
           "  void_timestamp INTEGER," +
           "  card_type TEXT," +
           "  card_last_four TEXT NOT NULL," +
           "  first_name TEXT," +
           "  last_name TEXT," +
           "  currency TEXT NOT NULL DEFAULT 'USD',"+
           "  authorization_code TEXT," +
           "  avs_response TEXT," +
           "  card_code_response TEXT," +
           "  email TEXT," +
           "  phone TEXT," +
           "  address TEXT," +
           "  city TEXT," +
           "  state TEXT," +
           "  zip TEXT," +
           "  country TEXT," +
           "  description TEXT," +
           "  invoice_number TEXT," +
           "  tip_amount INTEGER," +
           "  signature BLOB," +
           "  signature_type TEXT," +
           "  company TEXT," +
           "  swiped INTEGER NOT NULL DEFAULT 0," +
           "  gps_altitude REAL," +
           "  gps_horizontal_accuracy REAL," +
           "  gps_latitude REAL," +
           "  gps_longitude REAL," +
           "  gps_timestamp INTEGER," +
           "  gps_vertical_accuracy REAL," +
           "  sync_id TEXT," +
           "  last_sync_timestamp INTEGER," +
           "  local_time_zone TEXT NOT NULL DEFAULT 'America/Los_Angeles'," +
           "  customer_number TEXT," +
           "  po_number TEXT," +
           "  tax_amount INTEGER," +
           "  tax_rate INTEGER DEFAULT 0," +
           "  partner_app TEXT," +
           "  tax_rate_latitude REAL,"+
           "  tax_rate_longitude REAL,"+
           "  tax_rate_timestamp INTEGER,"+
           "  tax_rate_location_accuracy REAL);";
            // @formatter:on
        db.execSQL(schema);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block tests the running version and then raises it by one, so the blocks chain from
        // the old version; an upgrade from 8 runs the 8, 9, 10, 11 and 12 blocks and leaves
        // version at 13.
        int version = oldVersion;
        // All steps share one transaction, so if any statement throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every change from this upgrade.
        db.beginTransaction();
        try {
            // @formatter:off
            if (version == 5) {
                db.execSQL("ALTER TABLE transactions ADD COLUMN sync_id TEXT;");
                db.execSQL("ALTER TABLE transactions ADD COLUMN last_sync_timestamp INTEGER;");
                version++;
            }
            if (version == 6) {
                db.execSQL("ALTER TABLE transactions ADD COLUMN local_time_zone TEXT NOT NULL DEFAULT 'America/Los_Angeles';");
                version++;
            }
            if (version == 7) {
                db.execSQL("ALTER TABLE transactions ADD COLUMN customer_number TEXT;");
                db.execSQL("ALTER TABLE transactions ADD COLUMN po_number TEXT;");
                version++;
            }
            if (version == 8) {
                db.execSQL("ALTER TABLE transactions ADD COLUMN tax_amount INTEGER;");
                db.execSQL("ALTER TABLE transactions ADD COLUMN tax_rate   INTEGER DEFAULT 0;");
                version++;
            }
            if (version == 9) {
                db.execSQL("ALTER TABLE transactions ADD COLUMN partner_app TEXT;");
                version++;
            }
            if (version == 10) {
                db.execSQL("ALTER TABLE transactions ADD COLUMN tax_rate_latitude  REAL;");
                db.execSQL("ALTER TABLE transactions ADD COLUMN tax_rate_longitude REAL;");
                db.execSQL("ALTER TABLE transactions ADD COLUMN tax_rate_timestamp INTEGER;");
                version++;
            }
            if (version == 11) {
                db.execSQL("ALTER TABLE transactions ADD COLUMN tax_rate_location_accuracy REAL;");
                version++;
            }
            if (version == 12) {
                db.execSQL("ALTER TABLE transactions ADD COLUMN signature_type TEXT;");
                // Rows that already hold a signature are labeled image/png, while rows without one
                // keep a null type.
                db.execSQL("UPDATE transactions SET signature_type = 'image/png' WHERE signature IS NOT NULL;");
                version++;
            }
            // @formatter:on
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Must equal the value that the last upgrade block in onUpgrade leaves the version at.
     */
    public static final int CURRENT_SCHEMA_VERSION = 13;
    /**
     * The UTC zone is set in the instance initializer of an anonymous subclass, so it is in place
     * before any caller formats with it.
     */
    public static final SimpleDateFormat SQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
        {
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    };

}
