/*
 * Checks a single tag path token. A null or empty value is an error unless allowEmpty is set, and
 * any other value must match a fixed character pattern.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.valsaria.common.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagPathTokenValidator implements IResourceFieldValidator<String> {

    private static final Logger logger = LoggerFactory.getLogger(TagPathTokenValidator.class);
    private final boolean allowEmpty;

    private TagPathTokenValidator() {
        this.allowEmpty = false;
    }

    public TagPathTokenValidator(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public void validate(ValidationContext<String> context, String fieldName) {
        // Only a null or zero-length string counts as empty here, so "  " goes to the pattern and
        // passes because spaces are allowed.
        boolean isEmpty = context.getValue() == null || context.getValue().isEmpty();
        logger.trace("validate() - fieldName: {}, allowEmpty: {}", fieldName, this.allowEmpty);
        logger.trace("validate() - fieldName: {}, isEmpty:    {}", fieldName, isEmpty);

        if (isEmpty) {
            if (!this.allowEmpty) {
                context.error(fieldName, StringUtils.join(new String[]{
                        "Invalid value for ", fieldName, " - Cannot be null or empty"
                }));
            } else {
                logger.debug("validate() - fieldName: {} - allowing empty", fieldName);
            }
        } else {
            // Letters, digits, space, hyphen, underscore and parentheses are allowed, but the
            // lookahead and lookbehind forbid a parenthesis as the first or last character. For
            // example, "Pump (A) 1" passes, while "(A)" and "Pump (A)" fail.
            String regex = "^(?![()])[a-zA-Z0-9 \\-\\(\\)\\_]+(?<![()])$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(context.getValue());
            if (!matcher.matches()) {
                context.error(fieldName, StringUtils.join(new String[]{
                        "Invalid value for ", fieldName, " - This must contain only letters, numbers, space, and the following special characters: - _"
                }));
            }
        }
    }
}
