/*
 * Reports the configured message unless the value has exactly the given length. A null value
 * throws on length() and the catch reports the same message.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

public class StringLengthValidator implements IResourceFieldValidator<String> {

    private int length;
    private String errorMessage;

    public StringLengthValidator(int length, String errorMessage) {
        this.length = length;
        this.errorMessage = errorMessage;
    }

    public void validate(ValidationContext<String> validatable, String fieldName) {
        try {
            // length() counts UTF-16 units, so a character outside the Basic Multilingual Plane
            // counts as two.
            if (validatable.getValue().length() != length) {
                validatable.error(fieldName, errorMessage);
            }
        } catch (Exception e) {
            validatable.error(fieldName, errorMessage);
        }
    }
}
