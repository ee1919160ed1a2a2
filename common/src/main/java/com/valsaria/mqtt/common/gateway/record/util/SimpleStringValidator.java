/*
 * Applies the same character rule as the set-name check (letters, digits, spaces, hyphens and
 * underscores, and at least one character) to any field. The given field name is put into the
 * error message.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import com.valsaria.common.util.StringUtils;

public class SimpleStringValidator extends RegexValidator {
    
    private static final long serialVersionUID = 1L;

    public SimpleStringValidator(String fieldName) {
        // Empty values are rejected, because the pattern needs at least one character and
        // allowEmpty is false.
        super("^[a-zA-Z0-9 \\-\\_]+$",
              StringUtils.join("The field '", fieldName, "' can only include alphanumeric characters, spaces and the following characters: - _"),
              false);
    }
}
