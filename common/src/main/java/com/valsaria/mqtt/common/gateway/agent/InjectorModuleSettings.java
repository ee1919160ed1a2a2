package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.mqtt.common.gateway.RedundancyTracker;
import com.valsaria.mqtt.common.gateway.resource.AgentResource;
import com.valsaria.mqtt.common.gateway.resource.PersistentResource;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for module settings that manage Ingest Services. Used to
 * simplify adding new Ingest Service types.
 */
public abstract class InjectorModuleSettings implements RedundancyTracker {
	private static Logger logger = LoggerFactory.getLogger(InjectorModuleSettings.class.getName());
	
	/** Agent Connected Status Values */
	protected static final String CONNECTED_STATUS_FAILED = "Failed";
		
	/** The Agent Map */
	private Map<String, Agent> agentsMap = new HashMap<String, Agent>();
	
	/** Enabled flag (if disabled, we will not start any Ingest Service) */
	private boolean enabled = true;
	
	/** Active flag (used for Redundancy support) */
	private boolean active = true;
	
	/** Gateway Context */
	private GatewayContext context;
	
	/** Human-friendly description for the Ingest Service */
	private String description;
	
	/** The Agent Manager instance - maintained here for simpler access */
	private InjectorAgentTagManager injectorAgentTagManager;
	
	/** The Managed Tag Provider */
	private ManagedTagProvider tagProvider;
	
	/** The Managed Tag Provider name */
	private String managedTagProviderName;
	
	/** Service lock used to control access to the map used to maintain clients */
	private Object serviceLock = new Object();
	
	/** The Last Setting Index used for each Injector Type */
	private Map<String, Integer> lastSettingIndexMap;
	
	/** The Random instance for returning a random index */
	private final Random random;
	
	/**
	 * Constructor - remaining properties are set via setters
	 */
	protected InjectorModuleSettings(String description, GatewayContext context) {
		this.context = context;
		this.description = description;
		// Each injector type gets its own round-robin position. getSettingIndex does its read,
		// advance and write under serviceLock, so this map's per-call atomicity alone is not what
		// keeps them consistent.
		lastSettingIndexMap = new ConcurrentHashMap<String, Integer>();
		random = new Random();
	}
		
	/**
	 * Sets the injectorAgentTagManager property.
	 * @param injectorAgentTagManager - Instance of the InjectorAgentTagManager
	 */
	public void setInjectorAgentTagManager(InjectorAgentTagManager injectorAgentTagManager) {
		this.injectorAgentTagManager = injectorAgentTagManager;
	}
	
	/**
	 * Gets the injectorAgentTagManager property.
	 * @return The injectorAgentTagManager instance
	 */
	public InjectorAgentTagManager getInjectorAgentTagManager() {
		return injectorAgentTagManager;
	}
	
	/**
	 * Gets the Service Lock Object (used for synchronization)
	 * @return The service Lock Object
	 */
	protected Object getServiceLock() {
		// Subclasses that change the maps from getContextMaps can hold this lock so those changes
		// do not overlap the start, shutdown and connected-check walks here, which all take it.
		return this.serviceLock;
	}

	/**
	 * Adds an Agent to this module server settings
	 * @param agentName the name of the Agent to add
	 * @param agent (Agent) the Agent instance to add
	 */
	public void addAgent(String agentName, Agent agent) {
		logger.debug("Adding agent: {} -> {} -> {}", agentName, agent.getName(), agent);
		// A second add under the same name replaces the earlier Agent.
		this.agentsMap.put(agentName, agent);
	}
	
	/**
	 * Indicates if the server settings map contains an Agent with the given ID
	 * @param agentName the name of the Agent to find
	 */
	public boolean hasAgent(String agentName) {
		return this.agentsMap.containsKey(agentName);
	}
	
	/**
	 * Gets an Agent by name
	 * @param agentName the name of the Agent to find
	 */
	public Agent getAgent(String agentName) {
		return this.agentsMap.get(agentName);
	}
	
