/*
 * Rejects long values below an inclusive minimum, using one configured message. For example, with
 * a minimum of 1, the value 0 is reported and 1 passes. A null value makes longValue throw, and
 * the catch turns that into the same error.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class GreaterEqualLongValidator implements IValidator<Long> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Inclusive lower bound.
     */
    private long minValue;
    private String errorMessage;

    public GreaterEqualLongValidator(long minValue, String errorMessage) {
        this.minValue = minValue;
        this.errorMessage = errorMessage;
    }
    
    @Override
    public void validate(IValidatable<Long> validatable) {
        
        Long attempt = validatable.getValue();
        
        try {
            // Only values strictly below the minimum are reported.
            if(attempt.longValue() < minValue)
                validatable.error(new ValidationError(errorMessage));
        }
        catch(Exception e) {
            validatable.error(new ValidationError(errorMessage));
        }
        
    }

    /**
     * Holds the configured message and ignores the message source.
     */
    private class ValidationError implements IValidationError, Serializable
    {
        private static final long serialVersionUID = 1L;

        private String errorMessage;

        public ValidationError(String errorMessage)
        {
            this.errorMessage = errorMessage;
        }

        @Override
        public String getErrorMessage(IErrorMessageSource errorMessageSource)
        {
            // The error message is constant during the lifetime of the
            // form.
            return errorMessage;
        }
    }
}
