/*
 * Fluent holder for the rules on one field: three flags set by notBlank, notEmpty and notNull,
 * plus an ordered list of validators, with each setter returning this so calls chain. It only
 * stores rules; whatever reads the getters applies them.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import java.util.ArrayList;
import java.util.List;

public class ValidationRules<T>
{
	private final List<IResourceFieldValidator<T>> validators = new ArrayList<>();
	private boolean notBlank;
	private boolean notEmpty;
	private boolean notNull;
	
	public ValidationRules()
	{
		notBlank = false;
		notEmpty = false;
		notNull = false;
	}
	
	public ValidationRules<T> notBlank()
	{
		notBlank = true;
		return this;
	}

	public ValidationRules<T> notEmpty()
	{
		notEmpty = true;
		return this;
	}

	public ValidationRules<T> notNull()
	{
		notNull = true;
		return this;
	}

	public ValidationRules<T> withValidator(IResourceFieldValidator<T> validator)
	{
		// A null validator is dropped without error.
		if (validator != null)
		{
			validators.add(validator);
		}
		return this;
	}

	public List<IResourceFieldValidator<T>> getValidators()
	{
		// Returns the live list, so changes made by the caller alter these rules.
		return validators;
	}

	public boolean isNotBlank()
	{
		return notBlank;
	}

	public boolean isNotEmpty()
	{
		return notEmpty;
	}

	public boolean isNotNull()
	{
		return notNull;
	}
}
