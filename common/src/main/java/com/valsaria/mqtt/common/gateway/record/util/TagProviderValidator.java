/*
 * Wicket validator that accepts a tag provider name only if the gateway's tag manager returns a
 * provider for that name, and reports an error naming the value otherwise.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import com.valsaria.common.util.StringUtils;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class TagProviderValidator implements IValidator<String> {
    private static final long serialVersionUID = 1L;

    /**
     * The field is transient, so it is not serialized with the validator and is null after
     * deserialization; validate then reports the null-context error instead of doing a lookup.
     */
    private transient GatewayContext context;

    public TagProviderValidator(GatewayContext context) {
        this.context = context;
    }

    @Override
    public void validate(IValidatable<String> tagProviderValidatable) {
        if (context == null) {
            tagProviderValidatable.error(new TagProviderError(StringUtils.join(new String[] {
                    "The Gateway Context is null - make sure no other Web Browsers are open to this configuration" })));
            return;
        }

        // The lookup uses the entered name as it stands; a null result is treated as the provider
        // not existing.
        final TagProvider tagProvider = context.getTagManager().getTagProvider(tagProviderValidatable.getValue());
        if (tagProvider == null) {
            tagProviderValidatable.error(new TagProviderError(
                    StringUtils.join(new String[] { "The '", tagProviderValidatable.getValue(), "' tag provider doesn't exist" })));
        }
    }

    /**
     * Error holding prebuilt text; getErrorMessage ignores the message source and returns that
     * text as a Serializable.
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
