/*
 * Base for diagnostics listeners: it stores a type string and builds the listener id from it, so
 * type "X" gives id "X-Diagnostics".
 */
package com.valsaria.common.efm;

import com.valsaria.common.efm.device.connection.ConnectionListener;

public abstract class AbstractDiagnostics implements ConnectionListener {

	public static final String DIAGNOSTICS_FOLDER_NAME = "Diagnostics";
	
	private final String type;

	public AbstractDiagnostics(String type) {
		this.type = type;
	}

    @Override
    public String getId() {
        return getType() + "-Diagnostics";
    }
    
	public String getType() {
		return type;
	}
}
