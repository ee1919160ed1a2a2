/*
 * Uses the same character rule as set names: one or more letters, digits, spaces, hyphens or
 * underscores, so the empty string fails.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.valsaria.common.util.StringUtils;

public class SimpleStringValidator extends RegexValidator {

    public SimpleStringValidator() {
        super("^[a-zA-Z0-9 \\-\\_]+$",
                StringUtils.join(new String[]{
                        "The field '", "' can only include alphanumeric characters, spaces and the following characters: - _"
                }), false);
    }
}
