// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The problems found in a resource: general messages and messages per field.
 */
public record ValidationErrors(List<String> messages, List<FieldValidationErrors> fieldMessages) {

    public boolean isEmpty() {
        return messages.isEmpty() && fieldMessages.isEmpty();
    }

    /**
     * The messages for one field.
     */
    public record FieldValidationErrors(String fieldName, List<String> messages) {
    }

    /**
     * Collects messages; the require and check methods add a message when their test fails.
     */
    public static class Builder {

        private final List<String> messages = new ArrayList<>();
        private final Map<String, List<String>> fieldMessages = new LinkedHashMap<>();

        public Builder addMessage(String message) {
            messages.add(message);
            return this;
        }

        public Builder addFieldMessage(String fieldName, String message) {
            fieldMessages.computeIfAbsent(fieldName, f -> new ArrayList<>()).add(message);
            return this;
        }

        /** Adds the message when the condition does not hold. */
        public Builder check(boolean condition, String message) {
            return condition ? this : addMessage(message);
        }

        /** Adds the field message when the condition does not hold. */
        public Builder checkField(boolean condition, String fieldName, String message) {
            return condition ? this : addFieldMessage(fieldName, message);
        }

        public Builder requireNotNull(String fieldName, Object value) {
            return checkField(value != null, fieldName, "Field " + fieldName + " is required");
        }

        public Builder requireNotEmpty(String fieldName, String value) {
            return checkField(value != null && !value.isEmpty(), fieldName, "Field " + fieldName + " must not be empty");
        }

        public Builder requireNotBlank(String fieldName, String value) {
            return checkField(value != null && !value.isBlank(), fieldName, "Field " + fieldName + " must not be blank");
        }

        public ValidationErrors build() {
            List<FieldValidationErrors> fields = new ArrayList<>();
            fieldMessages.forEach((field, fieldMessageList) -> fields.add(new FieldValidationErrors(field, List.copyOf(fieldMessageList))));
            return new ValidationErrors(List.copyOf(messages), List.copyOf(fields));
        }

        /** The errors, or empty when none were added. */
        public Optional<ValidationErrors> buildIfNotEmpty() {
            ValidationErrors errors = build();
            return errors.isEmpty() ? Optional.empty() : Optional.of(errors);
        }
    }
}
