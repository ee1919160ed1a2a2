/*
 * Reports the configured message when an integer lies outside the range from minValue to maxValue.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

public class IntRangeValidator implements IResourceFieldValidator<Integer> {

    private static final long serialVersionUID = 1L;

    private int minValue;
    private int maxValue;
    private String errorMessage;

    public IntRangeValidator(int minValue, int maxValue, String errorMessage) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.errorMessage = errorMessage;
    }

    @Override
    public void validate(ValidationContext<Integer> context, String fieldName) {
        try {
            // Both bounds are inclusive, so with 1 and 10 the values 1 and 10 pass and 0 or 11
            // fail. A null value throws on unboxing and is caught as the same error.
            if ((context.getValue() < minValue) || (context.getValue() > maxValue)) {
                context.error(fieldName, errorMessage);
            }
        } catch (Exception e) {
            context.error(fieldName, errorMessage);
        }
    }
}
