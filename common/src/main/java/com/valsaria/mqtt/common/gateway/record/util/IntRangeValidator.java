/*
 * Accepts integers within the inclusive range from minValue to maxValue and reports the configured
 * message otherwise. For example, with 1 and 65535, both 0 and 65536 are reported. A null value
 * throws during unboxing, and the catch reports the same message.
 */
package com.valsaria.mqtt.common.gateway.record.util;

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
            // Both bounds are inclusive, so values equal to minValue or maxValue pass.
            if(validatable.getValue() < minValue || validatable.getValue() > maxValue)
                validatable.error(new MessageValidationError(errorMessage));
        }
        catch(Exception e) {
            validatable.error(new MessageValidationError(errorMessage));
        }
        
    }

}
