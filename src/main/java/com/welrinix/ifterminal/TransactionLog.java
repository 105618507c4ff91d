/*
 * Keeps a local log of payment transactions in the SQLite table "transactions", reached through an
 * SQLiteOpenHelper, and reads rows back as TransactionLogEntry objects or as a raw cursor.
 * saveTransaction turns a gateway request and response into a row. An auth-capture inserts a row
 * with positive amounts, and a credit inserts a row with negated amounts that copies customer
 * details from the referenced transaction. A void only stamps void_timestamp on the referenced
 * row. getIdsNeedingSync and markTransactionSynced work as a pair: the first finds rows changed
 * since their last sync, and the second stamps a row as synced now.
 */
package com.welrinix.ifterminal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Location;
import android.provider.BaseColumns;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class TransactionLog implements ITransactionLog {
		
	/**
	 * Each readable() or writable() call asks this helper for the database, so the class itself
	 * holds no open database reference.
	 */
	SQLiteOpenHelper _helper;
	
	/**
	 * A null helper is rejected here, so the failure shows at construction rather than at the
	 * first query.
	 */
	public TransactionLog(SQLiteOpenHelper helper) {
		if (helper == null) {
			throw new IllegalArgumentException("helper");
		}
		
		_helper = helper;
	}
	
	SQLiteDatabase readable() {
		return _helper.getReadableDatabase();
	}
	
	SQLiteDatabase writable() {
		return _helper.getWritableDatabase();
	}
	

	
	/**
	 * Returned by saveTransaction when nothing is written, for error or test responses.
	 */
	public static final long INVALID_SQL_ID = -1;
	
	/**
	 * Writes a row without contacting any gateway, with an empty gateway_transaction_id. The one
	 * timestamp fills the authorized, captured and GPS times, and cents fills both the authorized
	 * and captured amounts. insertOrThrow raises an SQLException instead of returning -1 on
	 * failure.
	 */
	public void addMockTransaction(boolean approved, int cents, int taxRate_pct_bps, int taxCents, int tipCents, Date timestamp,
			String cardType, String cardLast4, String firstName, String lastName, String email,
			String company, String phone, String address, String city, String state, String zip,
			String country, String description, String invoiceNumber,
			String customerNumber, String poNumber,
			double gpsLatitude, double gpsLongitude, boolean includeSignature) {
		
		ContentValues v = new ContentValues();
		v.put("gateway_transaction_id", "");
		v.put("approved", approved);		
		v.put("local_time_zone", TimeZone.getDefault().getID());
		v.put("authorized_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(timestamp));
		v.put("authorized_amount", cents);
		v.put("captured_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(timestamp));
		v.put("captured_amount", cents);
		v.put("card_type", cardType);
		v.put("card_last_four", cardLast4);
		v.put("first_name", firstName);
		v.put("last_name", lastName);
		v.put("email", email);
		v.put("company", company);
		v.put("phone", phone);
		v.put("address", address);
		v.put("city", city);
		v.put("state", state);
		v.put("zip", zip);
		v.put("country", country);
		v.put("description", description);
		v.put("invoice_number", invoiceNumber);
		v.put("customer_number", customerNumber);
		v.put("po_number", poNumber);
		v.put("gps_latitude", gpsLatitude);
		v.put("gps_longitude", gpsLongitude);
		v.put("gps_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(timestamp)); 
		// tax_amount is only written together with a nonzero rate, so taxCents is dropped when
		// taxRate_pct_bps is 0. Zero tax or tip leaves those columns unset.
		if (taxRate_pct_bps != 0) {
			v.put("tax_rate", taxRate_pct_bps);
			v.put("tax_amount", taxCents);
		}
		if (tipCents != 0) {
			v.put("tip_amount", tipCents);
		}
		if (includeSignature)
		{
			// An empty 132 by 480 bitmap is encoded as PNG, so the signature column holds real
			// image bytes.
			Bitmap mockSignature = Bitmap.createBitmap(132, 480, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			mockSignature.compress(Bitmap.CompressFormat.PNG, 100, stream);
			v.put("signature", stream.toByteArray());
		}
		writable().insertOrThrow("transactions", null, v);
	}
	
	public void clearAll() {
		// Removes every row but keeps the table.
		writable().execSQL("DELETE FROM transactions");
	}
	
	public long count() {
		return DatabaseUtils.queryNumEntries(readable(), "transactions");
	}
	
	/**
	 * Looks up a single row by _id, or null when there is none. The id is passed as a bound
	 * argument rather than concatenated into the SQL.
	 */
	public TransactionLogEntry get(String transactionId) {
		Cursor c = readable().query("transactions", null, "_id = ?", new String[] { transactionId }, null, null, "_id DESC", null);
		try {
			// On a fresh cursor, moveToNext moves to the first row. The entry is built from that
			// row before the finally block closes the cursor, which also runs if construction
			// throws.
			return c.moveToNext() ? new TransactionLogEntry(c) : null;
		}
		finally {
			c.close();
		}
	}
	
	/**
	 * Returns rows newest first, because getAllAsCursor sorts by _id DESC. An empty table yields
	 * an empty list, not null.
	 */
	public List<TransactionLogEntry> getAllAsObjects() {
		Cursor c = getAllAsCursor();
        ArrayList<TransactionLogEntry> transactions = new ArrayList<TransactionLogEntry>();
        while (c.moveToNext()) {
        	transactions.add(new TransactionLogEntry(c));
        }
        c.close();
        return transactions;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getAllAsCursor() {
		return readable().query("transactions", null, null, null, null, null, "_id DESC", null);
	}

	/**
	 * A row needs sync when it was never synced, or was captured or voided after its last sync.
	 * Comparisons with a NULL void_timestamp are not true in SQL, so unvoided rows match only on
	 * the other two tests. The result is null, not an empty array, when nothing matches, and ids
	 * come in ascending order.
	 */
	public long[] getIdsNeedingSync() {
		Cursor c = readable().query("transactions",
			new String[] { BaseColumns._ID },
			"last_sync_timestamp IS NULL OR last_sync_timestamp < void_timestamp OR last_sync_timestamp < captured_timestamp",
			null,
			null,
			null,
			BaseColumns._ID,
			null);
		// getCount sizes the array before iterating, so the index never exceeds the array length.
		int count = c.getCount();
		if (count == 0) {
			c.close();
			return null;
		}
		else {
			long[] ids = new long[count];
			int i = 0;
			while (c.moveToNext()) {
				ids[i++] = c.getLong(0);
			}
			c.close();
			return ids;
		}
	}
	
	/**
	 * Setting last_sync_timestamp to now takes the row out of getIdsNeedingSync until a later void
	 * or capture time passes it. An unknown id updates no rows and reports nothing.
	 */
	public void markTransactionSynced(long transactionId, String syncId) {
		Date now = Calendar.getInstance().getTime();
		ContentValues v = new ContentValues();
		v.put("sync_id", syncId);
		v.put("last_sync_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(now));
		writable().update("transactions", v, "_id = ?", new String[] { Long.toString(transactionId) });
	}
	
	/**
	 * Error and test responses are not stored and return INVALID_SQL_ID. A declined but non-error
	 * response is still stored with approved false. Auth-capture and credit return the new row id,
	 * void returns the referenced row's id, and other types throw.
	 */
	public long saveTransaction(GatewayRequest request, GatewayResponse response, ChargeRequestInternal pendingRequest) {
		if (response.isError() || response.isTestTransaction()) {
			return INVALID_SQL_ID;
		}
		else {
			Date now = Calendar.getInstance().getTime();
			ContentValues v = new ContentValues();
			long id = INVALID_SQL_ID;
			
			switch (request.getTransactionType()) {
	            case AUTH_CAPTURE:
		            {
			        	// Auth and capture happen in one step, so the same amount and time fill
			        	// both the authorized and captured columns.
			        	long amount = request.getTotalAmount().getAmountInCents();
						v.put("gateway_transaction_id", response.getTransactionId());
						v.put("approved", response.isSuccess());
						v.put("authorization_code", response.getAuthorizationCode());
						v.put("avs_response", response.getAvsResponse());
						v.put("card_code_response", response.getCardCodeResponse());
						v.put("currency", request.getTotalAmount().getCurrency().getCurrencyCode());
						v.put("local_time_zone", TimeZone.getDefault().getID());
						v.put("swiped", request.isSwiped());
						v.put("authorized_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(now));
						v.put("authorized_amount", amount);
						v.put("captured_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(now));
						v.put("captured_amount", amount);
						v.put("card_type", request.getCardType());
						v.put("card_last_four", request.getCardLastFour());
						v.put("zip", request.getZip());
						v.put("first_name", request.getFirstName());
						v.put("last_name", request.getLastName());
						v.put("email", request.getEmail());
						v.put("company", request.getCompany());
						v.put("phone", request.getPhone());
						v.put("address", request.getAddress());
						v.put("city", request.getCity());
						v.put("state", request.getState());
						v.put("country", request.getCountry());
						v.put("description", request.getDescription());
						v.put("invoice_number", request.getInvoiceNumber());
						v.put("customer_number", request.getCustomerId());
						v.put("po_number", request.getPONumber());
						Money tipAmt = request.getTipAmount();
						// Tip and tax columns are skipped when the amount is null or zero.
						if (tipAmt != null && !tipAmt.isZero()) {
							v.put("tip_amount", tipAmt.getAmountInCents());
						}
						Money taxAmt = request.getTaxAmount();
						if (taxAmt != null && !taxAmt.isZero()) {
							v.put("tax_amount", taxAmt.getAmountInCents());
							// The rate is stored as an integer scaled by 1000: 8.25 becomes 8250.
							// intValueExact throws ArithmeticException when more than three
							// decimals remain, for example 8.2575 gives 8257.5.
							v.put("tax_rate", request.getTaxRate().movePointRight(3).intValueExact());
						}
						v.put("signature", request.getSignatureData());
						v.put("signature_type", request.getSignatureType());
						Location gpsLocation = request.getGpsLocation();
						if (gpsLocation != null) {
							v.put("gps_altitude", gpsLocation.getAltitude());
							v.put("gps_horizontal_accuracy", gpsLocation.getAccuracy());
							v.put("gps_latitude", gpsLocation.getLatitude());
							v.put("gps_longitude", gpsLocation.getLongitude());
							v.put("gps_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(new Date(gpsLocation.getTime())));
							v.put("gps_vertical_accuracy", gpsLocation.getAccuracy());
						}
						// partner_app is set only when the charge came in through a pending
						// request from another app.
						if (pendingRequest != null) {
							v.put("partner_app", pendingRequest.getReturnAppName());
						}
						// The location used for the tax rate is stored only when the request
						// recorded when that rate was obtained.
						if (request.getTaxRateTimestamp() != null) {
							v.put("tax_rate_latitude", request.getTaxRateLatitude());
							v.put("tax_rate_longitude", request.getTaxRateLongitude());
							v.put("tax_rate_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(request.getTaxRateTimestamp()));
							v.put("tax_rate_location_accuracy", request.getTaxRateLocAccuracy());
						}
						id = writable().insertOrThrow("transactions", null, v);
		            }
		            break;
					case CREDIT:
						{
							// Credits are stored negated: a 1500 cent refund lands as -1500 in
							// both the authorized and captured amounts.
							long amount = -request.getTotalAmount().getAmountInCents();
							// Card and customer fields come from the referenced prior entry, not
							// the request, so a credit request must reference one.
							ITransactionLogEntry prior = request.getReferencedTransaction();
							v.put("gateway_transaction_id", response.getTransactionId());
							v.put("approved", response.isSuccess());
							v.put("authorization_code", response.getAuthorizationCode());
							v.put("avs_response", response.getAvsResponse());
							v.put("card_code_response", response.getCardCodeResponse());
							v.put("currency", request.getTotalAmount().getCurrency().getCurrencyCode());
							v.put("local_time_zone", TimeZone.getDefault().getID());
							v.put("swiped", request.isSwiped());
							v.put("authorized_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(now));
							v.put("authorized_amount", amount);
							v.put("captured_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(now));
							v.put("captured_amount", amount);
							v.put("card_type", prior.getCardType());
							v.put("card_last_four", prior.getCardLastFour());
							v.put("zip", prior.getZip());
							v.put("first_name", prior.getFirstName());
							v.put("last_name", prior.getLastName());
							v.put("email", prior.getEmail());
							v.put("company", prior.getCompany());
							v.put("phone", prior.getPhone());
							v.put("address", prior.getAddress());
							v.put("city", prior.getCity());
							v.put("state", prior.getState());
							v.put("country", prior.getCountry());
							v.put("description", prior.getDescription());
							v.put("invoice_number", prior.getInvoiceNumber());
							v.put("customer_number", prior.getCustomerNumber());
							v.put("po_number", prior.getPONumber());
							Money tipAmt = request.getTipAmount();
							if (tipAmt != null && !tipAmt.isZero()) {
								// Tip and tax are negated in the same way as the total.
								v.put("tip_amount", -tipAmt.getAmountInCents());
							}
							Money taxAmt = request.getTaxAmount();
							if (taxAmt != null && !taxAmt.isZero()) {
								v.put("tax_amount", -taxAmt.getAmountInCents());
								v.put("tax_rate", request.getTaxRate().movePointRight(3).intValueExact());
							}
							Location gpsLocation = request.getGpsLocation();
							if (gpsLocation != null) {
								v.put("gps_altitude", gpsLocation.getAltitude());
								v.put("gps_horizontal_accuracy", gpsLocation.getAccuracy());
								v.put("gps_latitude", gpsLocation.getLatitude());
								v.put("gps_longitude", gpsLocation.getLongitude());
								v.put("gps_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(new Date(gpsLocation.getTime())));
								v.put("gps_vertical_accuracy", gpsLocation.getAccuracy());
							}
							if (request.getTaxRateTimestamp() != null) {
								v.put("tax_rate_latitude", request.getTaxRateLatitude());
								v.put("tax_rate_longitude", request.getTaxRateLongitude());
								v.put("tax_rate_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(request.getTaxRateTimestamp()));
								v.put("tax_rate_location_accuracy", request.getTaxRateLocAccuracy());
							}
							id = writable().insertOrThrow("transactions", null, v);
						}
						break;
					case VOID:
						{
							// No row is inserted. Setting void_timestamp to now makes it later
							// than the row's last_sync_timestamp, so getIdsNeedingSync returns the
							// row again.
							id = request.getReferencedTransaction().getId();
							v.put("void_timestamp", TransactionLogOpenHelper.SQL_DATE_FORMAT.format(now));
							writable().update("transactions", v, "_id = ?", new String[] { Long.toString(id) } );
						}
						break;
				default:
					// Any transaction type other than AUTH_CAPTURE, CREDIT or VOID is rejected
					// before anything is written.
					throw new UnsupportedOperationException();
			}
			
			return id;
		}
	}
}
