/*
 * Maps each file status to the display text it is built with, and maps that text back to a status
 * through getInstance.
 */
package com.valsaria.common.efm;

public enum EfmGlobalDefinitionFileStatus {
    VALID("Valid"),
    INVALID_CONTENT_TYPE("Invalid Content Type"),
    MD5_ERROR("MD5 Error"),
    NOT_FOUND("Not Found"),
    FAILED_CREATE("Failed to Create"),
    FAILED_READ("Failed to Read");

    private String status;

    EfmGlobalDefinitionFileStatus(String status){
        this.status = status;
    }

    /**
     * Scans values() in declaration order for an exact, case-sensitive match; unknown or null text
     * yields null, e.g. "Not Found" gives NOT_FOUND but "not found" gives null.
     */
    static public EfmGlobalDefinitionFileStatus getInstance(String status){
        EfmGlobalDefinitionFileStatus ret = null;

        for(EfmGlobalDefinitionFileStatus val : EfmGlobalDefinitionFileStatus.values()){
            if(val.status.equals(status)){
                ret = val;
                break;
            }
        }

        return ret;
    }

    public String getStatus() {
        return status;
    }
}
