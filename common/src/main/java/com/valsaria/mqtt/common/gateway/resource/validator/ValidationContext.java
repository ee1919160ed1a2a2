/*
 * Carries one field value through a run of validators and records their complaints on an Ignition
 * ValidationErrors builder, keeping a flag that turns false on the first error.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.inductiveautomation.ignition.gateway.config.ValidationErrors;

public class ValidationContext<T>
{
	private T value;
	private boolean isValid;
	private final ValidationErrors.Builder errorBuilder;

	public ValidationContext(ValidationErrors.Builder errorBuilder, T value)
	{
		this.errorBuilder = errorBuilder;
		this.value = value;
		this.isValid = true;
	}

	public void error(String message)
	{
		errorBuilder.addMessage(message);
		isValid = false;
	}

	public void error(String fieldName, String message)
	{
		errorBuilder.addFieldMessage(fieldName, message);
		isValid = false;
	}

	public T getValue()
	{
		return value;
	}
	
	/**
	 * Replacing the value sets the flag back to true, but messages already added to the builder
	 * stay there.
	 */
	public void setValue(T newValue)
	{
		this.value = newValue;
		this.isValid = true;
	}

	public boolean isValid()
	{
		return isValid;
	}
}
