/*
 * Checks that a field holds a comma separated list of MQTT subscription topics, or, if this
 * instance allows it, that the field is blank. Each segment goes to SubscriptionTopic, whose
 * validate call signals a bad topic by throwing InvalidTopicException. validate turns that
 * exception, or any other, into one error that names the field. The inner error type only carries
 * the finished text.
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

public class CommaSeparatedTopicSubValidator implements IValidator<String> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Named in each error message.
     */
    private final String fieldName;
    /**
     * When true, a null, empty or whitespace-only value passes with no further checks; when false,
     * it gets the "can not be empty" error.
     */
    private final boolean nullOrEmptyAllowed;
    
    /* Private constructor since we must have a field name */
    private CommaSeparatedTopicSubValidator() {
        this.fieldName = null;
        this.nullOrEmptyAllowed = true;
    }
    
    public CommaSeparatedTopicSubValidator(String fieldName, boolean nullOrEmptyAllowed) {
        this.fieldName = fieldName;
        this.nullOrEmptyAllowed = nullOrEmptyAllowed;
    }

    @Override
    public void validate(IValidatable<String> validatable) {
        //this allows us to have an optional field 
        try {
            if(validatable != null && validatable.getValue() != null && !validatable.getValue().trim().isEmpty()) {
                // Segments are not trimmed, so 'a/b, c/d' hands ' c/d', leading space included, to
                // SubscriptionTopic. An empty segment, as in 'a,,b', is parsed as an empty topic.
                String[] splitSubscriptions = validatable.getValue().split(",");
                for(String inputValue : splitSubscriptions) {
                    SubscriptionTopic subscriptionTopic = new SubscriptionTopic(inputValue);
                    // The loop ends at the first topic that throws, so only one error is reported
                    // however many segments are bad.
                    subscriptionTopic.validate();
                }
            } else {
                if(!nullOrEmptyAllowed) {
                    validatable.error(
                            new SubscriptionTopicError(
                                StringUtils.join("Invalid value for ", fieldName, " - It can not be empty")));
                }
            }
        } catch(InvalidTopicException e) {
            validatable.error(
                    new SubscriptionTopicError(
                        StringUtils.join(
                            "Invalid value for ", fieldName, " - It is not a valid comma separated list of MQTT subscription topics")));
        } catch(Exception e) {
            // Any other exception from parsing gets a separate generic message that does not
            // include its details.
            validatable.error(
                    new SubscriptionTopicError(
                        StringUtils.join(
                            "Invalid value for ", fieldName, " - Check the logs for additional details or change it to a valid value")));
        }
    }
    
    private class SubscriptionTopicError implements IValidationError, Serializable {
        
        private static final long serialVersionUID = 1L;
        
        private String errorMessage;
        
        /* Private because errorMessage must be populated */
        private SubscriptionTopicError() {
            
        }
        
        public SubscriptionTopicError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String getErrorMessage(IErrorMessageSource messageSource) {
            return errorMessage;
        }

    }
}
