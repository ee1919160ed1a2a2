// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.redundancy.util;

import com.inductiveautomation.ignition.gateway.redundancy.types.ActivityLevel;
import com.inductiveautomation.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyState;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyStateListener;

/**
 * Turns redundancy state changes into transitions to and from the Active level, starting from the
 * given level.
 */
public abstract class ActiveInactiveFilter implements RedundancyStateListener {

    private boolean active;

    public ActiveInactiveFilter(ActivityLevel initialLevel) {
        this.active = initialLevel == ActivityLevel.Active;
    }

    @Override
    public void redundancyStateChanged(RedundancyState state) {
        boolean nowActive = state.getActivityLevel() == ActivityLevel.Active;
        if (nowActive != active) {
            active = nowActive;
            if (nowActive) {
                transitionToActive(state);
            } else {
                transitionToInactive(state);
            }
        }
    }

    @Override
    public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
    }

    public abstract void transitionToActive(RedundancyState state);

    public abstract void transitionToInactive(RedundancyState state);
}
