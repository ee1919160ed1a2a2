package com.valsaria.common.gateway.persistence.utils;

/**
 * A Record can be saved in the persistence interface when it is first added to the persistence interface (this is similar in behavior to if the java operator "new" is used), or when it is updated.
 */
public enum RecordOperation {
    /**
     * ADD selects notifyRecordAdded and UPDATE selects notifyRecordUpdated in
     * PersistenceUtils.notify.
     */
    ADD, UPDATE
}
