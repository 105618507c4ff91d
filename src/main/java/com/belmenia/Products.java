/*
 * Reads and writes the products table through the SQLiteOpenHelper given at construction, opening
 * a readable or writable database on each call. insertOrUpdate is the upsert path used for
 * downloaded products; it matches by id, or else by SKU.
 */
package com.belmenia;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belmenia.Product.Columns;

import org.apache.commons.lang3.Validate;

public final class Products {
	
	final String TABLE_NAME = "products";
	final long INVALID_SQL_ID = -1;
	SQLiteOpenHelper _helper;
	
	public Products(SQLiteOpenHelper helper) {
		_helper = Validate.notNull(helper);
	}
	
	SQLiteDatabase readable() {
		return _helper.getReadableDatabase();
	}
	
	SQLiteDatabase writable() {
		return _helper.getWritableDatabase();
	}
	
	public void clearAll() {
		writable().delete(TABLE_NAME, null, null);
	}
	
	public long count() {
		return DatabaseUtils.queryNumEntries(readable(), TABLE_NAME);
	}
	
	public void delete(long id) {
		delete(Long.toString(id));
	}
	
	public void delete(String id) {
		writable().delete(TABLE_NAME, Columns.ID + " = ?", new String[] {id});
	}
	
	public Product get(long id) {
		return get(Long.toString(id));
	}
	
	/**
	 * Null for an unknown id, such as a product deleted meanwhile.
	 */
	public Product get(String id) {
		Cursor c = readable().query(TABLE_NAME, null, Columns.ID + " = ?", new String[] { id }, null, null, null, null);
		try {
			return c.moveToNext() ? new Product(c) : null;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Rows are ordered by _id. The caller owns the returned cursor and must close it.
	 */
	public Cursor getAllAsCursor() {
		return readable().query(
				TABLE_NAME, null, null, null, null, null, Columns.ID, null);
	}
	
	public void insertOrUpdate(Product p) {
		long id = p.getId();
		// Example: a new product with SKU "A1" matching row 7 takes id 7 and updates that row.
		// With no match, or with no SKU, it is inserted as a new row. If several rows share the
		// SKU, the first one returned is used.
		if (INVALID_SQL_ID == id && p.hasSku()) {
			// find by sku, and use that.
			Cursor c = readable().query(TABLE_NAME, null, Columns.SKU + " = ?", new String[] { p.getSku() }, null, null, null, null);
			try {
				if (c.getCount() > 0) {
					c.moveToNext();
					id = c.getLong(c.getColumnIndexOrThrow(Columns.ID));
				}
			} finally {
				c.close();
			}
		}
		if (INVALID_SQL_ID != id) {
			writable().update(TABLE_NAME, p.toContentValues(), Columns.ID + " = ?", new String[]{Long.toString(id)});
		} else {
			writable().insert(TABLE_NAME, null, p.toContentValues());
		}
	}

}