	public Map<String, Agent> getAgentsMap(){
		// Read-only view backed by agentsMap: later adds and removes show through it, but callers
		// cannot change the map through it.
		return Collections.unmodifiableMap(this.agentsMap);
	}

	/**
	 * Removes an Agent from this module server settings
	 * @param agentName the name of the Agent to remove
	 */
	public void removeAgent(String agentName) {
		logger.debug("Removing agent: {}", agentName);
		// Removing a name that is not present changes nothing; it is only logged.
		Agent removedAgent = this.agentsMap.remove(agentName);
		if(removedAgent != null) {
			logger.debug("Removed Agent: {}", removedAgent );
		} else {
			logger.debug("Failed to find Agent with ID: {}", agentName);
		}
	}

	/**
	 * Returns true if this Ingest Service is enabled.  If this Ingest Service is disabled
	 * it will not start.  Default implementation returns true;
	 * @return true if the Ingest Service is enabled, false otherwise.
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Sets the State of the Enabled Flag
	 * @param enabled - the enabled state
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Redundancy state. When false, startServices and startService log a warning and start
	 * nothing.
	 */
	@Override
	public boolean isActive() {
		return active;
	}
	
	@Override
	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Gets the context property.
	 * @return The context instance
	 */
	public GatewayContext getContext() {
		return context;
	}
	
	/**
	 * Sets the context property.
	 * @param context - Instance of the GatewayContext
	 */
	public void setContext(GatewayContext context) {
		this.context = context;
	}
	
	/**
	 * Gets the Managed Tag Provider instance in which we are running
	 * @return the Managed Tag Provider
	 */
	public ManagedTagProvider getTagProvider() {
		return this.tagProvider;
	}
	
	/**
	 * Sets the Managed Tag Provider instance in which we are running
	 * @param tagProvider the Managed Tag Provider
	 */
	public void setTagProvider(ManagedTagProvider tagProvider) {
		this.tagProvider = tagProvider;
	}
	
	/**
	 * Gets the Managed Tag Provider name in which we are running
	 * @return the Managed Tag Provider name
	 */
	public String getManagedTagProviderName() {
		return this.managedTagProviderName;
	}
	
	/**
	 * Sets the Managed Tag Provider name in which we are running
	 * @param tagProviderName the Managed Tag Provider name
	 */
	public void setManagedTagProviderName(String tagProviderName) {
		this.managedTagProviderName = tagProviderName;
	}

	/**
	 * Gets the description property.
	 * @return The description instance
	 */
	protected String getDescription() {
		return description;
	}
		
	/**
	 * Shuts down all Ingest Services for this Module
	 */
	public void shutdownServices() {
		logger.info("Shutdown {} Ingest Services", getDescription());
		// Holding serviceLock keeps this walk from interleaving with the other start, shutdown and
		// check methods, which take the same lock.
		synchronized(this.serviceLock) {
			Map<String, Map<String, InjectorContext<? extends PersistentResource>>> contextMaps = getContextMaps();
			// A null result from getContextMaps is treated as having no services.
			if(contextMaps != null) {
				for(Map<String, InjectorContext<? extends PersistentResource>> contextMap : contextMaps.values()){
					logger.trace("There are {} {} Ingest Service instances", contextMap.size(), getDescription());
					for(String name : contextMap.keySet()) {
						// Every name comes from the map's own key set. Only entries with a null
						// context or null service are skipped, and those are only logged.
						shutdownService(contextMap, name);
					}
				}
			}
		}
	}
	
