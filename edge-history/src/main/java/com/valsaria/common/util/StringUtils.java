package com.valsaria.common.util;

/**
 * String helpers of the modules.
 */
public class StringUtils {

	/**
	 * Concatenates the string forms of the elements with no separator; null elements add nothing.
	 */
	public static String join(Object... elements) {
		// An empty call gives an empty string; a null array itself gives null.
		return org.apache.commons.lang3.StringUtils.join(elements);
	}
}
