/*
 * Wicket validator that accepts a single tag path token made only of letters, digits, spaces,
 * hyphens and underscores, and can optionally let an empty value through; a failure is reported as
 * a TagPathTokenError whose message names the field.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import com.valsaria.common.util.StringUtils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class TagPathTokenValidator implements IValidator<String> {
    private static final long serialVersionUID = 1L;

    /**
     * Label that is inserted into the error message; it is used only for display.
     */
    private final String fieldName;
    private final boolean allowEmpty;

    @SuppressWarnings("unused")
    private TagPathTokenValidator() {
        this.fieldName = null;
        this.allowEmpty = false;
    }

    public TagPathTokenValidator(String fieldName, boolean allowEmpty) {
        this.fieldName = fieldName;
        this.allowEmpty = allowEmpty;
    }

    @Override
    public void validate(IValidatable<String> validatable) {
        // When empty values are allowed, an empty string returns here before the regex runs;
        // otherwise the + in the pattern would reject it.
        if (allowEmpty && validatable.getValue().isEmpty()) {
            return;
        }

        final String regex = "^[a-zA-Z0-9 \\-\\_]+$";
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(validatable.getValue());

        if (!matcher.matches()) {
            validatable.error(new TagPathTokenError(
                    StringUtils.join(new String[] { "Invalid value for ", fieldName,
                            " - This must contain only letters, numbers, space, and the following special characters: - _" })));
        }
    }

    /**
     * Inner error type that returns its prebuilt text and ignores the message source, so no
     * resource lookup takes place.
     */
    private class TagPathTokenError implements IValidationError, Serializable {
        private String errorMessage;

        @SuppressWarnings("unused")
        private TagPathTokenError() {}

        public TagPathTokenError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String getErrorMessage(IErrorMessageSource messageSource) {
            return errorMessage;
        }
    }
}
