/*
 * Routes configuration requests, keyed by a type string such as "server", "transmitter" or
 * "metric-convert", to the matching resource handler held by TransmissionSettings. The class
 * covers create, read, update, delete, enable/disable and name listing, and passes MQTT publishes
 * through to ClientsManager. Create and update write through ResourceUtils and then call
 * readConfig, so the returned map reflects what the handler stored. Metric-convert writes also
 * reshift order indexes after the write. The "general" type is a singleton: it can be read,
 * updated and toggled, but create, delete and name listing reject it. readConfig and
 * getConfigNames log failures and return null, while the other operations rethrow.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.resource.util.ResourceUtils;
import com.valsaria.mqtt.transmission.gateway.resource.RecordGeneratorResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionCertFileResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionFilesResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionGeneralResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionHistoryStoreResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerSetResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterMetricConvertResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterResource;
import com.valsaria.mqtt.transmission.gateway.resource.UnsTransmitterResource;
import com.valsaria.mqtt.transmission.gateway.resource.handler.RecordGeneratorResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionCertFileResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionFilesResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionGeneralResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionHistoryStoreResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionServerResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionServerSetResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmitterMetricConvertResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmitterResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.UnsTransmitterResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.util.TransmissionResourceUtils;
import com.inductiveautomation.ignition.common.resourcecollection.PushException;
import com.inductiveautomation.ignition.common.resourcecollection.ResourceBuilder;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ReferenceHandling;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own beyond the three collaborators given to the constructor, so every call
 * reads live data from the settings handlers.
 */
public class TransmissionRPCHandler {
    private final Logger logger = LoggerFactory.getLogger(TransmissionRPCHandler.class.getName());
    private final GatewayContext gatewayContext;
    /**
     * Used only by publish; the server-name listing reaches clients through
     * settings.getClientsManager() instead of this field.
     */
    private final ClientsManager clientsManager;
    /**
     * Source of every per-type resource handler and of the server sets manager used when labelling
     * server names.
     */
    private final TransmissionSettings settings;

    /**
     * Stores the references as given, with no null checks, so a missing collaborator only fails
     * when a method first uses it.
     */
    public TransmissionRPCHandler(GatewayContext gatewayContext, ClientsManager clientsManager, TransmissionSettings settings) {
        this.gatewayContext = gatewayContext;
        this.clientsManager = clientsManager;
        this.settings = settings;
    }

    /**
     * Passes every argument unchanged to ClientsManager.rpcPublish; there is no validation here,
     * and any exception from the client propagates to the caller.
     */
    protected void publish(String mqttServerName, String topic, byte[] payload, int qos, boolean retained) throws Exception {
        this.clientsManager.rpcPublish(mqttServerName, topic, payload, qos, retained);
    }

