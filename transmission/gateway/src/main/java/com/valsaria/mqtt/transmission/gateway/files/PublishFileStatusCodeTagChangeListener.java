package com.valsaria.mqtt.transmission.gateway.files;

import com.valsaria.mqtt.common.model.FilePublishStatus;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the 'Publish File Status' tag of a files resource in step with its status code tag: each
 * code is shown as the name of its FilePublishStatus, an unknown code as an empty status.
 */
public class PublishFileStatusCodeTagChangeListener implements TagChangeListener {

    private static Logger logger = LoggerFactory.getLogger(PublishFileStatusCodeTagChangeListener.class.getName());

    private final FilesResource filesResource;

    public PublishFileStatusCodeTagChangeListener(FilesResource filesResource) {
        this.filesResource = filesResource;
    }

    @Override
    public void tagChanged(TagChangeEvent event) {
        // Null and non-numeric values, strings included, are ignored and leave the status tag as
        // it was.
        if (event == null || event.getValue() == null || !(event.getValue().getValue() instanceof Number)) {
            return;
        }
        // intValue truncates a fractional value and wraps a long that is outside the int range.
        // For example, 2.7 is matched as code 2.
        int code = ((Number) event.getValue().getValue()).intValue();
        // Stays empty when no FilePublishStatus has this code, so an unknown code clears the shown
        // status.
        String status = "";
        for (FilePublishStatus filePublishStatus : FilePublishStatus.values()) {
            if (filePublishStatus.getCode() == code) {
                status = filePublishStatus.name();
                // If two statuses share a code, the first in declaration order wins.
                break;
            }
        }
        logger.trace("The publish status of {} is {} ({})", filesResource.getName(), status, code);
        filesResource.getMetricsTagManager().setPublishOperationStatus(status);
    }

    @Override
    public SecurityContext getSecurityContext() {
        return SecurityContext.systemContext();
    }
}
