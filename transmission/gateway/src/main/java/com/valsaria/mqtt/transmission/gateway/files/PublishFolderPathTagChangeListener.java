package com.valsaria.mqtt.transmission.gateway.files;

import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resets the auto publisher of a files resource when its 'Publish Files Folder' tag changes, so
 * the folder scan moves to the new folder (or stops when the folder is cleared).
 */
public class PublishFolderPathTagChangeListener implements TagChangeListener {

    private static Logger logger = LoggerFactory.getLogger(PublishFolderPathTagChangeListener.class.getName());

    private final TransmissionSettings settings;
    private final FilesResource filesResource;

    public PublishFolderPathTagChangeListener(TransmissionSettings settings, FilesResource filesResource) {
        this.settings = settings;
        this.filesResource = filesResource;
    }

    @Override
    public void tagChanged(TagChangeEvent event) {
        // Only a null value is skipped. Any other change resets the publisher, even to an empty
        // folder or the same folder again.
        if (event == null || event.getValue() == null) {
            return;
        }
        logger.debug("The files folder of {} changed to {}", filesResource.getName(), event.getValue().getValue());
        // The new folder is not passed in; it is only logged above before the reset.
        filesResource.resetFilePublisher();
    }

    @Override
    public SecurityContext getSecurityContext() {
        // Runs under the system context, like the other files resource listeners.
        return SecurityContext.systemContext();
    }
}
