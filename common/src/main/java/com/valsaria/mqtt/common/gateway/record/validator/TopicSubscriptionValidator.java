/*
 * Wicket validator for an MQTT subscription topic field. Non-blank values are wrapped in
 * SubscriptionTopic and checked by its validate method; blank values pass or fail depending on
 * nullOrEmptyAllowed. Each failure adds one error naming fieldName, and which exception was
 * thrown, if any, picks the message.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import com.valsaria.common.mqtt.topic.InvalidTopicException;
import com.valsaria.common.mqtt.topic.SubscriptionTopic;
import com.valsaria.common.util.StringUtils;

import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class TopicSubscriptionValidator implements IValidator<String> {
	private static final long serialVersionUID = 1L;

	private final String fieldName;
	/**
	 * When true, null, empty and whitespace-only values are accepted without further checks.
	 */
	private final boolean nullOrEmptyAllowed;

	@SuppressWarnings("unused")
	private TopicSubscriptionValidator() {
		this.fieldName = null;
		this.nullOrEmptyAllowed = true;
	}

	public TopicSubscriptionValidator(String fieldName, boolean nullOrEmptyAllowed) {
		this.fieldName = fieldName;
		this.nullOrEmptyAllowed = nullOrEmptyAllowed;
	}

	@Override
	public void validate(IValidatable<String> validatable) {
		try {
			// Blankness is judged after trimming, so "  " counts as empty, but the untrimmed value
			// is what gets parsed.
			if (validatable != null && validatable.getValue() != null && !validatable.getValue().trim().isEmpty()) {
				SubscriptionTopic subscriptionTopic = new SubscriptionTopic(validatable.getValue());
				subscriptionTopic.validate();
			} else if (!nullOrEmptyAllowed) {
				validatable.error(new SubscriptionTopicError(StringUtils.join("Invalid value for ", fieldName, " - It can not be empty")));
			}
		} catch (InvalidTopicException e) {
			validatable.error(new SubscriptionTopicError(StringUtils.join("Invalid value for ", fieldName, " - It is not a valid MQTT subscription topic")));
		} catch (Exception e) {
			validatable.error(new SubscriptionTopicError(StringUtils.join("Invalid value for ", fieldName, " - Check the logs for additional details or change it to a valid value")));
		}
	}

	private class SubscriptionTopicError implements IValidationError, Serializable {
		private static final long serialVersionUID = 1L;
		private String errorMessage;

		@SuppressWarnings("unused")
		private SubscriptionTopicError() {}

		public SubscriptionTopicError(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		@Override
		public String getErrorMessage(IErrorMessageSource messageSource) {
			return errorMessage;
		}
	}
}
