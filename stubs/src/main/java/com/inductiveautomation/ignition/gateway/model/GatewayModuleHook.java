// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.model;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.gateway.clientcomm.ClientReqSession;
import com.inductiveautomation.ignition.gateway.config.ExtensionPoint;
import com.inductiveautomation.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.rpc.GatewayRpcImplementation;
import com.inductiveautomation.ignition.gateway.web.models.ConfigCategory;
import com.inductiveautomation.ignition.gateway.web.models.IConfigTab;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Optional;
import com.inductiveautomation.ignition.common.expressions.ExpressionFunctionManager;
import com.inductiveautomation.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.inductiveautomation.ignition.common.xmlserialization.serialization.XMLSerializer;

/**
 * The gateway hook of a module.
 */
public interface GatewayModuleHook {

    void setup(GatewayContext context);

    void startup(LicenseState activationState);

    void shutdown();

    /** The strategies that turn this module's old persistent records into config resources. */
    default List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        return List.of();
    }

    default List<? extends ExtensionPoint<?>> getExtensionPoints() {
        return List.of();
    }

    default boolean isMakerEditionCompatible() {
        return false;
    }

    default boolean isFreeModule() {
        return false;
    }

    /** What answers this module's client RPC calls, if anything. */
    default Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.empty();
    }

    /** The folder of resources served under the module's mount path, if any. */
    default Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    default void onMountedResourceRequest(String resourcePath, HttpServletResponse response) {
    }

    /** The alias the module's routes and resources are served under, if any. */
    default Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    default void mountRouteHandlers(RouteGroup routes) {
    }

    default void notifyLicenseStateChanged(LicenseState licenseState) {
    }

    default void initializeScriptManager(ScriptManager manager) {
    }

    /** What answers this module's client RPC calls for the session and project, or null. */
    default Object getRPCHandler(ClientReqSession session, String projectId) {
        return null;
    }

    /** The module's categories of the config menu. */
    default List<ConfigCategory> getConfigCategories() {
        return List.of();
    }

    /** The module's entries of the config menu. */
    default List<? extends IConfigTab> getConfigPanels() {
        return List.of();
    }

    default void configureDeserializer(XMLDeserializer deserializer) {
    }

    default void configureSerializer(XMLSerializer serializer) {
    }

    default void configureFunctionFactory(ExpressionFunctionManager factory) {
    }
}
