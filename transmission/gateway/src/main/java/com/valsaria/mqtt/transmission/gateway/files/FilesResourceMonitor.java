package com.valsaria.mqtt.transmission.gateway.files;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionFilesResource;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionFilesResourceHandler;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.sqltags.model.types.AccessRightsType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the running files resources by name. For each one it creates the control and information
 * tags under the resource's tag folder, subscribes the tag change listeners of its control tags,
 * and once a second writes the metric values the publishers have set since the last pass to the
 * tags.
 */
public class FilesResourceMonitor {

    private static Logger logger = LoggerFactory.getLogger(FilesResourceMonitor.class.getName());

    // How often pending metric values are written to the tags, in milliseconds
    private static final long METRIC_UPDATE_PERIOD = 1000L;

    /**
     * Guarded by the class lock. Both getInstance and shutdown synchronize on
     * FilesResourceMonitor.class before reading or clearing it.
     */
    private static FilesResourceMonitor instance;

    private final TransmissionSettings settings;
    /**
     * Keyed by resource name. This is a concurrent map because the update task walks it on the
     * executor thread while register and unregister change it from other threads.
     */
    private final Map<String, FilesResource> fileResources = new ConcurrentHashMap<>();
    /**
     * Holds the listeners subscribed for each resource name. Keeping them lets unregister
     * unsubscribe exactly the paths and listeners that register added, and no others.
     */
    private final Map<String, Map<TagPath, TagChangeListener>> subscriptions = new ConcurrentHashMap<>();
    private ScheduledThreadPoolExecutor executor;

    /**
     * Registers whatever the handler holds at this point; later changes arrive through register and
     * unregister.
     */
    private FilesResourceMonitor(TransmissionSettings settings, TransmissionFilesResourceHandler handler) {
        this.settings = settings;
        // One named thread runs every metric update pass, so passes never overlap each other.
        executor = ThreadUtils.getNamedSingleScheduledThreadPoolExecutor("MTFiles-");
        // Uses a fixed delay rather than a fixed rate, so a slow pass of tag writes pushes the
        // next pass back instead of letting runs queue up. The first pass runs one period after
        // construction.
        executor.scheduleWithFixedDelay(this::updateMetricTags, METRIC_UPDATE_PERIOD, METRIC_UPDATE_PERIOD, TimeUnit.MILLISECONDS);
        // A null handler starts the monitor with no resources. They then arrive only through
        // register.
        if (handler != null) {
            handler.getResources().forEach(this::register);
        }
    }

    /**
     * The first call creates the monitor from the handler's resources; later calls return the same
     * monitor until shutdown.
     */
    public static synchronized FilesResourceMonitor getInstance(TransmissionSettings settings, TransmissionFilesResourceHandler handler) {
        // Settings and handler are used only on the first call. Arguments passed on later calls
        // are ignored until shutdown clears the instance.
        if (instance == null) {
            instance = new FilesResourceMonitor(settings, handler);
        }
        return instance;
    }

    public Map<String, FilesResource> getFileResources() {
        // This is a read-only view, not a copy, so it reflects later register and unregister
        // calls.
        return Collections.unmodifiableMap(fileResources);
    }

    /**
     * Replaces any files resource of the same name, so an updated resource is set up afresh.
     */
    public synchronized void register(DecodedResource<TransmissionFilesResource> decodedResource) {
        // Unregister runs first so the old publisher is shut down and its listeners unsubscribed
        // before the new ones are added; otherwise one tag change could fire both. For a name not
        // yet registered it does nothing.
        unregister(decodedResource.name());
        FilesResource filesResource = new FilesResource(settings, decodedResource);
        logger.debug("Registering {}", filesResource);
        fileResources.put(filesResource.getName(), filesResource);
        Map<TagPath, TagChangeListener> listeners = new ConcurrentHashMap<>();
        for (FilesResourceMetric metric : filesResource.getMetricTags().values()) {
            TagPath tagPath = getTagPath(filesResource, metric.getName());
            // createTag logs and swallows its own failures. One bad tag therefore doesn't stop the
            // remaining metrics from being created or subscribed.
            createTag(filesResource, tagPath, metric);
            if (metric.getTagChangeListener() != null) {
                logger.debug("Subscribing to change events on {}", tagPath.toStringFull());
                settings.getContext().getTagManager().subscribeAsync(tagPath, metric.getTagChangeListener());
                listeners.put(tagPath, metric.getTagChangeListener());
            }
        }
        // Stored even when empty, so that unregister always finds and removes an entry for the
        // name.
        subscriptions.put(filesResource.getName(), listeners);
    }

