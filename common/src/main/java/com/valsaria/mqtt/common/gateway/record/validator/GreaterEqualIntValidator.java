/*
 * Rejects integers below a configured minimum. An option lets zero and negative values through
 * regardless of that minimum. validate reports the caller's fixed message through the inner error
 * type.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class GreaterEqualIntValidator implements IValidator<Integer> {
    
    private static final long serialVersionUID = 1L;
    
    private int minValue;
    /**
     * When true, any value of zero or less is accepted even if it is under minValue.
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
            // Example with minValue 10 and the exemption on: 12 and 10 pass, 0 and -5 pass through
            // the exemption, and 5 fails. With the exemption off, 0 fails. A null value throws on
            // unboxing here and the catch reports it as an error.
            if(attempt < minValue) {
                /* Values at or below zero pass when negative or zero values are allowed */
                if(negOrZeroAllowed && attempt <= 0) {
                    return;
                }
                validatable.error(new ValidationError(errorMessage));
            }
        } catch(Exception e) {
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
