/*
 * Publishes per-connection health and throughput statistics as tags in a managed tag provider,
 * under the module info root prefix followed by each connection's path prefix. addConnection
 * registers a connection context and creates its tags: a writable Enabled tag, the Online,
 * Connection Status, Online DateTime and Offline DateTime tags, and eleven counters.
 * handleCustomTags(resourceName, ingestInfo) copies the current IngestInfo figures onto those
 * tags, and removeConnectionTags deletes them. A write to an Enabled tag goes through
 * handleEnableChange, which updates the stored resource first and mirrors the value onto the tag
 * only if that succeeds. Add, update and remove all hold managerLock; the two inherited overrides
 * do nothing.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.util.StringUtils;
import com.valsaria.ingest.sparkplug.IngestInfo;
import com.valsaria.ingest.sparkplug.IngestService;
import com.valsaria.mqtt.common.gateway.AbstractInjectorGwHook;
import com.valsaria.mqtt.common.gateway.agent.model.AgentTagManagerConnectionContext;
import com.valsaria.mqtt.common.gateway.resource.PersistentResource;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.resourcecollection.PushException;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The suppression covers leaf names such as "Online" and "Connection Status", which are written as
 * repeated literals; each one must be spelled the same in addConnection, handleCustomTags and
 * removeConnectionTags or the three methods will address different tags.
 */
@SuppressWarnings("java:S1192")
public class InjectorAgentTagManager extends AgentTagManager {
  private static Logger logger = LoggerFactory.getLogger(InjectorAgentTagManager.class.getName());

  /**
   * Each plain-named constant is a leaf tag name appended to a connection's info prefix, so
   * changing one renames that tag in creation, update and removal at once; the _DOCUMENTATION and
   * _ENGUNITS strings are only attached when the tag is created in addConnection.
   */
  private static final String BYTES_PER_SECOND = "Bytes Per Second";
  private static final String BYTES_PER_SECOND_DOCUMENTATION = "The " +
      "average number of bytes per second pushed by the Edge Node since module restart";
  private static final String BYTES_PER_SECOND_ENGUNITS = "bytes";
  private static final String BYTES_PUSHED = "Bytes Pushed";
  private static final String BYTES_PUSHED_DOCUMENTATION = "The " +
      "number of bytes pushed by the Edge Node since module restart";
  private static final String BYTES_PUSHED_ENGUNITS = "bytes";
  private static final String BYTES_QUEUED = "Bytes Queued";
  private static final String BYTES_QUEUED_DOCUMENTATION = "The number" +
      " of bytes queued to be pushed from the Edge Node since module restart";
  private static final String BYTES_QUEUED_ENGUNITS = "bytes";
  private static final String ENABLED = "Enabled";
  private static final String ENABLED_DOCUMENTATION = "A tag showing " +
      "the Enabled/Disabled status of the connection";
  private static final String MESSAGES_FAILED = "Messages Failed";
  private static final String MESSAGES_FAILED_DOCUMENTATION = "The number" +
      " of messages that failed to be pushed from the Edge Node since module restart";
  private static final String MESSAGES_PER_SECOND = "Messages Per Second";
  private static final String MESSAGES_PER_SECOND_DOCUMENTATION = "The " +
      "average number of messages pushed per second from the Edge Node since module restart";
  private static final String MESSAGES_PUSHED_TIME_AVG = "Messages Push Time Average";
  private static final String MESSAGES_PUSHED_TIME_AVG_DOCUMENTATION = "The " +
      "average time in milliseconds for each message to be pushed from the Edge Node since module restart";
  private static final String MESSAGES_PUSHED_TIME_AVG_ENGUNITS = "ms";
  private static final String MESSAGES_PUSHED = "Messages Pushed";
  private static final String MESSAGES_PUSHED_DOCUMENTATION = "The " +
      "number of messages pushed by the Edge Node since module restart";
  private static final String MESSAGES_QUEUED = "Messages Queued";
  private static final String MESSAGES_QUEUED_DOCUMENTATION = "The number" +
      " of messages queued to be pushed by the Edge Node since module restart";
  private static final String MESSAGES_SIZE_AVG = "Messages Size Average";
  private static final String MESSAGES_SIZE_AVG_DOCUMENTATION = "The " +
      "average message size in bytes pushed by the Edge Node since module restart";
  private static final String MESSAGES_SIZE_AVG_ENGUNITS = "bytes";
  private static final String MESSAGES_SIZE_MAX = "Messages Size Max";
  private static final String MESSAGES_SIZE_MAX_DOCUMENTATION = "The " +
      "largest message size in bytes pushed by the Edge Node since module restart";
  private static final String MESSAGES_SIZE_MAX_ENGUNITS = "bytes";
  private static final String MESSAGES_STORED = "Messages Stored";
  private static final String MESSAGES_STORED_DOCUMENTATION = "The number " +
      "of messages stored to be pushed, if Store and Forward is enabled, since module restart";

