/*
 * Wicket validator for tag path text. The value can be split on commas into several paths, and
 * each path is checked for emptiness and for a leading provider bracket according to the
 * constructor flags. Each path is then handed to Ignition's TagPathParser. Any exception thrown
 * along the way, including a parse failure, becomes one generic "not valid" error.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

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
            final String stringTagPath = validatable.getValue();
            // The value is split only when multi-path is enabled and a comma is present; otherwise
            // a value containing a comma is parsed as one path. String.split drops trailing empty
            // pieces, so "a,b," checks two paths, while ",a" checks an empty first path.
            if (allowMultiPath && stringTagPath.contains(",")) {
                final String[] splitPaths = stringTagPath.split(",");
                for (final String path : splitPaths) {
                    validatePath(validatable, path);
                }
            } else {
                validatePath(validatable, stringTagPath);
            }
        } catch (final Exception ex) {
            validatable.error(new TagPathError("The 'Tag Path' is not valid"));
        }
    }

    private void validatePath(IValidatable<String> validatable, String stringTagPath) throws Exception {
        // These checks add errors but do not return, so parsing still runs afterwards and can add
        // the generic message as well.
        if (!allowEmptyPath && stringTagPath.isEmpty()) {
            validatable.error(new TagPathError("The 'Tag Path' can not be empty"));
        }

        // A provider is recognised only by a leading "[", as in "[default]Folder/Tag".
        if (!allowTagProvider && stringTagPath.startsWith("[")) {
            validatable.error(new TagPathError("The 'Tag Path' can not include a Tag Provider"));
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
