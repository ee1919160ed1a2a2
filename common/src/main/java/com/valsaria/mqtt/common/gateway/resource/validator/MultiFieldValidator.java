/*
 * Collects per-field rules and applies them all in one pass to an Ignition ValidationErrors
 * builder. Callers first add rules with addValidationRules and then call applyRules, and fields
 * are checked in the order they were added.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.inductiveautomation.ignition.gateway.config.ValidationErrors;

import java.util.ArrayList;
import java.util.List;

public class MultiFieldValidator<T> {

    private record ValidationRule<T>(String fieldName, T value,
                                     ValidationRules<T> validationRules) {
    }

    private final List<ValidationRule<T>> validationRules = new ArrayList<>();

    public void addValidationRules(String fieldName, T value, ValidationRules<T> rules) {
        validationRules.add(new ValidationRule<>(fieldName, value, rules));
    }

    public void applyRules(ValidationErrors.Builder builder) {
        // One context serves every field, and its value is reset before each validator runs, so a
        // validator must not keep the context for later use.
        ValidationContext<T> context = new ValidationContext<>(builder, null);
        for (ValidationRule<T> rulesItem : validationRules) {
            String fieldName = rulesItem.fieldName();
            T value = rulesItem.value();
            ValidationRules<T> rules = rulesItem.validationRules();

            if (rules.isNotNull()) {
                builder.requireNotNull(fieldName, value);
            }
            if (rules.isNotBlank()) {
                // Because of these casts, the blank and empty rules fit only String values; a
                // value of another type throws ClassCastException here.
                builder.requireNotBlank(fieldName, (String) value);
            }
            if (rules.isNotEmpty()) {
                builder.requireNotEmpty(fieldName, (String) value);
            }
            // The custom validators run after the builder's null, blank and empty checks for the
            // same field, in the order the rules return them.
            rules.getValidators().forEach(validator -> {
                context.setValue(value);
                validator.validate(context, fieldName);
            });
        }
    }
}
