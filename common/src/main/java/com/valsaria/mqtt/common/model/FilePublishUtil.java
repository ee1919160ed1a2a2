/*
 * Formats a file's last-modified time as text using a caller-given SimpleDateFormat pattern. The
 * String overload resolves the path, the Path overload reads the file's attributes, and the
 * FileTime overload does the formatting in the default time zone.
 */
package com.valsaria.mqtt.common.model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FilePublishUtil {
	
	public static String fileTimeToTimestamp(String absoluteFilePath, String timestampFormat) {
		return fileTimeToTimestamp(Paths.get(absoluteFilePath), timestampFormat);
	}
	
	/**
	 * Catches every exception, so a missing file or a bad pattern yields null.
	 */
	public static String fileTimeToTimestamp(Path absoluteFilePath, String timestampFormat) {
		String timestamp = null;
		try {
			BasicFileAttributes basicFileAttributes = Files.readAttributes(absoluteFilePath,
					BasicFileAttributes.class);
			timestamp = fileTimeToTimestamp(basicFileAttributes.lastModifiedTime(), timestampFormat);
		} catch(Exception e) {			
		}
		return timestamp;
	}
	
	public static String fileTimeToTimestamp(FileTime fileTime, String dateTimestampFormat) {
		// A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
		// shared.
		DateFormat dateFormat = new SimpleDateFormat(dateTimestampFormat);
		return dateFormat.format(new Date(fileTime.toMillis()));
	}

}