    /**
     * Each named type is created with ResourceUtils.createNamedResource on its handler and then
     * re-read, so the result is the stored resource as a map, or null if that read fails even
     * though creation succeeded. A null type matches no equals check and falls through to the
     * invalid-type branch.
     */
    protected Map<String, Object> createConfig(String type, String name, Map<String, Object> config, boolean enabled, String description) throws Exception {
        logger.debug("createConfig called: {} :: {}", type, config);
        try {
            if ("history-store".equals(type)) {
                ResourceUtils.createNamedResource(settings.getHistoryStoreResourceHandler(), name, config, enabled, description);
                return readConfig(type, name);
            } else if ("general".equals(type)) {
                // The general resource is a singleton that exists already, so creation is refused;
                // updateConfig or setConfigEnabled are the ways to change it.
                String errorMessage = "Unable to create a TransmissionGeneralResource. It can only be updated";
                logger.error(errorMessage);
                throw new Exception(errorMessage);
            } else if ("cert-file".equals(type)) {
                ResourceUtils.createNamedResource(settings.getCertFileResourceHandler(), name, config, enabled, description);
                return readConfig(type, name);
            } else if ("server".equals(type)) {
                // A missing "url" or "serverSet" key is checked as an empty string. A present
                // value that is not a String fails the cast with ClassCastException, which the
                // catch below logs and rethrows.
                if (TransmissionServerResource.urlConflictExists(name, (String)config.getOrDefault("url", ""), (String)config.getOrDefault("serverSet", ""))) {
                    // Thrown before createNamedResource runs, so a conflicting URL leaves no
                    // partly created resource behind.
                    throw new PushException(TransmissionServerResource.invalidUrlMessage.apply((String)config.get("url")));
                }
                ResourceUtils.createNamedResource(settings.getServerResourceHandler(), name, config, enabled, description);
                return readConfig(type, name);
            } else if ("server-set".equals(type)) {
                ResourceUtils.createNamedResource(settings.getServerSetResourceHandler(), name, config, enabled, description);
                return readConfig(type, name);
            } else if ("transmitter".equals(type)) {
                ResourceUtils.createNamedResource(settings.getTransmitterResourceHandler(), name, config, enabled, description);
                return readConfig(type, name);
            } else if ("uns-transmitter".equals(type)) {
                ResourceUtils.createNamedResource(settings.getUnsTransmitterResourceHandler(), name, config, enabled, description);
                return readConfig(type, name);
            } else if ("record".equals(type)) {
                ResourceUtils.createNamedResource(settings.getRecordGeneratorResourceHandler(), name, config, enabled, description);
                return readConfig(type, name);
            } else if ("file".equals(type)) {
                ResourceUtils.createNamedResource(settings.getFilesResourceHandler(), name, config, enabled, description);
                return readConfig(type, name);
            } else if ("metric-convert".equals(type)) {
                TransmitterMetricConvertResource created =
                        ResourceUtils.createNamedResource(settings.getMetricConvertResourceHandler(), name, config, enabled, description);
                // shift the other's down
                TransmissionResourceUtils.shiftMetricConvertIndexOrder(name, created.transmitter(), created.orderIndex());
                return readConfig(type, name);
            } else {
                String errorMessage = "Invalid config type on createConfig: " + type;
                logger.error(errorMessage);
                throw new Exception(errorMessage);
            }
        } catch (Exception e) {
            // Logs the type and config map, then rethrows the same exception unchanged. Errors
            // raised by the branches above are therefore logged twice: once where they are thrown
            // and once here.
            logger.error("Failed to create via Python scripting for {} with config {}", type, config, e);
            throw e;
        }
    }

    /**
     * Converts the handler's lookup result with ResourceUtils.toMapNoNull. Although the method
     * declares throws Exception, the catch turns every failure into null, so callers cannot tell a
     * lookup error from an unknown type.
     */
    protected Map<String, Object> readConfig(String type, String name) throws Exception {
        try {
            logger.debug("readConfig called: {}", type);
            if ("history-store".equals(type)) {
                return ResourceUtils.toMapNoNull(settings.getHistoryStoreResourceHandler().findResource(name));
            } else if ("general".equals(type)) {
                // The singleton is fetched without using name, so any name, including null,
                // returns the same map.
                return ResourceUtils.toMapNoNull(settings.getGeneralResourceHandler().getResource());
            } else if ("cert-file".equals(type)) {
                return ResourceUtils.toMapNoNull(settings.getCertFileResourceHandler().findResource(name));
            } else if ("server".equals(type)) {
                return ResourceUtils.toMapNoNull(settings.getServerResourceHandler().findResource(name));
            } else if ("server-set".equals(type)) {
                return ResourceUtils.toMapNoNull(settings.getServerSetResourceHandler().findResource(name));
            } else if ("transmitter".equals(type)) {
                return ResourceUtils.toMapNoNull(settings.getTransmitterResourceHandler().findResource(name));
            } else if ("uns-transmitter".equals(type)) {
                return ResourceUtils.toMapNoNull(settings.getUnsTransmitterResourceHandler().findResource(name));
            } else if ("record".equals(type)) {
                return ResourceUtils.toMapNoNull(settings.getRecordGeneratorResourceHandler().findResource(name));
            } else if ("file".equals(type)) {
                return ResourceUtils.toMapNoNull(settings.getFilesResourceHandler().findResource(name));
            } else if ("metric-convert".equals(type)) {
                return ResourceUtils.toMapNoNull(settings.getMetricConvertResourceHandler().findResource(name));
            } else {
                // An unknown type is logged and returned as null rather than thrown, unlike
                // createConfig and deleteConfig.
                logger.error("Invalid config type on readConfig: {}", type);
                return null;
            }
        } catch (Exception e) {
            logger.error("Failed to read via Python scripting for {}", type, e);
            return null;
        }
    }

