/*
 * Checks that a field holds a comma-separated list of MQTT subscription topics, each parsed and
 * validated by SubscriptionTopic. Null, blank or whitespace-only input either passes or gets one
 * "can not be empty" error, depending on the flag fixed at construction.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.valsaria.common.mqtt.topic.InvalidTopicException;
import com.valsaria.common.mqtt.topic.SubscriptionTopic;
import com.valsaria.common.util.StringUtils;

public class CommaSeparatedTopicSubValidator implements IResourceFieldValidator<String> {

    /**
     * When true, missing or blank values pass without any topic check.
     */
    private final boolean nullOrEmptyAllowed;

    private CommaSeparatedTopicSubValidator() {
        this.nullOrEmptyAllowed = true;
    }

    public CommaSeparatedTopicSubValidator(boolean nullOrEmptyAllowed) {
        this.nullOrEmptyAllowed = nullOrEmptyAllowed;
    }

    public void validate(ValidationContext<String> context, String fieldName) {
        try {
            if (context == null || context.getValue() == null || context.getValue().trim().isEmpty()) {
                if (!this.nullOrEmptyAllowed)
                    context.error(fieldName, StringUtils.join(new String[]{
                            "Invalid value for ", fieldName, " - It can not be empty"
                    })); 
                return;
            } 
            // The pieces are not trimmed, so "a/b, c/d" hands " c/d" to SubscriptionTopic as it
            // stands.
            String[] splitSubscriptions = context.getValue().split(",");
            for (String inputValue : splitSubscriptions) {
                SubscriptionTopic subscriptionTopic = new SubscriptionTopic(inputValue);
                // The first topic that fails throws and ends the loop, so a call reports at most
                // one error. InvalidTopicException gives the topic message, and any other
                // exception gives the generic one.
                subscriptionTopic.validate();
            } 
        } catch (InvalidTopicException e) {
            context.error(fieldName, StringUtils.join(new String[]{
                    "Invalid value for ", fieldName, " - It is not a valid comma separated list of MQTT subscription topics"
            }));
        } catch (Exception e) {
            context.error(fieldName, StringUtils.join(new String[]{
                    "Invalid value for ", fieldName, " - Check the logs for additional details or change it to a valid value"
            }));
        } 
    }
}
