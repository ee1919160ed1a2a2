/*
 * Checks that a password is a number of at most maxLength characters, and that its integer value
 * lies within the inclusive range from minValue to maxValue.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

public class NumericPasswordValidator implements IResourceFieldValidator<String> {

    private int minValue;
    private int maxValue;
    private int maxLength;

    public NumericPasswordValidator(int minValue, int maxValue, int maxLength) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.maxLength = maxLength;
    }

    public void validate(ValidationContext<String> context, String fieldName) {
        String password = context.getValue();

        // A null password is reported as invalid.
        if (password == null) {
            context.error(fieldName, "Password invalid");
            return;
        }
        // Length is checked before parsing, so with maxLength 4 the value "12345" gets the length
        // message even if its number would be in range.
        if (password.length() > maxLength) {
            context.error(fieldName, "Password exceeds max length of " + maxLength);
            return;
        }
        
        try {
            // Non-digit text, or a number beyond int range, throws NumberFormatException and is
            // reported as "Password invalid". A signed value such as "-5" parses, so only the
            // range check applies to it.
            int passwordInt = Integer.parseInt(password);
            if ((passwordInt < minValue) || (passwordInt > maxValue)) {
                context.error(fieldName, "Password out of valid range");
            }
        } catch (Exception e) {
            context.error(fieldName, "Password invalid");
        }
    }
}
