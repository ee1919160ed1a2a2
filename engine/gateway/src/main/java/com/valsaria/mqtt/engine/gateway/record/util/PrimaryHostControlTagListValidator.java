/*
 * Validates a Wicket string that lists primary host control tags separated by ";", each written as
 * "path,type,value". Blank input passes. Each non-empty definition must have three non-blank comma
 * parts, and its type must be one that PrimaryHostControlTag.DisplayDataType.getDataType
 * recognises. Problems are attached to the validatable as errors, and any parse exception becomes
 * a single error holding the exception message.
 */
package com.valsaria.mqtt.engine.gateway.record.util;

import com.valsaria.mqtt.common.model.PrimaryHostControlTag;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

/**
 * This is the validator for the PrimaryHostControlTagListString.
 */
public class PrimaryHostControlTagListValidator implements IValidator<String> {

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
			String[] splitControlTagDefinitions = attempt.split(";");
			for (String controlTagDefinition : splitControlTagDefinitions) {
				// Empty pieces produced by ";;" or a trailing ";" are skipped.
				if (controlTagDefinition != null && !controlTagDefinition.isEmpty()) {
					// Fewer than three parts makes the index reads below throw, which the catch
					// reports. For example, "Tags/x,Boolean" has no value part, and
					// "Tags/x,Boolean," also fails because split drops trailing empties. Parts
					// after the third are ignored.
					String[] splitControlTagDefinition = controlTagDefinition.split(",");
					String tagPath = splitControlTagDefinition[0];
					String tagDataType = splitControlTagDefinition[1];
					String tagValue = splitControlTagDefinition[2];
					if (tagPath == null || StringUtils.isBlank(tagPath) ||
							tagDataType == null || StringUtils.isBlank(tagDataType) ||
							tagValue == null || StringUtils.isBlank(tagValue)) {
						validatable.error(new PrimaryHostControlTagListError(
								com.valsaria.common.util.StringUtils.join(new String[] { "Failed to parse the control tag list ", 
																		controlTagDefinition, 
																		". Not using Primary Host control tags." })));
					} else {
						// The type lookup runs only when all three parts are non-blank; a null
						// result means the type is unsupported.
						if (PrimaryHostControlTag.DisplayDataType.getDataType(tagDataType) == null) {
							validatable.error(new PrimaryHostControlTagListError(
									com.valsaria.common.util.StringUtils.join(new String[] { "Tag DataType ", tagDataType, 
																" not supported for Primary Host control tags" })));
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception from parsing is reported here as one error prefixed with the CSV
			// failure text.
			validatable.error(new PrimaryHostControlTagListError(com.valsaria.common.util.StringUtils.join(new String[]{"Failed to validate the CSV string: ", e.getMessage()})));
		}
	}
	
	/**
	 * This is the error class for PrimaryHostControlTagListString error message.
	 */
	private class PrimaryHostControlTagListError implements IValidationError, Serializable {
		
		private static final long serialVersionUID = 1L;
		private String errorMessage;
		
		/**
		 * Default constructor.
		 */
		@SuppressWarnings("unused")
		private PrimaryHostControlTagListError() {}
		
		/**
		 * This is the constructor for the error message.
		 * 
		 * @param errorMessage the message to report
		 */
		public PrimaryHostControlTagListError(String errorMessage) {
			// The message stays fixed from construction onward, and getErrorMessage returns it
			// without consulting the message source.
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
