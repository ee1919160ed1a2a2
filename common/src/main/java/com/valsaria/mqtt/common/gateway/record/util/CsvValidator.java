/*
 * Checks a comma-separated list of latch tags, each a slash-separated path. Blank input is
 * accepted. Unlike a stop-at-first-error check, it keeps scanning and can add one error for every
 * bad entry. Any exception becomes a single error that carries the exception's message.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class CsvValidator implements IValidator<String> {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(IValidatable<String> validatable) {
        
        String attempt = validatable.getValue();
        
        // Empty strings are ok
        if(StringUtils.isBlank(attempt))
            return;
        
        try {
            String[] splitLatchTags = attempt.split(",");
            
            for(String latchTag : splitLatchTags) {
                
                // Empty entries, such as the one between the commas in "a/b/c,,d/e/f", are skipped
                // rather than reported.
                if(latchTag == null || latchTag.isEmpty())
                    continue;
                
                String[] splitTagPath = latchTag.split("/");
                
                // The two tests together reduce to "fewer than three segments". "a/b" is reported,
                // while "a/b/c" and "a/b/c/d" both pass.
                if(splitTagPath.length != 3 && splitTagPath.length <= 3)
                    validatable.error(new CsvError(com.valsaria.common.util.StringUtils.join(new String[]{"Failed to parse the latch tag list on tag",latchTag})));
            }
        }
        catch(Exception e) {
            validatable.error(new CsvError(com.valsaria.common.util.StringUtils.join(new String[]{"Failed to validate the CSV string: ",e.getMessage()})));
        }
    }
    
    /**
     * Holds a fixed message and ignores the message source.
     */
    private class CsvError implements IValidationError, Serializable
    {
        private static final long serialVersionUID = 1L;

        private String errorMessage;

        /**
         * The no-argument constructor leaves the message null.
         */
        @SuppressWarnings("unused")
		private CsvError() {
        }

        public CsvError(String errorMessage)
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
}
