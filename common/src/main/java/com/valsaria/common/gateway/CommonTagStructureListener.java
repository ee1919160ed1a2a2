/*
 * Keeps a shared tag-configuration cache in step with gateway tag structure changes, then tells
 * subclasses about each change. tagStructureChanged only logs the event and queues it on the
 * executor. A TagStructureChangedWorker then handles added tags, moved tags and removed tags, in
 * that order. For each entry whose partial path does not start with "_invalid_", it reads the tag
 * configuration through TagUtils and updates SimpleTagConfigCache before calling the matching
 * abstract hook, so a subclass always sees the cache already updated. Any exception stops the rest
 * of that event and is logged.
 */
package com.valsaria.common.gateway;

import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.util.SimpleTagConfig;
import com.valsaria.mqtt.common.util.SimpleTagConfigCache;
import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.browsing.NodeBrowseInfo;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.model.TagStructureEvent;
import com.inductiveautomation.ignition.gateway.tags.model.TagStructureListener;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses implement only the three hooks, and those hooks run on the executor rather than on
 * the thread that delivered the event.
 */
public abstract class CommonTagStructureListener implements TagStructureListener {
    
    private static Logger logger = LoggerFactory.getLogger(CommonTagStructureListener.class.getName());
    
    protected final GatewayContext gatewayContext;
    /**
     * Created once per listener instance in the protected constructor, so each instance handles
     * its events on its own executor.
     */
    private ExecutorService executor;
    
    private CommonTagStructureListener() {
    	gatewayContext = null;
    	executor = null;
    }

    protected CommonTagStructureListener(GatewayContext gatewayContext) {
        this.gatewayContext = gatewayContext;
        // Every event from tagStructureChanged is queued here, so the hooks of one listener run
        // one event after another in the order this executor takes tasks.
        this.executor = ThreadUtils.getNamedSingleThreadExecutor("CommonTagStructureListener");
    }
    
    /**
     * Called once for each valid added tag, after its SimpleTagConfig has been put into the cache.
     */
    protected abstract void onAddedTag(NodeBrowseInfo nodeBrowseInfo);
    
    /**
     * removedTagConfig is read from the old path before that path's cache entry is dropped, and
     * addedNodeBrowseInfo describes the new location.
     */
    protected abstract void onMovedTag(TagPath removedTagPath, TagConfiguration removedTagConfig, NodeBrowseInfo addedNodeBrowseInfo);
    
    /**
     * removedTagConfig may have its type rewritten to Folder when the event reports a folder but
     * the stored configuration does not.
     */
    protected abstract void onRemovedTag(TagPath removedTagPath, TagConfiguration removedTagConfig);
    
    /**
     * Declared final so subclasses cannot bypass the queue and cache update; it only does trace
     * logging here and returns once the worker is queued.
     */
    @Override
    public final void tagStructureChanged(final TagStructureEvent event) {
        if (logger.isTraceEnabled()) {
            logger.trace("Tag Structure Event: getAddedTags={}", event.getAddedTags());
            logger.trace("Tag Structure Event: getMovedTags={}", event.getMovedTags());
            logger.trace("Tag Structure Event: getRemovedTags={}", event.getRemovedTags());
            logger.trace("Tag Structure Event: getRemovedTagsInfo={}", event.getRemovedTagsInfo());
        }
        
            executor.execute(new TagStructureChangedWorker(event));
    }

    private class TagStructureChangedWorker implements Runnable {

        private TagStructureEvent event;

