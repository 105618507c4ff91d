/*
 * Extends the shared terminal preferences with this app's own settings: alert and kill notices,
 * app and device ids, setup state, contact phones, Base64 images and a PIN lock. refresh() loads
 * each setting into a field from SharedPreferences under its Keys name. The getters and setters
 * touch only those fields, so changes reach storage only when save() runs. save() writes every
 * field into one editor and hands it to the base class, and resetToDefaults() clears the fields
 * and the product list, then saves. The PIN is kept only as a BCrypt hash, and images are decoded
 * to bitmaps on each request.
 */
package com.belmenia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.welrinix.ifterminal.Preferences;
import com.welrinix.ifterminal.TerminalApplication;
import com.welrinix.ifterminal.Utils;

import org.apache.commons.lang3.StringUtils;
import org.mindrot.jbcrypt.BCrypt;

public final class SwipePreferences extends Preferences
{
	/**
	 * Storage key names; refresh() and save() must use the same key for a field, or a saved value
	 * would not be read back.
	 */
	public static final class Keys
	{
		public static final String ALERT_BUTTON    = "alert_button";
		public static final String ALERT_LINK      = "alert_link";
		public static final String ALERT_MESSAGE   = "alert_message";

		public static final String APP_ID          = "appid";
		public static final String DEVICE_ID       = "deviceid";

		public static final String FINISHED_SETUP  = "finishedsetup";

		public static final String INVOICE_DESC    = "invoice_desc";

		public static final String KILLED          = "killed";
		public static final String KILL_BUTTON     = "kill_button";
		public static final String KILL_LINK       = "kill_link";
		public static final String KILL_MESSAGE    = "kill_message";

		public static final String LOCK_GATEWAY    = "lockgateway";
		public static final String MARK_SYNCED     = "mark_synced";

		public static final String PIN_LOCK_HASH   = "PinLockHash";
		public static final String PROCESS_IMAGE   = "processimage";

		public static final String SALES_PHONE     = "salesphone";
		public static final String SETUP_CODE      = "setupcode";
		public static final String SETUP_EMAIL     = "setupemail";
		public static final String SPLASH_IMAGE    = "splashimage";
		public static final String SUPPORT_PHONE   = "supportphone";
		public static final String VERIFY_CODE     = "verifycode";
	}

	/**
	 * Cached values, filled by refresh() and written by save(); a null String means the key was
	 * absent, and the booleans default to false.
	 */
	String _alertButton;
	String _alertLink;
	String _alertMessage;

	String _appid;
	String _deviceid;

	boolean _finishedSetup;

	String _invoiceDesc;

	boolean _killed;
	String _killButton;
	String _killLink;
	String _killMessage;

	boolean _lockGateway;
	boolean _markSynced;

	/**
	 * BCrypt hash of the PIN, never the PIN itself; null or empty means there is no PIN lock.
	 */
	String _pinLockHash;
	String _processImage;

	String _salesPhone;
	String _setupCode;
	String _setupEmail;
	String _splashImage;
	String _supportPhone;
	String _verifyCode;

	public SwipePreferences(SharedPreferences prefs)
	{
		super(prefs);
	}

	/**
	 * Turns a Base64 string into a bitmap, or returns null when the string is null or empty, is
	 * not valid Base64 (Base64.decode throws IllegalArgumentException, which is swallowed here),
	 * or holds bytes BitmapFactory cannot read as an image. Callers must handle null.
	 */
	Bitmap decodeImage(String image)
	{
		Bitmap i = null;
		if (!StringUtils.isEmpty(image)) {
			try {
				byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
				i = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			} catch (IllegalArgumentException e) {}
		}
		return i;
	}

	/**
	 * An alert counts as present only when its message is non-empty; a button or link alone does
	 * not count.
	 */
	public boolean hasAlert() {
		return (!StringUtils.isEmpty(_alertMessage));
	}

	/**
	 * Clears only the in-memory alert; call save() afterwards for the cleared values to reach
	 * storage.
	 */
	public void clearAlert()
	{
		_alertButton  = null;
		_alertLink    = null;
		_alertMessage = null;
	}

	public String getAlertButton() {
		return _alertButton;
	}
	public void setAlertButton(String value) {
		_alertButton = value;
	}

	public String getAlertLink() {
		return _alertLink;
	}
	public void setAlertLink(String value) {
		_alertLink = value;
	}

	public String getAlertMessage() {
		return _alertMessage;
	}
	public void setAlertMessage(String value) {
		_alertMessage = value;
	}

	public String getAppID() {
		return _appid;
	}
	public void setAppID(String value) {
		_appid = value;
	}

	public String getDeviceID() {
		return _deviceid;
	}
	public void setDeviceID(String value) {
		_deviceid = value;
	}

