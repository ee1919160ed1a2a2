// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.history;

import com.inductiveautomation.ignition.gateway.sqltags.model.BasicScanclassHistorySet;

/**
 * Stores tag history through the named history providers.
 */
public interface HistoryManager {

    void storeHistory(String providerName, BasicScanclassHistorySet data);
}
