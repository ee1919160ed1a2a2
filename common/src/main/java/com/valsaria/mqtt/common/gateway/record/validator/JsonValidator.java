/*
 * Checks that a field holds parseable JSON and names the field in any error. A blank value gets
 * its own error. Syntax errors found by Jackson are reported with Jackson's description appended.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class JsonValidator implements IValidator<String> {
    
    private static final long serialVersionUID = 1L;
    
    private final String fieldName;
    
    /* Private constructor since we must have a field name */
    private JsonValidator() {
        this.fieldName = null;
    }
    
    public JsonValidator(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public void validate(IValidatable<String> validatable) {
        String attempt = validatable.getValue();
        // There is no return after this error, so the parse below still runs on the blank value.
        if (StringUtils.isBlank(attempt)) {
            validatable.error(
                    new JsonError(
                        com.valsaria.common.util.StringUtils.join("Invalid value for ", fieldName,", invalid (empty) JSON string")));
        }
        try {
            // A new ObjectMapper is created on each call. readTree checks syntax only, so any
            // well-formed value passes, whether an object, an array or a bare number such as 42.
            ObjectMapper mapper = new ObjectMapper();
            mapper.readTree(attempt);
        } catch (JacksonException e) {
            // The message joins the field name with Jackson's own description of the failure.
            validatable.error(
                    new JsonError(
                            com.valsaria.common.util.StringUtils.join("Invalid value for ", fieldName,
                                    ", failed to validate the JSON string: ", e.getMessage())));
        }
    }
    
    private class JsonError implements IValidationError, Serializable {
        
        private static final long serialVersionUID = 1L;
        
        private String errorMessage;
        
        /* Private because errorMessage must be populated */
        private JsonError() {
            
        }
        
        public JsonError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String getErrorMessage(IErrorMessageSource messageSource) {
            return errorMessage;
        }

    }
}