	public boolean getFinishedSetup() {
		return _finishedSetup;
	}
	public void setFinishedSetup(boolean value) {
		_finishedSetup = value;
	}

	public String getInvoiceDescription() {
		return _invoiceDesc;
	}
	public void setInvoiceDescription(String value) {
		_invoiceDesc = value;
	}

	public boolean getKilled() {
		return _killed;
	}
	public void setKilled(boolean value) {
		_killed = value;
	}

	public String getKillButton() {
		return _killButton;
	}
	public void setKillButton(String value) {
		_killButton = value;
	}

	public String getKillLink() {
		return _killLink;
	}
	public void setKillLink(String value) {
		_killLink = value;
	}

	public String getKillMessage() {
		return _killMessage;
	}
	public void setKillMessage(String value) {
		_killMessage = value;
	}


	public boolean getLockGateway() {
		return _lockGateway;
	}
	public void setLockGateway(boolean value) {
		_lockGateway = value;
	}

	public boolean getMarkSynced() {
		return _markSynced;
	}
	public void setMarkSynced(boolean value) {
		_markSynced = value;
	}

	public String getProcessImage() {
		return _processImage;
	}
	/**
	 * Decodes anew on every call instead of caching the bitmap; returns null when no usable image
	 * is stored.
	 */
	public Bitmap getProcessImageBitmap() {
		return decodeImage(_processImage);
	}
	public void setProcessImage(String value) {
		_processImage = value;
	}

	/**
	 * True only if the device can place calls and a sales number is set.
	 */
	public boolean canCallSales(Context c) {
		return Utils.canMakeCalls(c) && !StringUtils.isEmpty(_salesPhone);
	}
	public String getSalesPhone() {
		return _salesPhone;
	}
	public void setSalesPhone(String value) {
		_salesPhone = value;
	}

	public String getSetupCode() {
		return _setupCode;
	}
	public void setSetupCode(String value) {
		_setupCode = value;
	}

	public String getSetupEmail() {
		return _setupEmail;
	}
	public void setSetupEmail(String value) {
		_setupEmail = value;
	}

	public String getSplashImage() {
		return _splashImage;
	}
	/**
	 * Same decoding as the process image, including null for a missing or unreadable value.
	 */
	public Bitmap getSplashImageBitmap() {
		return decodeImage(_splashImage);
	}
	public void setSplashImage(String value) {
		_splashImage = value;
	}

	/**
	 * Same rule as canCallSales, applied to the support number.
	 */
	public boolean canCallSupport(Context c) {
		return Utils.canMakeCalls(c) && !StringUtils.isEmpty(_supportPhone);
	}
	public String getSupportPhone() {
		return _supportPhone;
	}
	public void setSupportPhone(String value) {
		_supportPhone = value;
	}

	public String getVerifyCode() {
		return _verifyCode;
	}
	public void setVerifyCode(String value) {
		_verifyCode = value;
	}

	/**
	 * A null or empty PIN removes the lock. Any other PIN is hashed with a fresh salt at log cost
	 * 4 (2^4 = 16 rounds), so hashing the same PIN twice gives different strings. Only the field
	 * changes; save() persists it.
	 */
	public void setPinLock(String value)
	{
		if (StringUtils.isEmpty(value))
		{
			_pinLockHash = null;
		}
		else
		{
			_pinLockHash = BCrypt.hashpw(value, BCrypt.gensalt(4));
		}
	}

	public boolean hasPinLock() {
		return !StringUtils.isEmpty(_pinLockHash);
	}

	/**
	 * With no PIN lock set, any input is accepted, even null. With a lock, empty input is rejected
	 * without hashing, and any other input goes to BCrypt.checkpw. checkpw rehashes the input with
	 * the salt held in the stored hash and compares the results.
	 */
	public boolean isCorrectPin(String value)
	{
		boolean correct = true;
		if (hasPinLock())
		{
			if (StringUtils.isEmpty(value))
			{
				correct = false;
			}
			else
			{
				correct = BCrypt.checkpw(value, _pinLockHash);
			}
		}

		return correct;
	}

