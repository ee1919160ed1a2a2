/*
 * Accepts an integer only if it lies within an inclusive range, using the shared
 * MessageValidationError to carry the caller's message.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;

public class IntRangeValidator implements IValidator<Integer> {
    
    private static final long serialVersionUID = 1L;
    
    private int minValue;
    private int maxValue;
    private String errorMessage;
    
    public IntRangeValidator(int minValue, int maxValue, String errorMessage) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.errorMessage = errorMessage;
    }

    @Override
    public void validate(IValidatable<Integer> validatable) {
        try {
            // Both bounds are inclusive: with 1 and 65535, the values 1 and 65535 pass while 0 and
            // 65536 fail. A null value throws on unboxing and the catch reports it.
            if((validatable.getValue() < minValue) || (validatable.getValue() > maxValue)) {
                validatable.error(new MessageValidationError(errorMessage));
            } 
        } catch(Exception e) {
            validatable.error(new MessageValidationError(errorMessage));
        }
    }
}
