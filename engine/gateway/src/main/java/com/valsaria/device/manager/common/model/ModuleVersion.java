package com.valsaria.device.manager.common.model;

/**
 * A module version as reported in text, such as "4.0.17" or "4.0.17 (b2023010101)". The major
 * number is the leading digits of the text; text without leading digits has major version 0.
 */
public class ModuleVersion {

	private final String version;
	private final int major;

	public ModuleVersion(String version) {
		this.version = version;
		int end = 0;
		String trimmed = version.trim();
		while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
			end++;
		}
		// For example, " 4.0.17" gives 4 and "v4" gives 0. toString still returns the untrimmed
		// text. A digit run beyond int range makes parseInt throw NumberFormatException.
		this.major = end == 0 ? 0 : Integer.parseInt(trimmed.substring(0, end));
	}

	public int getMajor() {
		return major;
	}

	@Override
	public String toString() {
		return version;
	}
}
