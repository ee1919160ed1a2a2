/*
 * Checks an integer against an inclusive lower bound, with an option to let zero and negative
 * values through even when they fall below it.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

public class GreaterEqualIntValidator implements IResourceFieldValidator<Integer> {

    private final int minValue;
    private final boolean negOrZeroAllowed;
    private final String errorMessage;

    public GreaterEqualIntValidator(int minValue, final boolean negOrZeroAllowed, String errorMessage) {
        this.minValue = minValue;
        this.negOrZeroAllowed = negOrZeroAllowed;
        this.errorMessage = errorMessage;
    }

    @Override
    public void validate(ValidationContext<Integer> context, String fieldName) {
        Integer attempt = context.getValue();
        try {
            if (attempt >= this.minValue)
                return;

            // With minValue 10 and negOrZeroAllowed true, 5 fails while 0 and -3 pass; with the
            // flag false, every value under 10 fails. A null value throws on unboxing at the
            // earlier comparison and is reported by the catch.
            if (!this.negOrZeroAllowed || attempt > 0) {
                context.error(fieldName, errorMessage);
            }
        } catch (Exception e) {
            context.error(fieldName, errorMessage);
        }
    }
}
