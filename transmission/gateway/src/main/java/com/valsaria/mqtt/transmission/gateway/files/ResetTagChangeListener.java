package com.valsaria.mqtt.transmission.gateway.files;

import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resets a files resource when its 'Reset' tag changes to true: the file publisher is reset first,
 * then every tag but the files folder (the 'Reset' tag included) goes back to its default value.
 */
public class ResetTagChangeListener implements TagChangeListener {

    private static Logger logger = LoggerFactory.getLogger(ResetTagChangeListener.class.getName());

    private final FilesResource filesResource;

    public ResetTagChangeListener(FilesResource filesResource) {
        this.filesResource = filesResource;
    }

    @Override
    public void tagChanged(TagChangeEvent event) {
        // Only a change to true resets. Any other value, including a change away from true, is
        // ignored.
        if (event == null || event.getValue() == null || !Boolean.TRUE.equals(event.getValue().getValue())) {
            return;
        }
        logger.debug("Resetting {}", filesResource.getName());
        // The publisher is reset first so it is stopped before its metrics are cleared. In the
        // other order, a running publish could write over the freshly reset values.
        filesResource.resetFilePublisher();
        filesResource.getMetricsTagManager().resetMetrics();
    }

    @Override
    public SecurityContext getSecurityContext() {
        return SecurityContext.systemContext();
    }
}
