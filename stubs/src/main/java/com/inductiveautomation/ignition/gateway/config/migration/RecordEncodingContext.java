// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config.migration;

import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;

/**
 * The record being encoded into a resource configuration during migration.
 */
public interface RecordEncodingContext {

    PersistentRecord getPersistentRecord();

    MigrationContext getMigrationContext();
}