    /**
     * Each named type is removed through its handler, and get() is called on the result, so true
     * is returned only after every delete call has resolved. A failed deletion surfaces as an
     * exception rather than as false.
     */
    protected boolean deleteConfig(String type, String name) throws Exception {
        logger.debug("deleteConfig called: {}", type);
        try {
            if ("history-store".equals(type)) {
                settings.getHistoryStoreResourceHandler().delete(name).get();
            } else if ("general".equals(type)) {
                // The singleton general resource cannot be removed; this exception is logged here
                // and again in the catch below.
                String errorMessage = "Unable to delete a TransmissionGeneralResource. It can only be updated";
                logger.error(errorMessage);
                throw new Exception(errorMessage);
            } else if ("cert-file".equals(type)) {
                settings.getCertFileResourceHandler().delete(name).get();
            } else if ("server".equals(type)) {
                settings.getServerResourceHandler().delete(name).get();
            } else if ("server-set".equals(type)) {
                settings.getServerSetResourceHandler().delete(name).get();
            } else if ("transmitter".equals(type)) {
                // This is the only delete that passes a ReferenceHandling option (IGNORE); the
                // other types use the single-argument delete.
                settings.getTransmitterResourceHandler().delete(name, ReferenceHandling.IGNORE).get();
            } else if ("uns-transmitter".equals(type)) {
                settings.getUnsTransmitterResourceHandler().delete(name).get();
            } else if ("record".equals(type)) {
                settings.getRecordGeneratorResourceHandler().delete(name).get();
            } else if ("file".equals(type)) {
                settings.getFilesResourceHandler().delete(name).get();
            } else if ("metric-convert".equals(type)) {
                settings.getMetricConvertResourceHandler().delete(name).get();
            } else {
                String errorMessage = "Invalid config type on deleteConfig: " + type;
                logger.error(errorMessage);
                throw new Exception(errorMessage);
            }
            return true;
        } catch (Exception e) {
            logger.error("Failed to delete via Python scripting for {}", type, e);
            throw e;
        }
    }

    /**
     * Returns null, rather than throwing, for an unknown type, for "general" and for any failure.
     * A null type makes the string switch throw NullPointerException, which the catch also turns
     * into null.
     */
    public List<String> getConfigNames(String type, boolean enabled) {
        logger.debug("getConfigNames type: {}, enabled: {}", type, enabled);
        try {
            List<String> configList;
            switch (type) {
                case "history-store":
                    configList = ResourceUtils.getResourceNames(settings.getHistoryStoreResourceHandler(), enabled);
                    break;
                case "general": {
                    // Rejected because the singleton has no list of names; the thrown exception is
                    // caught below and the caller receives null.
                    String errorMsg = "Unable to return names of singleton config";
                    logger.error(errorMsg);
                    throw new Exception(errorMsg);
                }
                case "cert-file":
                    configList = ResourceUtils.getResourceNames(settings.getCertFileResourceHandler(), enabled);
                    break;
                case "server":
                    configList = ResourceUtils.getResourceNames(settings.getServerResourceHandler(), enabled);
                    break;
                case "server-set":
                    configList = ResourceUtils.getResourceNames(settings.getServerSetResourceHandler(), enabled);
                    break;
                case "transmitter":
                    configList = ResourceUtils.getResourceNames(settings.getTransmitterResourceHandler(), enabled);
                    break;
                case "uns-transmitter":
                    configList = ResourceUtils.getResourceNames(settings.getUnsTransmitterResourceHandler(), enabled);
                    break;
                case "file":
                    configList = ResourceUtils.getResourceNames(settings.getFilesResourceHandler(), enabled);
                    break;
                case "metric-convert":
                    configList = ResourceUtils.getResourceNames(settings.getMetricConvertResourceHandler(), enabled);
                    break;
                case "record":
                    configList = ResourceUtils.getResourceNames(settings.getRecordGeneratorResourceHandler(), enabled);
                    break;
                // A composite type handled only here; it lists server names decorated with their
                // server set and active marker instead of plain resource names.
                case "server/server-set":
                    configList = getMqttServerNamesForEventStreamConfig(enabled);
                    break;
                default:
                    logger.error("Invalid config type on getConfigNames: {}", type);
                    configList = null;
                    break;
            }
            return configList;
        } catch (Exception e) {
            logger.error("Failed to read resource names via Python scripting for {}", type, e);
            return null;
        }
    }

