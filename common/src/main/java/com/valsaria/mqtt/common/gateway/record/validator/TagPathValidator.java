/*
 * Wicket validator for tag path fields whose three flags loosen its checks. validate may split a
 * comma-separated value, then passes each piece to validatePath, which reports an empty path, a
 * leading provider bracket and a trailing separator before parsing the text with TagPathParser.
 * Any exception, including a parse failure, becomes one generic error on the same validatable.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.io.File;
import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagPathValidator implements IValidator<String> {
	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(TagPathValidator.class.getName());

	private final boolean allowEmptyPath;
	private final boolean allowTagProvider;
	private final boolean allowMultiPath;

	@SuppressWarnings("unused")
	private TagPathValidator() {
		this.allowEmptyPath = false;
		this.allowTagProvider = false;
		this.allowMultiPath = false;
	}

	public TagPathValidator(boolean allowEmptyPath, boolean allowTagProvider, boolean allowMultiPath) {
		this.allowEmptyPath = allowEmptyPath;
		this.allowTagProvider = allowTagProvider;
		this.allowMultiPath = allowMultiPath;
	}

	@Override
	public void validate(IValidatable<String> validatable) {
		try {
			String stringTagPath = validatable.getValue();
			// Split only when multi-paths are allowed; otherwise a comma stays in the text for the
			// parser to judge. String.split drops trailing empty pieces, so "a,b," checks "a" and
			// "b", while "a,,b" checks an empty middle piece.
			if (allowMultiPath && stringTagPath.contains(",")) {
				String[] splitPaths = stringTagPath.split(",");
				for (String path: splitPaths) {
					validatePath(validatable, path);
				}
			} else {
				validatePath(validatable, stringTagPath);
			}
		} catch (Exception e) {
			validatable.error(new TagPathError("The 'Tag Path' is not valid"));
		}
	}

	private void validatePath(IValidatable<String> validatable, String stringTagPath) throws Exception {
		// None of the checks return early, so one path can collect several errors, and a parse
		// failure afterwards adds the generic error on top.
		if (!allowEmptyPath && stringTagPath.isEmpty()) {
			validatable.error(new TagPathError("The 'Tag Path' can not be empty"));
		}

		if (!allowTagProvider && stringTagPath.startsWith("[")) {
			validatable.error(new TagPathError("The 'Tag Path' can not include a Tag Provider"));
		}

		// File.separator is the host platform's separator, so the rejected trailing character
		// depends on the operating system.
		if (stringTagPath.endsWith(File.separator)) {
			validatable.error(new TagPathError("The 'Tag Path' should not contain trailing file separator"));
		}

		TagPathParser.parse(stringTagPath);
	}

	private class TagPathError implements IValidationError, Serializable {
        private String errorMessage;
        
        @SuppressWarnings("unused")
		private TagPathError() {}

        public TagPathError(String errorMessage) {
            this.errorMessage = errorMessage;
        }
 
        @Override
        public String getErrorMessage(IErrorMessageSource messageSource) {
            return errorMessage;
        }
    }
}
