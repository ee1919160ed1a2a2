/*
 * Checked exception raised when the H2 database properties cannot be loaded, carrying the cause.
 */
package com.valsaria.common.h2db;

public class H2dbServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public H2dbServiceException(Exception e){super(e);}
	
	public H2dbServiceException(String msg, Exception e){super(msg, e);}
}
