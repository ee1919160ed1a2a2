// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.tags.api;

import com.inductiveautomation.ignition.common.resourcecollection.ResourceType;

/**
 * The configuration of a tag provider; other resources refer to tag providers by name.
 */
public class TagProviderProfileConfig {

    public static final ResourceType TAG_PROVIDER_RESOURCE_TYPE = new ResourceType("ignition", "tag-provider");
}
