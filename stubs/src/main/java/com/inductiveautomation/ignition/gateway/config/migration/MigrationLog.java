// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config.migration;

/**
 * The log of a migration of records to resources.
 */
public interface MigrationLog {

    /** Notes a message of a migration strategy in the migration log. */
    void strategyMessage(String message);
}
