/*
 * Abstract base for validators that require the whole value to match a regular expression fixed by
 * the subclass, with an option to let an empty value through. Subclasses only call the protected
 * constructor; they inherit validate and the inner error type unchanged.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public abstract class RegexValidator implements IValidator<String> {
    
    private static final long serialVersionUID = 1L;
    
    private final String regex;
    private final String errorMessage;
    /**
     * When true, only the exact empty string is skipped; a value made of spaces is still matched
     * against the pattern.
     */
    private final boolean allowEmpty;
    
    /* Don't want to allow creation of the validator without required fields */
    @SuppressWarnings("unused")
    private RegexValidator() {
        this.regex = null;
        this.errorMessage = null;
        this.allowEmpty = false;
    }
    
    protected RegexValidator(String regex, String errorMessage, boolean allowEmpty) {
        this.regex = regex;
        this.errorMessage = errorMessage;
        this.allowEmpty = allowEmpty;
    }

    @Override
    public void validate(IValidatable<String> validatable) {
        if(allowEmpty && validatable.getValue().isEmpty()) {
            return;
        }
        // The pattern is compiled again from the stored text on every call. matches() requires the
        // entire value to match, not just part of it.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(validatable.getValue());
        if(!matcher.matches()) {            
            validatable.error(new SimpleCharError(errorMessage));
        }
    }
    
    /**
     * Returns the stored message and ignores the message source.
     */
    private class SimpleCharError implements IValidationError, Serializable {
        
        private String errorMessage;
        
        private SimpleCharError() {
            
        }
        
        public SimpleCharError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String getErrorMessage(IErrorMessageSource messageSource) {
            return errorMessage;
        }

    }
}
