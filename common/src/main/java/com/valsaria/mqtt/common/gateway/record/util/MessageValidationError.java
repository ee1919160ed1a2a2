package com.valsaria.mqtt.common.gateway.record.util;

import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidationError;

/**
 *
 * General message validation error.
 */
public class MessageValidationError implements IValidationError, Serializable
{
    /**
     * Shared validation error carrying a fixed text that ignores the message source, so no
     * resource bundle lookup is done.
     */
    private static final long serialVersionUID = 1L;

    private String errorMessage;

    public MessageValidationError(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getErrorMessage(IErrorMessageSource errorMessageSource)
    {
        // The error message is constant during the lifetime of the
        // form.
        return errorMessage;
    }
}
