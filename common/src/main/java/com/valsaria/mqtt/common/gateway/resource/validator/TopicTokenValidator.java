package com.valsaria.mqtt.common.gateway.resource.validator;

import com.valsaria.common.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that a string field is a single token drawn from a fixed character set, and rejects null
 * or empty values unless the constructor allows them.
 */
public class TopicTokenValidator implements IResourceFieldValidator<String> {
	
	private static final Logger logger = LoggerFactory.getLogger(TopicTokenValidator.class);
	private final boolean allowEmpty;
	
	public TopicTokenValidator() {
		this.allowEmpty = false;
	}
	
	public TopicTokenValidator(boolean allowEmpty) {
		this.allowEmpty = allowEmpty;
	}
	
	@Override
	public void validate(ValidationContext<String> context, String fieldName) {
		
		// Only null and "" count as empty; whitespace-only text goes to the regex, where spaces
		// are allowed, so "   " passes.
		boolean isEmpty = (context.getValue() == null || context.getValue().isEmpty());
		
		logger.trace("validate() - fieldName: {}, allowEmpty: {}", fieldName, this.allowEmpty);
		logger.trace("validate() - fieldName: {}, isEmpty:    {}", fieldName, isEmpty);
		
		if (isEmpty) {
			if (!this.allowEmpty) {
				context.error(fieldName, StringUtils.join("Invalid value for ", fieldName, " - Cannot be null or empty"));
			} else {
				logger.debug("validate() - fieldName: {} - allowing empty", fieldName);
			}
		} else {
			// The pattern needs at least one allowed character, and it keeps '(' and ')' out of
			// the first and last place while allowing them inside. Example: "a(b)c" passes, "(ab"
			// fails at the start and "ab)" fails at the end; '/', '#' and '+' are not in the set
			// at all.
			String regex = "^(?![()#+])[a-zA-Z0-9\\ \\.\\(\\)\\$\\%\\@\\!\\-\\_\\^\\*]+(?<![()])$";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(context.getValue());
			if (!matcher.matches()) {
				context.error(fieldName, StringUtils.join("Invalid value for ", fieldName, " - This must contain only letters, numbers, space, and the following special characters: . $ % @ ! - _ ^ *"));
			}	
		}
	}
}
