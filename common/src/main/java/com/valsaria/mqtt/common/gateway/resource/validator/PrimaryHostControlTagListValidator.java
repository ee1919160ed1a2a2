/*
 * Checks a semicolon-separated list of control tag definitions, each "path,type,value", and that
 * PrimaryHostControlTag.DisplayDataType resolves every type. Blank input passes. Each bad
 * definition adds an error and the loop goes on, but an exception ends it with a single "Failed to
 * validate the CSV string" error.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.valsaria.mqtt.common.model.PrimaryHostControlTag;

import org.apache.commons.lang3.StringUtils;

public class PrimaryHostControlTagListValidator implements IResourceFieldValidator<String> {

    @Override
    public void validate(ValidationContext<String> context, String fieldName) {

        String attempt = context.getValue();
        if (StringUtils.isBlank(attempt)) {
            return;
        }

        try {
            String[] splitControlTagDefinitions = attempt.split(";");
            for (String controlTagDefinition : splitControlTagDefinitions) {

                if (controlTagDefinition == null || controlTagDefinition.isEmpty())
                    continue;

                // Fewer than three parts throws ArrayIndexOutOfBoundsException at the index reads,
                // which the catch below reports, and any parts after the third are ignored. Split
                // drops trailing empty strings, so "p,t," gives only two parts and also throws.
                String[] splitControlTagDefinition = controlTagDefinition.split(",");
                String tagPath = splitControlTagDefinition[0];
                String tagDataType = splitControlTagDefinition[1];
                String tagValue = splitControlTagDefinition[2];

                if (tagPath == null || StringUtils.isBlank(tagPath) || tagDataType == null || StringUtils.isBlank(tagDataType) || tagValue == null || StringUtils.isBlank(tagValue)) {
                    context.error(fieldName, com.valsaria.common.util.StringUtils.join(new String[]{
                            "Failed to parse the control tag list ", controlTagDefinition, ". Not using Primary Host control tags."
                    }));
                } else if (PrimaryHostControlTag.DisplayDataType.getDataType(tagDataType) == null) {
                    context.error(fieldName, com.valsaria.common.util.StringUtils.join(new String[]{
                            "Tag DataType ", tagDataType, " not supported for Primary Host control tags"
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
