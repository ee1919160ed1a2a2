/*
 * Reports the configured message when a long value is below the lower bound; a value equal to
 * minValue passes.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

public class GreaterEqualLongValidator implements IResourceFieldValidator<Long> {

    private long minValue;
    private String errorMessage;

    public GreaterEqualLongValidator(long minValue, String errorMessage) {
        this.minValue = minValue;
        this.errorMessage = errorMessage;
    }

    @Override
    public void validate(ValidationContext<Long> context, String fieldName) {
        Long attempt = context.getValue();
        try {
            // A null value throws on unboxing here, and the catch reports the same message.
            if (attempt < this.minValue) {
                context.error(fieldName, errorMessage);
            }
        } catch (Exception e) {
            context.error(fieldName, errorMessage);
        }
    }
}
