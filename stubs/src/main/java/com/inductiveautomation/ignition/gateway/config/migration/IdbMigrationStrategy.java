// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config.migration;

import java.util.List;
import com.inductiveautomation.ignition.common.resourcecollection.ChangeOperation;

/**
 * Migrates the records of the internal database to configuration resources.
 */
public interface IdbMigrationStrategy {

    /** Migrates the records to resource changes. */
    MigrationResult migrate(MigrationContext context) throws MigrationException;

    /** The resource changes of a migration and the record tables it read. */
    class MigrationResult {
        private final List<ChangeOperation> changes;
        private final List<String> tableNames;

        public MigrationResult(List<ChangeOperation> changes, List<String> tableNames) {
            this.changes = changes;
            this.tableNames = tableNames;
        }

        public List<ChangeOperation> getChanges() {
            return changes;
        }

        public List<String> getTableNames() {
            return tableNames;
        }
    }
}