  /**
   * Keyed by the context's path prefix, so handleCustomTags finds a context only when its
   * resourceName equals that prefix; adding a second context with the same prefix replaces the
   * first.
   */
  private final Map<String, AgentTagManagerConnectionContext<?, ?>> connectionContextMap = new ConcurrentHashMap<>();

  /**
   * Guards every public add, update and remove, so creating a connection's tags, refreshing their
   * values and deleting them never interleave; the map's own concurrency alone would not keep the
   * tag writes grouped.
   */
  private final Object managerLock = new Object();

  /**
   * Only forwards the gateway, tag provider, endpoints manager and tag prefix settings to the base
   * manager, which supplies the getters used below.
   */
  public InjectorAgentTagManager(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider,
                                 String managedTagProviderName, EndpointsManager endpointsManager,
                                 String moduleInfoRootTagPrefix, String moduleControlRootTagPrefix, String agentTagPathToken,
                                 AbstractInjectorGwHook injector) {
    super(gatewayContext, managedTagProvider, managedTagProviderName, endpointsManager, moduleInfoRootTagPrefix, moduleControlRootTagPrefix, agentTagPathToken);
  }

  /**
   * There are no custom tags to handle here. Leave this method empty.
   *
   * @param clientTagPrefix base MQTT Engine tag path
   * @param agentTagCallback the association of an Agent feed with a callback to be activated
   *                         upon reception of a new metric
   */
  @Override
  public void handleCustomTags(String clientTagPrefix, AgentTagCallback agentTagCallback, CirrusClient cirrusClient, String primaryHostId, Integer multiClientIndex) {
  }

  /**
   * There are no custom tags to handle here. Leave this method empty.
   *
   * @param clientTagPrefix base MQTT Engine tag path
   * @param cirrusClient cirrus client
   */
  @Override
  public void updateDynamicTags(String clientTagPrefix, CirrusClient cirrusClient) {
  }

