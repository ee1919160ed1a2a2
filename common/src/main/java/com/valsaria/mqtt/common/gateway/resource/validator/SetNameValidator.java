/*
 * Set names must be one or more letters, digits, spaces, hyphens or underscores, and the empty
 * string is rejected.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

public class SetNameValidator extends RegexValidator {

    public SetNameValidator() {
        super("^[a-zA-Z0-9 \\-\\_]+$",
                "The Set name can only include alphanumeric characters, spaces and the following characters: - _", false);
    }
}
