/*
 * Accepts a value only when it names an existing directory on the local file system. Every kind of
 * failure reports the single message supplied by the caller, which the inner error type carries.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import java.io.File;
import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class DirectoryExistsValidator implements IValidator<String> {
    
    private static final long serialVersionUID = 1L;
    
    private String errorMessage;
    
    public DirectoryExistsValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    @Override
    public void validate(IValidatable<String> validatable) {
        try {
            String attempt = validatable.getValue();
            // Null and whitespace-only values are rejected before any file system call.
            if(attempt == null || attempt.trim().isEmpty()) {
                validatable.error(new ValidationError(errorMessage));
            } else {
                // A relative path is resolved against the process working directory, so the same
                // text can pass or fail depending on where the program runs.
                File fileAttempt = new File(attempt);
                // An existing regular file also fails, because isDirectory must hold as well.
                if(!fileAttempt.exists() || !fileAttempt.isDirectory()) {
                    validatable.error(new ValidationError(errorMessage));
                }
            }
        } catch(Exception e) {
            // A failure thrown by the file checks, such as a SecurityException, is reported with
            // the same message.
            validatable.error(new ValidationError(errorMessage));
        }
    }
    
    private class ValidationError implements IValidationError, Serializable {
        
        private static final long serialVersionUID = 1L;
        private String errorMessage;
        
        public ValidationError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String getErrorMessage(IErrorMessageSource messageSource) {
            return errorMessage;
        }   
    }
}
