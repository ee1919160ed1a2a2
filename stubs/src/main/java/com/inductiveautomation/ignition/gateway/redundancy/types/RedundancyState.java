// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.redundancy.types;

/**
 * The redundancy state of this gateway node.
 */
public class RedundancyState {

    private final ActivityLevel activityLevel;

    public RedundancyState(ActivityLevel activityLevel) {
        this.activityLevel = activityLevel;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }

    private NodeRole role;

    public RedundancyState(ActivityLevel activityLevel, NodeRole role) {
        this(activityLevel);
        this.role = role;
    }

    public NodeRole getRole() {
        return role;
    }
}
