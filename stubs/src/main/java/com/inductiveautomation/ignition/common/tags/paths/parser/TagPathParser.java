// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.paths.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.inductiveautomation.ignition.common.sqltags.model.TagProp;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.BasicTagPath;

/**
 * Parses tag path strings.
 */
public class TagPathParser {

    /** Parses "[provider]a/b/c" (the provider part is optional). */
    public static TagPath parse(String path) throws IOException {
        if (path == null) {
            throw new IOException("Null tag path");
        }
        String source = "";
        String rest = path.trim();
        if (rest.startsWith("[")) {
            int end = rest.indexOf(']');
            if (end < 0) {
                throw new IOException("Invalid tag path: " + path);
            }
            source = rest.substring(1, end);
            rest = rest.substring(end + 1);
        }
        return parse(source, rest);
    }

    /**
     * Parses a path without provider under the given provider; a last part "Tag.Property" that
     * names a tag property points at that property of the tag. An empty part between two slashes
     * is kept (no tag is named by it); leading and trailing slashes are not parts.
     */
    public static TagPath parse(String source, String path) throws IOException {
        if (path == null) {
            throw new IOException("Null tag path");
        }
        List<String> parts = new ArrayList<>();
        String trimmed = path.replaceAll("^/+|/+$", "");
        if (!trimmed.isEmpty()) {
            parts.addAll(Arrays.asList(trimmed.split("/")));
        }
        String last = parts.isEmpty() ? "" : parts.get(parts.size() - 1);
        for (TagProp property : TagProp.values()) {
            if (last.toLowerCase().endsWith("." + property.getName().toLowerCase()) && last.length() > property.getName().length() + 1) {
                parts.set(parts.size() - 1, last.substring(0, last.length() - property.getName().length() - 1));
                return new BasicTagPath(source, parts, property);
            }
        }
        return new BasicTagPath(source, parts);
    }

    /** As parse, but gives null for an invalid path. */
    public static TagPath parseSafe(String path) {
        try {
            return parse(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** As parse, but gives null for an invalid path. */
    public static TagPath parseSafe(String source, String path) {
        try {
            return parse(source, path);
        } catch (IOException e) {
            return null;
        }
    }
}
