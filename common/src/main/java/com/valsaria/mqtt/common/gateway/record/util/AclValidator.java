/*
 * Checks a comma-separated list of ACL entries. Each entry must be a privilege of RW, R or W, then
 * a space, then a topic that passes TopicUtils' subscription-topic check. Checking stops at the
 * first bad entry and reports one error that names that entry. Any exception raised along the way,
 * including from a null value, becomes an error that carries the exception's message.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import com.valsaria.common.mqtt.util.TopicUtils;

import java.io.Serializable;

import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

public class AclValidator implements IValidator<String> {

    private static final long serialVersionUID = 1L;

    // ------------------------------------------------------------------------
    // IValidator Interface
    // ------------------------------------------------------------------------
    @Override
	public void validate(IValidatable<String> validatable) {
        String attempt = validatable.getValue();

        try {
        	// String.split drops trailing empty parts. An input made only of commas, such as ",",
        	// gives an empty array and triggers the "no ACLs" error. An empty input gives one
        	// empty entry, which then fails the space check below.
        	String[] acls = attempt.trim().split(",");
        	if ((acls == null) || (acls.length == 0)) {
        		validatable.error(new ValidationError("There are no ACLs defined"));
        		return;
        	}

        	for (String acl : acls) {
        		// Validate that the ACL is of the form 'RW|R|W topic pattern'
        		acl = acl.trim();
        		// After the trim, no space is found in an entry such as "R", so the index is -1
        		// and the entry is rejected. "RW a/b" gives index 2, privileges "RW" and topic
        		// "a/b".
        		int delimIndex = acl.indexOf(' ');
        		if (delimIndex <= 0) {
        			validatable.error(new ValidationError(formInvalidAclErrorMessage(acl, "There must be a space between RW|R|W and the topic")));
        			return;
        		}
        		String privileges = acl.substring(0, delimIndex);
        		// The match is exact and case-sensitive, so "rw" or "WR" is rejected.
        		if (!"RW".equals(privileges) && !"R".equals(privileges) && !"W".equals(privileges)) {
        			validatable.error(new ValidationError(formInvalidAclErrorMessage(acl, "RW|R|W must preceed the topic")));
        			return;
        		}
        		// The substring starts at the space, and trim removes it along with any extra
        		// spaces, so "R   a/b" yields the topic "a/b".
        		String topic = acl.substring(delimIndex).trim();
        		if (topic.trim().isEmpty()) {
        			validatable.error(new ValidationError(formInvalidAclErrorMessage(acl, "The topic can not be empty")));
        			return;
        		}
        		// Validate topic
        		if (!TopicUtils.isSubscriptionTopicValid(topic)) {
        			validatable.error(new ValidationError(formInvalidTopicErrorMessage(acl, topic)));
        			return;
        		}
        	}
        }
        catch(Exception e) {
            // The message comes straight from the exception, for example the NullPointerException
            // raised when the value is null.
            validatable.error(new ValidationError(e.getMessage()));
        }
    }

    // ------------------------------------------------------------------------
    // Helper Methods
    // ------------------------------------------------------------------------

    private String formInvalidAclErrorMessage(String acl, String specifics) {
        StringBuilder sb = new StringBuilder();
        sb.append("Invalid ACL ").append(acl);
        sb.append(".  It must be of the form 'RW|R|W topic'.  For example, 'RW a/b/c'.");
        sb.append(" ");
        if (specifics != null) {
        	sb.append(specifics);
        }
        return sb.toString();
    }

    private String formInvalidTopicErrorMessage(String acl, String topic) {
        StringBuilder sb = new StringBuilder();
        sb.append("Invalid ACL ").append(acl).append(". '").append(topic).append("'");
        sb.append(" is not a valid subscription topic.");
        return sb.toString();
    }

    // ------------------------------------------------------------------------
    // Validation Error
    // ------------------------------------------------------------------------
    
    private class ValidationError implements IValidationError, Serializable
    {
        private static final long serialVersionUID = 1L;

        private String errorMessage;

        public ValidationError(String errorMessage)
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
