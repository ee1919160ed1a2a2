// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config.migration;

import com.inductiveautomation.ignition.gateway.SystemManager;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;

/**
 * What a migration strategy works with.
 */
public interface MigrationContext {

    PersistenceSession getPersistenceSession();

    MigrationLog getLog();

    SystemManager getSystemManager();
}
