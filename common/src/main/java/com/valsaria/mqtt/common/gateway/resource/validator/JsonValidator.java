/*
 * Checks with Jackson that a field parses as JSON; blank input is an error.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;

public class JsonValidator implements IResourceFieldValidator<String> {

    @Override
    public void validate(ValidationContext<String> validationContext, String fieldName) {

        String fieldValue = validationContext.getValue();

        if (StringUtils.isBlank(fieldValue)) {
            // String.join puts ", " between every part, so for a field "payload" the message is
            // "Invalid value for, payload, invalid (empty) JSON string".
            validationContext.error(fieldName, String.join(", ",
                "Invalid value for",
                fieldName,
                "invalid (empty) JSON string"));
            return;
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            // The parsed tree is discarded because only the parse matters. Only JacksonException
            // is caught, so any other exception reaches the caller.
            mapper.readTree(fieldValue);
        } catch (JacksonException e) {
            validationContext.error(fieldName, String.join(", ",
                "Invalid value for",
                fieldName,
                "failed to validate the JSON string"));
        }
    }

}
