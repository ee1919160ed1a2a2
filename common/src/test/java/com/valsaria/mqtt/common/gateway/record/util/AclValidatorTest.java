/*
 * Feeds comma-separated ACL strings to the ACL validator through a Wicket Validatable and checks
 * the error messages it records. Each entry needs an upper-case RW, R or W, then a space, then a
 * valid subscription topic.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.wicket.validation.Validatable;
import org.junit.jupiter.api.Test;

class AclValidatorTest {

	private static List<String> errors(String acls) {
		Validatable<String> validatable = new Validatable<>(acls);
		new AclValidator().validate(validatable);
		return validatable.getErrors().stream().map(e -> (String) e.getErrorMessage(null)).collect(Collectors.toList());
	}

	@Test
	void userAclsNeedAPrivilegeAndASubscriptionTopic() {
		// Whitespace after a comma is allowed, and a W entry with a plain topic is accepted.
		assertTrue(errors("RW spBv1.0/#, R a/+/c,W state").isEmpty());
		assertTrue(errors("RWa/b").get(0).endsWith("There must be a space between RW|R|W and the topic"));
		assertTrue(errors("rw a/b").get(0).endsWith("RW|R|W must preceed the topic"));
		assertTrue(errors("R a/b, X c").get(0).startsWith("Invalid ACL X c."));
		assertEquals(List.of("Invalid ACL R a/#/b. 'a/#/b' is not a valid subscription topic."), errors("R a/#/b"));
		assertEquals(1, errors("x, y").size(), "only the first bad entry is reported");
		// An empty string is refused with a single error.
		assertEquals(1, errors("").size());
	}
}
