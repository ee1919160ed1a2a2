/*
 * Checks a comma separated list of access rules. Each rule is a privilege of RW, R or W, then a
 * space, then an MQTT subscription topic. validate walks the entries in order and stops at the
 * first one that breaks a rule. The two message builders supply the error text, and the inner
 * error type passes it to Wicket. TopicUtils decides whether the topic syntax is valid.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import com.valsaria.common.mqtt.util.TopicUtils;

import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class AclValidator implements IValidator<String> {
    
    private static final long serialVersionUID = 1L;
   
    public AclValidator() {
         
    }

    @Override
    public void validate(IValidatable<String> validatable) {
        String attempt = validatable.getValue();
        try {
            // Each entry is trimmed before it is parsed, so 'RW a/b , R c/#' yields 'RW a/b' and
            // 'R c/#'. An empty entry between commas, as in 'RW a/b,,R c', fails the space check
            // below.
            String[] acls = attempt.trim().split(",");
            if(acls == null || acls.length == 0) {
                validatable.error(new ValidationError("There are no ACLs defined"));
                return;
            }
            for(String acl: acls) {
                acl = acl.trim();
                // After trimming, an entry with no space gives -1 here and is rejected. The
                // privilege is the text before the first space.
                int delimIndex = acl.indexOf(' ');
                if(delimIndex <= 0) {
                    validatable.error(new ValidationError(formInvalidAclErrorMessage(acl, "There must be a space between RW|R|W and the topic")));
                    return;
                }
                String privileges = acl.substring(0, delimIndex);
                // Privileges are matched case sensitively, so 'rw a/b' is rejected.
                if(!"RW".equals(privileges) && !"R".equals(privileges) && !"W".equals(privileges)) {
                    validatable.error(new ValidationError(formInvalidAclErrorMessage(acl, "RW|R|W must preceed the topic")));
                    return;
                }
                // The topic starts at the first space and is then trimmed, so extra spaces are
                // allowed: 'R   a/b' gives the topic 'a/b'.
                String topic = acl.substring(delimIndex).trim();
                if(topic.trim().isEmpty()) {
                    validatable.error(new ValidationError(formInvalidAclErrorMessage(acl, "The topic can not be empty")));
                    return;
                }
                
                if(!TopicUtils.isSubscriptionTopicValid(topic)) {
                    validatable.error(new ValidationError(formInvalidTopicErrorMessage(acl, topic)));
                    return;
                }
            }
        } catch (Exception e) {
            // Any runtime failure, including a null value hitting trim above, becomes an error
            // that carries the exception's own message.
            validatable.error(new ValidationError(e.getMessage()));
        }
    }
    
    /**
     * Builds the shared prefix for format errors and appends the specifics sentence only when it
     * is non-null.
     */
    private String formInvalidAclErrorMessage(String acl, String specifics) {
        StringBuilder sb = new StringBuilder();
        sb.append("Invalid ACL ").append(acl).append(".  It must be of the form 'RW|R|W topic'.  For example, 'RW a/b/c'. ");
        if(specifics != null) {
            sb.append(specifics);
        }
        return sb.toString();
    }
    
    private String formInvalidTopicErrorMessage(String acl, String topic) {
        StringBuilder sb = new StringBuilder();
        sb.append("Invalid ACL ").append(acl).append(". '").append(topic).append("'")
            .append(" is not a valid subscription topic.");
        return sb.toString();
    }
    
    /**
     * getErrorMessage ignores the message source and returns the text given at construction.
     */
    private class ValidationError implements IValidationError, Serializable {
        
        private static final long serialVersionUID = 1L;
        private String errorMessage;
        
        public ValidationError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String getErrorMessage(IErrorMessageSource messageSource) {
            return errorMessage;
        }   
    }
}
