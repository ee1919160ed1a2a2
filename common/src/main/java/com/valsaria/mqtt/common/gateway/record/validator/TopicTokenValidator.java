/*
 * Wicket validator that matches a single topic token against a fixed character whitelist and adds
 * one error naming fieldName when the value does not match.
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
	public void validate(IValidatable<String> validatable) {
		// Accepts one or more letters, digits, spaces and . ( ) $ % @ ! - _ ^ *; the lookahead
		// bars a leading (, ), # or +, and the lookbehind bars a trailing ( or ). So "a(b)c"
		// passes, while "(ab", "temp(1)" and the empty string fail.
		String regex = "^(?![()#+])[a-zA-Z0-9\\ \\.\\(\\)\\$\\%\\@\\!\\-\\_\\^\\*]+(?<![()])$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(validatable.getValue());
		
		// matches requires the whole value to fit the pattern, not just part of it.
		if (!matcher.matches()) {
			validatable
					.error(new TopicTokenError(StringUtils.join("Invalid value for ", fieldName, " - This must contain only letters, numbers, space, and the following special characters: . $ % @ ! - _ ^ *")));
		}
	}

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
