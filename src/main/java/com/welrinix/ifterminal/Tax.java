/*
 * Converts tax modes between the enum and the lowercase strings stored in settings.
 */
package com.welrinix.ifterminal;

public final class Tax {
	public static enum Mode { OFF, FIXED, GPS };
	public static final String OFF = "off";
	public static final String FIXED = "fixed";
	public static final String GPS = "gps";
	
	public static Mode getMode(String modeString) {
		Mode mode;
		if (OFF.equals(modeString)) {
			mode = Mode.OFF;
		} else if (FIXED.equals(modeString)) {
			mode = Mode.FIXED;
		} else if (GPS.equals(modeString)) {
			mode = Mode.GPS;
		} else {
			// Unknown or null strings never throw; they fall back to OFF.
			Log.e("Unknown tax mode %s. Defaulting to off.", modeString);
			mode = Mode.OFF;
		}
		return mode;
	}
	
	public static String getModeString(Mode mode) {
		String modeString;
		switch (mode) {
			case FIXED:
				modeString = FIXED;
				break;
			case GPS:
				modeString = GPS;
				break;
			// Covers OFF. A null mode makes the switch throw NullPointerException before reaching
			// here.
			default:
				modeString = OFF;
				break;
		}
		return modeString;
	}
}
