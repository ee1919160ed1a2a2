/*
 * Carries a fixed error message to Wicket and returns it unchanged, ignoring the message source,
 * so no resource lookup or localization applies. IntRangeValidator, NumericPasswordValidator and
 * StringLengthValidator share it.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidationError;

public class MessageValidationError implements IValidationError, Serializable {
        
    private static final long serialVersionUID = 1L;
    private String errorMessage;
    
    public MessageValidationError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getErrorMessage(IErrorMessageSource messageSource) {
        return errorMessage;
    }   
}