    /**
     * Named types read enabled() from the handler's findResource result. The general singleton
     * reports its enableTransmission flag instead, and ignores name.
     */
    public boolean isConfigEnabled(String type, String name) throws Exception {
        try {
            switch (type) {
                case "history-store":
                    return settings.getHistoryStoreResourceHandler().findResource(name).get().enabled();
                case "general":
                    return settings.getGeneralResourceHandler().getResource().enableTransmission();
                case "cert-file":
                    return settings.getCertFileResourceHandler().findResource(name).get().enabled();
                case "server":
                    return settings.getServerResourceHandler().findResource(name).get().enabled();
                case "server-set":
                    return settings.getServerSetResourceHandler().findResource(name).get().enabled();
                case "transmitter":
                    return settings.getTransmitterResourceHandler().findResource(name).get().enabled();
                case "uns-transmitter":
                    return settings.getUnsTransmitterResourceHandler().findResource(name).get().enabled();
                case "file":
                    return settings.getFilesResourceHandler().findResource(name).get().enabled();
                case "metric-convert":
                    return settings.getMetricConvertResourceHandler().findResource(name).get().enabled();
                case "record":
                    return settings.getRecordGeneratorResourceHandler().findResource(name).get().enabled();
                default:
                    // This exception is not a NoSuchElementException, so it passes the catch below
                    // and reaches the caller as is.
                    String errorMsg = "Invalid config type on isConfigEnabled: " + type;
                    logger.error(errorMsg);
                    throw new Exception(errorMsg);
            }
        } catch (NoSuchElementException e) {
            // the named resource does not exist
            String message = "Failed to read enabled state of resource for " + type + "::" + name;
            throw new NoSuchElementException(message);
        }
    }

