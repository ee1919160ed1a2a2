// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import java.util.List;

import simpleorm.dataset.SQuery;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

/**
 * The store of the configuration records.
 */
public interface PersistenceInterface {

    /** The stored record of this kind with this key, or null. */
    <R extends PersistentRecord> R find(RecordMeta<R> meta, Object key);

    /** A new, not yet stored record, its fields set to their defaults. */
    <R extends PersistentRecord> R createNew(RecordMeta<R> meta);

    <R extends PersistentRecord> List<R> query(SQuery<R> query);

    PersistenceSession getSession();

    /** Stores the record, new or changed. */
    void save(PersistentRecord record);

    /** Tells the listeners of the record's kind that it was added. */
    void notifyRecordAdded(PersistentRecord record);

    /** Tells the listeners of the record's kind that it was updated. */
    void notifyRecordUpdated(PersistentRecord record);

    /** Tells the listeners of the record's kind that the record with this key was deleted. */
    <R extends PersistentRecord> void notifyRecordDeleted(RecordMeta<R> meta, KeyValue key);
}
