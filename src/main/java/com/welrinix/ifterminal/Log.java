/*
 * Forwards debug, error and verbose messages to android.util.Log under a tag taken once from the
 * application name. The message is run through String.format only when arguments are given.
 */
package com.welrinix.ifterminal;

// Convenience class for logging under the application's tag

public final class Log {

	/**
	 * Filled on the first log call and reused after that; Utils.getAppName is called again only
	 * while the tag is still null.
	 */
	static String s_tag;
	
	static public String getTag() {
		if (s_tag == null) {
			s_tag = Utils.getAppName();
		}
		return s_tag;
	}

	static public void d(String format, Object... args) {
		// With no arguments the text is logged unchanged, so a message such as "100%" is fine.
		// With arguments, a stray % can make String.format throw.
		if (args.length != 0) {
			format = String.format(format, args);
		}
		android.util.Log.d(getTag(), format);
	}
	
	static public void d(Throwable throwable, String format, Object... args) {
		if (args.length != 0) {
			format = String.format(format, args);
		}
		android.util.Log.d(getTag(), format, throwable);
	}

	static public void e(String format, Object... args) {
		if (args.length != 0) {
			format = String.format(format, args);
		}
		android.util.Log.e(getTag(), format);
	}

	static public void e(Throwable throwable, String format, Object... args) {
		if (args.length != 0) {
			format = String.format(format, args);
		}
		android.util.Log.e(getTag(), format, throwable);
	}

	static public void v(String format, Object... args) {
		if (args.length != 0) {
			format = String.format(format, args);
		}
		android.util.Log.v(getTag(), format);
	}
	
	static public void v(Throwable throwable, String format, Object... args) {
		if (args.length != 0) {
			format = String.format(format, args);
		}
		android.util.Log.v(getTag(), format, throwable);
	}

}
