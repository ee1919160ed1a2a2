// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.config;

/**
 * A tag configuration as a tag provider returns it.
 */
public interface TagConfigurationModel extends TagConfiguration {
}
