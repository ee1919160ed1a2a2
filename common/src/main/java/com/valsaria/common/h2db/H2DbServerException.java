/*
 * Checked exception that wraps the SQLException raised when the shared H2 TCP server fails to
 * start.
 */
package com.valsaria.common.h2db;

public class H2DbServerException extends Exception {
    private static final long serialVersionUID = 1L;

    public H2DbServerException(Exception e){super(e);}

    public H2DbServerException(String msg, Exception e){super(msg, e);}
}
