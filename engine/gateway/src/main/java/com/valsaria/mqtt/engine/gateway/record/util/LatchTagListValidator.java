/*
 * Validates a Wicket string field that lists latch definitions separated by ";", each written as
 * "trigger,latch". Blank input passes without errors. Each non-empty definition needs non-blank
 * first and second comma parts, plus a non-blank metric part in the trigger path. Any exception
 * thrown while parsing is reported as a single error that carries the exception message.
 */
package com.valsaria.mqtt.engine.gateway.record.util;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

/**
 * This is the validator for the LatchTagList string.
 */
public class LatchTagListValidator implements IValidator<String> {

	private static final long serialVersionUID = 1L;

	/*
	 * (non-Javadoc)
	 * @see org.apache.wicket.validation.IValidator#validate(org.apache.wicket.validation.IValidatable)
	 */
	public void validate(IValidatable<String> validatable) {
		String attempt = validatable.getValue();
		if (StringUtils.isBlank(attempt)) {
			return;
		}
		try {
			// Empty pieces, such as those from ";;" or a trailing ";", are skipped by the check
			// below.
			String[] splitLatchDefinitions = attempt.split(";");
			for (String latchDefinition : splitLatchDefinitions) {
				if (latchDefinition != null && !latchDefinition.isEmpty()) {
					String[] splitLatchDefinition = latchDefinition.split(",");
					String triggerTag = splitLatchDefinition[0];
					// A definition without a second part throws ArrayIndexOutOfBoundsException
					// here, which the catch reports. For example, "a," splits to just ["a"]
					// because split drops trailing empty strings.
					String latchTag = splitLatchDefinition[1];
					if (   triggerTag == null || StringUtils.isBlank(triggerTag) ||
							latchTag == null || StringUtils.isBlank(latchTag)) {
						validatable.error(new LatchTagListError(
								com.valsaria.common.util.StringUtils.join(new String[] { "Failed to parse the latch tag list on latch definition ", latchDefinition, ". Not using latch tags." })));
					}
					// When the trigger has exactly three segments, as in "g/n/m", the third
					// segment must be non-blank; paths with fewer than three segments are not
					// checked.
					String[] splitTagPath = triggerTag.split("/");
					if (splitTagPath.length == 3) {
						if (splitTagPath[2] == null || StringUtils.isBlank(splitTagPath[2])) {
							validatable.error(new LatchTagListError(
									com.valsaria.common.util.StringUtils.join(new String[] {"Failed to parse the latch tag list on latch definition ", 
																	latchDefinition, 
																	". Not using latch tags." })));
						}
					} else if (splitTagPath.length > 3) {
						// The limit of 4 keeps everything after the third slash as one piece, so
						// "g/n/d/m/x" yields "m/x" at index 3.
						String[] metricName = triggerTag.split("/", 4);
						if (metricName[3] == null || StringUtils.isBlank(metricName[3])) {
							validatable.error(new LatchTagListError(
									com.valsaria.common.util.StringUtils.join(new String[] {"Failed to parse the latch tag list on latch definition ", 
																	latchDefinition, 
																	". Not using latch tags." })));
						}
					}
				}
			}
		} catch (Exception e) {
			// Index errors and any other exception become one error, prefixed with the CSV failure
			// text.
			validatable.error(new LatchTagListError(com.valsaria.common.util.StringUtils.join(new String[]{"Failed to validate the CSV string: ", e.getMessage()})));
		}
	}
	
	/**
	 * This is the error class for the LatchTagList string error message.
	 */
	private class LatchTagListError implements IValidationError, Serializable {
		
		private static final long serialVersionUID = 1L;
		private String errorMessage;
		
		/**
		 * Default constructor.
		 */
		@SuppressWarnings("unused")
		private LatchTagListError() {}
		
		/**
		 * This is the constructor for the error message.
		 * 
		 * @param errorMessage the message to report
		 */
		public LatchTagListError(String errorMessage) {
			// The stored text is returned unchanged by getErrorMessage, which ignores the message
			// source, so the message is not localized.
			this.errorMessage = errorMessage;
		}

		/* 
		 * (non-Javadoc)
		 * @see org.apache.wicket.validation.IValidationError#getErrorMessage(org.apache.wicket.validation.IErrorMessageSource)
		 */
		@Override
		public String getErrorMessage(IErrorMessageSource arg0) {
			return errorMessage;
		}
	}
}
