// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.audit;

import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;

/**
 * The resource type of audit profiles, which other resources refer to by name.
 */
public class AuditProfileType {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "audit-profile");
}
