/*
 * Keeps every Sparkplug B and UNS transmitter in a map keyed by type, then by resource name, and
 * drives their lifecycle under one lock: adding, removing, reconfiguring, starting and stopping
 * them all or one edge node at a time. startAgents checks license, enablement and redundancy
 * state, starts each transmitter on its own thread, then the per-server-set RPC clients, file
 * publishing and the agent tag manager; stopAgents undoes this. The clientsAreRunning flag links
 * these steps, and refresh timestamps recorded on restarts answer the isRefreshCleared queries.
 * Lookup methods scan the map to route record, file and RPC publishes.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.common.gateway.LicenseStateAccessor;
import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.agent.AgentDevice;
import com.valsaria.mqtt.common.gateway.agent.AgentEdgeNode;
import com.valsaria.mqtt.common.gateway.agent.BirthCache;
import com.valsaria.mqtt.common.gateway.agent.EndpointsManager;
import com.valsaria.mqtt.common.gateway.agent.RefreshManager;
import com.valsaria.mqtt.common.gateway.resource.util.SecretUtils;
import com.valsaria.mqtt.common.model.FilePublishStatus;
import com.valsaria.mqtt.common.util.StringConversionCache;
import com.valsaria.mqtt.edge.history.HistoryStore;
import com.valsaria.mqtt.edge.history.HistoryStoreType;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.edge.history.model.HistoryStoreContext;
import com.valsaria.mqtt.edge.history.model.SchemaConfig;
import com.valsaria.mqtt.transmission.gateway.files.AutoPublishTaskManager;
import com.valsaria.mqtt.transmission.gateway.files.FilePublishTaskManager;
import com.valsaria.mqtt.transmission.gateway.history.TransmissionHistoryStoreType;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.record.CompressionTypeWrapper;
import com.valsaria.mqtt.transmission.gateway.record.HashingAlgorithmRecordEnumWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.PartitionPeriodWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionHistoryStoreResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerSetResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterResource;
import com.valsaria.mqtt.transmission.gateway.resource.UnsTransmitterResource;
import com.valsaria.mqtt.transmission.gateway.resource.util.TransmissionResourceUtils;
import com.valsaria.mqtt.transmission.gateway.sparkplug.SparkplugTransmissionClientManager;
import com.valsaria.mqtt.transmission.gateway.uns.UnsTransmissionClientManager;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.secrets.SecretConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements EndpointsManager, so the shared agent code calls into it for restarts, refresh checks
 * and alarm refreshes. It also exposes its own methods for transmitter and resource changes.
 */
public class ClientsManager implements EndpointsManager{
	
	private static final Logger logger = LoggerFactory.getLogger(ClientsManager.class.getName());
	
	// Members
	private boolean clientsAreRunning = false;
	private final GatewayContext context;
	private final TransmissionSettings settings;
	/**
	 * Public so other gateway code can read the license state through this manager. Both
	 * startAgents and startClient refuse to start anything while it reports the license inactive.
	 */
	public final LicenseStateAccessor licenseStateAccessor;
	/**
	 * Replaced with a new list on every successful startAgents, holding one startup thread per
	 * transmitter started in that run.
	 */
	private List<Thread> transmitterStartupThreads;
	/**
	 * RPC clients keyed by server set name. startRpcClient fills it, stopRpcClient empties it
	 * entry by entry, and startAgents swaps in a new map each time.
	 */
	private Map<String, TransmissionRpcClient> transmissionRpcClientsMap = new ConcurrentHashMap<>();
	
	/**
	 * The outer map always has exactly the two entries the constructor adds, so get(SPARKPLUG_B)
	 * and get(UNS) return a map. Each inner map holds one Transmitter per resource name.
	 */
	private final Map<TransmitterType, Map<String, Transmitter<? extends TransmissionClientManager>>> transmissionAgentMap;
	/**
	 * Set only by restartAgents when it is given a non-null timestamp. isRefreshCleared(Date)
	 * compares requests against it.
	 */
	private Date lastGlobalRefreshTimestamp;
	/**
	 * Last restart time per edge node, written by restartEdgeNode and read by the per-node
	 * isRefreshCleared.
	 */
	private final Map<EdgeNodeDescriptor, Date> lastRefreshTimestampMap;
	
	/**
	 * Guards the lifecycle methods. Java monitors are reentrant, so restartAgents and
	 * updateServerSetResource can call stopAgents and startAgents, which take the same lock,
	 * without deadlocking.
	 */
	private final Object clientLock = new Object();
	
	/**
	 * Creates both per-type inner maps here so that every later transmissionAgentMap.get(type)
	 * call has a map to work on.
	 */
	protected ClientsManager(GatewayContext context, TransmissionSettings settings, LicenseStateAccessor licenseStateAccessor) {
		this.context = context;
		this.settings = settings;
		this.licenseStateAccessor = licenseStateAccessor;
		
		transmissionAgentMap = new ConcurrentHashMap<>();
		this.lastRefreshTimestampMap = new ConcurrentHashMap<>();
		transmissionAgentMap.put(TransmitterType.SPARKPLUG_B, new ConcurrentHashMap<>());
		transmissionAgentMap.put(TransmitterType.UNS, new ConcurrentHashMap<>());
	}
	
	/**
	 * True from a startAgents that passed all its guards until the next stopAgents. Add and
	 * history-store updates use it to decide whether to start a transmitter at once.
	 */
	protected boolean areClientsRunning() {
		return clientsAreRunning;
	}
	
	/**
	 * Stops then starts everything under the lock. Each call keeps its own guards, so if the
	 * license, enablement or redundancy check fails the clients stay stopped. The global timestamp
	 * is still recorded whenever one is given.
	 */
	@Override
	public void restartAgents(ActionTrigger actionTrigger, Date refreshTimestamp) {
		synchronized(clientLock) {
			logger.info("Restarting Transmission clients with actionTrigger={}", actionTrigger);
			
			stopAgents(actionTrigger);
			startAgents(actionTrigger);
			
			// Update the last global refresh timestamp
			if (refreshTimestamp != null) {
				this.lastGlobalRefreshTimestamp = refreshTimestamp;
			}
		}
	}
	
