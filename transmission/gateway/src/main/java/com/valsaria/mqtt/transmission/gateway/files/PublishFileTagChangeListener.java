/*
 * Turns a true 'Publish File' trigger into a FilePublisher task, handed to the shared
 * FilePublishTaskManager under the resource name. The checks run in a fixed order: the trigger
 * value, then the enabled flag, then a running task, then the path, then the file itself. Each
 * check after the trigger value logs why it stopped. The path is read from the resource's metrics
 * tag manager when the trigger fires, not from the event.
 */
package com.valsaria.mqtt.transmission.gateway.files;

import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a one-off file publish when the 'Publish File' tag of a files resource changes to true.
 * The file is the one named by the resource's 'Publish File Path' tag; a missing file, a folder,
 * a disabled resource or a publish already running starts nothing.
 */
public class PublishFileTagChangeListener implements TagChangeListener {

    private static Logger logger = LoggerFactory.getLogger(PublishFileTagChangeListener.class.getName());

    private final TransmissionSettings settings;
    private final FilesResource filesResource;

    public PublishFileTagChangeListener(TransmissionSettings settings, FilesResource filesResource) {
        this.settings = settings;
        this.filesResource = filesResource;
    }

    @Override
    public void tagChanged(TagChangeEvent event) {
        // Only a value equal to Boolean.TRUE fires, so false, null, the string "true" or the
        // number 1 all return without a log line.
        if (event == null || event.getValue() == null || !Boolean.TRUE.equals(event.getValue().getValue())) {
            return;
        }
        if (!filesResource.isEnabled()) {
            logger.warn("Not publishing a file for {}, it is disabled in configuration", filesResource.getName());
            return;
        }
        FilePublishTaskManager filePublishTaskManager = FilePublishTaskManager.getInstance();
        // The running check is keyed by resource name, so a repeat trigger for one resource is
        // dropped while its task is reported running, but other resources are not blocked.
        if (filePublishTaskManager.isTaskRunning(filesResource.getName())) {
            logger.debug("Not launching file publisher for the '{}' task, it is already running", filesResource.getName());
            return;
        }
        String filename = filesResource.getMetricsTagManager().getPublishFilePath();
        // Catching null here also keeps new File from being given null, which would throw a
        // NullPointerException.
        if (filename == null || filename.isEmpty()) {
            logger.warn("Not publishing a file for {}, no file path is set", filesResource.getName());
            return;
        }
        File file = new File(filename);
        // exists() alone would accept a folder, so the isDirectory test ensures FilePublisher is
        // handed only a non-directory path.
        if (file.exists() && !file.isDirectory()) {
            logger.debug("Launching file publisher for the '{}' task", filesResource.getName());
            filePublishTaskManager.launchTask(filesResource.getName(), new FilePublisher(settings, filesResource, file));
        } else {
            logger.warn("Not publishing {} for {}, it doesn't exist or is a directory", filename, filesResource.getName());
        }
    }

    /**
     * Tag callbacks for this listener run under the system context, not under any user's.
     */
    @Override
    public SecurityContext getSecurityContext() {
        return SecurityContext.systemContext();
    }
}
