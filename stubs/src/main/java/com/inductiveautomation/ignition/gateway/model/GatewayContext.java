// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.model;

import com.inductiveautomation.ignition.gateway.SystemManager;
import com.inductiveautomation.ignition.gateway.localdb.SchemaUpdater;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.redundancy.RedundancyManager;
import com.inductiveautomation.ignition.gateway.tags.model.GatewayTagManager;

import com.inductiveautomation.ignition.gateway.config.ConfigurationManager;
import com.inductiveautomation.ignition.gateway.history.HistoryManager;
import com.inductiveautomation.ignition.gateway.web.WebResourceManager;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.gateway.SystemPropertiesManager;
import com.inductiveautomation.ignition.gateway.alarming.AlarmManager;
import com.inductiveautomation.ignition.gateway.audit.AuditManager;
import com.inductiveautomation.ignition.gateway.licensing.LicenseManager;
import com.inductiveautomation.ignition.gateway.secrets.SystemEncryptionService;
import com.inductiveautomation.ignition.gateway.ContextState;

/**
 * The gateway context the host hands to a module.
 */
public interface GatewayContext {

    ModuleManager getModuleManager();

    ConfigurationManager getConfigurationManager();

    WebResourceManager getWebResourceManager();

    HistoryManager getHistoryManager();

    PersistenceInterface getPersistenceInterface();

    SchemaUpdater getSchemaUpdater();

    RedundancyManager getRedundancyManager();

    SystemManager getSystemManager();

    GatewayTagManager getTagManager();

    AlarmManager getAlarmManager();

    AuditManager getAuditManager();

    LicenseManager getLicenseManager();

    /** The licence state of the module. */
    LicenseState getLicenseState(String moduleId);

    SystemEncryptionService getSystemEncryptionService();

    SystemPropertiesManager getSystemPropertiesManager();

    ContextState getState();
}
