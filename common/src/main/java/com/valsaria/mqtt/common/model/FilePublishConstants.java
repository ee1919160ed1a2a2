/*
 * String constants naming the settings and file details kept as properties for file publishing:
 * tag provider, tag folder path, status code, creation, access and modified times, and retry
 * count.
 */
package com.valsaria.mqtt.common.model;

public class FilePublishConstants {
	
	public static final String TAG_PROVIDER_PROP_NAME = "filePublishingTagProvider";
	public static final String TAG_FOLDER_PATH_PROP_NAME = "filePublishingTagFolderPath";
	public static final String STATUS_CODE_PROP_NAME = "filePublishingStatusCode";
	public static final String FILE_CREATION_TIME_PROP_NAME = "fileCreationTime";
	public static final String FILE_LAST_ACCESS_TIME_PROP_NAME = "fileLastAccessTime";
	public static final String FILE_LAST_MODIFIED_TIME_PROP_NAME = "fileLastModifiedTime";
	public static final String NUMBER_RETRIES_PROP_NAME = "numberRetries";
	
}
