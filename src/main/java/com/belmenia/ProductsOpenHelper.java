/*
 * Creates the SQLite database for products, named after the products table, at schema version 1.
 */
package com.belmenia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belmenia.Product.Columns;

public final class ProductsOpenHelper extends SQLiteOpenHelper {
	
	public static final int CURRENT_SCHEMA_VERSION = 1;
	
	public ProductsOpenHelper(Context context) {
		super(context, Product.TABLE_NAME, null, CURRENT_SCHEMA_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns match Product.Columns. Price is an INTEGER because Product.toContentValues
		// stores cents, and _id as INTEGER PRIMARY KEY is the row id used by the list adapter and
		// the id lookups.
		String initialSchema = "" +
			"CREATE TABLE " + Product.TABLE_NAME + " (" +
			"  " + Columns.ID          + " INTEGER PRIMARY KEY NOT NULL," +
			"  " + Columns.NAME        + " TEXT," +
			"  " + Columns.PRICE       + " INTEGER," +
			"  " + Columns.DESCRIPTION + " TEXT," +
			"  " + Columns.UPC         + " TEXT," +
			"  " + Columns.SKU         + " TEXT" + 
			");";
		db.execSQL(initialSchema);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		try {
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

}
