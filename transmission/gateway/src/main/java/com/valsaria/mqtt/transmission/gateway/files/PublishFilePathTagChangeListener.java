package com.valsaria.mqtt.transmission.gateway.files;

import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the 'Publish File Path' tag of a files resource. The path is read when a publish is
 * triggered, so a change only needs noting here.
 */
public class PublishFilePathTagChangeListener implements TagChangeListener {

    private static Logger logger = LoggerFactory.getLogger(PublishFilePathTagChangeListener.class.getName());

    private final FilesResource filesResource;

    public PublishFilePathTagChangeListener(FilesResource filesResource) {
        this.filesResource = filesResource;
    }

    @Override
    public void tagChanged(TagChangeEvent event) {
        // Only logs. The publish listener reads the path when it fires, so nothing needs to be
        // stored here.
        if (event != null && event.getValue() != null) {
            logger.debug("The file path of {} changed to {}", filesResource.getName(), event.getValue().getValue());
        }
    }

    @Override
    public SecurityContext getSecurityContext() {
        // System context, so the subscription isn't limited by any user's tag permissions.
        return SecurityContext.systemContext();
    }
}
