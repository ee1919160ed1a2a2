/*
 * Checks a comma-separated list of tag paths, where each item should split on '/' into three
 * parts; blank input passes with no error.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import org.apache.commons.lang3.StringUtils;

public class CsvValidator implements IResourceFieldValidator<String> {

    @Override
    public void validate(ValidationContext<String> context, String fieldName) {

        String attempt = context.getValue();
        if (StringUtils.isBlank(attempt)) {
            return;
        }

        try {
            String[] splitLatchTags = attempt.split(",");
            for (String latchTag : splitLatchTags) {

                // Empty items from doubled commas, as in "a/b/c,,d/e/f", are skipped.
                if (latchTag == null || latchTag.isEmpty())
                    continue;

                String[] splitTagPath = latchTag.split("/");
                // Exactly three parts passes, and more than three is accepted without further
                // checks. Fewer than three reports an error and the loop goes on, so "a/b,c"
                // reports two errors. Java's split drops trailing empty strings, so "a/b/c/" still
                // counts as three parts.
                if (splitTagPath.length != 3) {
                    if (splitTagPath.length > 3) {
                        continue;
                    }
                    context.error(fieldName, com.valsaria.common.util.StringUtils.join(new String[]{
                            "Failed to parse the latch tag list on tag", latchTag
                    }));
                }
            }
        } catch (Exception e) {
            context.error(fieldName, com.valsaria.common.util.StringUtils.join(new String[]{
                    "Failed to validate the CSV string: ",
                    e.getMessage()
            }));
        }

    }
}
