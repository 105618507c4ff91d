/*
 * Static helpers used across the app: resource lookups through the TerminalApplication singleton,
 * hex digests of strings, a support email built from resources and preferences, recursive pruning
 * of maps, dp/pixel conversion, and a locale choice based on API level. The resource helpers need
 * TerminalApplication.getInstance() to be available.
 */
package com.welrinix.ifterminal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public final class Utils {
	/**
	 * A missing telephony service counts as unable to make calls.
	 */
	public static boolean canMakeCalls(Context context) {
		TelephonyManager telephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// returns true if the device can make calls
		return (telephonyMgr != null)
				&& (telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	public static String computeSHA1ForString(String string) throws NoSuchAlgorithmException {
		return Utils.computeHashForString("SHA-1", string);
	}

	public static String computeMD5ForString(String string) throws NoSuchAlgorithmException {
		return Utils.computeHashForString("MD5", string);
	}
	
	/**
	 * The body format receives the message, account email, gateway type and troubleshooting
	 * description in that order. Null preferences become empty strings.
	 */
	public static EmailMessage createSupportEmail(String message) {
		TerminalAppInfo appInfo = new TerminalAppInfo();
		EmailMessage email = new EmailMessage();
		email.setTo(Utils.getString(R.string.help_email_to), Utils.getString(R.string.help_email_to_display, Utils.getAppName()));
		email.setSubject(Utils.getString(R.string.help_email_subject, Utils.getAppName(), appInfo.appVersion()));
		TerminalApplication app = TerminalApplication.getInstance();
		Preferences prefs = app.getPrefs();
		String accountEmail = StringUtils.defaultString(prefs.getAccountEmail());
		String gatewayType = StringUtils.defaultString(prefs.getGatewayType());
		email.setBody(
				String.format(
						Utils.getString(R.string.help_email_body),
						message,
						accountEmail,
						gatewayType,
						appInfo.troubleshootingDescription()));
		return email;
	}
	
	public static String getAppName() {
		return Utils.getString(R.string.app_name);
	}
	
	public static boolean getBool(int resid) {
		TerminalApplication app = TerminalApplication.getInstance();
		return app.getResources().getBoolean(resid);
	}

	public static int getInteger(int resid) {
		TerminalApplication app = TerminalApplication.getInstance();
		return app.getResources().getInteger(resid);
	}
	
	/**
	 * Formats only when arguments are given, so a resource with a literal percent sign and no
	 * arguments is returned unchanged.
	 */
	public static String getString(int resid, Object... arguments) {
		TerminalApplication app = TerminalApplication.getInstance();
		String format = app.getString(resid);
		if (arguments.length != 0) {
			format = String.format(Locale.getDefault(), format, arguments);
		}
		return format;
	}
	
	public static String[] getStringArray(int resid) {
		TerminalApplication app = TerminalApplication.getInstance();
		return app.getResources().getStringArray(resid);
	}
	
	/**
	 * Removes null values, empty strings and nested maps left empty after pruning; values of other
	 * types stay and are logged. Keys are collected first and removed after the loop so the entry
	 * set is not changed mid-iteration. Example: {a:null, b:"", c:{d:""}, e:5} becomes {e:5}.
	 */
	@SuppressWarnings("rawtypes")
	public static void removeNullAndEmptyEntries(Map map) {
		ArrayList<Object> keysToRemove = new ArrayList<Object>();
		for (Object o : map.entrySet()) {
		    Map.Entry pairs = (Map.Entry)o;
		    Object key = pairs.getKey();
		    Object value = pairs.getValue();
		    if (value == null) {
		    	keysToRemove.add(key);
		    	continue;
		    }
		    if (value instanceof String) {
		    	if (StringUtils.isEmpty((String)value)) {
		    		keysToRemove.add(key);
		    	}
		    	continue;
		    }
		    if (value instanceof Map) {
		    	removeNullAndEmptyEntries((Map)value);
		    	if (((Map)value).isEmpty()) {
		    		keysToRemove.add(key);
		    	}
		    	continue;
		    }
		    Log.d("Unsupported value type: %s for %s", value.getClass(), key);		    
		}
		for (Object key : keysToRemove) {
			map.remove(key);
		}
	}
	
	/**
	 * Returns the digest as lowercase hex (40 characters for SHA-1), or null if UTF-8 encoding
	 * fails.
	 */
	private static String computeHashForString(String algo, String string) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(algo);
		try {
			digest.update(string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("device doesn't support converting UTF8 string to byte array");
			return null;
		}
		return new String(Hex.encodeHex(digest.digest()));
	}
	
	/**
	 * Multiplies by densityDpi over 160 from the system display metrics; at 320 dpi, 10 dp gives
	 * 20 px.
	 */
	public static float convertDpToPixel(float dp){
	    Resources resources = Resources.getSystem();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
	
	/**
	 * Inverse of convertDpToPixel; at 320 dpi, 20 px gives 10 dp.
	 */
	public static float convertPixelToDp(float px){
	    Resources resources = Resources.getSystem();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return px * (DisplayMetrics.DENSITY_DEFAULT / (float)metrics.densityDpi);
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static Locale rootLocale() {
		// Locale.ROOT exists only from Gingerbread on, so older devices get Locale.US.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Build.VERSION_CODES.GINGERBREAD
			return Locale.ROOT;
		}
		
		return Locale.US;
	}
}
