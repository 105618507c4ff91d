/*
 * Holds one catalog product and converts it to and from the products table. Rows load through
 * loadFromCursor, server maps load through the Map constructor, and toContentValues builds the
 * columns that Products inserts or updates. A product not yet stored keeps INVALID_SQL_ID as its
 * id.
 */
package com.belmenia;

import android.content.ContentValues;
import android.database.Cursor;

import com.welrinix.ifterminal.Money;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class Product {
	
	public static final long INVALID_SQL_ID = -1;
	
	static final String TABLE_NAME = "products";

    static final class Columns {
        static final String DESCRIPTION = "description";
        static final String ID          = "_id";
        static final String NAME        = "name";
        static final String PRICE       = "price";
        static final String SKU         = "sku";
        static final String UPC         = "upc";
    }
	
	/**
	 * Starts as INVALID_SQL_ID and changes only in loadFromCursor. Products built from a map or
	 * the empty constructor therefore count as new until Products matches them by SKU.
	 */
	long         _id            = Product.INVALID_SQL_ID;
	String       _description;
	String       _name;
	String       _sku;
	String       _upc;
	Money        _price;
	
	public Product() {}
	
	public Product(Cursor c) {
		loadFromCursor(c);
	}
	
	public Product(Map<String,String> fields) {
		_description = fields.get("description");
		_name = fields.get("name");
		_sku = fields.get("sku");
		_upc = fields.get("upc"); 
		// A missing or empty price becomes "0", so every map-built product has a non-null USD
		// price.
		_price = new Money(StringUtils.defaultIfEmpty(fields.get("price"), "0"), Money.USD);
	}
	
	public long getId() {
		return _id;
	}
	
	public String getDescription() {
		return _description;
	}
	
	public void setDescription(String value) {
		_description = value;
	}
	
	public String getName() {
		return _name;
	}
	
	public void setName(String value) {
		_name = value;
	}
	
	public Money getPrice() {
		return _price;
	}
	
	public void setPrice(Money value) {
		_price = value;
	}
	
	public String getSku() {
		return _sku;
	}
	
	public void setSku(String value) {
		_sku = value;
	}
	
	public String getUpc() {
		return _upc;
	}
	
	public void setUpc(String value) {
		_upc = value;
	}
	
	public boolean hasSku() {
		return !StringUtils.isEmpty(_sku);
	}

	public void loadFromCursor(Cursor c) {
		_id = c.getLong(c.getColumnIndexOrThrow(Columns.ID));
		_description = c.getString(c.getColumnIndexOrThrow(Columns.DESCRIPTION));
		_name = c.getString(c.getColumnIndexOrThrow(Columns.NAME));
		_sku = c.getString(c.getColumnIndexOrThrow(Columns.SKU));
		_upc = c.getString(c.getColumnIndexOrThrow(Columns.UPC));
		_price = new Money(c.getString(c.getColumnIndexOrThrow(Columns.PRICE)), Money.USD);
	}

	/**
	 * Leaves out _id, so an insert gets a new row id and an update keeps the existing one. _price
	 * must be set, because its cents are read without a null check; they go into the INTEGER price
	 * column.
	 */
	public ContentValues toContentValues() {
		ContentValues result = new ContentValues();
		result.put(Columns.NAME, _name);
		result.put(Columns.SKU, _sku);
		result.put(Columns.PRICE, _price.getAmountInCents());
		result.put(Columns.DESCRIPTION, _description);
		result.put(Columns.UPC, _upc);
		return result;
	}
	
}
