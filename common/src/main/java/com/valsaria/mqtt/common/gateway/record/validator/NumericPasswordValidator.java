/*
 * Checks that a password is a whole number within an inclusive range and no longer than a maximum
 * number of characters. Each failure gets its own message through MessageValidationError.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;

public class NumericPasswordValidator implements IValidator<String> {

    private static final long serialVersionUID = 1L;

    private int minValue;
    private int maxValue;
    private int maxLength;
    
    public NumericPasswordValidator(int minValue, int maxValue, int maxLength) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.maxLength = maxLength;
    }
    
    @Override
    public void validate(IValidatable<String> validatable) {
        // The length check runs first, on the raw text, so leading zeros and a sign count toward
        // it. With maxLength 4, '00012' fails on length even though its value is 12.
        String password = validatable.getValue();
        /* Check password length */
        if(password.length() > maxLength) {
            validatable.error(new MessageValidationError("Password exceeds max length of " + maxLength));
        /* Check password is value int that falls within accepted range */
        } else {
            try {
                // Integer.parseInt accepts a leading '+' or '-'. With range 0 to 9999, '-1' parses
                // and then fails the range check. 'abc', or a number beyond int range, throws and
                // is reported as 'Password invalid'.
                int passwordInt = Integer.parseInt(password);
                if(passwordInt < minValue || passwordInt > maxValue) {
                    validatable.error(new MessageValidationError("Password out of valid range"));
                } 
            } catch (Exception e){
                validatable.error(new MessageValidationError("Password invalid"));
            }
        } 
    }
}
