/*
 * Wicket validator that accepts a value only when the gateway's tag manager knows a tag provider
 * by that name, and reports a null context or an unknown name as a validation error.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import com.valsaria.common.util.StringUtils;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class TagProviderValidator implements IValidator<String>{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so an instance restored from serialized form holds null here, which validate
	 * reports instead of attempting a lookup.
	 */
	private transient GatewayContext context;

	public TagProviderValidator(GatewayContext context) {
		this.context = context;
	}

	@Override
	public void validate(IValidatable<String> validatable) {
		if (context == null) {
			validatable.error(new TagProviderError(StringUtils.join("The Gateway Context is null - make sure no other Web Browsers are open to this configuration")));
			return;
		}
		
		// Looks up the raw field value; a null result is what marks the provider as unknown.
		TagProvider tagProvider = context.getTagManager().getTagProvider(validatable.getValue());
		if (tagProvider == null) {
			validatable.error(new TagProviderError(StringUtils.join("The '" , validatable.getValue(), "' tag provider doesn't exist")));
		}
	}
	
	/**
	 * Error holding a message built in advance; the message source passed to getErrorMessage is
	 * ignored.
	 */
	private class TagProviderError implements IValidationError, Serializable {
        private String errorMessage;
        
        @SuppressWarnings("unused")
		private TagProviderError() {}

        public TagProviderError(String errorMessage) {
            this.errorMessage = errorMessage;
        }
 
        @Override
        public Serializable getErrorMessage(IErrorMessageSource messageSource) {
            return errorMessage;
        }
    }
}