  /**
   * Handle updating the values of custom EoN tags
   *
   * @param resourceName the name of the resource
   * @param ingestInfo a data structure containing mqtt client information
   */
  public void handleCustomTags(String resourceName, IngestInfo ingestInfo) {
    // The whole refresh runs under the lock so that a concurrent addConnection or
    // removeConnectionTags cannot change the tag set midway through this sequence of writes.
    synchronized (managerLock) {
      // When no context is registered under this name, for example before addConnection or after a
      // different key was used, the statistics are dropped and no tags are written.
      AgentTagManagerConnectionContext<?, ?> connectionContext = connectionContextMap.get(resourceName);
      if (connectionContext != null) {
        // With an info root "Info" and path prefix "Conn1", this gives "Info/Conn1/", and the leaf
        // names are appended to it, e.g. "Info/Conn1/Bytes Pushed"; addConnection and
        // removeConnectionTags build the same string.
        String infoTagPathPrefix =
                StringUtils.join(this.getModuleInfoRootTagPrefix(), "/", connectionContext.getPathPrefix(), "/");
        logger.trace("Updating tags at: {}", infoTagPathPrefix);
        // Each update names a data type, and it matches the type the tag was created with in
        // addConnection; counters and sizes use Int8, including the push-time average.
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, BYTES_PUSHED), DataType.Int8,
                ingestInfo.getTotalBytesPushed());
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, MESSAGES_PUSHED_TIME_AVG), DataType.Int8,
                ingestInfo.getAveragePushTime());
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, MESSAGES_PUSHED), DataType.Int8,
                ingestInfo.getTotalMessagesPushed());
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, MESSAGES_FAILED), DataType.Int8,
                ingestInfo.getTotalMessagesFailed());
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, MESSAGES_QUEUED), DataType.Int8,
                ingestInfo.getTotalMessagesInQueue());
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, BYTES_QUEUED), DataType.Int8,
                ingestInfo.getTotalBytesInQueue());
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, MESSAGES_STORED), DataType.Int8,
                ingestInfo.getTotalMessagesInHistoryStore());
        // Both rate figures are written as Float8, matching their creation, so fractional rates
        // are kept rather than truncated.
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, MESSAGES_PER_SECOND), DataType.Float8,
                ingestInfo.getMessagesPerSecond());
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, BYTES_PER_SECOND), DataType.Float8,
                ingestInfo.getBytesPerSecond());
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, MESSAGES_SIZE_MAX), DataType.Int8,
                ingestInfo.getMaxMessageSize());
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, MESSAGES_SIZE_AVG), DataType.Int8,
                ingestInfo.getAverageMessageSize());
        // Connection state is refreshed on every call along with the counters, replacing the
        // initial false, "Unknown" and null values that addConnection set.
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, "Online"), DataType.Boolean,
                ingestInfo.isConnected());
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, "Connection Status"), DataType.String,
                ingestInfo.getConnectedStatusMessage());
        // Both timestamps are written as DateTime, using whatever the IngestInfo getters return
        // each time.
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, "Online DateTime"), DataType.DateTime,
                ingestInfo.getOnlineDateTime());
        ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, "Offline DateTime"), DataType.DateTime,
                ingestInfo.getOfflineDateTime());
      }
    }
  }

  /**
   * Add an AgentTagManagerConnectionContext for Tag declaration
   *
   * @param connectionContext the connection context
   */
  public <R extends PersistentResource, S extends IngestService> void addConnection(final AgentTagManagerConnectionContext<R, S> connectionContext) {
    // Tag creation happens under the same lock as updates, so handleCustomTags cannot find the new
    // context in the map before its tags exist.
    synchronized (managerLock) {
      logger.debug("Adding connection: {}", connectionContext.toString());
      // The context is registered before its tags are created; any earlier context with the same
      // path prefix is overwritten, and its tags are initialised again under the same paths.
      connectionContextMap.put(connectionContext.getPathPrefix(), connectionContext);
      String infoTagPathPrefix =
              StringUtils.join(this.getModuleInfoRootTagPrefix(), "/", connectionContext.getPathPrefix(), "/");
      // Handle the isEnabled field
      if (connectionContext.isEnabled()) {
        // Creates the only writable tag here; the anonymous handler keeps the connection context
        // captured, so later writes act on this connection's resource.
        ModuleTagUtils.initializeWritableModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, ENABLED), DataType.Boolean, true, ENABLED_DOCUMENTATION,
                new WriteHandler() {
                  @Override
                  public QualityCode write(TagPath target, Object value) {
                    // Wrapping through BasicQualifiedValue.fromObject and taking getValue yields
                    // the plain value whether the write delivered a raw object or a qualified
                    // value.
                    QualifiedValue qv = BasicQualifiedValue.fromObject(value);
                    value = qv.getValue();

                    // The returned quality code tells the tag system whether the write was
                    // accepted: Good after a successful resource update, Error if it failed.
                    return handleEnableChange(getGatewayContext(), getManagedTagProvider(),
                            getManagedTagProviderName(), connectionContext, target, value);
                  }
                });
        // Online starts false even when the connection is enabled; it only becomes true once
        // handleCustomTags writes the live state.
        ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, "Online"), DataType.Boolean, false,
                "A read-only tag showing the online status of the MQTT Client");
        ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, "Online DateTime"), DataType.DateTime, null,
                "The last time at which the MQTT Client successfully connected");
      } else {
        // Same writable Enabled tag and handler as the enabled branch, but starting at false.
        ModuleTagUtils.initializeWritableModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, ENABLED), DataType.Boolean, false, ENABLED_DOCUMENTATION,
                new WriteHandler() {
                  @Override
                  public QualityCode write(TagPath target, Object value) {
                    // Unwraps the written value in the same way as the enabled branch before
                    // passing it on.
                    QualifiedValue qv = BasicQualifiedValue.fromObject(value);
                    value = qv.getValue();

                    // Delegates to handleEnableChange with this connection's context, like the
                    // enabled branch.
                    return handleEnableChange(getGatewayContext(), getManagedTagProvider(),
                            getManagedTagProviderName(), connectionContext, target, value);
                  }
                });
        // Read-only Online tag, starting false, created the same way as in the enabled branch.
        ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, "Online"), DataType.Boolean, false,
                "A read-only tag showing the online status of the MQTT Client");
        // Online DateTime starts null until a connection time is reported.
        ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
                StringUtils.join(infoTagPathPrefix, "Online DateTime"), DataType.DateTime, null,
                "The last time at which the MQTT Client successfully connected");
      }
      // Connection Status reads "Unknown" until the first statistics refresh for this connection.
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, "Connection Status"), DataType.String, "Unknown",
              "A read-only tag showing the connection status of the MQTT Client");
      // Offline DateTime starts null in both cases, like Online DateTime.
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, "Offline DateTime"), DataType.DateTime, null,
              "The last time at which the MQTT Client successfully disconnected");
      // Every counter starts at 0; the byte and time figures also get engineering units, while the
      // message counts carry documentation only.
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, BYTES_PUSHED), DataType.Int8, 0,
              BYTES_PUSHED_DOCUMENTATION, BYTES_PUSHED_ENGUNITS);
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, MESSAGES_PUSHED_TIME_AVG), DataType.Int8, 0,
              MESSAGES_PUSHED_TIME_AVG_DOCUMENTATION, MESSAGES_PUSHED_TIME_AVG_ENGUNITS);
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, MESSAGES_PUSHED), DataType.Int8, 0,
              MESSAGES_PUSHED_DOCUMENTATION);
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, MESSAGES_FAILED), DataType.Int8, 0,
              MESSAGES_FAILED_DOCUMENTATION);
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, MESSAGES_QUEUED), DataType.Int8, 0,
              MESSAGES_QUEUED_DOCUMENTATION);
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, BYTES_QUEUED), DataType.Int8, 0,
              BYTES_QUEUED_DOCUMENTATION, BYTES_QUEUED_ENGUNITS);
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, MESSAGES_STORED), DataType.Int8, 0,
              MESSAGES_STORED_DOCUMENTATION);
      // The rate tags are Float8 but take the integer 0 as their initial value.
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, MESSAGES_PER_SECOND), DataType.Float8, 0,
              MESSAGES_PER_SECOND_DOCUMENTATION);
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, BYTES_PER_SECOND), DataType.Float8, 0,
              BYTES_PER_SECOND_DOCUMENTATION, BYTES_PER_SECOND_ENGUNITS);
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, MESSAGES_SIZE_MAX), DataType.Int8, 0,
              MESSAGES_SIZE_MAX_DOCUMENTATION, MESSAGES_SIZE_MAX_ENGUNITS);
      ModuleTagUtils.initializeModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
              StringUtils.join(infoTagPathPrefix, MESSAGES_SIZE_AVG), DataType.Int8, 0,
              MESSAGES_SIZE_AVG_DOCUMENTATION, MESSAGES_SIZE_AVG_ENGUNITS);
    }
  }

  /**
   * Removes connection metrics tags
   *
   * @param connectionName the name of the connection being removed
   */
  public void removeConnectionTags(String connectionName) {
    // Builds the prefix the same way as addConnection, so connectionName must be the path prefix
    // the connection was added under for these paths to match.
    synchronized (managerLock) {
      String infoTagPathPrefix = StringUtils.join(this.getModuleInfoRootTagPrefix(), "/", connectionName, "/");
      // Removes all sixteen leaf tags that addConnection creates, each named by the same constant
      // or literal.
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, ENABLED));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, "Online"));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, "Connection Status"));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, "Online DateTime"));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, "Offline DateTime"));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, BYTES_PUSHED));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, MESSAGES_PUSHED_TIME_AVG));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, MESSAGES_PUSHED));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, MESSAGES_FAILED));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, MESSAGES_QUEUED));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, BYTES_QUEUED));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, MESSAGES_STORED));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, MESSAGES_PER_SECOND));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, BYTES_PER_SECOND));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, MESSAGES_SIZE_MAX));
      this.getManagedTagProvider().removeTag(StringUtils.join(infoTagPathPrefix, MESSAGES_SIZE_AVG));
      // Finally removes the prefix path itself, including its trailing slash, after its child
      // tags.
      this.getManagedTagProvider().removeTag(infoTagPathPrefix);
    }
  }

  /**
   * Handle changing the EoN's enabled status based on the enabled tag value
   *
   * @param gatewayContext the gateway context
   * @param managedTagProvider the managed tag provider
   * @param managedTagProviderName the managed tag provider name
   * @param connectionContext the connection context
   * @param target the tag path
   * @param value the boolean value indicating the enabled status
   * @return status of tag changes
   */
  private <R extends PersistentResource, S extends IngestService> QualityCode handleEnableChange(GatewayContext gatewayContext,
                                                                 ManagedTagProvider managedTagProvider,
                                                                 String managedTagProviderName,
                                                                 AgentTagManagerConnectionContext<R, S> connectionContext,
                                                                 TagPath target,
                                                                 Object value) {
    // Runs from the tag write handler without taking managerLock, so it can run at the same time
    // as a statistics refresh.
    try {
      logger.debug("handleEnableChange for resource {} and path {} with value {}", connectionContext.getPathPrefix(), target, value);
      // The flag is true only when the value's string form is exactly "true" or "1": Boolean.TRUE
      // gives "true" and so enables, Integer 1 gives "1", while "True" or 2 disable; the resource
      // handler then stores this flag on the decoded resource.
      connectionContext.getResourceHandler().updateResource(connectionContext.getDecodedResource(),
          value.toString().equals("true") || value.toString().equals("1"));
    } catch (PushException pushException) {
      // On a PushException the failure is logged with the resource name and Error is returned, and
      // the tag is left unchanged, so it keeps showing the previous enabled state.
      logger.error("Failed to update the enabled field of resource {}", connectionContext.getDecodedResource().name(),
          pushException);
      return QualityCode.Error;
    }

    // Reached only after the resource update succeeded.
    logger.trace("Returning {}", QualityCode.Good);
    // Set the new enabled state on the tag
    ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, managedTagProviderName, target.toStringPartial(), DataType.Boolean, value);
    // Good tells the tag system the write was accepted.
    return QualityCode.Good;
  }
}