	/**
	 * Shuts down all Ingest Services for this Module
	 * @param remove if true, the context maps are cleared after shutdown
	 */
	public void shutdownServices(boolean remove) {
		logger.info("Shutdown {} Ingest Services", getDescription());
		synchronized(this.serviceLock) {
			Map<String,Map<String, InjectorContext<? extends PersistentResource>>> contextMaps = getContextMaps();
			if(contextMaps != null) {
				for(Map<String, InjectorContext<? extends PersistentResource>> contextMap : contextMaps.values()) {
					logger.trace("There are {} {} Ingest Service instances", contextMap.size(), getDescription());
					for(String name : contextMap.keySet()) {
						shutdownService(contextMap, name);
					}
					// The map is emptied only after its key-set loop ends, so the loop never sees
					// its own map change. The inner maps stay in contextMaps, only cleared.
					if(remove) {
						contextMap.clear();
					}
				}
			}
		}
	}
	
	/**
	 * Shuts down a single Ingest Service for this Module for the supplied resource name
	 * @param resourceName the name of the resource to shutdown
	 */
	public void shutdownService(PersistentResource resourceConfig, String resourceName) {
		synchronized(this.serviceLock) {
			Map<String,Map<String, InjectorContext<? extends PersistentResource>>> contextMaps = getContextMaps();
			if(contextMaps != null) {
				for(Map<String, InjectorContext<? extends PersistentResource>> contextMap : contextMaps.values()) {
					// The same resource name is looked up in every context map, and each match is
					// shut down.
					shutdownService(contextMap, resourceName);
				}
			}
		}
	}
	
	/**
	 * Shuts down a Service for the supplied context map and resource name
	 * @param contextMap the map of InjectorContext instances
	 * @param resourceName the Resource name
	 */
	private void shutdownService(Map<String, InjectorContext<? extends PersistentResource>> contextMap, String resourceName) {
		logger.trace("Shutting down client for {} Ingest Service for resource: {}", getDescription(), resourceName);
		InjectorContext<? extends PersistentResource> context = contextMap.get(resourceName);
		// An absent context or one without a service is not an error here; it is only logged.
		if(context != null && context.getService() != null) {
			logger.trace("Ingest Service found, attempting to close Ingest Service client");
			context.getService().shutdown();
			logger.trace("Ingest Service client closed");
		} else {
			logger.debug("Ingest Service not found for resource: {}", resourceName);
		}
	}

