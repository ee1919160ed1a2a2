package com.valsaria.common.record;

import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.google.common.collect.Sets;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.inductiveautomation.ignition.gateway.model.ModuleManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Record service takes care of maintaining a list of {@link Observer} objects and {@link Observable} objects, when the
 * addition, removal, and/or update operations on record providers takes place.
 */
public class RecordService {

    // Logger
    private static Logger logger = LoggerFactory.getLogger(RecordService.class.getName());

    // Key used to define all module providers to observers
    private static String ALL = "*";

    // Registered module providers
    public static Set<String> recordProviderIds = Sets.newHashSet("com.valsaria.mqtt.engine.gateway",
            "com.valsaria.emersonroc", "com.valsaria.efm.abbtotalflow", "com.valsaria.test.module.gateway");

    // List of Ignition Record providers which are observables
    private final Map<String, Observable> providerMap;

    // List of server side Observers
    private Map<UUID, CustomObserver> handlerMap;

    // Utility to synchronize add/update/removal operations
    private final Object lock = new Object();

    // Utility to access the manager of Ignition modules
    private final ModuleManager manager;

    //Constructor is private so this class cannot be instantiated
    private RecordService(GatewayContext context) {
        // Both maps are guarded by lock. Every method that reads or changes them does so inside
        // synchronized(lock).
        providerMap = new HashMap<>();
        handlerMap = new HashMap<>();
        manager = context.getModuleManager();
    }


    /**
     * Once the record service has been initialized with the most recent providers, return the newly created object
     * @param context The gateway context for the current Ignition Gateway
     * @return the new Record service
     */
    public static RecordService getService(GatewayContext context) {
        logger.info("Creating Record Service");
        RecordService service = new RecordService(context);
        ModuleManager manager = service.getManager();
        // Only modules that are installed and that appear in recordProviderIds become providers. A
        // module whose hook is not an Observable is logged and skipped, and creation continues.
        recordProviderIds.stream().forEach(id -> {
            GatewayModule module = manager.getModule(id);
            if (module != null) {
                logger.info("Found Record Provider Module {}", id);
                try {
                    service.addProvider(id, (Observable) module.getHook());
                } catch (ClassCastException e) {
                    logger.error("Failed to add record service provider (id={}) - {}", id, e.getMessage());
                }
            }
        });

        return service;
    }

    /**
     * Called whenever the service is shutting down
     */
    public void shutdown() {
      logger.info("Shutdown");
      // Every observer is detached from every provider before both maps are cleared, so no
      // provider keeps a reference to an observer from this service.
      synchronized (lock) {
            providerMap.entrySet().stream().forEach(entry -> {
                handlerMap.keySet().stream().forEach(id -> {
                    Observer observer = handlerMap.get(id);
                  logger.info("Remove Observer - Removing observer {} from provider {}", id, entry.getKey());
                    entry.getValue().deleteObserver(observer);
                });
            });
            handlerMap.clear();
            providerMap.clear();
        }
    }

    private void addObserver(UUID id, CustomObserver observer) {
        synchronized (lock) {
            List<String> providerList = Arrays.asList(observer.getProviders());
            logger.trace("Add Observer - Providers: {}", providerList.toString());
            providerMap.entrySet().stream().forEach(entry -> {
                // The "*" entry subscribes the observer to every provider, both those present now
                // and those added later in addProvider.
                if (providerList.contains(ALL) || providerList.contains(entry.getKey())) {
                    logger.info("Add Observer - Adding observer {} to provider {}", id, entry.getKey());
                    entry.getValue().addObserver(observer);
                } else {
                    logger.info("Add Observer - NOT adding observer {} to provider {}", id, entry.getKey());
                }
            });
            // The observer is recorded even when no current provider matched, so that a provider
            // added later can still attach it.
            handlerMap.put(id, observer);
        }
    }

