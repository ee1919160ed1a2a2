/*
 * Checks a password that must be a decimal integer within an inclusive range. The length is
 * checked first and the number only after that, so at most one error is added. For example, with
 * max length 4 and range 0 to 9999, "12345" fails on length, "12a4" is reported as invalid, and
 * "-1" parses to a value below the range.
 */
package com.valsaria.mqtt.common.gateway.record.util;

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

    public void validate(IValidatable<String> validatable) {

        String password = validatable.getValue();
        // A null value reaches length() outside the try block, so its exception is not turned into
        // a validation error.
        if (password.length() > maxLength) {
            validatable.error(new MessageValidationError("Password exceeds max length of " + maxLength));
        }
        else {
            try {
                // Integer.parseInt accepts a leading sign and rejects spaces or letters. Its
                // NumberFormatException leads to the "Password invalid" message.
                int passwordInt = Integer.parseInt(password);
                if (passwordInt < minValue || passwordInt > maxValue) {
                    validatable.error(new MessageValidationError("Password out of valid range"));
                }
            }
            catch (Exception e) {
                validatable.error(new MessageValidationError("Password invalid"));
            }
        }
    }
}