	/**
	 * Order matters: the client is stopped, then the transmitter's path mapping for the node is
	 * rebuilt, then the client is started again. Only after that is restartTimestamp stored, so
	 * isRefreshCleared for this node returns true once the restart has run. For example, a restart
	 * stamped 5 clears a refresh asked at 3 or at 5.
	 */
	@Override
	public void restartEdgeNode(String transmitterName, EdgeNodeDescriptor edgeNodeDescriptor, ActionTrigger actionTrigger, Date onlineTimestamp, Date restartTimestamp) {
		synchronized(clientLock) {
			
			logger.info("Restarting Transmission client: {}:{} because {}", new Object[]{transmitterName, edgeNodeDescriptor, actionTrigger});
			
			// stop the client
			stopClient(transmitterName, edgeNodeDescriptor);
			
			// refresh path mappings
			for(Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap : transmissionAgentMap.values()) {
				for(Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {
					// Every transmitter is passed in, but handleEdgeNodeRefresh acts only on the
					// one whose name matches.
					handleEdgeNodeRefresh(transmitterName, edgeNodeDescriptor, transmitter);
				}
			}
			
			// start the client
			startClient(transmitterName, edgeNodeDescriptor, actionTrigger);
			
			// Update the last refresh timestamp
			this.lastRefreshTimestampMap.put(edgeNodeDescriptor, restartTimestamp);
		}
	}

	/**
	 * Rebuilds one edge node's tag mapping in the named transmitter. A node with a path is handled
	 * as a defined edge node. A node without one is taken as a defined device and must hold
	 * exactly one device. Exceptions are logged and not rethrown, so the caller still goes on to
	 * start the client.
	 */
	private void handleEdgeNodeRefresh(String transmitterName, EdgeNodeDescriptor edgeNodeDescriptor, Transmitter<? extends TransmissionClientManager> transmitter) {
		if(transmitterName.equals(transmitter.getTransmitterName())) {
			try {
				AgentEdgeNode agentEdgeNode = transmitter.getAgentEdgeNode(edgeNodeDescriptor);
				if (agentEdgeNode != null) {
					logger.debug("Refreshing Edge Node: {}", edgeNodeDescriptor);
					
					// Handle Defined Edge Nodes 
					if (agentEdgeNode.getPathToEdgeNode() != null) {
						logger.debug("Populating defined Edge Node '{}' at {}", agentEdgeNode.getEdgeNodeDescriptor(), agentEdgeNode.getPathToEdgeNode().toStringFull());
						transmitter.refreshDefinedEdgeNode(agentEdgeNode.getPathToEdgeNode(), agentEdgeNode); 
					
					// Handle Defined Devices
					} else {
						logger.debug("Defined Device for edgeNodeDescriptor={}", edgeNodeDescriptor);
						Map<String, AgentDevice> deviceMap = agentEdgeNode.getDevices();
						// A defined device node is expected to wrap a single device. Zero or more
						// than one device means the mapping cannot be chosen, so only an error is
						// logged.
						if (deviceMap.size() == 1) {
							AgentDevice agentDevice = deviceMap.values().iterator().next();
							logger.debug("Populating defined device '{}' at {}", agentDevice.getSparkplugDescriptor(), agentDevice.getPathToDevice());
							transmitter.populateDefinedDevice(true, agentDevice.getPathToDevice(), agentEdgeNode);
						} else {
							logger.error("Defined device can not be found for: {}", edgeNodeDescriptor);
						}
					}	
				} else {
					// The transmitter has no record of this node, so there is nothing to refresh.
					logger.info("No AgentEdgeNode for {}", edgeNodeDescriptor);
				}
			} catch (Exception ex) {
				logger.error("Failed to refresh the Edge Node", ex);
			}
		}
	}
	
	/**
	 * Guards run in order: license, already running, enabled, redundancy active. The first that
	 * fails logs a warning and nothing starts. Transmitter startups run on separate threads, so
	 * this method returns, and clientsAreRunning becomes true, while some transmitters may still
	 * be starting.
	 */
	@Override
	public void startAgents(ActionTrigger actionTrigger) {
		synchronized(clientLock) {	
			if (!licenseStateAccessor.isLicenseActive()) {
				logger.warn("Not starting clients, license is not active");
			} else if (clientsAreRunning) {
				logger.warn("Not starting clients, already running");			
			} else if (!settings.isEnabled()) {
				logger.warn("Not starting clients, MQTT Transmission is not enabled");		
			} else if (!settings.isActive()) {
				logger.warn("Not starting clients, redundancy state is inactive");		
			} else {
				logger.info("Starting Transmission clients: {}", actionTrigger);
	
				// New collections are made on every start, so a stopped RPC map is never reused.
				// transmissionRpcClientsMap stays empty until the first successful start, so
				// getTransmissionRpcClient and rpcPublish find no RPC client before then.
				transmitterStartupThreads = new ArrayList<>();
				transmissionRpcClientsMap = new ConcurrentHashMap<>();
				
				// Start each Transmitter in its own thread
				for (Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap : transmissionAgentMap.values()) {
					// Each transmitter gets its own startup thread, so a slow or failing startup
					// does not hold up the others or the lock holder.
					for (Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {
						
						// Clear the BirthCache
						BirthCache birthCache = BirthCache.getInstance(transmitter.getName());
						// getInstance can return null when no cache exists for that transmitter
						// name, so the clear is skipped then.
						if (birthCache != null) {
							birthCache.clear();
						}
						
						// Start the transmitter
						Thread transmitterStartupThread = new Thread(new TransmitterStartupRunnable(transmitter, actionTrigger));
						transmitterStartupThread.start();
						transmitterStartupThreads.add(transmitterStartupThread);
					}
				}
				
				// Start the RPC clients
				startRpcClients();
	
				// We're good to go
				clientsAreRunning = true;
				
				// Started only after the flag is true. They are stopped in reverse order in
				// stopAgents.
				startFilePublishTaskManagers();
				
				// Start the AgentTagManager
				settings.getAgentTagManager().startup();
			}
		}
	}
	
	/**
	 * Required by EndpointsManager. This manager has no extra services to start or stop, so both
	 * methods are empty.
	 */
	@Override
	public void startServices() {
		
	}
	
	@Override
	public void stopServices() {
	}
	
	/**
	 * AutoPublishTaskManager starts after FilePublishTaskManager. stopFilePublishTaskManagers
	 * shuts them down in the opposite order.
	 */
	private void startFilePublishTaskManagers() {
		FilePublishTaskManager.startup();
		AutoPublishTaskManager.startup();
	}
	
	/**
	 * Thread for handling the start up of Transmitters
	 */
	private class TransmitterStartupRunnable implements Runnable {
		private final Transmitter<? extends TransmissionClientManager> transmitter;
		private final ActionTrigger actionTrigger;
		
		/**
		 * Captures the transmitter and the trigger so the thread can start it later without
		 * reading shared state.
		 */
		public TransmitterStartupRunnable(Transmitter<? extends TransmissionClientManager> transmitter, ActionTrigger actionTrigger) {
			this.transmitter = transmitter;
			this.actionTrigger = actionTrigger;
		}
		
		@Override
		public void run() {
			try {
				// The discovery delay and history flush type come from the transmitter's own
				// manager and configuration, so each transmitter starts with its own values. Any
				// exception is logged here and ends only this thread.
				this.transmitter.startup(settings.getContext(), transmitter.getTransmissionClientManager().getDiscoveryDelay(), actionTrigger, null, transmitter.getHistoryFlushType());
				
			} catch (Exception ex) {
				logger.error("Error starting Transmitter", ex);
			}
		}
	}
	
	/**
	 * Starts one edge node's client in every transmitter whose name matches. It has the same
	 * license, enabled and redundancy guards as startAgents, and it also needs the clients to be
	 * running already. Otherwise it only logs that it did not start.
	 */
	protected void startClient(String transmitterName, EdgeNodeDescriptor edgeNodeDescriptor, ActionTrigger actionTrigger) {
		
		synchronized(clientLock) {
			if (!licenseStateAccessor.isLicenseActive()) {
				logger.warn("Not starting client {}:{}, license is not active", transmitterName, edgeNodeDescriptor);
			} else if (!settings.isEnabled()) {
				logger.warn("Not starting client {}:{}, MQTT Transmission is not enabled", transmitterName, edgeNodeDescriptor);		
			} else if (!settings.isActive()) {
				logger.warn("Not starting client {}:{}, redundancy state is inactive", transmitterName, edgeNodeDescriptor);
			} else if(clientsAreRunning) {
				for(Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap : transmissionAgentMap.values()) {
					for(Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {				
						if(transmitterName.equals(transmitter.getTransmitterName())) {
							logger.info("Starting Transmission Client: {}:{} because {}", new Object[]{transmitterName, edgeNodeDescriptor, actionTrigger});
							// The transmitter's server set name is passed so the client connects
							// using that set's servers.
							transmitter.getTransmissionClientManager().startClient(edgeNodeDescriptor, actionTrigger, transmitter.getSetName());
						}
					}
				}
			} else {
				logger.warn("Not starting client {}:{}", transmitterName, edgeNodeDescriptor);
			}
		}
	}
	
	/**
	 * Does nothing but warn when the clients are not running. Otherwise the teardown order is:
	 * shut down transmitters, stop RPC clients, clear the flag, shut down the tag manager and file
	 * publishing, then clear collision tracking and the string conversion cache. The next start
	 * then begins from empty state.
	 */
	@Override
	public void stopAgents(ActionTrigger actionTrigger) {
		synchronized(clientLock) {			
			if (clientsAreRunning) {
				logger.info("Stopping Transmission Clients: {}", actionTrigger);
				for (Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap : transmissionAgentMap.values()) {
					for (Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {
						// Shuts down every registered transmitter of both types. Entries stay in
						// the map, so the next startAgents can start them again.
						transmitter.shutdown(this.context, actionTrigger);
					}
				}
				stopRpcClients();
				clientsAreRunning = false;
				
				settings.getAgentTagManager().shutdown();

				stopFilePublishTaskManagers();
				
				// Clear collision detection map
				TransmissionClient.clearCollisionTracking();
				
				// Emptied on each stop so cached conversions from the previous run do not carry
				// over into the next start.
				StringConversionCache.getInstance().clearCache();
			} else {
				logger.warn("Not stopping clients, they are not running");
			}
		}
	}

	/**
	 * Reads the value from the TransmissionSettings singleton rather than the settings field held
	 * by this manager.
	 */
	@Override
	public long getRedundancyTransitionActiveDelay() {
		return TransmissionSettings.getInstance().getRedundancyTransitionActiveDelay();
	}

	private void stopFilePublishTaskManagers() {
		AutoPublishTaskManager.getInstance().shutdown();
		FilePublishTaskManager.getInstance().shutdown();
	}
	
	/**
	 * Acts only while clients are running, and on every transmitter whose name matches. Each
	 * matching transmitter's client manager stops the client for the given edge node.
	 */
	protected void stopClient(String transmitterName, EdgeNodeDescriptor edgeNodeDescriptor) {		
		synchronized(clientLock) { 
			if (clientsAreRunning) {
				for(Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap : transmissionAgentMap.values()) {
					for (Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {
						if(transmitterName.equals(transmitter.getTransmitterName())) {
							logger.info("Stopping Transmission client: transmitter={} and edgeNodeDescriptor={}", transmitterName, edgeNodeDescriptor);
							TransmissionClientManager tcm = transmitter.getTransmissionClientManager();
							tcm.stopClient(edgeNodeDescriptor);
						}
					}
				}
			} else {
				logger.warn("Not stopping client, they are not running");
			}
		}
	}
	
	/**
	 * Registers a transmitter under a name without starting it. Only the two types added in the
	 * constructor have an inner map to put into.
	 */
	public void putClient(TransmitterType transmitterType, String name, Transmitter<? extends TransmissionClientManager> transmitter) {
		synchronized(clientLock) {
			transmissionAgentMap.get(transmitterType).put(name, transmitter);
		}
	}
	
	/**
	 * Runs without the lock and touches only the Sparkplug map. Each manager there is cast to
	 * SparkplugTransmissionClientManager to receive the new profile.
	 */
	public void updateAuditProfile(AuditProfile auditProfile) {

		// Update only the Sparkplug Transmitters
		for (Transmitter<? extends TransmissionClientManager> transmitter : transmissionAgentMap.get(TransmitterType.SPARKPLUG_B).values()) {
			((SparkplugTransmissionClientManager)transmitter.getTransmissionClientManager()).setAuditProfile(auditProfile);
		}
	}

	/**
	 * A disabled resource builds nothing. Otherwise a client manager is created and started first,
	 * then wrapped in a Transmitter. If building the Transmitter throws, the manager is shut down
	 * and nothing is registered. On success the manager is linked back to the Transmitter, stored
	 * under the resource name, and started at once only while clients run. If clients are not
	 * running, the next startAgents starts it.
	 */
	public void addSparkplugTransmitter(DecodedResource<TransmitterResource> decodedResource, ActionTrigger actionTrigger) {
		TransmitterResource config = decodedResource.config();
		
		synchronized(clientLock) {	
			if (decodedResource.enabled()) {
				SecretConfig secretConfig = config.securityContextHashingPassword();
				// The hashing secret is resolved to plain text. When no secret value is available,
				// the password passed on is null.
				String plaintextPassword = SecretUtils.getSecretPlainText(context, secretConfig).orElse(null);
				
				// A history store name with no matching store gives null, so the manager is built
				// without a history store.
				SparkplugTransmissionClientManager tcm = new SparkplugTransmissionClientManager(decodedResource.name(), settings.getPrimaryHost(config.serverSet()), settings.getHistoryStore(config.historyStore()).orElse(null), 
						config.enableStoreForwardByDefault(), config.inOrderHistory(), CompressionTypeWrapper.toCompressionType(config.compressionTypeWrapper()), config.aliasedTags(), config.blockCommands(),
						settings.getAuditProfile(), config.alarmEventEnable(), config.alarmJournalName(), config.discoveryDelay(), config.publishBed(), config.hcpId(), config.echoRequestTimeout(), config.rebirthDebounceDelay(), config.reconciliationWindow(), 
						config.includeSparkplugDataTypes(), config.useCirrusEncoder(), settings.isRandomizeServerConnections(config.serverSet()));
				tcm.startup();
				
				Transmitter<SparkplugTransmissionClientManager> transmitter = null;
				try {
					transmitter = new Transmitter<>(decodedResource.name(), config.getTagPaths(), config.tagPacingPeriod(), 
						config.groupId(), config.edgeNodeId(), config.deviceId(), config.serverSet(), config.aliasedTags(), TransmissionSettings.getInstance().getTransmitterMetricConversions(decodedResource.name()), config.convertUdts(), config.deviceLevelUdtsAsDevices(), config.publishUdtDefinitions(), 
						config.optimizeUdts(), tcm, config.filteredProperties(), config.validateSecurityContext(), HashingAlgorithmRecordEnumWrapper.toHashingAlgorithm(config.securityContextHashingAlgorithm()),
						plaintextPassword, config.alarmEventEnable(), config.birthSettleDelay(), TransmissionResourceUtils.getHistoryFlushType(config), config.sendAllProps());
				} catch (Exception ex) {
					logger.error("Failed to start Sparkplug Transmitter '{}'", decodedResource.name(), ex);
					tcm.shutdown();
					return;
				}
				logger.debug("Adding Sparkplug Transmitter by name={}", decodedResource.name());

				// The manager gets its birth accessor before the transmitter is registered or
				// started, so births are available by the time it publishes.
				tcm.setBirthAccessor(transmitter);
				transmissionAgentMap.get(TransmitterType.SPARKPLUG_B).put(decodedResource.name(), transmitter);
				if(areClientsRunning()) {
				    transmitter.startup(context, transmitter.getTransmissionClientManager().getDiscoveryDelay(), actionTrigger, null, transmitter.getHistoryFlushType());
				}
			} else {
				logger.info("Not starting disabled transmitter: {}", decodedResource.name());
			}
		}
	}
	
	/**
	 * Same flow as addSparkplugTransmitter, but with a UNS manager. The Transmitter uses the
	 * resource name as its edge node id and is built with aliasing, metric conversions, security
	 * context validation, hashing, password and alarm events all turned off.
	 */
	public void addUnsTransmitter(DecodedResource<UnsTransmitterResource> decodedResource, ActionTrigger actionTrigger) {
		UnsTransmitterResource config = decodedResource.config();
		
		synchronized (clientLock) {
			if (decodedResource.enabled()) {
				UnsTransmissionClientManager tcm = new UnsTransmissionClientManager(decodedResource.name(),
						settings.getPrimaryHost(config.serverSet()), settings.getHistoryStore(config.historyStore()).orElse(null),
						config.enableStoreForwardByDefault(), config.inOrderHistory(), config.discoveryDelay(), config.includeSparkplugDataTypes(),
						settings.isRandomizeServerConnections(config.serverSet()),
						config.getUnsPublishContext(), config.useTopicPrefixToken(), config.transmitterMqttClientCount());
				tcm.startup();
				
				Transmitter<UnsTransmissionClientManager> transmitter = null;
				try {
					transmitter = new Transmitter<>(decodedResource.name(), config.getTagPaths(), config.tagPacingPeriod(),
							config.groupId(), decodedResource.name(), config.deviceId(), config.serverSet(), false, null, config.convertUdts(), config.deviceLevelUdtsAsDevices(),
							config.publishUdtDefinitions(), config.optimizeUdts(), tcm, config.filteredProperties(), false, null, null,
							false, config.birthSettleDelay(), TransmissionResourceUtils.getHistoryFlushType(config), config.sendAllProps()
					);
				} catch (Exception ex) {
					logger.error("Failed to start UNS Transmitter '{}'", decodedResource.name(), ex);
					tcm.shutdown();
					return;
				}
				logger.debug("Adding UNS Transmitter by name={}", decodedResource.name());
				
				tcm.setBirthAccessor(transmitter);
				transmissionAgentMap.get(TransmitterType.UNS).put(decodedResource.name(), transmitter);
				if (areClientsRunning()) {
					transmitter.startup(context, transmitter.getTransmissionClientManager().getDiscoveryDelay(), actionTrigger, null, transmitter.getHistoryFlushType());
				}
			} else {
				logger.info("Not starting disabled transmitter: {}", decodedResource.name());
			}
		}
	}

	/**
	 * Shuts the transmitter down before removing it, so its clients are stopped while it can still
	 * be found. An unknown name does nothing.
	 */
	public void removeTransmitter(ActionTrigger actionTrigger, TransmitterType transmitterType, String transmitterName) {
		synchronized(clientLock) {
			if(transmissionAgentMap != null && transmissionAgentMap.get(transmitterType).get(transmitterName) != null) {
				logger.debug("Removing transmitter by transmitterName={}", transmitterName);
				transmissionAgentMap.get(transmitterType).get(transmitterName).shutdown(context, actionTrigger);
				transmissionAgentMap.get(transmitterType).remove(transmitterName);
			}
		}
	}

	/**
	 * Runs without the lock. For a transmitter with at least one edge node, it clears the Refresh
	 * Required and Discover Edge Nodes Required flags for all of that transmitter's nodes in one
	 * call. Missing transmitters or an empty node set are only logged, and any exception is
	 * caught.
	 */
	public void clearTransmitterRefreshRequired(TransmitterType transmitterType, String resourceName) {
		try {
			if(transmissionAgentMap != null && transmissionAgentMap.get(transmitterType).get(resourceName) != null) {
				Transmitter<? extends TransmissionClientManager> transmitter = transmissionAgentMap.get(transmitterType).get(resourceName);
				
				if(transmitter != null && transmitter.getTransmissionClientManager() != null
						&& transmitter.getTransmissionClientManager().getEdgeNodeDescriptors() != null
						&& !transmitter.getTransmissionClientManager().getEdgeNodeDescriptors().isEmpty()) {
					Set<EdgeNodeDescriptor> edgeNodeDescriptors = transmitter.getTransmissionClientManager().getEdgeNodeDescriptors();
					RefreshManager.getInstance().removeRefresh(settings.getContext(), settings.getManagedTagProvider(),
									"MQTT Transmission", 
									"Transmission Info/Refresh Required",
									"Transmission Control/Discover Edge Nodes Required",
									edgeNodeDescriptors);
				} else {
					logger.debug("Not removing refresh flags for transmitter {}", transmitter != null ? transmitter.getTransmitterName() : "null");
				}
			} else {
				logger.debug("Failed to find transmitter - not clearing Refresh Required flags for {}", resourceName);
			}
		} catch (Exception ex) {
			logger.error("Failed to remove the Refresh Required flags for Transmitter {}", resourceName);
		}						
	}

	/**
	 * Changing a server set restarts everything. stopAgents runs first, then the set's primary
	 * host id and randomization are stored in settings and pushed into each Sparkplug manager in
	 * the set. Restart uses RECORD_UPDATED whatever trigger was passed in, and it obeys
	 * startAgents' guards, so clients may stay stopped.
	 */
	public void updateServerSetResource(ActionTrigger actionTrigger, DecodedResource<TransmissionServerSetResource> serverSetResource) {
		TransmissionServerSetResource config = serverSetResource.config();
		synchronized(clientLock) {	
			
			// Stop publishing
			stopAgents(actionTrigger);
			
			logger.debug("Setting the primary host ID for server set {} to {}", serverSetResource.name(), config.primaryHostId());
			settings.setPrimaryHostId(serverSetResource.name(), config.primaryHostId());
			
			settings.setRandomizeServerConnections(serverSetResource.name(), config.randomizeServerConnections());
			
			for(Transmitter<? extends TransmissionClientManager> transmitter : getTransmittersForSet(serverSetResource.name())) {
				TransmissionClientManager transmissionClientManager = transmitter.getTransmissionClientManager();
				
				// Update only Sparkplug transmitters
				if(SparkplugTransmissionClientManager.class.isAssignableFrom(transmissionClientManager.getClass())) {
					((SparkplugTransmissionClientManager)transmissionClientManager).setPrimaryHostId(config.primaryHostId());
					((SparkplugTransmissionClientManager)transmissionClientManager).setRandomizeServerConnections(config.randomizeServerConnections());
				}
			}
			
			// Start up publishing
			startAgents(ActionTrigger.RECORD_UPDATED);
		}
	}
	
	/**
	 * Returns a new list built under the lock, so later changes to the map do not alter it. Every
	 * transmitter must have a non-null set name for the equals call.
	 */
	public List<Transmitter<? extends TransmissionClientManager>> getTransmittersForSet(String setName) {
		List<Transmitter<? extends TransmissionClientManager>> transmitterList;
		synchronized(clientLock) {
			transmitterList = new ArrayList<Transmitter<? extends TransmissionClientManager>>();
			for(Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap : transmissionAgentMap.values()) {
				for (Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {
					if (transmitter.getSetName().equals(setName)) {
						transmitterList.add(transmitter);
					}
				}
			}
		}
		return transmitterList;
	}
	
	/**
	 * Returns the live inner map, not a copy. Later adds and removals for that type show through
	 * it.
	 */
	public Map<String, Transmitter<? extends TransmissionClientManager>> getTransmittersForType(TransmitterType transmitterType){
		return transmissionAgentMap.get(transmitterType);
	}
	
	/**
	 * Rebuilds or adds the named history store from the resource, passing the existing store, or
	 * null if none, to HistoryStore.addHistoryStore. Every transmitter whose current store has
	 * this name is then shut down, given the returned store, and restarted if clients are running.
	 * A failure is logged, and transmitters not yet reached keep their old store.
	 */
	public void updateHistoryStore(DecodedResource<TransmissionHistoryStoreResource> decodedResource, ActionTrigger actionTrigger) {
		synchronized(clientLock)  {
			try {
				TransmissionHistoryStoreResource resource = decodedResource.config();
				Optional<IHistoryStore> existingHistoryStore = settings.getHistoryStore(decodedResource.name());
				// Taken before the store is rebuilt. matchHistoryStore then compares each
				// transmitter's old store by name.
				Collection<Transmitter<? extends TransmissionClientManager>> transmitters = getAllTransmitters();
				HistoryStoreType historyStoreType = TransmissionHistoryStoreType.toHistoryStoreType(resource.transmissionHistoryStoreType());
				// Only a disk-backed store gets a directory. Every other type passes null.
				File h2dbDirectory = (HistoryStoreType.DISK_BACKED == historyStoreType ? new File(resource.h2dbDirectory()) : null);
				IHistoryStore historyStore = HistoryStore.addHistoryStore(
						settings, new HistoryStoreContext("com.valsaria.mqtt.transmission.gateway", h2dbDirectory, false, "",
								decodedResource.enabled(),
								historyStoreType,
								resource.h2dbPort(), decodedResource.name(), PartitionPeriodWrapper.toPartitionPeriod(resource.partitionPeriod()),
								resource.historyMaxSize().intValue(),
								resource.trimmerTaskPeriodMultiplier(),
								resource.historyMaxAge().intValue(),
								resource.queryTimeout(),
								resource.flushQuantity(),
								resource.flushPeriod(),
								resource.rollingHistoryBufferEnabled(),
								resource.rollingHistoryPruneInterval(),
								resource.rollingHistoryMaxAge(),
								resource.rollingHistoryPruneQuantity(),
								new SchemaConfig(null, resource.dbMaxMetricSize())),
						existingHistoryStore.orElse(null));
				transmitters.stream()
					.filter(transmitter -> matchHistoryStore(transmitter, decodedResource.name()))
					.forEach(transmitter -> {
						logger.debug("Updating history store for {}", transmitter.getTagProviderNames());
						updateHistoryStore(transmitter, historyStore, settings.getContext(), actionTrigger);
					});
			} catch (Exception ex) {
				logger.error("Failed to update the history store {}", decodedResource.name(), ex);
			}			
		}
	}
	
	/**
	 * A transmitter with no history store never matches.
	 */
	private boolean matchHistoryStore(Transmitter<? extends TransmissionClientManager> transmitter, String name) {
		boolean match = false;
		synchronized(clientLock) {
			if ((transmitter.getTransmissionClientManager().getHistoryStore() != null) && 
			    (name.equals(transmitter.getTransmissionClientManager().getHistoryStore().getName()))) {
				match = true;
			}
		}
		return match;
	}
	
	/**
	 * Shutdown comes before the store is swapped, so the transmitter never runs against the old
	 * store and the new one at once. It is started again only while clients are running.
	 */
	private void updateHistoryStore(Transmitter<? extends TransmissionClientManager> transmitter, IHistoryStore historyStore, GatewayContext context, ActionTrigger actionTrigger) {
		synchronized(clientLock) {	
			logger.debug("Updating History Store: {}", historyStore.getName());
			
			transmitter.shutdown(context, actionTrigger);
			transmitter.getTransmissionClientManager().setHistoryStore(historyStore);
			if (areClientsRunning()) {
				logger.trace("Clients are running, starting Transmitter");
				transmitter.startup(context, transmitter.getTransmissionClientManager().getDiscoveryDelay(), actionTrigger, null, transmitter.getHistoryFlushType());
			} else {
				logger.trace("Clients are not running, not starting Transmitter");
			}
		}
	}
	
	/**
	 * Routes a record to the client that owns the group and edge node. A null deviceId means a
	 * node-level record. For a device the client does not have yet, the record is stored as
	 * pending. For example, two records for an absent device leave a pending count of 2 in the
	 * warning. Nothing is thrown; failures are logged.
	 */
	public void publishRecord(String groupId, String edgeNodeId, String deviceId, com.valsaria.common.sparkplug.model.record.Record record) {
		try {
			TransmissionClient transmissionClient = getTransmissionClient(groupId, edgeNodeId);
			if (transmissionClient != null) {
				if(deviceId == null) {
					transmissionClient.publishNodeRecord(record);
					
				} else {
					
					// Store the record in the TransmissionClient and send it when the Device is added
					if (!transmissionClient.hasDevice(deviceId)) {
						logger.error("Not publishing a {} record because the Sparkplug device '{}' doesn't exist", record.getType(), deviceId);
						transmissionClient.saveDeviceRecord(deviceId, record);
						logger.warn("The {} record will be published as soon as the '{}' device is added to the TransmissionClient. There is a total of {} record(s) pending.", 
								record.getType(), deviceId, transmissionClient.getPendingDeviceRecords(deviceId).size());
						
					} else {
						transmissionClient.publishDeviceRecord(deviceId, record);	
					}
				}		
			} else {
				logger.warn("No TransmissionClient found for Group {}, Edge Node {}, Device {} - not publishing record", groupId, edgeNodeId, deviceId);
			}
		} catch (Exception ex) {
			logger.error("Failed to publish record for Group {}, Edge Node {}, Device {}", groupId, edgeNodeId, deviceId, ex);
		}
	}

	/**
	 * Runs without the lock. The first transmitter found whose edge node set contains the
	 * descriptor decides the answer. No match, or any exception, gives false.
	 */
	public boolean isConnectedToPrimaryHost(String groupId, String edgeNodeId) {
		try {
			EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(groupId, edgeNodeId);
			
			for(Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap : transmissionAgentMap.values()) {
				for (Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {
					Set<EdgeNodeDescriptor> edgeNodeDescriptors = transmitter.getTransmissionClientManager().getEdgeNodeDescriptors();
					if (edgeNodeDescriptors != null && !edgeNodeDescriptors.isEmpty()) {
						if (edgeNodeDescriptors.contains(edgeNodeDescriptor)) {
							return transmitter.getTransmissionClientManager().isConnectedToPrimaryHost(edgeNodeDescriptor);
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.warn("Failed to check primary host connection status - returning false", ex);
		}
		
		return false;		
	}

	/**
	 * Sums nodes across all transmitters in the resource's server set. For example, transmitters
	 * with 3 and 2 edge nodes, of which 2 and 1 are connected, give "3 of 5". The counts are
	 * summed even when the server is disabled, but then "Disabled" is returned. Any exception
	 * gives an error string instead.
	 */
	public Object getConnectionStatus(TransmissionServerResource serverResource) {
		synchronized(clientLock) {
			try {
				String statusStr;
				int totalNodes = 0;
				int connectedNodes = 0;
				for (
					Transmitter<? extends TransmissionClientManager> transmitter : 
					getAllTransmitters()
				) {
					// Transmitters with no edge nodes add nothing to either count.
					if (serverResource.serverSet().equals(transmitter.getSetName())) {
						Set<EdgeNodeDescriptor> edgeNodeDescriptors = transmitter.getTransmissionClientManager().getEdgeNodeDescriptors();
						if (edgeNodeDescriptors != null && !edgeNodeDescriptors.isEmpty()) {
							totalNodes += edgeNodeDescriptors.size();
							connectedNodes += transmitter.getTransmissionClientManager().getConnectedNodeCount(serverResource);
						}
					}
				}
				
				logger.trace("return getFieldvalue: {} of {}", connectedNodes, totalNodes);
				statusStr = serverResource.mqttServerConnectionEnabled() ? connectedNodes + " of " + totalNodes : "Disabled";
				
				return statusStr;
			} catch (Exception ex) {
				logger.error("Failed to get status field", ex);
				return "Error fetching status";
			}
		}
	}

	/**
	 * Sends file metrics in a new payload stamped with the current time, and returns a status
	 * instead of throwing. No client gives PUBLISH_FAILED, and no primary host connection gives
	 * TCLIENT_NOT_CONNECTED. If the publish throws, the connection is checked again to choose
	 * TCLIENT_NOT_CONNECTED or TCLIENT_FAILED_TO_PUBLISH. seqNo is used only in the log line.
	 */
	public FilePublishStatus publishFile(Topic topic, List<Metric> fileMetrics, long seqNo, File fileToPublish) {
		try {
			TransmissionClient transmissionClient = getTransmissionClient(topic.getGroupId(), topic.getEdgeNodeId());
			if (transmissionClient != null) {
				SparkplugBPayload payload = new SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(new Date()).createPayload();
				payload.addMetrics(fileMetrics);
				if (transmissionClient.isConnectedToPrimaryHost()) {
					logger.debug("Publishing the {} file (Seq. No={}) on topic: {} ...", fileToPublish, seqNo, topic);
					try {
						// Published at QoS 0.
						transmissionClient.performPublish(topic, payload, 0, false); 		// always non-retained
						return FilePublishStatus.SUCCESS;
					} catch (Exception e) {
						return (!transmissionClient.isConnectedToPrimaryHost() ? FilePublishStatus.TCLIENT_NOT_CONNECTED :
																								 FilePublishStatus.TCLIENT_FAILED_TO_PUBLISH); 
					}
				} else {
					logger.error("{} the {} file on topic: {}. Transmission Client is no longer connected to the Primary Host.", "Failed to publish", fileToPublish, topic);
					return FilePublishStatus.TCLIENT_NOT_CONNECTED;
				}
			} else {
				logger.warn("No TransmissionClient found for Group {}, Edge Node {}, Device {} - not publishing record", topic.getGroupId(), topic.getEdgeNodeId(), topic.getDeviceId());
				return FilePublishStatus.PUBLISH_FAILED;
			}
		} catch (Exception ex) {
			logger.error("Failed to publish the {} file on topic: {}", fileToPublish, topic, ex);
			return FilePublishStatus.PUBLISH_FAILED;
		}
	}
	
	/**
	 * Runs without the lock. If both types held the same name, whichever inner map the outer
	 * iteration reaches first wins. Null means no transmitter has that name.
	 */
	public Transmitter<? extends TransmissionClientManager> getTransmitter(String transmitterName) {
		for(Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap : transmissionAgentMap.values()) {
			if(transmitterMap.containsKey(transmitterName)) {
				return transmitterMap.get(transmitterName);
			}
		}
		return null;
	}

	/**
	 * Returns the first transmitter whose manager reports owning the group and edge node pair, or
	 * null if none does.
	 */
	public Transmitter<? extends TransmissionClientManager> getTransmitter(String groupId, String edgeNodeId) {
		EdgeNodeDescriptor key = new EdgeNodeDescriptor(groupId, edgeNodeId);
		for(Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap : transmissionAgentMap.values()) {
			for (Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {
				if (transmitter.getTransmissionClientManager().containsEdgeNode(key)) {
					return transmitter;
				}
			}
		}
		return null;
	}
	
	/**
	 * Asks each transmitter's manager for a client under the pair. The first non-null client is
	 * returned, and null means no manager has one.
	 */
	public TransmissionClient getTransmissionClient(String groupId, String edgeNodeId) {
		EdgeNodeDescriptor key = new EdgeNodeDescriptor(groupId, edgeNodeId);
		for(Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap : transmissionAgentMap.values()) {
			for (Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {
				TransmissionClient transmissionClient = transmitter.getTransmissionClientManager().getTransmissionClient(key);
				if (transmissionClient != null) {
					return transmissionClient;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the first available TransmissionClient for the MQTT Server set
	 */
	public TransmissionClient getTransmissionClient(String serverSetName) {
		// Scans only transmitters in the named set and returns the first non-null client found
		// among their edge nodes. Null when the set has no transmitter or no client.
		for(Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap : transmissionAgentMap.values()) {
			for (Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {
				if (transmitter.getSetName().equals(serverSetName)) {					
					Set<EdgeNodeDescriptor> edgeNodeDescriptors = transmitter.getTransmissionClientManager().getEdgeNodeDescriptors();
					if (edgeNodeDescriptors != null) {
						for (EdgeNodeDescriptor edgeNodeDescriptor : edgeNodeDescriptors) {
							TransmissionClient transmissionClient = transmitter.getTransmissionClientManager().getTransmissionClient(edgeNodeDescriptor);
							if (transmissionClient != null) {
								return transmissionClient;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads whichever map is current without the lock. Null when no RPC client exists for the set,
	 * including before the first start and after stopRpcClients has removed the entries.
	 */
	public TransmissionRpcClient getTransmissionRpcClient(String serverSetName) {
		TransmissionRpcClient transmissionRpcClient = null;
		if(transmissionRpcClientsMap.containsKey(serverSetName)) {
			transmissionRpcClient = transmissionRpcClientsMap.get(serverSetName);
		}
		return transmissionRpcClient;
	}
	
	/**
	 * The name may be an MQTT server or a server set. It is first resolved to a set name, and an
	 * unknown name is logged and ignored. A set with RPC disabled, or with no running RPC client,
	 * is also only logged. Exceptions from the publish itself propagate to the caller.
	 */
	protected void rpcPublish(String mqttServerName, String topic, byte[] payload, int qos, boolean retained) throws Exception {
		String serverSetName = settings.getServerSetsManager().getServerSetName(mqttServerName);
		if (serverSetName == null) {
			logger.error("\"Can't RPC publish to the '{}' on topic: {}. Make sure supplied name is either a valid MQTT Server or server set name", mqttServerName, topic);
			return;
		}
		
		// The cast assumes the server sets manager hands back MTServerSetInfo for every set. A
		// null info skips the publish silently.
		MTServerSetsManager.MTServerSetInfo serverSetInfo = (MTServerSetsManager.MTServerSetInfo)settings.getServerSetsManager().getServerSetInfo(serverSetName);
		if (serverSetInfo != null) {
			if (!serverSetInfo.isRpcConnectionEnabled()) {
				logger.warn("Can't RPC publish to the '{}' on topic: {}. RPC connection is disabled for the '{}' server set.", mqttServerName, topic, serverSetInfo.getName());
				return;
			}
			if (transmissionRpcClientsMap.containsKey(serverSetName)) {
				TransmissionRpcClient rpcClient = transmissionRpcClientsMap.get(serverSetName);
				rpcClient.publish(topic, payload, qos, retained);
			} else {
				logger.warn("Can't RPC publish to the '{}' on topic: {}. There is no TransmissionRpcClient entry for the '{}' key in respective map.", mqttServerName, topic, serverSetName);
			}
		}
	}
	
	// ------------------------------------- RPC Clients Management -----------------------------------------------------------------------------

	private void startRpcClients() {
		// Treats each key of the servers map as a server set name. Sets without info are skipped,
		// and sets with RPC disabled are only logged.
		for (String serverSetName : settings.getServersMap().keySet()) {
			MTServerSetsManager.MTServerSetInfo serverSetInfo = (MTServerSetsManager.MTServerSetInfo) settings.getServerSetsManager().getServerSetInfo(serverSetName);
			if (serverSetInfo != null) {
				if (serverSetInfo.isRpcConnectionEnabled()) {
					logger.info("Starting RPC client for the '{}' server set", serverSetInfo.getName());
					startRpcClient(serverSetName);
				} else {
					logger.info("Not starting RPC client. RPC connection is disabled for the '{}' server set.", serverSetInfo.getName());
				}
			}
		}
	}
	
	/**
	 * Removing entries while iterating is allowed because ConcurrentHashMap iterators tolerate
	 * concurrent changes. Afterward the map is empty.
	 */
	private void stopRpcClients() {
		if (!transmissionRpcClientsMap.isEmpty()) {
			for (Map.Entry<String,TransmissionRpcClient> entry : transmissionRpcClientsMap.entrySet()) {
				stopRpcClient(entry.getKey());
			}
		}
	}
	
	/**
	 * The client is started before it is put in the map, so a client found by lookup has already
	 * been started.
	 */
	private void startRpcClient(String serverSetName) {
		TransmissionRpcClient transmissionRpcClient = new TransmissionRpcClient(serverSetName);
		transmissionRpcClient.start();
		transmissionRpcClientsMap.put(serverSetName, transmissionRpcClient);
	}
	
	/**
	 * Stops the client, drops its queued messages, then removes it, so a later lookup for the set
	 * returns null instead of a stopped client.
	 */
	private void stopRpcClient(String serverSetName) {
		if (transmissionRpcClientsMap.containsKey(serverSetName)) {
			TransmissionRpcClient transmissionRpcClient = transmissionRpcClientsMap.get(serverSetName);
			transmissionRpcClient.stop(100L);
			transmissionRpcClient.clearQueuedRpcMessages();
			transmissionRpcClientsMap.remove(serverSetName);
		}
	}

	/**
	 * While clients are stopped every refresh counts as cleared. Otherwise a refresh clears when
	 * the last global restart is at or after it. For example, a restart stamped 5 clears requests
	 * made at 3 or 5 but not at 7.
	 */
	@Override
	public boolean isRefreshCleared(Date refreshTimestamp) {
		synchronized(clientLock) {
			if (!clientsAreRunning) {
				logger.debug("The clients are not running - refresh has cleared");
				return true;
			}
			// lastGlobalRefreshTimestamp is set only by restartAgents when it gets a non-null
			// timestamp, so if the clients are running and no global restart has recorded one yet,
			// the refresh counts as not cleared.
			if (lastGlobalRefreshTimestamp != null && lastGlobalRefreshTimestamp.compareTo(refreshTimestamp) >= 0) {
				logger.debug("The global refresh has cleared");
				return true;
			} else {
				logger.debug("The global refresh has not cleared");
				return false;
			}
		}
	}

	/**
	 * Keyed only by edge node. With clients running, a node never restarted through
	 * restartEdgeNode has no entry and reports not cleared. Equal timestamps count as cleared.
	 */
	@Override
	public boolean isRefreshCleared(String transmitterName, EdgeNodeDescriptor edgeNodeDescriptor, Date refreshTimestamp) {
		synchronized(clientLock) {	
			if (!clientsAreRunning) {
				logger.debug("The clients are not running - refresh has cleared");
				return true;
			}
			if (this.lastRefreshTimestampMap.get(edgeNodeDescriptor) != null) {
				if (this.lastRefreshTimestampMap.get(edgeNodeDescriptor).compareTo(refreshTimestamp) >= 0) {
					logger.debug("The refresh for {} has cleared", edgeNodeDescriptor);
					return true;
				} else {
					logger.debug("The refresh for {} has not cleared", edgeNodeDescriptor);
					return false;
				}
			} else {
				logger.debug("The refresh for {} has not cleared - still no refresh timestamp", edgeNodeDescriptor);
				return false;
			}
		}
	}

	/**
	 * Looks only at Sparkplug transmitters and matches on getName. A null name, no match, or an
	 * exception all give false.
	 */
	@Override
	public boolean isAlarmsEnabled(String transmitterName) {
		try {
			if (transmitterName == null) {
				return false;
			}
			Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap = transmissionAgentMap.get(TransmitterType.SPARKPLUG_B);
			for (Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {
				String name = transmitter.getName();
				if (transmitterName.equals(name)) {
					return transmitter.isEnableAlarmEvents();
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to check alarm enabled status - returning false", ex);
		}
		return false;
	}

	/**
	 * Hands the alarm refresh to the first Sparkplug transmitter whose manager owns the node, then
	 * stops searching, so only one handles it. Exceptions are logged.
	 */
	@Override
	public void performAlarmRefresh(EdgeNodeDescriptor edgeNodeDescriptor) {
		try {
			Map<String, Transmitter<? extends TransmissionClientManager>> transmitterMap = transmissionAgentMap.get(TransmitterType.SPARKPLUG_B);
			for (Transmitter<? extends TransmissionClientManager> transmitter : transmitterMap.values()) {
				if (transmitter.getTransmissionClientManager().containsEdgeNode(edgeNodeDescriptor)) {
					transmitter.getTransmissionClientManager().handleAlarms(edgeNodeDescriptor);
					break;
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to perform the alarm refresh", ex);
		}
	}
	
	/**
	 * Get all Transmitter configurations
	 */
	private Collection<Transmitter<? extends TransmissionClientManager>> getAllTransmitters() {
		Collection<Transmitter<? extends TransmissionClientManager>> transmitters = new ArrayList<Transmitter<? extends TransmissionClientManager>>();
		
		Map<String, Transmitter<? extends TransmissionClientManager>> sparkplugTransmitterMap = transmissionAgentMap.get(TransmitterType.SPARKPLUG_B);
		Map<String, Transmitter<? extends TransmissionClientManager>> unsTransmitterMap = transmissionAgentMap.get(TransmitterType.UNS);
		
		if (sparkplugTransmitterMap != null && !sparkplugTransmitterMap.isEmpty()) {
			transmitters.addAll(sparkplugTransmitterMap.values());
		}
		if (unsTransmitterMap != null && !unsTransmitterMap.isEmpty()) {
			transmitters.addAll(unsTransmitterMap.values());
		}
		
		return transmitters;
	}
	
}
