/*
 * Checked exception that wraps another exception, with an optional message.
 */
package com.valsaria.common.db.h2db;

public class H2DbServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public H2DbServerException(Exception e) {
        super(e);
    }

    public H2DbServerException(String msg, Exception e) {
        super(msg, e);
    }
}
