/*
 * Applies the same rule as SetNameValidator to any field: one or more letters, digits, spaces,
 * hyphens or underscores. The error text is built around the field name passed in, and empty
 * values fail.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import com.valsaria.common.util.StringUtils;

public class SimpleStringValidator extends RegexValidator {
    
    private static final long serialVersionUID = 1L;
    
    private static final String initialMsg = "The field '";
    private static final String regex = "^[a-zA-Z0-9 \\-\\_]+$";
    private static final String additionalMsg = "' can only include alphanumeric characters, spaces and the following characters: - _";
    
    public SimpleStringValidator(String fieldName) {
        super(regex, StringUtils.join(initialMsg, fieldName, additionalMsg), false);
    }

}
