/*
 * Checks a comma separated list of tag paths, each of which must split on '/' into at least three
 * parts. A blank value is accepted as is. Unlike the topic validators, it keeps going after a bad
 * entry, adding one error per failing entry.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

/** validates a comma separated values string to verify the list of strings are
 * separated by / strings.  
 *
 */
public class CsvValidator implements IValidator<String> {
    
    private static final long serialVersionUID = 1L;

    public CsvValidator() {
         
    }

    @Override
    public void validate(IValidatable<String> validatable) {
        String attempt = validatable.getValue();
        if(StringUtils.isBlank(attempt)) {
            return;
        }
        try {
            String[] splitLatchTags = attempt.split(",");
            for(String latchTag : splitLatchTags) {
                // Empty entries, as between the commas of 'a/b/c,,d/e/f', are skipped rather than
                // rejected.
                if(latchTag == null || latchTag.isEmpty()) {
                    continue;
                }
                String[] splitTagPath = latchTag.split("/");
                // This passes only when the split yields three or more parts. 'a/b/c' and
                // 'a/b/c/d' pass and 'a/b' fails. 'a/b/' also fails, because String.split drops
                // the trailing empty part and leaves two.
                if(splitTagPath.length != 3 && splitTagPath.length <= 3) {
                    validatable.error(new CsvError(com.valsaria.common.util.StringUtils.join("Failed to parse the latch tag list on tag", latchTag)));
                }
            }
        } catch (Exception e) {
            // Any unexpected exception is reported with its message appended.
            validatable.error(new CsvError(com.valsaria.common.util.StringUtils.join("Failed to validate the CSV string: ",e.getMessage())));
        }
    }
    
    private class CsvError implements IValidationError, Serializable {
        
        private static final long serialVersionUID = 1L;
        
        private String errorMessage;
        
        /* Must provide an error message */
        @SuppressWarnings("unused")
        private CsvError() {
            
        }
        
        public CsvError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String getErrorMessage(IErrorMessageSource messageSource) {
            return errorMessage;
        }
        
    }
}
