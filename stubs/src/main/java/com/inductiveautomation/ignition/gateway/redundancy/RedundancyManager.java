// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.redundancy;

import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyState;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyStateListener;

/**
 * The host's redundancy manager.
 */
public interface RedundancyManager {

    RedundancyState getCurrentState();

    boolean isActive();

    void addRedundancyStateListener(RedundancyStateListener listener);

    void removeRedundancyStateListener(RedundancyStateListener listener);

    RedundancySettings getSettings();
}