	/**
	 * Starts up all Ingest Services for this Module
	 */
	public void startServices() {
		// Enabled is checked before active. If either is false, nothing starts, and the check is
		// made outside serviceLock.
		if(!isEnabled()) {
			logger.warn("Not starting services, module not enabled");
		} 
		else if(!isActive()) { 
			logger.warn("Not starting services, redundancy state is inactive");
		} else {
			logger.info("Starting Ingest Services");
			synchronized(this.serviceLock) {
				Map<String,Map<String, InjectorContext<? extends PersistentResource>>> contextMaps = getContextMaps();
				if(contextMaps != null) {
					for(Map<String, InjectorContext<? extends PersistentResource>> contextMap : contextMaps.values()){
						logger.trace("There are {} Ingest Service instances", contextMap.size());
						for(String name : contextMap.keySet()) {
							startService(contextMap, name);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts up of a single Ingest Service for the supplied resource name
	 * @param resourceName the name of the resource to start
	 */
	public void startService(PersistentResource persistentResource, String resourceName) {
		if(!isEnabled()) {
			logger.warn("Not starting services, setting not enabled");
		} 
		else if(!isActive()) { 
			logger.warn("Not starting services, redundancy state is inactive");
		} else {
			logger.info("Starting Ingest Services");
			synchronized(this.serviceLock) {
				Map<String,Map<String, InjectorContext<? extends PersistentResource>>> contextMaps = getContextMaps();
				if(contextMaps != null) {
					for(Map<String, InjectorContext<? extends PersistentResource>> contextMap : contextMaps.values()){
						// The same resource name is looked up in every context map, and each match
						// is started.
						startService(contextMap, resourceName);
					}
				}
			}
		}
	}
	
	/**
	 * Checks if all of the module clients are connected
	 * @return true if all client connected, false otherwise
	 */
	public boolean allClientsConnected() {
		logger.trace("All clients connected check for {} Ingest Services", getDescription());
		synchronized (this.serviceLock) {
			Map<String,Map<String, InjectorContext<? extends PersistentResource>>> contextMaps = getContextMaps();
			if(contextMaps != null) {
				for(Map<String, InjectorContext<? extends PersistentResource>> contextMap : contextMaps.values()){
					for(InjectorContext<? extends PersistentResource> context : contextMap.values()) {
						// A null context or null service counts as not connected. The first such
						// entry ends the check with false.
						if(context==null || context.getService()== null || !context.getService().isConnected()) {
							logger.trace("All clients connected check FAILED for InjectorContext={}: {}",
									context != null && context.getService() != null ? context.getService().getName() : null, Boolean.FALSE);
							return false;
						} else {
							logger.trace("All clients connected check (Partial - PASS) for InjectorContext={}: {}", context.getService().getName(), context.getService().isConnected());
						}
					}
				}
			}
		}
		// Also reached when getContextMaps is null or every map is empty, so no services means
		// true.
		return true;
	}
	
	/**
	 * Starts up an Ingest Service for the supplied context and resource name
	 * @param contextMap the map of InjectorContext instances
	 * @param resourceName the Resource name
	 */
	private void startService(Map<String, InjectorContext<? extends PersistentResource>> contextMap, String resourceName) {
		logger.trace("Starting {} Hub Ingest Service for resource: {}", getDescription(), resourceName);
		// An absent context or one without a service is only logged.
		InjectorContext<? extends PersistentResource> context = contextMap.get(resourceName);
		if(context != null && context.getService() != null) {
			logger.trace("Ingest Service found, attempting to start");
			context.getService().startup();
			logger.trace("Ingest Service started");
		} else {
			logger.debug("Ingest Service not found for resource: {}", resourceName);
		}
	}
	
	/**
	 * Returns the Agent Event Handler for this module
	 */
	public abstract AgentEventHandler getAgentEventHandler();
	
	/**
	 * Returns a map (Hub ID, Context Map) of InjectorContext instances for the Module
	 * @return the map of module resources and associated context
	 */
	public abstract Map<String, Map<String, InjectorContext<? extends PersistentResource>>> getContextMaps();
	
	/**
	 * Gets the module ID
	 */
	public abstract String getModuleId();
	
	public abstract <H extends DefaultNamedResourceHandler<? extends AgentResource>> H getServerSetResourceHandler();
	
	/**
	 * Picks a uniform random index in [0, numSettings). numSettings must be positive or nextInt
	 * throws IllegalArgumentException. The topic is used only for logging.
	 */
	public int getSettingIndex(Topic topic, int numSettings) {
		int index = random.nextInt(numSettings);
		logger.trace("For PUSH_TO_ANY - for {} - returning index of {} for {} total settings", topic, index, numSettings);
		return index;
	}
	
	/**
	 * Round-robin per injector type. The first call stores 0 and returns (0 + 1) % numSettings.
	 * With 3 settings the sequence is 1, 2, 0, 1, ..., and with 1 setting it is always 0.
	 */
	public int getSettingIndex(String injectorType, int numSettings) {
		Integer index = 0;
		// The read, advance and write must happen as one step under the lock, or two callers could
		// get the same index.
		synchronized(serviceLock) {
			lastSettingIndexMap.computeIfAbsent(injectorType, k -> 0);
			Integer lastSettingIndex = lastSettingIndexMap.get(injectorType);
			// The stored index is reduced modulo the current count, so the result stays in range
			// even if numSettings shrinks between calls. numSettings of 0 throws
			// ArithmeticException.
			index = (lastSettingIndex + 1)%numSettings;
			lastSettingIndexMap.put(injectorType, index);
			logger.trace("For PUSH_TO_ANY and injectorType={} - returning index of {} for {} total settings", injectorType, index, numSettings);
		}
		return index;
	}
}
