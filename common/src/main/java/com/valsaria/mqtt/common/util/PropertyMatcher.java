/*
 * Turns a semicolon-separated list of property names into one regular expression that decides
 * whether a tag property name matches. Plain names must match exactly, names ending in * match by
 * prefix, and a lone * entry makes everything match. fromString fills the name sets and then calls
 * initMatch once to build the expression. parse turns parse errors into null, and parseOrDefault
 * replaces that null with the matcher built from DEFAULT_FILTERED_PROPERTIES.
 */
package com.valsaria.mqtt.common.util;

import com.valsaria.common.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyMatcher {
    private static Logger logger = LoggerFactory.getLogger(PropertyMatcher.class.getName());

    public final static String DEFAULT_FILTERED_PROPERTIES = "accessRights;clampMode;deadband;deadbandMode;formatString;historicalDeadband;historicalDeadbandMode;"
            + "historicalDeadbandStyle;historyEnabled;historyMaxAge;historyMaxAgeUnits;historyProvider;historySampleRate;historySampleRateUnits;"
            + "historyTagGroup;historyTimeDeadband;historyTimeDeadbandUnits;opcItemPath;opcServer;permissionModel;rawHigh;rawLow;sampleMode;"
            + "scaleFactor;scaleMode;scaledHigh;scaledLow;tagGroup;valueSource;expression;expressionType;ConfiguredTagPath;"
            + "eventScripts;readPermissions;writePermissions;eventScripts;parentEnabled;sourceTagPath";

    /**
     * Built during class loading; the logger is already set above, and PROP_DELIMITTER and
     * PROP_WILDCARD, though declared below, are compile-time constants, so parsing can use them
     * here.
     */
    public static final PropertyMatcher DEFAULT_PROPERTY_MATCHER = PropertyMatcher.parse(DEFAULT_FILTERED_PROPERTIES);

    public static final String PROP_DELIMITTER = ";";
    public static final String PROP_WILDCARD = "*";
    public static final String MATCH_ALL = ".*";

    /**
     * Exact names collected by fromString, read only when initMatch builds the expression.
     */
    private Set<String> properties;
    /**
     * Prefixes with the trailing * already removed.
     */
    private Set<String> wildcardProperties;
    /**
     * Null means that match returns false for every name.
     */
    private String expression;

    private PropertyMatcher() {
        properties = new HashSet<>();
        wildcardProperties = new HashSet<>();
        expression = null;
    }

    /**
     * Uses String.matches, so the whole name must match: the expression (tagGroup) rejects
     * tagGroupX, while the prefix entry history* gives (history).* and accepts historyEnabled. A
     * null property throws NullPointerException when an expression is set.
     */
    public boolean match(String property) {
        boolean matches = expression != null ? property.matches(expression) : false;
        logger.debug("Property {} matches = {}, with expression {}", property, matches, expression);
        return matches;
    }

    public String getMatchExpression() {
        return expression;
    }

    private void addProperty(String property) {
        properties.add(property);
    }

    private void addWildcardProperty(String property) {
        wildcardProperties.add(property);
    }

    private void initMatch() {
        // For example, entries a;b;c* give (a|b)|(c).*. Names go into the pattern as written, so
        // regex characters in them keep their regex meaning.
        expression = properties.isEmpty() ? null : StringUtils.join("(", String.join("|", properties), ")");
        if (!wildcardProperties.isEmpty()) {
            final String wildcardExpression = StringUtils.join("(", String.join("|", wildcardProperties), ").*");
            expression = (expression == null) ? wildcardExpression : StringUtils.join(expression, "|", wildcardExpression);
        }
    }

    private void initMatchAll() {
        expression = MATCH_ALL;
    }

    /**
     * Null, empty or blank input yields a matcher with no expression. Entries are trimmed and
     * blank ones skipped; a * entry returns a match-all matcher at once and ignores the rest, and
     * a * anywhere but at the end, as in hist*ory, throws.
     */
    protected static PropertyMatcher fromString(String propertyFilterString) throws Exception {
        if (propertyFilterString == null || propertyFilterString.isEmpty() || propertyFilterString.isBlank()) {
            return new PropertyMatcher();
        }

        PropertyMatcher filter = new PropertyMatcher();
        final String[] splitProps = propertyFilterString.split(PROP_DELIMITTER);
        for (final String splitProp : splitProps) {
            final String prop = splitProp.trim();
            if (prop.equals(PROP_WILDCARD)) {
                filter.initMatchAll();
                return filter;
            }
            if (prop.isEmpty() || prop.isBlank()) {
                logger.debug("Ignoring property [{}]", splitProp);
            } else if (prop.contains(PROP_WILDCARD)) {
                // A wildcard is only allowed as the last character
                if (prop.indexOf(PROP_WILDCARD) != prop.length() - 1) {
                    throw new Exception(StringUtils.join("Invalid property matcher ", prop));
                }
                // history* is stored as history.
                filter.addWildcardProperty(prop.substring(0, prop.length() - 1));
            } else {
                filter.addProperty(prop);
            }
        }
        filter.initMatch();
        return filter;
    }

    /**
     * Logs the error and returns null; parseOrDefault is the public way to get a non-null matcher.
     */
    private static PropertyMatcher parse(String propertyFilterString) {
        try {
            return fromString(propertyFilterString);
        } catch (Exception e) {
            logger.error("Error parsing property filter string", e);
            return null;
        }
    }

    /**
     * An invalid string such as a*b falls back to the default matcher, while an empty string
     * yields a matcher with no expression, not the default.
     */
    public static PropertyMatcher parseOrDefault(String propertyFilterString) {
        PropertyMatcher matcher = parse(propertyFilterString);
        return (matcher == null) ? DEFAULT_PROPERTY_MATCHER : matcher;
    }
}
