/*
 * Tests the resource field validators one at a time through a small harness, then the multi-field
 * validator that runs rule sets for several named fields. The harness gives each validator a
 * ValidationContext that wraps a builder and a value, validates it under the field name "field",
 * and collects the field messages the validator added. It also checks that the context's valid
 * flag agrees with whether any message was written. The cases cover Sparkplug ID tokens, tag
 * paths, numeric limits, MQTT server URIs and subscription topics.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.inductiveautomation.ignition.gateway.config.ValidationErrors;

class ResourceValidatorsTest {

	/**
	 * Returns every message added for any field, flattened in order. The assertion ties
	 * context.isValid() to an empty list, so a validator that reports an error must also leave the
	 * context invalid.
	 */
	private static <T> List<String> errors(IResourceFieldValidator<T> validator, T value) {
		ValidationErrors.Builder builder = new ValidationErrors.Builder();
		ValidationContext<T> context = new ValidationContext<>(builder, value);
		validator.validate(context, "field");
		List<String> messages = builder.build().fieldMessages().stream().flatMap(f -> f.messages().stream())
				.collect(Collectors.toList());
		assertEquals(messages.isEmpty(), context.isValid());
		return messages;
	}

	private static <T> boolean valid(IResourceFieldValidator<T> validator, T value) {
		return errors(validator, value).isEmpty();
	}

	@Test
	void multiFieldValidatorReportsEachFailingField() {
		MultiFieldValidator<String> validator = new MultiFieldValidator<>();
		// A value of spaces only fails notBlank, so name is reported.
		validator.addValidationRules("name", "  ", new ValidationRules<String>().notBlank());
		// Group 1 passes because a space is allowed in topic tokens, and the null validator added
		// after it is expected to cause no error.
		validator.addValidationRules("groupId", "Group 1", new ValidationRules<String>().notEmpty()
				.withValidator(new TopicTokenValidator()).withValidator(null));
		// Edge/1 breaks both token validators, so edgeNodeId gets two messages.
		validator.addValidationRules("edgeNodeId", "Edge/1", new ValidationRules<String>()
				.withValidator(new TopicTokenValidator()).withValidator(new TagPathTokenValidator(false)));
		validator.addValidationRules("deviceId", null, new ValidationRules<String>().notNull());

		ValidationErrors.Builder builder = new ValidationErrors.Builder();
		validator.applyRules(builder);
		ValidationErrors errors = builder.build();
		// Fields are reported in the order their rules were added, and groupId, which passed, has
		// no entry.
		assertEquals(List.of("name", "edgeNodeId", "deviceId"),
				errors.fieldMessages().stream().map(ValidationErrors.FieldValidationErrors::fieldName).collect(Collectors.toList()));
		assertEquals(2, errors.fieldMessages().get(1).messages().size(), "both validators of edgeNodeId ran");
	}

	@Test
	void sparkplugIdTokensAllowOnlyTheirCharacterSets() {
		// In the cases here, a false flag rejects null and empty values, while a true flag lets
		// them pass.
		TopicTokenValidator topicToken = new TopicTokenValidator(false);
		assertTrue(valid(topicToken, "Edge Node-1_a.b$%@!^*"));
		assertTrue(valid(topicToken, "a(b)c"));
		assertFalse(valid(topicToken, "(ab"), "may not start with a parenthesis");
		assertFalse(valid(topicToken, "ab)"), "may not end with a parenthesis");
		assertFalse(valid(topicToken, "a/b"));
		assertFalse(valid(topicToken, "a+b"));
		assertFalse(valid(topicToken, ""));
		assertTrue(valid(new TopicTokenValidator(true), null));

		TagPathTokenValidator tagToken = new TagPathTokenValidator(false);
		assertTrue(valid(tagToken, "Edge 1-a_(b)c"));
		// The dot is allowed in a topic token but refused in a tag path token.
		assertFalse(valid(tagToken, "a.b"), "tag path tokens allow fewer characters than topic tokens");
		assertFalse(valid(tagToken, null));
		assertTrue(valid(new TagPathTokenValidator(true), ""));
	}

	@Test
	void tagPathsFollowTheProviderEmptyAndListRules() {
		// The third flag turns on comma-separated lists. The lenient validator, with all three
		// flags set, accepts both null and provider-prefixed paths.
		TagPathValidator strict = new TagPathValidator(false, false, false);
		assertTrue(valid(strict, "Folder/Tag"));
		assertEquals(List.of("The 'Tag Path' can not be empty"), errors(strict, ""));
		assertEquals(List.of("The 'Tag Path' can not include a Tag Provider"), errors(strict, "[default]Folder"));
		assertEquals(List.of("The 'Tag Path' should not contain trailing file separator"), errors(strict, "Folder/"));
		assertEquals(List.of("The 'Tag Path' is not valid"), errors(strict, null));

		TagPathValidator noProviderList = new TagPathValidator(false, false, true);
		// The strict validator accepts the whole string as one path. The list-aware validator
		// splits it at the comma and rejects [default]B, which carries a provider.
		assertTrue(valid(strict, "A,[default]B"), "without list support the comma stays in one path");
		assertFalse(valid(noProviderList, "A,[default]B"), "each listed path is checked on its own");

		TagPathValidator lenient = new TagPathValidator(true, true, true);
		assertTrue(valid(lenient, null));
		assertTrue(valid(lenient, "[default]A,[default]B"));
	}

	@Test
	void numericLimitsAndServerUris() {
		// The boolean lets zero through as an off value; any other number below the minimum of 10
		// gets the given message.
		GreaterEqualIntValidator echoTimeout = new GreaterEqualIntValidator(10, true, "min 10 or off");
		assertTrue(valid(echoTimeout, 10));
		assertTrue(valid(echoTimeout, 0), "zero switches the feature off");
		assertEquals(List.of("min 10 or off"), errors(echoTimeout, 5));
		assertFalse(valid(echoTimeout, null));
		assertFalse(valid(new GreaterEqualIntValidator(10, false, "min 10"), 0));

		// The long variant has no off switch, so it rejects both null and anything below 1000.
		GreaterEqualLongValidator window = new GreaterEqualLongValidator(1000L, "min 1000");
		assertTrue(valid(window, 1000L));
		assertFalse(valid(window, 999L));
		assertFalse(valid(window, null));

		IntRangeValidator range = new IntRangeValidator(1, 100, "1..100");
		assertTrue(valid(range, 1) && valid(range, 100));
		// Both limits are inclusive: 1 and 100 pass, while 0 and 101 fail.
		assertFalse(valid(range, 0) || valid(range, 101));

		MqttServerUriValidator uri = new MqttServerUriValidator();
		assertTrue(valid(uri, "tcp://localhost:1883"));
		assertTrue(valid(uri, "ssl://localhost:8883"));
		assertTrue(valid(uri, ""), "a blank URL is left to the required-field rules");
		// Among the cases here, only the tcp and ssl schemes are accepted, and http is refused.
		assertFalse(valid(uri, "http://localhost:1883"));
	}

	@Test
	void subscriptionTopicFields() {
		TopicSubscriptionValidator required = new TopicSubscriptionValidator(false);
		assertTrue(valid(required, "spBv1.0/#"));
		assertFalse(valid(required, "a/#/b"));
		// With the flag false, a value of only whitespace is refused like an empty one.
		assertFalse(valid(required, "   "));
		assertTrue(valid(new TopicSubscriptionValidator(true), null));

		// Each comma-separated entry must be a valid subscription topic, so one bad entry fails
		// the whole list, and an empty string fails when the flag is false.
		CommaSeparatedTopicSubValidator list = new CommaSeparatedTopicSubValidator(false);
		assertTrue(valid(list, "a/+/c,spBv1.0/#"));
		assertFalse(valid(list, "a/b,a/#/b"));
		assertFalse(valid(list, ""));
	}
}
