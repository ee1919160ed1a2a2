/*
 * Wicket validator that accepts a single topic token only if it is one or more letters, digits,
 * spaces or the characters . $ % @ ! - _ ^ *, and otherwise reports an error that names the field.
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

public class TopicTokenValidator implements IValidator<String> {
    private static final long serialVersionUID = 1L;

    private final String fieldName;

    @SuppressWarnings("unused")
    private TopicTokenValidator() {
        this.fieldName = null;
    }

    public TopicTokenValidator(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public void validate(IValidatable<String> topicTokenValidatable) {
        // Nothing lets an empty value through here: the + requires at least one character, so ""
        // fails. "site.A$1" passes, while "a/b", "+" and "#" fail because the slash and the MQTT
        // wildcards are outside the set.
        final String regex = "^[a-zA-Z0-9 \\.\\$\\%\\@\\!\\-\\_\\^\\*]+$";
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(topicTokenValidatable.getValue());

        if (!matcher.matches()) {
            topicTokenValidatable.error(new TopicTokenError(StringUtils.join(new String[] { "Invalid value for ", fieldName,
                    " - This must contain only letters, numbers, space, and the following special characters: . $ % @ ! - _ ^ *" })));
        }
    }

    /**
     * Error type that returns its fixed text whatever message source is passed.
     */
    private class TopicTokenError implements IValidationError, Serializable {
        private static final long serialVersionUID = 1L;

        private String errorMessage;

        @SuppressWarnings("unused")
        private TopicTokenError() {}

        public TopicTokenError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String getErrorMessage(IErrorMessageSource messageSource) {
            return errorMessage;
        }
    }
}
