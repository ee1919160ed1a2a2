/*
 * Base for checks that the whole value matches a regex given by a subclass, with one fixed message
 * for any mismatch.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RegexValidator implements IResourceFieldValidator<String> {

    private final String regex;
    private final String errorMessage;
    private final boolean allowEmpty;

    private RegexValidator() {
        this.regex = null;
        this.errorMessage = null;
        this.allowEmpty = false;
    }

    protected RegexValidator(String regex, String errorMessage, boolean allowEmpty) {
        this.regex = regex;
        this.errorMessage = errorMessage;
        this.allowEmpty = allowEmpty;
    }

    public void validate(ValidationContext<String> context, String fieldName) {
        // Only the empty string is exempt, and only when allowEmpty is set; whitespace such as " "
        // still has to match.
        if (allowEmpty && context.getValue().isEmpty()) {
            return;
        }

        // The pattern is compiled on every call. matches() requires the whole value to match, not
        // just part of it.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(context.getValue());
        if (!matcher.matches()) {
            context.error(fieldName, errorMessage);
        }
    }
}
