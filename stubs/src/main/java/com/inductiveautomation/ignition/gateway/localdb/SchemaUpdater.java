// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb;

import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

import java.sql.SQLException;

/**
 * Keeps the record store's tables in step with the kinds of record the modules declare.
 */
public interface SchemaUpdater {

    /** Makes sure the store has a table for each kind of record. */
    void updatePersistentRecords(RecordMeta<?>... metas) throws SQLException;

    /** Whether the store already has a table for this kind of record. */
    boolean tableExists(RecordMeta<?> meta);

    /** Stores the record unless one with its key is already stored. */
    void ensureRecordExists(PersistentRecord record);
}
