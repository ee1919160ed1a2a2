/*
 * Wicket validator for an MQTT subscription topic field. A flag decides whether blank input is
 * accepted or rejected. Any other value is parsed into a SubscriptionTopic and validated, and
 * invalid-topic failures and other failures map to two different messages that name the field.
 */
package com.valsaria.mqtt.common.gateway.record.util;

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
     * When true, null, empty and whitespace-only values pass with no error.
     */
    private final boolean nullOrEmptyAllowed;

    @SuppressWarnings("unused")
    private TopicSubscriptionValidator() {
        this.fieldName = null;
        // The private constructor defaults to allowing empty values.
        this.nullOrEmptyAllowed = true;
    }

    public TopicSubscriptionValidator(String fieldName, boolean nullOrEmptyAllowed) {
        this.fieldName = fieldName;
        this.nullOrEmptyAllowed = nullOrEmptyAllowed;
    }

    @Override
    public void validate(IValidatable<String> topicValidatable) {
        try {
            // Blankness is tested after trimming, so "   " counts as empty; the early return skips
            // topic parsing whether the empty value was accepted or rejected.
            if (topicValidatable == null || topicValidatable.getValue() == null || topicValidatable.getValue().trim().isEmpty()) {
                if (!nullOrEmptyAllowed) {
                    topicValidatable.error(new SubscriptionTopicError(
                            StringUtils.join(new String[] { "Invalid value for ", fieldName, " - It can not be empty" })));
                }
                return;
            }

            // An InvalidTopicException from building or validating the topic goes to the first
            // catch; any other exception goes to the second.
            SubscriptionTopic subscriptionTopic = new SubscriptionTopic(topicValidatable.getValue());
            subscriptionTopic.validate();
        } catch (InvalidTopicException e) {
            topicValidatable.error(new SubscriptionTopicError(
                    StringUtils.join(new String[] { "Invalid value for ", fieldName, " - It is not a valid MQTT subscription topic" })));
        } catch (Exception e) {
            // Any other failure gets a generic message that points to the logs.
            topicValidatable.error(new SubscriptionTopicError(StringUtils.join(new String[] { "Invalid value for ", fieldName,
                    " - Check the logs for additional details or change it to a valid value" })));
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
