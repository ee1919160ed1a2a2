/*
 * Checks that the whole value matches a regular expression supplied by a subclass, and reports the
 * subclass's message otherwise. An exactly empty value can be let through when the subclass allows
 * it.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

/**
 * Template class for regex matching validation - validates use of allowable
 * character sets
 */
public abstract class RegexValidator implements IValidator<String> {

	private static final long serialVersionUID = 1L;

	private final String regex;
	private final String errorMessage;
	private final boolean allowEmpty;

	/**
	 * The private no-argument constructor sets every field to null.
	 */
	@SuppressWarnings("unused")
	private RegexValidator() {
		this.regex = null;
		this.errorMessage = null;
		this.allowEmpty = false;
	}

	/**
	 * Subclasses pass the pattern, the message and whether an empty value is accepted.
	 */
	protected RegexValidator(String regex, String errorMessage, boolean allowEmpty) {

		this.regex = regex;
		this.errorMessage = errorMessage;
		this.allowEmpty = allowEmpty;
	}

	@Override
	public void validate(IValidatable<String> validatable) {

		// Only an exactly empty string skips the pattern. A value such as "  " still has to match.
		// A null value throws here and is not caught.
		if (allowEmpty && validatable.getValue().isEmpty())
			return;

		// The pattern is compiled on every call. matches() requires the whole value to match, not
		// just a part of it.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(validatable.getValue());
		if (!matcher.matches()) {
			validatable.error(new SimpleCharError(errorMessage));
		}
	}

	/**
	 * Holds the subclass's message and ignores the message source.
	 */
	private class SimpleCharError implements IValidationError, Serializable {

		private String errorMessage;

		@SuppressWarnings("unused")
		private SimpleCharError() {
		}

		public SimpleCharError(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		@Override
		public String getErrorMessage(IErrorMessageSource errorMessageSource) {
			return errorMessage;
		}
	}
}
