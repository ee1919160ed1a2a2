/*
 * Drops a tag's cached configuration from SimpleTagConfigCache whenever a change event reports
 * anything other than a value-only change. The next lookup then reads fresh configuration.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.common.util.SimpleTagConfigCache;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.event.InvalidListenerException;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Removes cached tag configurations when properties other than only the value change on a tag.
 */
public class EngineTagChangeListener implements TagChangeListener {
    private static Logger logger = LoggerFactory.getLogger(EngineTagChangeListener.class.getName());

    @Override
    public void tagChanged(TagChangeEvent event) throws InvalidListenerException {
        logger.trace("Change on path '{}' with event: {}", event.getTagPath(), event);

        // The event's value holds the collection of changed properties. If the value or its
        // payload is null, the check is skipped and the entry is evicted.
        if (event.getValue() != null && event.getValue().getValue() != null) {
            Collection<Property<?>> props = (Collection<Property<?>>) event.getValue().getValue();
            // Only a set holding exactly the Value property counts as value-only. An empty set or
            // Value together with any other property still evicts.
            if (props.size() == 1 && props.iterator().next().equals(WellKnownTagProps.Value)) {
                logger.trace("This was only a value change event on {} - ignoring", event.getTagPath());
                return;
            }
        }

        // The event path may end in ".modifiedProperties". Removing it gives the tag's own path,
        // which is the cache key, and parseSafe turns that string back into a TagPath.
        SimpleTagConfigCache.getInstance().removeTagConfiguration(TagPathParser.parseSafe(event.getTagPath().toStringFull().replace(".modifiedProperties","")));
    }

    @Override
    public SecurityContext getSecurityContext() {
        // Runs with the system security context, so evictions do not depend on any user's
        // permissions.
        return SecurityContext.systemContext();
    }
}
