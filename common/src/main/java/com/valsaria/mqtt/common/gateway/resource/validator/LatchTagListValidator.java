/*
 * Checks a semicolon-separated list of latch definitions, each a trigger tag and a latch tag
 * joined by a comma, and then checks the shape of the trigger tag path. Blank input passes. Each
 * bad definition adds an error and the loop goes on. Any exception ends the loop with one error
 * that holds the exception message, such as a definition with no comma.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import org.apache.commons.lang3.StringUtils;

public class LatchTagListValidator implements IResourceFieldValidator<String> {

    @Override
    public void validate(ValidationContext<String> context, String fieldName) {

        String attempt = context.getValue();
        if (StringUtils.isBlank(attempt)) {
            return;
        }

        try {
            String[] splitLatchDefinitions = attempt.split(";");
            for (String latchDefinition : splitLatchDefinitions) {

                if (latchDefinition == null || latchDefinition.isEmpty())
                    continue;

                String[] splitLatchDefinition = latchDefinition.split(",");
                // A definition without a comma, such as "a/b/c", splits into one element, so index
                // 1 throws ArrayIndexOutOfBoundsException and the outer catch reports it.
                String triggerTag = splitLatchDefinition[0];
                String latchTag = splitLatchDefinition[1];

                // There is no return after this error, so the trigger path checks below still run
                // and may add a second error for the same definition.
                if (triggerTag == null || StringUtils.isBlank(triggerTag) || latchTag == null || StringUtils.isBlank(latchTag)) {
                    context.error(fieldName, com.valsaria.common.util.StringUtils.join(new String[]{
                            "Failed to parse the latch tag list on latch definition ", latchDefinition, ". Not using latch tags."
                    }));
                }

                String[] splitTagPath = triggerTag.split("/");
                // With exactly three parts, the third must not be blank; for example, "p/f/ "
                // fails.
                if (splitTagPath.length == 3) {
                    if (splitTagPath[2] == null || StringUtils.isBlank(splitTagPath[2])) {
                        context.error(fieldName, com.valsaria.common.util.StringUtils.join(new String[]{
                                "Failed to parse the latch tag list on latch definition ", latchDefinition, ". Not using latch tags."
                        }));
                    }
                } else if (splitTagPath.length > 3) {
                    // Everything after the third slash is the metric name
                    String[] metricName = triggerTag.split("/", 4);
                    // A limit of 4 keeps every slash after the third, so "a/b/c/d/e" gives "d/e"
                    // as metricName[3].
                    if (metricName[3] == null || StringUtils.isBlank(metricName[3])) {
                        context.error(fieldName, com.valsaria.common.util.StringUtils.join(new String[]{
                                "Failed to parse the latch tag list on latch definition ", latchDefinition, ". Not using latch tags."
                        }));
                    }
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
