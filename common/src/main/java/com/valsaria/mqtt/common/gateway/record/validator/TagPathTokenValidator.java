/*
 * Checks one token of a tag path. Letters, digits, spaces, hyphens, underscores and parentheses
 * are allowed, but a parenthesis may not be the first or last character. An empty value passes
 * only when this instance allows it. Failures name the field through the inner error type.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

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

    private final String fieldName;
    private final boolean allowEmpty;

    /* Private constructor since we must have a field name */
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

        System.out.println("allowEmpty: " + allowEmpty);
        System.out.println("isEmpty: " + validatable.getValue().isEmpty());
        // Only the exact empty string is exempt. A whitespace-only value still goes through the
        // pattern, and ' ' passes because space is an allowed character.
        if (allowEmpty && validatable.getValue().isEmpty()) {
            return;
        }

        // The lookahead rejects a leading parenthesis and the lookbehind a trailing one, so 'Pump
        // (A) 1' passes while '(A) Pump' and 'Pump (A)' fail. The + needs at least one character,
        // so an empty value fails unless the check above returned first.
        String regex = "^(?![()])[a-zA-Z0-9 \\-\\(\\)\\_]+(?<![()])$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(validatable.getValue());
        if (!matcher.matches()) {
            validatable.error(new TagPathTokenError(StringUtils.join("Invalid value for ", fieldName,
                    " - This must contain only letters, numbers, space, and the following special characters: - _")));
        }
    }

    /**
     * Returns the stored message and ignores the message source.
     */
    private class TagPathTokenError implements IValidationError, Serializable {

        private String errorMessage;

        /* Private because errorMessage must be populated */
        private TagPathTokenError() {

        }

        public TagPathTokenError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String getErrorMessage(IErrorMessageSource messageSource) {
            return errorMessage;
        }

    }
}