        public TagStructureChangedWorker(TagStructureEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            try {
                // Captured at construction, so the worker always processes the exact event that
                // was queued, even if later events arrive first on the gateway side.
                logger.trace("Structure Change Event {}", event);
                logTagChangedEvent(event);
                
                List<NodeBrowseInfo> addedTags = event.getAddedTags();
                addedTags.forEach(nodeBrowseInfo -> {
                    // Entries under a path beginning with "_invalid_" are skipped before any
                    // configuration lookup, so neither the cache nor onAddedTag sees them.
                    if (nodeBrowseInfo.getFullPath().toStringPartial().startsWith("_invalid_")) {
                        logger.debug("Tag Added - but it is invalid - ignoring: {}",
                                nodeBrowseInfo.getFullPath().toStringFull());
                        return;
                    }

                    logger.debug("Tag Added - adding to cache: {}", nodeBrowseInfo.getFullPath().toStringFull());
                    final String tagProviderName = TagUtils.getTagProviderName(nodeBrowseInfo.getFullPath());
                    TagConfiguration tagConfiguration = TagUtils.getTagConfiguration(gatewayContext, tagProviderName,
                            nodeBrowseInfo.getFullPath());
                    // The cache key is the configuration's own path. Unboxing HistoryEnabled
                    // throws if it resolves to null, and the outer catch then drops the rest of
                    // the event.
                    SimpleTagConfigCache.getInstance().addTagConfiguration(tagProviderName, tagConfiguration.getPath(),
                            new SimpleTagConfig(tagConfiguration.getPath(), tagConfiguration.getName(),
                                    tagConfiguration.getType(),
                                    (DataType) tagConfiguration.getOrDefault(WellKnownTagProps.DataType),
                                    tagConfiguration.isNew(),
                                    ((Boolean) tagConfiguration.getOrDefault(WellKnownTagProps.HistoryEnabled))
                                            .booleanValue(),
                                    (String) tagConfiguration.getOrDefault(WellKnownTagProps.HistoryProvider)));
                    onAddedTag(nodeBrowseInfo);
                });

                List<Pair<TagPath, NodeBrowseInfo>> movedTags = event.getMovedTags();
                movedTags.forEach(pair -> {
                    // The validity check is made on the destination path, while the debug message
                    // shows the source path.
                    if (pair.getRight().getFullPath().toStringPartial().startsWith("_invalid_")) {
                        logger.debug("Tag Moved - but it is invalid - ignoring: {}", pair.getLeft().toStringFull());
                        return;
                    }

                    logger.debug("Tag Moved - removing from cache: {}", pair.getLeft().toStringFull());
                    final String removedTagProviderName1 = TagUtils.getTagProviderName(pair.getLeft());
                    // The old configuration must be read before removeTagConfiguration below,
                    // because it is the value later handed to onMovedTag.
                    final TagConfiguration removedTagConfig1 = TagUtils.getTagConfiguration(gatewayContext,
                            removedTagProviderName1, pair.getLeft());
                    SimpleTagConfigCache.getInstance().removeTagConfiguration(pair.getLeft());

                    logger.debug("Tag Moved - adding to cache: {}", pair.getRight().getFullPath().toStringFull());
                    final String addedTagProviderName = TagUtils.getTagProviderName(pair.getRight().getFullPath());
                    TagConfiguration tagConfiguration = TagUtils.getTagConfiguration(gatewayContext,
                            addedTagProviderName, pair.getRight().getFullPath());
                    // Unlike the added-tag branch, this entry is keyed by the destination's full
                    // browse path instead of tagConfiguration.getPath().
                    SimpleTagConfigCache.getInstance().addTagConfiguration(addedTagProviderName,
                            pair.getRight().getFullPath(),
                            new SimpleTagConfig(tagConfiguration.getPath(), tagConfiguration.getName(),
                                    tagConfiguration.getType(),
                                    (DataType) tagConfiguration.getOrDefault(WellKnownTagProps.DataType),
                                    tagConfiguration.isNew(),
                                    ((Boolean) tagConfiguration.getOrDefault(WellKnownTagProps.HistoryEnabled))
                                            .booleanValue(),
                                    (String) tagConfiguration.getOrDefault(WellKnownTagProps.HistoryProvider)));

                    onMovedTag(pair.getLeft(), removedTagConfig1, pair.getRight());
                });

                List<TagPath> removedTags = event.getRemovedTags();
                List<NodeBrowseInfo> removedTagsInfo = event.getRemovedTagsInfo();
                // removedTags and removedTagsInfo are read by the same index, so both lists must
                // be the same length and in the same order; a shorter info list throws here.
                for (int currentIndex = 0; currentIndex < removedTags.size(); currentIndex++) {
                    TagPath tagPath = removedTags.get(currentIndex);
                    if (tagPath.toStringPartial().startsWith("_invalid_")) {
                        logger.debug("Tag Removed - but it is invalid - ignoring: {}", tagPath.toStringFull());
                        continue;
                    }

                    logger.debug("Tag Removed - removing from cache: {}", tagPath.toStringFull());
                    final String removedTagProviderName = TagUtils.getTagProviderName(tagPath);
                    final TagConfiguration removedTagConfig = TagUtils.getTagConfiguration(gatewayContext,
                            removedTagProviderName, tagPath);
                    SimpleTagConfigCache.getInstance().removeTagConfiguration(tagPath);

                    // Force the ObjectType to be "Folder" so that downstream logic can handle it properly
                    if (removedTagsInfo.get(currentIndex).getObjectType() == TagObjectType.Folder
                            && removedTagConfig.getType() != TagObjectType.Folder) {
                        logger.debug(
                                "Folder Removed - Path '{}', ObjectType '{}'. Overwriting ObjectType to be '{}' for proper downstream processing.",
                                tagPath, removedTagConfig.getType(), TagObjectType.Folder);
                        // The change is made to the configuration object passed to onRemovedTag;
                        // the cache entry for this path has already been removed.
                        removedTagConfig.setType(TagObjectType.Folder);
                    }

                    onRemovedTag(tagPath, removedTagConfig);
                }
                
            } catch (Exception e) {
                // Caught for the whole event, so one failed entry also skips every entry after it,
                // including later categories.
                logger.error("Failed to handle event", e);
            }
        }
    
    }
    
    /**
     * Does nothing unless debug logging is on; removed-tag info entries are not included, only the
     * paths.
     */
    private void logTagChangedEvent(TagStructureEvent event) {
        if (logger.isDebugEnabled()) {
            if (event != null) {
                event.getAddedTags().forEach(ti -> logger.debug("Tag Added {}", ti));
                event.getRemovedTags().forEach(tp -> logger.debug("Tag Removed {}", tp));
                event.getMovedTags().forEach(pair -> logger.debug("Tag Moved {} -> {}", pair.getLeft(), pair.getRight()));
            } else {
                logger.debug("TagStructureEvent is null!");
            }
        }
    }
}
