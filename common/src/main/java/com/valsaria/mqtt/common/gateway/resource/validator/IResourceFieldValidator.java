/*
 * A single field check that reads the context value and reports any errors under fieldName.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

public interface IResourceFieldValidator<T> {

    void validate(ValidationContext<T> context, String fieldName);

}
