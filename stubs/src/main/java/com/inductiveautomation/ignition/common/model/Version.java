// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.model;

/**
 * A dotted version number.
 */
public class Version {

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /** Parses "major.minor.revision" (any number of dotted numbers). */
    public static Version parse(String text) {
        String[] tokens = text.trim().split("[.\\-]");
        int[] parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            parts[i] = tokens[i].matches("\\d+") ? Integer.parseInt(tokens[i]) : 0;
        }
        return new Version(parts);
    }

    /** Whether this version is newer than the other one; a null version is never older. */
    public boolean isFutureVersion(Version other) {
        if (other == null) {
            return false;
        }
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int part : parts) {
            sb.append(sb.length() > 0 ? "." : "").append(part);
        }
        return sb.toString();
    }
}