    private void removeObserver(UUID id) {
        synchronized (lock) {
            // If the id is unknown, observer is null and deleteObserver is called with null on
            // each provider.
            Observer observer = handlerMap.remove(id);
            providerMap.entrySet().stream().forEach(entry -> {
              logger.info("Remove Observer - Removing observer {} from provider {}", id, entry.getKey());
                entry.getValue().deleteObserver(observer);
            });
        }
    }

    private void addProvider(String id, Observable provider) {
        synchronized (lock) {
            // Existing observers are matched against the new provider with the same "*" or
            // explicit id rule that addObserver uses.
            handlerMap.entrySet().stream().forEach(entry -> {
                List<String> providerList = Arrays.asList(entry.getValue().getProviders());
                logger.trace("Add Provider - Providers: {}", providerList.toString());
                if (providerList.contains(ALL) || providerList.contains(id)) {
                    logger.info("Add Provider - Adding observer {} to provider {}", entry.getKey(), id);
                    provider.addObserver(entry.getValue());
                } else {
                    logger.info("Add Provider - NOT adding observer {} to provider {}", entry.getKey(), id);
                }
            });
            providerMap.put(id, provider);
        }
    }

    private void removeProvider(String id) {
        synchronized (lock) {
            // Removing an id that was never added does nothing.
            Observable provider = providerMap.remove(id);
            if (provider != null) {
                handlerMap.entrySet().stream().forEach(entry -> {
                  logger.info("Remove Provider - Removing observer {} from provider {}", entry.getKey(), id);
                    provider.deleteObserver(entry.getValue());
                });
            }
        }
    }

    private ModuleManager getManager() {
        return manager;
    }

    /**
     * Registers a listener to all existing module record providers
     * @param listener The {@link RecordListener} to register
     * @return UUID of the registered listener
     */
    public UUID registerListener(RecordListener listener) {
        return registerListener(listener, ALL);
    }

    /**
     * Registers a listener to the provided record providers
     * @param listener The {@link RecordListener} to register
     * @param providers List of providers to which the listener should be added
     * @return UUID of the registered listener
     */
    public UUID registerListener(RecordListener listener, String... providers) {

        // The random UUID is the only handle the caller gets for unregisterListener later.
        UUID id = UUID.randomUUID();
        logger.info("Registering listener with ID {}", id);

        // Create a custom observer
        CustomObserver observer = new CustomObserver(providers) {

            @Override
            public void update(Observable o, Object recordMap) {

                // Convert the payload to a map of string/objects
                Map<String, Object> map = (Map<String, Object>) recordMap;

                // Updates without a "record" key are ignored, so a provider can send other
                // notifications on the same Observable.
                if (map.containsKey("record")) {

                    // Grab the record
                    Record record = RecordUtils.recordFromObject(map.get("record"));

                    // If the record contains a device reference, execute the handleDeviceRecord interface
                    if (map.containsKey("device")) {
                        logger.trace("Updating listener {} with record from {}, {}, {}", id, map.get("group"),
                                map.get("edge"), map.get("device"));
                        listener.handleDeviceRecord((String) map.get("group"),
                                (String) map.get("edge"), (String) map.get("device"), record);
                    }

                    // If the record does NOT contain a device reference, execute the handleEdgeNodeRecord interface
                    else {
                        logger.trace("Updating listener {} with record from {}, {}", id, map.get("group"),
                                map.get("edge"));
                        listener.handleEdgeNodeRecord((String) map.get("group"), (String) map.get("edge"), record);
                    }
                }

                // Ignore if not a record
                else {
                    logger.debug("Ignoring non-record update");
                }
            }
        };

        addObserver(id, observer);

        return id;
    }

    /**
     * Unregister the provided listener UUID
     * @param id the UUID of the listener to remove
     */
    public void unregisterListener(UUID id) {
      logger.info("Unregistering listener with ID {}", id);
        removeObserver(id);
    }

    /**
     * Observer that also stores the provider ids it asked for. These ids decide which providers it
     * is attached to, both now and when providers are added later.
     */
    private abstract class CustomObserver implements Observer {

        private String[] providers;

        public CustomObserver(String[] providers) {
            this.providers = providers;
        }

        public String[] getProviders() {
            return providers;
        }
    }
}
