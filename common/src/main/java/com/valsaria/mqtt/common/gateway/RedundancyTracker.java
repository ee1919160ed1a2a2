/*
 * Declares a switch for redundancy tracking: whether it is enabled, an active flag that can be
 * read and set, and the managed tag provider involved.
 */
package com.valsaria.mqtt.common.gateway;

import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

public interface RedundancyTracker {

    boolean isEnabled();

    boolean isActive();

    void setActive(boolean active);

    ManagedTagProvider getManagedTagProvider();

}
