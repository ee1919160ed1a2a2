/*
 * Rejects integers below a minimum. When the flag is set, zero and negative values are let through
 * as well. The same configured message is used both for a value that is too small and for any
 * exception, including the unboxing of a null value.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class GreaterEqualIntValidator implements IValidator<Integer> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * The minimum is inclusive.
     */
    private int minValue;
    /**
     * Lets zero and negative values pass even when they fall below minValue.
     */
    private boolean negOrZeroAllowed;
    private String errorMessage;

    public GreaterEqualIntValidator(int minValue, boolean negOrZeroAllowed, String errorMessage) {
        this.minValue = minValue;
        this.negOrZeroAllowed = negOrZeroAllowed;
        this.errorMessage = errorMessage;
    }
    
    @Override
    public void validate(IValidatable<Integer> validatable) {
        
        Integer attempt = validatable.getValue();
        
        try {
            // The else belongs to the inner if, so values at or above minValue are never checked
            // further. With minValue 10 and the flag set, 12 passes, 0 and -3 pass, and 5 is
            // reported. With the flag clear, 0 is reported too.
            if(attempt.intValue() < minValue)
                if(negOrZeroAllowed && attempt.intValue() <= 0) {
                    return;
                }
                else
                    validatable.error(new ValidationError(errorMessage));
        }
        catch(Exception e) {
            // Also reached when the value is null, because intValue throws.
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
