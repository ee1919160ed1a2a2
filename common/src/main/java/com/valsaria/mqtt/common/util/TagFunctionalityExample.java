/*
 * Logs tag structure and property changes on the "default" tag provider and adds a "bufferHistory"
 * Boolean property to atomic tags. Nothing is hooked up until startup is called with a gateway
 * context. It registers this object as the structure listener, subscribes it to the provider's
 * modifiedProperties values, and registers the property contributor. Structure events then reach
 * tagStructureChanged, and property-change values reach tagChanged, which warns when BufferHistory
 * is among them.
 */
package com.valsaria.mqtt.common.util;

import com.inductiveautomation.ignition.common.config.BasicProperty;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.event.InvalidListenerException;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.common.util.LoggerEx;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.model.TagStructureEvent;
import com.inductiveautomation.ignition.gateway.tags.model.TagStructureListener;

import java.util.Arrays;
import java.util.Collection;

public class TagFunctionalityExample implements TagStructureListener, TagChangeListener {

    LoggerEx logger = LoggerEx.newBuilder().build("test.StructureChange");

    /**
     * Defaults to false, and the same static constant is both registered in startup and looked for
     * in tagChanged.
     */
    public static final Property<Boolean> BufferHistory = new BasicProperty<>("bufferHistory", Boolean.class, Boolean.FALSE);

    public TagFunctionalityExample() {
    }

    public void startup(GatewayContext context) {
        context.getTagManager().addTagStructureListener("default", this);

        // The wildcard path asks for the modifiedProperties value of tags under the default
        // provider, and each update arrives in tagChanged.
        context.getTagManager().subscribeAsync(
                TagPathParser.parseSafe("[default]*.modifiedProperties"), this);

        // Makes BufferHistory depend on the TagType property, offered when its value is AtomicTag.
        context.getTagManager().getConfigManager().registerTagPropertyContributor(m -> {
            m.addDependantProperties(
                    WellKnownTagProps.TagType,
                    TagObjectType.AtomicTag,
                    Arrays.asList(BufferHistory)
            );
        });
    }

    @Override
    public void tagStructureChanged(TagStructureEvent event) {
        logger.info("----------- Tag Structure Change -----------");

        if (!event.getAddedTags().isEmpty()) {
            event.getAddedTags().forEach(nbi -> logger.infof("+ %s", nbi.getFullPath()));
        }

        if (!event.getRemovedTags().isEmpty()) {
            event.getRemovedTags().forEach(t -> logger.infof("- %s", t));
        }

        if (!event.getMovedTags().isEmpty()) {
            // Moved entries are pairs: the left side is logged as it is and the right side by its
            // full path.
            event.getMovedTags().forEach(p ->logger.infof("/ %s -> %s", p.getLeft(), p.getRight().getFullPath()));
        }
    }

    @Override
    public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
        // Bad-quality and null values are skipped, so the cast below only runs on a good, non-null
        // value, which is expected to be the collection of changed properties.
        if (e.getValue().getQuality().isGood() && e.getValue().getValue() != null) {
            Collection<Property<?>> props = (Collection<Property<?>>) e.getValue().getValue();
            logger.infof("[%s] properties changed: %s", e.getTagPath(), props);

            if (props.contains(BufferHistory)) {
                logger.warnf("Buffer history setting changed for '%s'!", e.getTagPath());
            }
        }
    }

    @Override
    public SecurityContext getSecurityContext() {
        return SecurityContext.systemContext();
    }
}
