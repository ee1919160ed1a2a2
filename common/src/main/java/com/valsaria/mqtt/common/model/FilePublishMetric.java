/*
 * Lists the file-publishing metrics, each paired with a readable label.
 */
package com.valsaria.mqtt.common.model;

public enum FilePublishMetric {
	
	PUBLISH_FILE("Publish File"),
	PUBLISH_FILE_COUNT("Publish File Count"),
	PUBLISH_FILE_IN_TRANSIT("Publish File in Transit"),
	PUBLISH_FILE_LAST_PUBLISHED("Last Published File"),
	PUBLISH_FILE_PATH("Publish File Path"),
	PUBLISH_FILES_FOLDER("Publish Files Folder"),
	LAST_SEQ_NUM_PUBLISHED("Last Published Sequence Number"),
	FILES_TO_AUTO_PUBLISH("Files to Auto-Publish"),
	PUBLISH_FILE_REMAINING_RETRIES("Remaining Retries"),
	PUBLISH_FILE_PROGRESS("Percent Completed"),
	PUBLISH_FILE_STATUS_CODE("Publish Operation Status Code"),
	PUBLISH_FILE_STATUS("Publish Operation Status"),
	PUBLISH_FILE_RESET("Reset");
 
    private String name; 
 
    private FilePublishMetric(String name) {  
        this.name = name; 
    } 

    /**
     * Returns the label, not the constant name. For example, PUBLISH_FILE_PROGRESS.getName() gives
     * "Percent Completed", while name() gives "PUBLISH_FILE_PROGRESS".
     */
    public String getName() {
		return name;
	}
 
}
