/*
 * Checks TagUtils path handling by example: it parses a comma-separated list of tag paths against
 * a default provider, resolves bound, relative and current-folder tokens, and compares or trims
 * path prefixes.
 */
package com.valsaria.mqtt.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.inductiveautomation.ignition.common.tags.model.TagPath;

class TagUtilsTest {

	/**
	 * Turns each parsed TagPath into its full string, with the provider in brackets, so the
	 * assertions can compare plain strings.
	 */
	private static List<String> paths(String provider, String list) throws Exception {
		return TagUtils.getTagPaths(provider, list).stream().map(TagPath::toStringFull).collect(Collectors.toList());
	}

	@Test
	void agentTagPathListsResolveAgainstTheDefaultProvider() throws Exception {
		assertEquals(List.of("[default]"), paths("default", "  "), "blank means the whole provider");
		// The second Edge Nodes/A is dropped, the spaces around [other]B are removed and entries
		// keep their first-seen order; entries without brackets get [default].
		assertEquals(List.of("[default]Edge Nodes/A", "[other]B", "[default]C/D"),
				paths("default", "Edge Nodes/A, [other]B ,C/D,Edge Nodes/A"));
		assertEquals("other", TagUtils.getTagProviderName(TagUtils.getTagPaths("default", "[other]B").get(0)));
	}

	@Test
	void boundTagPathTokensResolve() {
		// [~] takes the given provider and the .. step removes Motor, so Line/Pump/Motor/../Speed
		// becomes [default]Line/Pump/Speed.
		assertEquals("[default]Line/Pump/Speed", TagUtils.resolveBoundTagPathTokens("[~]Line/Pump/Motor/../Speed", "default"));
		assertEquals("[p]a/d", TagUtils.resolveRelativeTagPathTokens("[p]a/b/c/../../d"));
		assertEquals("Folder/Tag", TagUtils.resolveCurrentWorkingDirToken("[.]Folder/Tag"));
		// A null provider gives null rather than a path.
		assertNull(TagUtils.resolveBoundTagPathTokens("[~]A", null));
	}

	@Test
	void pathPrefixesAreComparedAndTrimmed() {
		// The prefix match ignores case in both the provider and the folder names.
		assertTrue(TagUtils.tagPathStartsWith("[default]Edge Nodes/G/E", "[Default]edge nodes"));
		assertEquals("A/B", TagUtils.trimRelativePath("A/B/C", "C"));
		assertEquals("A/B", TagUtils.trimTagProvider("[default]A/B"));
		assertEquals("A/B", TagUtils.trimTagProvider("A/B"));
	}
}
