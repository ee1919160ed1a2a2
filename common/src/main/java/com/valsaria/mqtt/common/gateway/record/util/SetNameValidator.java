package com.valsaria.mqtt.common.gateway.record.util;

/**
 * Set names: one or more letters, digits, spaces, hyphens or underscores. Empty is rejected.
 */
public class SetNameValidator extends RegexValidator {
    
    private static final long serialVersionUID = 1L;

    public SetNameValidator() {
        super("^[a-zA-Z0-9 \\-\\_]+$",
              "The Set name can only include alphanumeric characters, spaces and the following characters: - _",
              false);
    }
}