    /**
     * Every named type follows the same path: fetch the current typed config, pass it to modify
     * with a builder that sets the "enabled" attribute, and call get() on the result. Nothing is
     * caught here, so failures propagate without logging, and true is returned only when no
     * exception occurred.
     */
    public boolean setConfigEnabled(String type, String name, boolean enabled) throws Exception {
        // Built once before the switch and shared by every named-type branch; the general branch
        // changes its field through ResourceUtils.updateField instead.
        Consumer<ResourceBuilder> resourceBuilder = builder -> builder.putAttribute("enabled", enabled);
        switch (type) {
            // If the name does not exist, orElse(null) passes null as the current config, and
            // modify is left to decide the outcome; no NoSuchElementException is raised here.
            case "history-store": {
                TransmissionHistoryStoreResourceHandler historyStoreResourceHandler = settings.getHistoryStoreResourceHandler();
                // will appropriately fail or succeed
                historyStoreResourceHandler.modify(name,
                        historyStoreResourceHandler.findResource(name).map(res -> (TransmissionHistoryStoreResource) res.config())
                                .orElse(null), null, resourceBuilder).get();
                break;
            }
            case "general": {
                TransmissionGeneralResourceHandler generalResourceHandler = settings.getGeneralResourceHandler();
                TransmissionGeneralResource general = generalResourceHandler.getResource();
                // The singleton keeps its switch in the "enableTransmission" field, not an
                // "enabled" attribute, so it is updated by field name and saved through
                // updateResource.
                TransmissionGeneralResource updatedResource = ResourceUtils.updateField(general,
                        "enableTransmission", enabled);
                generalResourceHandler.updateResource(updatedResource).get(); // will appropriately fail or succeed
                break;
            }
            case "cert-file": {
                TransmissionCertFileResourceHandler certFileResourceHandler = settings.getCertFileResourceHandler();
                // will appropriately fail or succeed
                certFileResourceHandler.modify(name,
                        certFileResourceHandler.findResource(name).map(res -> (TransmissionCertFileResource) res.config())
                                .orElse(null), null, resourceBuilder).get();
                break;
            }
            case "server": {
                TransmissionServerResourceHandler serverResourceHandler = settings.getServerResourceHandler();
                // will appropriately fail or succeed
                serverResourceHandler.modify(name,
                        serverResourceHandler.findResource(name).map(res -> (TransmissionServerResource) res.config())
                                .orElse(null), null, resourceBuilder).get();
                break;
            }
            case "server-set": {
                TransmissionServerSetResourceHandler serverSetResourceHandler = settings.getServerSetResourceHandler();
                // will appropriately fail or succeed
                serverSetResourceHandler.modify(name,
                        serverSetResourceHandler.findResource(name).map(res -> (TransmissionServerSetResource) res.config())
                                .orElse(null), null, resourceBuilder).get();
                break;
            }
            case "transmitter": {
                TransmitterResourceHandler transmitterResourceHandler = settings.getTransmitterResourceHandler();
                // will appropriately fail or succeed
                transmitterResourceHandler.modify(name,
                        transmitterResourceHandler.findResource(name).map(res -> (TransmitterResource) res.config())
                                .orElse(null), null, resourceBuilder).get();
                break;
            }
            case "uns-transmitter": {
                UnsTransmitterResourceHandler unsTransmitterResourceHandler = settings.getUnsTransmitterResourceHandler();
                // will appropriately fail or succeed
                unsTransmitterResourceHandler.modify(name,
                        unsTransmitterResourceHandler.findResource(name).map(res -> (UnsTransmitterResource) res.config())
                                .orElse(null), null, resourceBuilder).get();
                break;
            }
            case "file": {
                TransmissionFilesResourceHandler filesResourceHandler = settings.getFilesResourceHandler();
                // will appropriately fail or succeed
                filesResourceHandler.modify(name,
                        filesResourceHandler.findResource(name).map(res -> (TransmissionFilesResource) res.config())
                                .orElse(null), null, resourceBuilder).get();
                break;
            }
            case "metric-convert": {
                TransmitterMetricConvertResourceHandler metricConvertResourceHandler = settings.getMetricConvertResourceHandler();
                // will appropriately fail or succeed
                metricConvertResourceHandler.modify(name,
                        metricConvertResourceHandler.findResource(name).map(res -> (TransmitterMetricConvertResource) res.config())
                                .orElse(null), null, resourceBuilder).get();
                break;
            }
            case "record": {
                RecordGeneratorResourceHandler recordGeneratorResourceHandler = settings.getRecordGeneratorResourceHandler();
                // will appropriately fail or succeed
                recordGeneratorResourceHandler.modify(name,
                        recordGeneratorResourceHandler.findResource(name).map(res -> (RecordGeneratorResource) res.config())
                                .orElse(null), null, resourceBuilder).get();
                break;
            }
            // An unknown or unsupported type is logged and thrown; a null type throws
            // NullPointerException from the switch before reaching here.
            default: {
                String errorMsg = "Invalid config type on setConfigEnabled: " + type;
                logger.error(errorMsg);
                throw new Exception(errorMsg);
            }
        }
        return true;
    }

