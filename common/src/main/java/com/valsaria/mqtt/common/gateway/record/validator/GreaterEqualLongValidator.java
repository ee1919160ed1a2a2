/*
 * Rejects long values below a configured inclusive minimum and reports the caller's fixed message
 * through the inner error type.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class GreaterEqualLongValidator implements IValidator<Long> {
    
    private static final long serialVersionUID = 1L;
    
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
            // The bound is inclusive: with minValue 1000, 1000 passes and 999 fails. A null value
            // throws on unboxing, and the catch below reports it with the same message, so an
            // absent value counts as invalid.
            if(attempt < minValue) {
                validatable.error(new ValidationError(errorMessage));
            }
        } catch(Exception e) {
            validatable.error(new ValidationError(errorMessage));
        }
    }
    
    /**
     * Returns the stored text and ignores the message source, so no resource lookup or
     * localization happens.
     */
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
