/*
 * Checks the aliased map, which stores tag values under both a string key and a Sparkplug alias
 * and keeps the two in step on put, put by alias and removal. Aliases come from the generator
 * passed in; when the generator is null, an alias must be given with every put. The map also
 * tracks staleable tags by their full path, prefix plus key, together with their current raw
 * value.
 */
package com.valsaria.mqtt.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.junit.jupiter.api.Test;

import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.valsaria.common.sparkplug.model.Alias;

class AliasedMapTest {

	/**
	 * A subclass with Long aliases that only passes the generator on.
	 */
	private static class Map1 extends AliasedMap<Long> {
		Map1(RandomAliasGenerator<Long> generator) {
			super(generator);
		}
	}

	/**
	 * A tag value under the prefix G/E/ with a replaceable qualified value; staleable decides
	 * whether the map's stale tracking includes it.
	 */
	private static TagValue tag(Object value, boolean staleable) {
		return new TagValue() {
			private QualifiedValue qv = new BasicQualifiedValue(value);
			public TagTreeFormat getTagTreeFormat() { return null; }
			public SparkplugDescriptor getSparkplugDescriptor() { return null; }
			public String getTagPathPrefix() { return "G/E/"; }
			public DataType getDataType() { return DataType.Int4; }
			public QualifiedValue getQualifiedValue() { return qv; }
			public void updateValue(QualifiedValue value) { qv = value; }
			public void clearValue() { qv = null; }
			public boolean isStaleable() { return staleable; }
		};
	}

	@Test
	void keysAndAliasesStayInStep() throws Exception {
		AtomicLong next = new AtomicLong(100);
		// Aliases are handed out in sequence from 100, so Temp gets 100 and Mode gets 101.
		Map1 map = new Map1(() -> new Alias<>(next.getAndIncrement()));

		map.put("Temp", tag(1, true));
		map.put("Mode", tag(2, false));
		Alias<Long> temp = map.getAliases().get("Temp");
		assertNotEquals(temp, map.getAliases().get("Mode"));
		// Mode is not staleable, so only Temp appears, keyed by prefix plus name, with its raw
		// value 1.
		assertEquals(Map.of("G/E/Temp", 1), map.getTagsToStaleMap(), "only staleable tags are tracked");

		TagValue updated = tag(3, true);
		// Putting a known key replaces the value but keeps alias 100 instead of drawing 102.
		map.put("Temp", updated);
		assertEquals(temp, map.getAliases().get("Temp"), "a known key keeps its alias");
		assertSame(updated, map.get(temp));

		TagValue byAlias = tag(4, true);
		map.putByAlias(temp, byAlias);
		assertSame(byAlias, map.get("Temp"));
		assertEquals(4, map.getTagsToStaleMap().get("G/E/Temp"));
		// Alias 999 was never assigned, so putting by it throws instead of adding an entry.
		assertThrows(Exception.class, () -> map.putByAlias(new Alias<>(999L), tag(5, true)));

		// Removing by alias returns the stored value and also drops Temp from the stale map.
		assertSame(byAlias, map.remove(temp));
		assertFalse(map.contains("Temp"), "removal by alias also drops the key");
		assertTrue(map.getTagsToStaleMap().isEmpty());
		map.remove("Mode");
		assertTrue(map.isEmpty());
	}

	@Test
	void withoutGeneratorAnAliasMustBeGiven() throws Exception {
		Map1 map = new Map1(null);
		// With no generator and no explicit alias, a put by key alone throws, and a null key is
		// refused as well.
		assertThrows(Exception.class, () -> map.put("Temp", tag(1, false)));
		assertThrows(Exception.class, () -> map.put(null, new Alias<>(1L), tag(1, false)));

		map.put("Temp", new Alias<>(7L), tag(1, false));
		// A new Alias holding the same value 7 finds the entry, so lookups go by the alias value.
		assertEquals(1, map.get(new Alias<>(7L)).getQualifiedValue().getValue());
		assertNull(map.get("Other"));
	}
}
