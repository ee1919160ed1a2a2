/*
 * Requires a string to have exactly the configured number of characters and reports the caller's
 * message through MessageValidationError.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;

public class StringLengthValidator implements IValidator<String> {
    
    private static final long serialVersionUID = 1L;
    
    private int length;
    private String errorMessage;
    
    public StringLengthValidator(int length, String errorMessage) {
        this.length = length;
        this.errorMessage = errorMessage;
    }
    
    @Override
    public void validate(IValidatable<String> validatable) {
        try {
            // This is an exact match, not a maximum: with length 8, both 7 and 9 characters fail.
            // A null value throws on length() and the catch reports it with the same message.
            if(validatable.getValue().length() != length) {
                validatable.error(new MessageValidationError(errorMessage));
            } 
        } catch(Exception e) {
            validatable.error(new MessageValidationError(errorMessage));
        }
    }
}