	/**
	 * Reloads every field from storage after the base class reloads its own, discarding any
	 * unsaved changes made through the setters.
	 */
	@Override
	public void refresh()
	{
		super.refresh();
		_alertButton     = _prefs.getString(Keys.ALERT_BUTTON, null);
		_alertLink       = _prefs.getString(Keys.ALERT_LINK, null);
		_alertMessage    = _prefs.getString(Keys.ALERT_MESSAGE, null);
		_appid           = _prefs.getString(Keys.APP_ID, null);
		_deviceid        = _prefs.getString(Keys.DEVICE_ID, null);
		_finishedSetup   = _prefs.getBoolean(Keys.FINISHED_SETUP, false);
		_invoiceDesc     = _prefs.getString(Keys.INVOICE_DESC, null);
		_killed          = _prefs.getBoolean(Keys.KILLED, false);
		_killButton      = _prefs.getString(Keys.KILL_BUTTON, null);
		_killLink        = _prefs.getString(Keys.KILL_LINK, null);
		_killMessage     = _prefs.getString(Keys.KILL_MESSAGE, null);
		_lockGateway     = _prefs.getBoolean(Keys.LOCK_GATEWAY, false);
		_markSynced      = _prefs.getBoolean(Keys.MARK_SYNCED, false);
		_pinLockHash     = _prefs.getString(Keys.PIN_LOCK_HASH, null);
		_processImage    = _prefs.getString(Keys.PROCESS_IMAGE, null);
		_salesPhone      = _prefs.getString(Keys.SALES_PHONE, null);
		_setupCode       = _prefs.getString(Keys.SETUP_CODE, null);
		_setupEmail      = _prefs.getString(Keys.SETUP_EMAIL, null);
		_splashImage     = _prefs.getString(Keys.SPLASH_IMAGE, null);
		_supportPhone    = _prefs.getString(Keys.SUPPORT_PHONE, null);
		_verifyCode      = _prefs.getString(Keys.VERIFY_CODE, null);
	}

	/**
	 * Clears the base settings, then the product list, then every field here, and finally saves so
	 * storage holds the cleared values.
	 */
	@Override
	public void resetToDefaults()
	{
		super.resetToDefaults(false);
		// Requires the running application object to be a SwipeApplication; the cast throws
		// ClassCastException otherwise.
		SwipeApplication app = (SwipeApplication)TerminalApplication.getInstance();
		app.getProducts().clearAll();

		_alertButton     = null;
		_alertLink       = null;
		_alertMessage    = null;
		_appid           = null;
		_deviceid        = null;
		_finishedSetup   = false;
		_invoiceDesc     = null;
		_killed          = false;
		_killButton      = null;
		_killLink        = null;
		_killMessage     = null;
		_lockGateway     = false;
		_markSynced      = false;
		_pinLockHash     = null;
		_processImage    = null;
		_salesPhone      = null;
		_setupCode       = null;
		_setupEmail      = null;
		_splashImage     = null;
		_supportPhone    = null;
		_verifyCode      = null;

		this.save();
	}

	/**
	 * Writes every field, including nulls and false flags, so a cleared value replaces the stored
	 * one; putString with a null value removes that key. The editor is passed to the base class
	 * instead of being committed here, which is why the lint warning about uncommitted edits is
	 * suppressed.
	 */
	@SuppressLint("CommitPrefEdits")
	@Override
	public void save()
	{
		SharedPreferences.Editor prefsEditor = _prefs.edit();
		prefsEditor.putString(Keys.ALERT_BUTTON, _alertButton);
		prefsEditor.putString(Keys.ALERT_LINK, _alertLink);
		prefsEditor.putString(Keys.ALERT_MESSAGE, _alertMessage);
		prefsEditor.putString(Keys.APP_ID, _appid);
		prefsEditor.putString(Keys.DEVICE_ID, _deviceid);
		prefsEditor.putBoolean(Keys.FINISHED_SETUP, _finishedSetup);
		prefsEditor.putString(Keys.INVOICE_DESC, _invoiceDesc);
		prefsEditor.putBoolean(Keys.KILLED, _killed);
		prefsEditor.putString(Keys.KILL_BUTTON, _killButton);
		prefsEditor.putString(Keys.KILL_LINK, _killLink);
		prefsEditor.putString(Keys.KILL_MESSAGE, _killMessage);
		prefsEditor.putBoolean(Keys.LOCK_GATEWAY, _lockGateway);
		prefsEditor.putBoolean(Keys.MARK_SYNCED, _markSynced);
		prefsEditor.putString(Keys.PIN_LOCK_HASH, _pinLockHash);
		prefsEditor.putString(Keys.PROCESS_IMAGE, _processImage);
		prefsEditor.putString(Keys.SALES_PHONE, _salesPhone);
		prefsEditor.putString(Keys.SETUP_CODE, _setupCode);
		prefsEditor.putString(Keys.SETUP_EMAIL, _setupEmail);
		prefsEditor.putString(Keys.SPLASH_IMAGE, _splashImage);
		prefsEditor.putString(Keys.SUPPORT_PHONE, _supportPhone);
		prefsEditor.putString(Keys.VERIFY_CODE, _verifyCode);
		super.save(prefsEditor);
	}
}
