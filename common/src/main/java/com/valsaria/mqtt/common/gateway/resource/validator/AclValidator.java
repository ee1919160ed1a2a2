/*
 * Checks a comma-separated list of access rules, each a privilege of RW, R or W, then one space,
 * then an MQTT subscription topic. Entries are checked in order, and the first bad entry stops
 * validation with a single error. Any exception is reported with its own message, such as a null
 * value failing on trim.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.valsaria.common.mqtt.util.TopicUtils;

public class AclValidator implements IResourceFieldValidator<String> {

    @Override
    public void validate(ValidationContext<String> validationContext, String fieldName) {
        String attempt = validationContext.getValue();
        try {
            // The outer trim keeps spaces around the whole list off the first and last entries.
            // For example, "RW a/#, R b/c" splits into "RW a/#" and " R b/c", and each is trimmed
            // again below.
            String[] acls = attempt.trim().split(",");
            if (acls == null || acls.length == 0) {
                validationContext.error(fieldName, "There are no ACLs defined");
                return;
            }
            for (String acl : acls) {
                acl = acl.trim();
                // The entry is already trimmed, so index 0 cannot occur; -1 means there is no
                // space at all, as in "RWa/b".
                int delimIndex = acl.indexOf(' ');
                if (delimIndex <= 0) {
                    validationContext.error(fieldName, formInvalidAclErrorMessage(acl, "There must be a space between RW|R|W and the topic"));
                    return;
                }
                String privileges = acl.substring(0, delimIndex);
                // The privilege match is exact and case-sensitive, so "rw a/b" fails.
                if (!"RW".equals(privileges) && !"R"
                        .equals(privileges) && !"W".equals(privileges)) {
                    validationContext.error(fieldName, formInvalidAclErrorMessage(acl, "RW|R|W must preceed the topic"));
                    return;
                } 
                // The substring starts at the space, so trim is needed; extra spaces, as in "R
                // a/b", still give the topic "a/b".
                String topic = acl.substring(delimIndex).trim();
                if (topic.trim().isEmpty()) {
                    validationContext.error(fieldName, formInvalidAclErrorMessage(acl, "The topic can not be empty"));
                    return;
                }
                if (!TopicUtils.isSubscriptionTopicValid(topic)) {
                    validationContext.error(fieldName, formInvalidTopicErrorMessage(acl, topic));
                    return;
                }
            } 
        } catch (Exception e) {
            validationContext.error(fieldName, e.getMessage());
        } 
    }

    private String formInvalidAclErrorMessage(String acl, String specifics) {
        StringBuilder sb = new StringBuilder();
        sb.append("Invalid ACL ").append(acl)
                .append(".  It must be of the form 'RW|R|W topic'.  For example, 'RW a/b/c'. ");
        if (specifics != null)
            sb.append(specifics); 
        return sb.toString();
    }

    private String formInvalidTopicErrorMessage(String acl, String topic) {
        StringBuilder sb = new StringBuilder();
        sb.append("Invalid ACL ").append(acl).append(". '").append(topic)
                .append("' is not a valid subscription topic.");
        return sb.toString();
    }
}
