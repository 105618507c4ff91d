/*
 * Builds an app identifier from the installed package name: two known packages are mapped to fixed
 * names, any other package is kept, and "-android" is appended.
 */
package com.belmenia;

import com.welrinix.ifterminal.TerminalAppInfo;

public final class SwipeAppInfo extends TerminalAppInfo
{
	public static final String SHARED_PACKAGE_NAME = "com.belmenia";
	public static final String SWIPE_PACKAGE_NAME = "com.belmenia.swipe";
	public static final String UCHARGE_PACKAGE_NAME = "com.belmenia.ucharge";

	@Override
	public String app()
	{
		String packageName = _app.getPackageInfo().packageName;
		if (SWIPE_PACKAGE_NAME.equals(packageName))
		{
			packageName = "com.appninja.iswipe";
		}
		else if (UCHARGE_PACKAGE_NAME.equals(packageName))
		{
			packageName = "com.appninja.terminal";
		}

		return packageName + "-android";
	}
}