    /**
     * Mirrors createConfig but calls ResourceUtils.updateNamedResource, and returns the re-read
     * map, which may be null if the read fails after a successful update.
     */
    public Map<String,Object> updateConfig(String type, String name, String collisionPolicy, Map<String, Object> config) throws Exception {
        try {
            // Only the exact string "MergeOverwrite" enables merging; "mergeoverwrite", null or
            // any other policy gives merge = false.
            boolean merge = "MergeOverwrite".equals(collisionPolicy);
            if ("history-store".equals(type)) {
                ResourceUtils.updateNamedResource(settings.getHistoryStoreResourceHandler(), name, config, merge);
                return readConfig(type, name);
            } else if ("general".equals(type)) {
                // The singleton update ignores both name and the merge flag; readConfig then also
                // ignores name.
                ResourceUtils.updateSingletonResource(settings.getGeneralResourceHandler(), config);
                return readConfig(type, name);
            } else if ("cert-file".equals(type)) {
                ResourceUtils.updateNamedResource(settings.getCertFileResourceHandler(), name, config, merge);
                return readConfig(type, name);
            } else if ("server".equals(type)) {
                // Applies the same URL conflict check as createConfig before the update, so a
                // conflicting change leaves the stored server untouched.
                if (TransmissionServerResource.urlConflictExists(name, (String)config.getOrDefault("url", ""), (String)config.getOrDefault("serverSet", ""))) {
                    throw new PushException(TransmissionServerResource.invalidUrlMessage.apply((String)config.get("url")));
                }
                ResourceUtils.updateNamedResource(settings.getServerResourceHandler(), name, config, merge);
                return readConfig(type, name);
            } else if ("server-set".equals(type)) {
                ResourceUtils.updateNamedResource(settings.getServerSetResourceHandler(), name, config, merge);
                return readConfig(type, name);
            } else if ("transmitter".equals(type)) {
                ResourceUtils.updateNamedResource(settings.getTransmitterResourceHandler(), name, config, merge);
                return readConfig(type, name);
            } else if ("uns-transmitter".equals(type)) {
                ResourceUtils.updateNamedResource(settings.getUnsTransmitterResourceHandler(), name, config, merge);
                return readConfig(type, name);
            } else if ("record".equals(type)) {
                ResourceUtils.updateNamedResource(settings.getRecordGeneratorResourceHandler(), name, config, merge);
                return readConfig(type, name);
            } else if ("file".equals(type)) {
                ResourceUtils.updateNamedResource(settings.getFilesResourceHandler(), name, config, merge);
                return readConfig(type, name);
            } else if ("metric-convert".equals(type)) {
                TransmitterMetricConvertResource updated =
                        ResourceUtils.updateNamedResource(settings.getMetricConvertResourceHandler(), name, config, merge);
                // shift the other's down
                TransmissionResourceUtils.shiftMetricConvertIndexOrder(name, updated.transmitter(), updated.orderIndex());
                return readConfig(type, name);
            } else {
                // The message includes name and collisionPolicy as well as type, because an
                // unknown type is the only way to reach this branch.
                String errorMessage = "Invalid call on updateConfig type=" + type + ", name=" + name +
                        ", and collisionPolicy=" + collisionPolicy;
                logger.error(errorMessage);
                throw new Exception(errorMessage);
            }
        } catch (Exception e) {
            // Logs with the incoming config map and rethrows unchanged, so the errors thrown in
            // the branches above appear in the log twice.
            logger.error("Failed to configure via Python scripting for {} with props {}", type, config, e);
            throw e;
        }
    }

    /**
     * Lists server resources filtered by enabled, labels each as "name (set)", and appends " *" to
     * the server that its set's connected client is using. For example, servers edge1 and edge2 in
     * set primary, with the client connected to edge1, give "edge1 (primary) *" and "edge2
     * (primary)".
     */
    private List<String> getMqttServerNamesForEventStreamConfig(boolean enabled) throws CirrusException {
        // Create a list of MQTT servers
        List<String> serverNames = null;
        try {
            serverNames = ResourceUtils.getResourceNames(
                    settings.getServerResourceHandler(),
                    enabled);
        } catch (Exception e) {
            // Wraps any listing failure as INTERNAL_ERROR; getConfigNames catches it and returns
            // null.
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR,
                    "Failed to obtain a list of active MQTT servers", e);
        }

        // Append the server set name to the server name
        List<String> serverNamesWithSets = new ArrayList<String>();
        // A null result from getResourceNames yields an empty list rather than null.
        if (serverNames != null) {
            for (String serverName : serverNames) {
                String serverSetName = settings.getServerSetsManager().getServerSetName(serverName);
                // A single server with no server set aborts the whole listing instead of being
                // skipped.
                if (serverSetName == null) {
                    throw new CirrusException(CirrusErrorCode.NOT_FOUND,
                            StringUtils.join("Server Set not found for the '",
                                    serverName,
                                    "' MQTT server name"));
                }

                // Clients are looked up by server set name, so every server in one set is checked
                // against the same client.
                TransmissionClient tc =
                        this.settings.getClientsManager().getTransmissionClient(serverSetName);
                // Is client connected to an MQTT server?
                if (tc != null && tc.isConnected()) {
                    // Add an asterisk to the active server - tc has the active server in this case
                    String mqttServerName = tc.getServerContext(false).getDefinition().getMqttServerName().getMqttServerName();
                    // Exact, case-sensitive comparison between the listed name and the name from
                    // the client's current server context.
                    if (serverName.equals(mqttServerName)) {
                        serverNamesWithSets.add(
                                StringUtils.join(serverName, " (", serverSetName, ") *"));
                    } else {
                        serverNamesWithSets.add(
                                StringUtils.join(serverName, " (", serverSetName, ")"));
                    }
                } else {
                    // client isn't connected - no server is marked active
                    serverNamesWithSets.add(
                            StringUtils.join(serverName, " (", serverSetName, ")"));
                }
            }
        }

        // Entries follow the order returned by getResourceNames, one per listed server.
        return serverNamesWithSets;
    }
}
