/*
 * Checks that a string field is a usable MQTT subscription topic by building a SubscriptionTopic
 * from it and calling its validate; a blank value is either accepted or reported, depending on the
 * constructor flag.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.valsaria.common.mqtt.topic.InvalidTopicException;
import com.valsaria.common.mqtt.topic.SubscriptionTopic;
import com.valsaria.common.util.StringUtils;

public class TopicSubscriptionValidator implements IResourceFieldValidator<String>
{
	private final boolean nullOrEmptyAllowed;
	
	@SuppressWarnings("unused")
	private TopicSubscriptionValidator()
	{
		// The no-argument form accepts blank values.
		this.nullOrEmptyAllowed = true;
	}
	
	public TopicSubscriptionValidator(boolean nullOrEmptyAllowed)
	{
		this.nullOrEmptyAllowed = nullOrEmptyAllowed;
	}
	
	@Override
	public void validate(ValidationContext<String> context, String fieldName)
	{
		try
		{

			// Whitespace-only text counts as empty here, so "  " follows the nullOrEmptyAllowed
			// rule and is never parsed as a topic.
			if (context.getValue() != null && !context.getValue().trim().isEmpty()) {
				// We just use this class as a validator
				SubscriptionTopic subscriptionTopic = new SubscriptionTopic(context.getValue());
				subscriptionTopic.validate();
			} else {
				if (!nullOrEmptyAllowed) {
					context.error(fieldName, StringUtils.join("Invalid value for ", fieldName, " - It can not be empty"));
				}
			}
		}
		catch (InvalidTopicException e)
		{
			// An InvalidTopicException gets the topic-specific message; any other exception falls
			// to the generic message below.
			context.error(fieldName, StringUtils.join("Invalid value for ", fieldName, " - It is not a valid MQTT subscription topic"));
		}
		catch (Exception e)
		{
			context.error(fieldName, StringUtils.join("Invalid value for ", fieldName, " - Check the logs for additional details or change it to a valid value"));
		}
	}

}
