/*
 * Reports the one configured message when the value is null or blank, names no existing path, or
 * names a path that is not a directory.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import java.io.File;

public class DirectoryExistsValidator implements IResourceFieldValidator<String> {

    private String errorMessage;

    public DirectoryExistsValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void validate(ValidationContext<String> context, String fieldName) {
        try {
            String attempt = context.getValue();
            if (attempt == null || attempt.trim().isEmpty()) {
                context.error(fieldName, this.errorMessage);
                return;
            }
            File fileAttempt = new File(attempt);
            // The check runs against the file system at validation time, and a relative path
            // resolves against the process working directory.
            if (!fileAttempt.exists() || !fileAttempt.isDirectory()) {
                context.error(fieldName, this.errorMessage);
            }
        } catch (Exception e) {
            context.error(fieldName, this.errorMessage);
        }
    }
}