    /**
     * Stops the resource's file publisher and its listeners; its tags are left in place.
     */
    public synchronized void unregister(String name) {
        // Both maps are cleared even when no resource was held under the name, so a registration
        // that only got partway is still undone.
        FilesResource filesResource = fileResources.remove(name);
        if (filesResource != null) {
            logger.debug("Unregistering {}", filesResource);
            filesResource.shutdownFilePublisher();
        }
        Map<TagPath, TagChangeListener> listeners = subscriptions.remove(name);
        // An empty listener map needs no unsubscribe call.
        if (listeners != null && !listeners.isEmpty()) {
            // Paths and listeners are passed as two parallel lists taken from the same map, which
            // nothing else holds after the remove, so each path is paired with its own listener.
            settings.getContext().getTagManager().unsubscribeAsync(new ArrayList<>(listeners.keySet()), new ArrayList<>(listeners.values()));
        }
    }

    /**
     * Unregisters every resource and stops the metric updates; the next getInstance builds a new
     * monitor.
     */
    public void shutdown() {
        // The singleton is cleared first, under the lock getInstance uses, so a concurrent
        // getInstance builds a fresh monitor rather than returning this one mid-shutdown. The
        // identity check keeps a stale monitor from clearing a newer one.
        synchronized (FilesResourceMonitor.class) {
            if (instance == this) {
                instance = null;
            }
        }
        // Iterates over a copy of the names because unregister removes entries from the map being
        // walked.
        new ArrayList<>(fileResources.keySet()).forEach(this::unregister);
        // After this the monitor can't run updates again; getInstance builds a new one.
        ThreadUtils.shutdownExecutorNow(executor);
        executor = null;
    }

    private TagPath getTagPath(FilesResource filesResource, String metricName) {
        // The same path is used to create, subscribe and write each metric. Changing how it is
        // formed moves all three together. For example, folder "Files/A" and metric "Reset" give
        // "Files/A/Reset" if join places a separator.
        return TagUtils.getTagPath(filesResource.getTagProviderName(), StringUtils.join(filesResource.getTagFolderPath(), metricName));
    }

    /**
     * A tag that already exists keeps its value, so a folder or path set before a restart is
     * kept.
     */
    private void createTag(FilesResource filesResource, TagPath tagPath, FilesResourceMetric metric) {
        GatewayContext context = settings.getContext();
        try {
            // An existing tag is left untouched, data type included, so changing a metric's type
            // has no effect on a tag created earlier.
            if (TagUtils.tagExists(context, filesResource.getTagProviderName(), tagPath)) {
                return;
            }
            TagConfiguration tagConfig = BasicTagConfiguration.createNew(tagPath);
            tagConfig.set(WellKnownTagProps.DataType, metric.getDataType());
            tagConfig.set(WellKnownTagProps.Value, metric.getDefaultValue());
            // Read-write so that users can write the control tags whose listeners act on changes.
            tagConfig.set(WellKnownTagProps.AccessRights, AccessRightsType.Read_Write);
            TagUtils.configureTag(context, filesResource.getTagProviderName(), tagConfig, true);
            logger.trace("Created the {} tag of type {}", tagPath.toStringFull(), metric.getDataType());
        } catch (Exception e) {
            // Logged, not thrown, so register carries on with the next metric.
            logger.error("Failed to create the {} tag for {}", tagPath.toStringFull(), filesResource.getName(), e);
        }
    }

    /**
     * Writes each resource's changed metric values in one call per resource.
     */
    private void updateMetricTags() {
        for (FilesResource filesResource : fileResources.values()) {
            try {
                List<FilesResource.VirtualMetric> metrics = filesResource.getVirtualMetrics().getMetricsToUpdate();
                // An empty list means there is nothing to write for this resource on this pass.
                if (metrics.isEmpty()) {
                    continue;
                }
                List<TagPath> tagPaths = new ArrayList<>();
                List<QualifiedValue> values = new ArrayList<>();
                for (FilesResource.VirtualMetric metric : metrics) {
                    tagPaths.add(getTagPath(filesResource, metric.getName()));
                    values.add(metric.getQualifiedValue());
                }
                TagProvider tagProvider = settings.getContext().getTagManager().getTagProvider(filesResource.getTagProviderName());
                // A provider that isn't found skips this resource's writes for this pass.
                if (tagProvider != null) {
                    // Written under the system security context, so per-user permissions on the
                    // tags don't block the update.
                    tagProvider.writeAsync(tagPaths, values, SecurityContext.systemContext());
                }
            } catch (Exception e) {
                // Caught per resource so that one failure neither stops the other resources nor
                // escapes the task. An exception thrown out of a scheduled fixed-delay task
                // cancels all of its later runs.
                logger.error("Failed to update the metric tags of {}", filesResource.getName(), e);
            }
        }
    }
}
