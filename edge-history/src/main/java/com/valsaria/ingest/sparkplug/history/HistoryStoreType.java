/*
 * Deprecated enum with one history store kind; toString returns its display label.
 */
package com.valsaria.ingest.sparkplug.history;

//Type of history store.
@Deprecated
public enum HistoryStoreType {

    In_Memory("In-Memory");

    private String str;

    HistoryStoreType(String str) {
        this.str = str;
    }

    @Override
    public String toString() {
        return str;
    }

}
