/*
 * Requires a set name of one or more letters, digits, spaces, hyphens or underscores, so an empty
 * name fails, using RegexValidator's shared check.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

public class SetNameValidator extends RegexValidator {
    
    private static final long serialVersionUID = 1L;
    private static final String regex = "^[a-zA-Z0-9 \\-\\_]+$";
    private static final String errorMessage = "The Set name can only include alphanumeric characters, spaces and the following characters: - _";
    
    public SetNameValidator() {
        super(regex, errorMessage, false);
    }

}
