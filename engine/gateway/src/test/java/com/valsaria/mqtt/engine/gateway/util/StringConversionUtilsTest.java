/*
 * Checks the conversion helper in two ways: a name is passed through an ordered map of source and
 * replacement records, each literal or a pattern, and with storing on, the cache then maps the
 * converted name and the original both ways. Records are keyed by order index in a TreeMap, whose
 * ascending keys give the order in which they run.
 */
package com.valsaria.mqtt.engine.gateway.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valsaria.mqtt.common.util.StringConversionCache;
import com.valsaria.mqtt.engine.gateway.record.DefaultNamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.junit.jupiter.api.Test;

/**
 * Metric names and topics are converted by the namespace's conversion records, in order, and the
 * converted name can be mapped back to the original one for commands.
 */
class StringConversionUtilsTest {

	/**
	 * Builds one conversion record. With regex true the source is a pattern and the replacement
	 * may use $n groups; with false both are plain text.
	 */
	static NamespaceConvertRecord conversion(String source, String replacement, boolean regex) {
		DefaultNamespaceConvertRecord record = new DefaultNamespaceConvertRecord();
		record.setSource(source);
		record.setReplacement(replacement);
		record.setRegex(regex);
		return record;
	}

	@Test
	void conversionsApplyInOrderEachOnTheLastResult() {
		Map<Integer, NamespaceConvertRecord> conversions = new TreeMap<>();
		// Taken as text, the dot replaces only dots; as a pattern it would turn every character
		// into an underscore.
		conversions.put(1, conversion(".", "_", false));
		conversions.put(2, conversion("_(\\d+)", "[$1]", true));
		// Literal again, so the brackets made by step 2 are matched as text and not as a character
		// class.
		conversions.put(3, conversion("[1]", "-one", false));

		// Trace: step 1 gives a_b_2/c_1, step 2 turns _2 and _1 into [2] and [1] giving
		// a_b[2]/c[1], and step 3 replaces [1] with -one.
		assertEquals("a_b[2]/c-one", StringConversionUtils.convert("a.b.2/c.1", conversions, false, null));
		// A null record map returns the name unchanged, and a null name returns null.
		assertEquals("a.b", StringConversionUtils.convert("a.b", null, false, null));
		assertNull(StringConversionUtils.convert(null, conversions, false, null));
	}

	@Test
	void storedConversionsMapTheConvertedNameBackToTheOriginal() {
		EdgeNodeDescriptor node = new EdgeNodeDescriptor("ConvGroup", "ConvNode");
		Map<Integer, NamespaceConvertRecord> conversions = new TreeMap<>();
		conversions.put(1, conversion(" ", "_", false));

		// True as the third argument stores the pair under the given node, which the lookups below
		// then read.
		assertEquals("Motor_Speed", StringConversionUtils.convert("Motor Speed", conversions, true, node));

		// getInstance returns the shared cache the convert call filled; both lookups are keyed by
		// the same node descriptor.
		StringConversionCache cache = StringConversionCache.getInstance();
		assertEquals("Motor Speed", cache.getOriginalMetricName(node, "Motor_Speed"));
		assertEquals("Motor_Speed", cache.getConvertedMetricName(node, "Motor Speed"));
	}
}
