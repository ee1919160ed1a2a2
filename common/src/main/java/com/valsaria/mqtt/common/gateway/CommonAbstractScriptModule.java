package com.valsaria.mqtt.common.gateway;

import com.inductiveautomation.ignition.common.script.hints.NoHint;
import com.inductiveautomation.ignition.common.script.hints.ScriptArg;

import java.util.List;
import java.util.Map;

/**
 * Base class for creating specific type script modules
 */
public abstract class CommonAbstractScriptModule  {

    /**
     * Creates a new configuration of the given type, with a default record enabled = true.
     *
     * @param type The type of configuration to create.
     * @param name The name of the new configuration. This name should be unique within the configuration type.
     * @param config A dictionary of values to populate the configuration with. You can {@link #readConfig} for existing
     *               configurations to use as models for creating a new one.
     * @return The created configuration.
     * @throws Exception If the configuration cannot be saved, for any reason.
     */
    @NoHint
    public Map<String, Object> createConfig(String type, String name, Map<String, Object> config) throws Exception {
        // The short overload always creates an enabled configuration with no description.
        return createConfigImpl(type, name, config, true, null);
    }

    /**
     * Creates a new configuration of the given type.
     *
     * @param type The type of configuration to create.
     * @param name The name of the new configuration. This name should be unique within the configuration type.
     * @param config A dictionary of values to populate the configuration with. You can {@link #readConfig} for existing
     *               configurations to use as models for creating a new one.
     * @param enabled Whether or not the new configuration should be enabled.
     * @param description An optional description for the configuration.
     * @return The created configuration.
     * @throws Exception If the configuration cannot be saved, for any reason.
     */
    public Map<String, Object> createConfig(@ScriptArg("type") String type, @ScriptArg("name") String name,
                                            @ScriptArg("config") Map<String, Object> config,
                                            @ScriptArg(value="enabled", optional=true) boolean enabled,
                                            @ScriptArg(value="description", optional=true) String description)
            throws Exception {
        return createConfigImpl(type, name, config, enabled, description);
    }

    /**
     * Return a dictionary of the records within the configuration with the given structure.
     * @param type Type of configuration to read.
     * @param name Name of the configuration.
     * @return A dictionary of configuration details.
     */
    public Map<String, Object> readConfig(
            @ScriptArg("type") String type,
            @ScriptArg("name") String name) throws Exception {
        return readConfigImpl(type, name);
    }

    /**
     * Returns the names of the enabled configuration records that match a given type.
     * @param type The type of configuration names to retrieve.
     * @return A list of string names for the available configurations of the chosen type.
     * @throws Exception if there are problems reading the names.
     */
    @NoHint
    public List<String> getConfigNames(String type) throws Exception {
        // The one-argument overload returns only enabled configurations.
        return getConfigNames(type, false);
    }

    /**
     * Returns the names of the configuration records that match a given type.
     * @param type The type of configuration names to retrieve.
     * @param enabledOnly If true, the names of disabled configurations are in the list too; if false, only
     *                    the names of enabled ones.
     * @return A list of string names for the available configurations of the chosen type.
     * @throws Exception if there are problems reading the names.
     */
    public List<String> getConfigNames(@ScriptArg("type") String type,
                                       @ScriptArg(value="enabled", optional=true) boolean enabledOnly)
            throws Exception {
        return getConfigNamesImpl(type, enabledOnly);
    }

    /**
     * Returns whether or not the given configuration is enabled, or not.
     * @param type The type of the configuration to check.
     * @param name The name of the configuration to check.
     * @return True if the configuration exists and is enabled. False, otherwise.
     * @throws Exception if any problems are encountered while looking up the configuration.
     */
    public boolean isConfigEnabled(
            @ScriptArg("type") String type,
            @ScriptArg("name") String name) throws Exception {
        return isConfigEnabledImpl(type, name);
    }

    /**
     * Sets whether or not the given configuration is enabled, or not.
     * @param type The type of the configuration to set enabled status on.
     * @param name The name of the configuration to set enabled status on.
     * @param enabled Whether or not it should be enabled.
     * @return True if the call was successful. False, if it was not.
     * @throws Exception if any problems are encountered while changing the enabled status of the configuration.
     */
    public boolean setConfigEnabled(
            @ScriptArg("type") String type,
            @ScriptArg("name") String name,
            @ScriptArg("enabled") boolean enabled) throws Exception {
        return setConfigEnabledImpl(type, name, enabled);
    }

    /**
     * Update an existing configuration with the given structure.
     * @param type The type of configuration to update.
     * @param name The name of the configuration to update.
     * @param collisionPolicy Either "Overwrite" or "MergeOverwrite".
     * @param config The updated configuration.
     * @return The updated configuration.
     * @throws Exception if any problems are encountered while updating the configuration.
     */
    public Map<String, Object> updateConfig(
            @ScriptArg("type") String type,
            @ScriptArg("name") String name,
            @ScriptArg("collisionPolicy") String collisionPolicy,
            @ScriptArg("config") Map<String, Object> config) throws Exception {
        // The collisionPolicy string is passed through unchecked; the expected values are the
        // constants in CommonConstants.
        return updateConfigImpl(type, name, collisionPolicy, config);
    }

    /**
     * Delete a particular configuration by its names.
     * @param type The type of configuration to delete.
     * @param name The name of the configuration to delete.
     * @return True if the configuration was successfully deleted. False, otherwise.
     * @throws Exception if any problems are encountered while deleting the configuration.
     */
    public boolean deleteConfig(
            @ScriptArg("type") String type,
            @ScriptArg("name") String name) throws Exception {
        return deleteConfigImpl(type, name);
    }

    /**
     * The implementations below receive arguments exactly as the script passed them, with no null
     * or empty checks done here.
     */
    protected abstract Map<String, Object> createConfigImpl(String type, String name, Map<String, Object> config, boolean enabled, String description) throws Exception;
    protected abstract Map<String, Object> readConfigImpl(String type, String name) throws Exception;
    protected abstract List<String> getConfigNamesImpl(String type, boolean enabledOnly) throws Exception;
    protected abstract boolean isConfigEnabledImpl(String type, String name) throws Exception;
    protected abstract boolean setConfigEnabledImpl(String type, String name, boolean enabled) throws Exception;
    protected abstract Map<String, Object> updateConfigImpl(String type, String name, String collisionPolicy, Map<String, Object> config) throws Exception;
    protected abstract boolean deleteConfigImpl(String type, String name) throws Exception;
}
