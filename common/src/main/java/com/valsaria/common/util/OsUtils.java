package com.valsaria.common.util;

/**
 * Facts about the operating system the gateway runs on.
 */
public class OsUtils {

	public static boolean isWindows() {
		// The empty default makes a missing os.name property read as not Windows.
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
