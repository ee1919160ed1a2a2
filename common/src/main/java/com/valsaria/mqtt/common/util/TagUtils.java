/*
 * Static helpers that read, create, filter and write Ignition gateway tag configurations and tag
 * values. The reading methods look up a TagProvider by name from the GatewayContext's tag manager,
 * call its asynchronous API under the system security context and block on the returned future;
 * many of them log a failure and return null or an empty list rather than throw. Tag paths pass
 * between string form, where the provider is a bracketed prefix such as "[default]", and parsed
 * TagPath objects; getTagProviderName, trimTagProvider and the token resolvers near the end
 * convert between the two. Property pruning combines two shared property sets with a
 * caller-supplied PropertyMatcher, and SPLIT_TAG_CACHE is a map shared by every caller of
 * getSplitPath.
 */
package com.valsaria.mqtt.common.util;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.agent.EventTagPath;
import com.valsaria.mqtt.common.model.BirthValueMap;
import com.valsaria.mqtt.common.model.tag.ValsaRiaTagProps;
import com.google.common.collect.Sets;
import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.TypeUtilities;
import com.inductiveautomation.ignition.common.browsing.BrowseFilter;
import com.inductiveautomation.ignition.common.browsing.Results;
import com.inductiveautomation.ignition.common.config.BasicProperty;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.config.PropertyValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.AccessRightsType;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataTypeClass;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.CollisionPolicy;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfigurationModel;
import com.inductiveautomation.ignition.common.tags.config.properties.EncodingProps;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.OpcTagTypeProperties;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.paths.BasicTagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;
import com.inductiveautomation.ignition.gateway.tags.model.GatewayTagManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Has only static members; callers use it without creating an instance, and what it shares between
 * calls lives in its static fields.
 */
public class TagUtils {

    private static Logger logger = LoggerFactory.getLogger(TagUtils.class.getName());

    /**
     * Compile-time switch for the timing logs in the configuration readers; while it is false
     * those blocks never run, and setting it to true logs each call's duration in milliseconds at
     * info level.
     */
    private static final boolean TRACK_TIMING = false;

    // Cache of tag paths split on '/'
    private static final Map<String, String[]> SPLIT_TAG_CACHE = new HashMap<String, String[]>();

    /**
     * A String-typed property keyed "typeId", built here as its own BasicProperty rather than
     * taken from WellKnownTagProps.
     */
    public static final BasicProperty<String> PROP_TYPE_ID = new BasicProperty<>("typeId", String.class);

    /**
     * A String-typed property keyed "historyTagGroup", exposed for callers that read or set that
     * key on a tag configuration.
     */
    public static final BasicProperty<String> HistoryTagGroup = new BasicProperty<String>("historyTagGroup", String.class);

    //Tag Path Resolution Constants
    public static final String PROVIDER_TOKEN = "[~]";
    /**
     * Literal markers looked for with contains() by resolveTagProviderToken and
     * resolveCurrentWorkingDirToken; each of those methods then replaces the marker using its own
     * escaped regex form, since both strings contain regex metacharacters.
     */
    public static final String CURRENT_WORKING_DIR_TOKEN = "[.]";

    /**
     * Gets a managed tag provider by reflection so that whichever getOrCreateManagedProvider
     * overload the runtime tag manager class exposes is used. getMethod finds only public methods,
     * including inherited ones; the two-argument form is tried first and the one-argument form
     * only when that lookup throws NoSuchMethodException. If neither exists, the second
     * NoSuchMethodException propagates, and an exception thrown inside the target method arrives
     * wrapped in InvocationTargetException.
     */
    public static ManagedTagProvider getOrCreateManagedTagProvider(GatewayTagManager tagManager, ManagedTagProviderConfiguration config) throws Exception {
        ManagedTagProvider managedTagProvider = null;
        try {
            // Throws a NoSuchMethodException if not found
            Method meth = tagManager.getClass().getMethod("getOrCreateManagedProvider",
                    new Class[] { ManagedTagProviderConfiguration.class, boolean.class });
            // The second argument is passed as the boxed value true; the cast assumes the method
            // returns a ManagedTagProvider, otherwise a ClassCastException is thrown.
            managedTagProvider = (ManagedTagProvider) meth.invoke(tagManager, new Object[] { config, true });
        } catch (NoSuchMethodException ex) {
            // getOrCreateManagedProvider(config, true) does not exist. Fall back to getOrCreateManagedProvider(config).
            Method meth = tagManager.getClass().getMethod("getOrCreateManagedProvider",
                    new Class[] { ManagedTagProviderConfiguration.class });
            // Fallback path; any failure here is not caught and leaves the method through its
            // throws clause.
            managedTagProvider = (ManagedTagProvider) meth.invoke(tagManager,
                    new Object[] { config });
        }
        return managedTagProvider;
    }

    /**
     * Eight properties that isManuallyHandledProp reports as handled by hand;
     * removeNonCriticalProps keeps seven of these same names (all except EncodingProps.Tags), so
     * both lists have to be changed together. The set is a mutable static field shared by every
     * caller.
     */
    protected static Set<Property<?>> manuallyHandledProps = Sets.newHashSet(
            WellKnownTagProps.Name,
            WellKnownTagProps.Path,
            WellKnownTagProps.DataType,
            WellKnownTagProps.Value,
            EncodingProps.Tags,
            WellKnownTagProps.TypeId,
            WellKnownTagProps.Quality,
            WellKnownTagProps.TagType
    );

    /**
     * Four properties treated as unnecessary: removeUnnecessaryProps strips exactly these from a
     * configuration or model, and isIgnoredProp tests membership against this set.
     */
    protected static Set<Property<?>> ignoredProps = Sets.newHashSet(
            WellKnownTagProps.Alarms,
            WellKnownTagProps.AlarmEvalEnabled,
            WellKnownTagProps.DefaultValue,
            WellKnownTagProps.PRG_CFG
    );

    /**
     * Membership is decided by the set's equals and hashCode for Property objects, so a property
     * built elsewhere with the same name counts only if Property equality says so.
     */
    public static boolean isManuallyHandledProp(Property<?> prop) {
        return manuallyHandledProps.contains(prop);
    }

    /**
     * Same membership rule as isManuallyHandledProp, applied to ignoredProps.
     */
    public static boolean isIgnoredProp(Property<?> prop) {
        return ignoredProps.contains(prop);
    }

    /**
     * Strips a configuration in two passes, first its ordinary properties and then its bound
     * properties, and returns the same object it was given so the call can be chained.
     */
    public static TagConfiguration removeAllProps(TagConfiguration tagConfig) {
        for (Property<?> p : tagConfig.getProperties()) {
            tagConfig.remove(p);
        }
        for (Property<?> p : tagConfig.getBoundProperties()) {
            tagConfig.remove(p);
        }

        return tagConfig;
    }

    /**
     * Removes every property whose name the matcher matches, so the matcher works as an exclusion
     * filter, and returns the same object it was given. The UDT definitions folder named "_types_"
     * is returned untouched, and a null matcher or a configuration with no properties leaves the
     * configuration as it was.
     */
    public static TagConfiguration removeFilteredProps(TagConfiguration tagConfig, PropertyMatcher matcher) {
        logger.debug("TagConfig = {}, PropertyMatcher = {}", tagConfig, matcher);

        // Ignore UDT data types folder
        if ("_types_".equals(tagConfig.getName())) {
            logger.debug("Ignoring _types_ (UDT Data Types) folder");
            return tagConfig;
        }

        // A null matcher means nothing is filtered out.
        if (matcher != null) {
            if (tagConfig != null && !tagConfig.getProperties().isEmpty()) {
                Iterator<PropertyValue> iter = tagConfig.iterator();
                while (iter.hasNext()) {
                    PropertyValue pv = iter.next();
                    // Matching is by property name only, so the value of the property plays no
                    // part in whether it is removed.
                    if (matcher.match(pv.getProperty().getName())) {
                        tagConfig.remove(pv.getProperty());
                    }
                }
            }
        }

        return tagConfig;
    }

    /**
     * Removes each of the four ignoredProps that is present; a configuration holding none of them
     * comes back unchanged.
     */
    public static TagConfiguration removeUnnecessaryProps(TagConfiguration tagConfig) {
        for (Property<?> p : ignoredProps) {
            if (tagConfig.contains(p)) {
                tagConfig.remove(p);
            }
        }

        return tagConfig;
    }

    /**
     * Model form of the same pruning, delegating to removeProps with the ignoredProps set.
     */
    public static TagConfigurationModel removeUnnecessaryProps(TagConfigurationModel tagConfig) {
        return removeProps(tagConfig, ignoredProps);
    }

    /**
     * Add the configured tag path property unless the PropertyMatcher filters it out.
     */
    public static TagConfiguration addCustomProps(TagConfiguration tagConfig, PropertyMatcher matcher) {
        // A null matcher or null configuration adds nothing, so the property is set only when a
        // matcher is supplied and does not exclude ConfiguredTagPath by name.
        if (matcher != null) {
            if (tagConfig != null) {
                if (!matcher.match(ValsaRiaTagProps.ConfiguredTagPath.getName())) {
                    // The stored value is the full string form of the configuration's own path,
                    // for example "[default]Area/Tag" for a tag at that path.
                    tagConfig.set(ValsaRiaTagProps.ConfiguredTagPath, tagConfig.getPath().toStringFull());
                }
            }
        }

        return tagConfig;
    }

    /**
     * Reads the provider name out of the full path string. For "[default]Area/Tag" the brackets
     * sit at indexes 0 and 8, so the result is "default"; a path with no bracket pair, or with ']'
     * before '[', yields the empty string rather than null.
     */
    public static String getTagProviderName(TagPath tagPath) {
        // Parse tag provider
        final String path = tagPath.toStringFull();
        int openBracketIndex = path.indexOf('[');
        int closeBracketIndex = path.indexOf(']');
        String tagProviderName;

        // Only the first '[' and the first ']' are used, so just the leading bracket pair of the
        // full path is looked at.
        if (openBracketIndex >= 0 && (closeBracketIndex > openBracketIndex)) {
            tagProviderName = path.substring(openBracketIndex + 1, closeBracketIndex);
        } else {
            tagProviderName = "";
        }
        logger.trace("For tagPath {} - returning tagProviderName: {}", tagPath, tagProviderName);
        return tagProviderName;
    }

    /**
     * Drops everything up to and including the first ']': "[default]Area/Tag" becomes "Area/Tag".
     * Without a ']' indexOf returns -1, substring(0) is taken and the string comes back unchanged.
     */
    public static String trimTagProvider(String fullTagPath) {
        int closeBracketIndex = fullTagPath.indexOf(']');
        return fullTagPath.substring(closeBracketIndex + 1);
    }

    /**
     * A null path yields a path naming only the provider, which refers to the provider root;
     * otherwise the string is parsed with parseSafe under the given provider.
     */
    public static TagPath getTagPath(String provider, String path) {
        if (path == null) {
            return new BasicTagPath(provider);
        }

        return TagPathParser.parseSafe(provider, path);
    }

    /**
     * Joins root and path with a single "/"; for root "Plant" and path "Line1/Speed" the parsed
     * path is "Plant/Line1/Speed". A null root falls back to the two-argument form, so path alone
     * is used.
     */
    public static TagPath getTagPath(String provider, String rootPath, String path) {
        if (rootPath == null) {
            return getTagPath(provider, path);
        }

        return TagPathParser.parseSafe(provider, StringUtils.join(new String[] {rootPath, "/", path}));
    }

    /**
     * Removes every property except the seven by which a tag is identified and valued: Path, Name,
     * Value, DataType, TagType, Quality and TypeId. It returns the same configuration object it
     * was given.
     */
    public static TagConfiguration removeNonCriticalProps(TagConfiguration tagConfig) {
        // The property set is copied into an array first so that removing properties inside the
        // loop does not change the collection being iterated.
        Property<?>[] props = tagConfig.getProperties().toArray(new Property<?>[tagConfig.getProperties().size()]);

        for (Property<?> p : props) {
            // Properties are compared by name, not by object identity, so any property carrying
            // one of the seven names is kept whatever Property instance it is.
            if (!WellKnownTagProps.Path.getName().equals(p.getName()) &&
                    !WellKnownTagProps.Name.getName().equals(p.getName()) &&
                    !WellKnownTagProps.Value.getName().equals(p.getName()) &&
                    !WellKnownTagProps.DataType.getName().equals(p.getName()) &&
                    !WellKnownTagProps.TagType.getName().equals(p.getName()) &&
                    !WellKnownTagProps.Quality.getName().equals(p.getName()) &&
                    !WellKnownTagProps.TypeId.getName().equals(p.getName())) {
                logger.trace("Removing non-critical prop {}", p.getName());
                tagConfig.remove(p);
            } else {
                logger.trace("Not removing cricital property {}", p.getName());
            }
        }

        return tagConfig;
    }

    /**
     * Removes each listed property the model contains and returns the same model; properties it
     * does not contain are skipped, so an empty set leaves the model unchanged.
     */
    public static TagConfigurationModel removeProps(TagConfigurationModel tagConfig, Set<Property<?>> props) {
        for (Property<?> p : props) {
            if (tagConfig.contains(p)) {
                tagConfig.remove(p);
            }
        }

        return tagConfig;
    }

    /**
     * Reads the tag type with getOrDefault, so a configuration without an explicit TagType is
     * judged by the property's default. The trace line tolerates a null configuration or path, but
     * the getOrDefault call before it needs a non-null configuration.
     */
    public static boolean isFolder(TagConfiguration tagConfig) {
        TagObjectType tagType = tagConfig.getOrDefault(WellKnownTagProps.TagType);
        logger.trace("Tag Type for {}: {}", tagConfig != null && tagConfig.getPath() != null ? tagConfig.getPath().toStringFull() : "null", tagType);
        return isFolder(tagType);
    }

    /**
     * True only for the Folder type; null and every other type, including Provider, give false.
     */
    public static boolean isFolder(TagObjectType tagType) {
        return tagType != null && tagType.equals(TagObjectType.Folder);
    }

    /**
     * A missing HistoryEnabled property counts as false, so only an explicit true enables history.
     */
    public static boolean isHistoryEnabled(TagConfiguration tagConfig) {
        if (tagConfig.get(WellKnownTagProps.HistoryEnabled) != null) {
            return tagConfig.get(WellKnownTagProps.HistoryEnabled);
        }

        return false;
    }

    /**
     * Reads the tag's historyProvider value through getTagValue and returns its string form. Any
     * exception inside the try block, including the one raised when getTagValue returns null, is
     * logged at error level and turns into a null result, so the declared throws clause is not
     * reached from this body.
     */
    public static String getPrimaryHistoryProvider(TagConfiguration tagConfig, String tagProviderName, GatewayContext gatewayContext) throws Exception {
        String historyTagProviderName;
        try {
            // The property path is the tag path with ".historyProvider" appended, for example
            // "Area/Tag.historyProvider", parsed without a provider; the provider name is passed
            // separately to getTagValue.
            TagPath historyTagProviderPath = TagPathParser.parse(StringUtils.join(new String[] {tagConfig.getPath().toString(), ".historyProvider" }));
            QualifiedValue tagValue = TagUtils.getTagValue(gatewayContext, tagProviderName, historyTagProviderPath);
            historyTagProviderName = tagValue.getValue().toString();
            logger.debug("The primary history provider for {} is {}", tagConfig.getPath().toString(), historyTagProviderName);
        } catch (Exception ex) {
            // Callers have to treat null as "unknown provider" rather than as a failure signal
            // thrown to them.
            historyTagProviderName = null;
            logger.error("Unable to get primary history provider for {}", tagConfig.getPath().toString(), ex);
        }

        return historyTagProviderName;
    }

    /**
     * Maps a Java value to a DataTypeClass, starting from String as the default. The value must
     * not be null, because getClass() on null throws NullPointerException. An enum maps to
     * Integer, a Date subclass to DateTime, and any class that is neither number, date nor enum
     * stays String.
     */
    public static DataTypeClass getDataTypeClass(Object val) throws Exception {
        DataTypeClass dtClass = DataTypeClass.String;

        Class<?> valClass = val.getClass();
        // The fractional test runs before the broader number test, so fractional numeric classes
        // end up as Float before the Integer branch can claim them.
        if (TypeUtilities.isFractional(valClass)) {
            dtClass = DataTypeClass.Float;
        } else if (TypeUtilities.isNumber(valClass)) {
            dtClass = DataTypeClass.Integer;
        } else if (Date.class.isAssignableFrom(valClass)) {
            dtClass = DataTypeClass.DateTime;
        } else if (valClass.isEnum()) {
            // Enums are treated as integers
            dtClass = DataTypeClass.Integer;
        }

        return dtClass;
    }

    /**
     * Takes the class straight from the DataType; the throws clause is not exercised by this body.
     */
    public static DataTypeClass getDataTypeClass(DataType dataType) throws Exception {
        return dataType.getTypeClass();
    }

    /**
     * Log a tag and its properties at the specified level
     * @param tagConfig The tag to log
     * @param prefix The prefix that will be added to indent things nicely
     * @param logger The logger to use
     * @param level The level to log at
     */
    public static void logTagConfig(TagConfiguration tagConfig, String prefix, Logger logger, Level level) {
        // TRACE, DEBUG and INFO output is produced only when that level is enabled on the given
        // logger; the WARN and ERROR branches write without checking. Any other level logs nothing
        // for this node but still walks the children.
        if (level.equals(Level.TRACE) && logger.isTraceEnabled()) {
            logger.trace("{}TagConfiguration Full Path: {}", prefix, tagConfig.getPath().toStringFull());
            List<PropertyValue> values = tagConfig.getValues();
            for (PropertyValue pv : values) {
                logger.trace("{}  {} :: {}", prefix, pv.getProperty(), pv.getValue());
            }
        } else if (level.equals(Level.DEBUG) && logger.isDebugEnabled()) {
            logger.debug("{}TagConfiguration Full Path: {}", prefix, tagConfig.getPath().toStringFull());
            List<PropertyValue> values = tagConfig.getValues();
            for (PropertyValue pv : values) {
                logger.debug("{}  {} :: {}", prefix, pv.getProperty(), pv.getValue());
            }
        } else if (level.equals(Level.INFO) && logger.isInfoEnabled()) {
            logger.info("{}TagConfiguration Full Path: {}", prefix, tagConfig.getPath().toStringFull());
            List<PropertyValue> values = tagConfig.getValues();
            for (PropertyValue pv : values) {
                logger.info("{}  {} :: {}", prefix, pv.getProperty(), pv.getValue());
            }
        } else if (level.equals(Level.WARN)) {
            // Warn-level output of the path and each property with its value, one line per
            // property.
            logger.warn("{}TagConfiguration Full Path: {}", prefix, tagConfig.getPath().toStringFull());
            List<PropertyValue> values = tagConfig.getValues();
            for (PropertyValue pv : values) {
                logger.warn("{}  {} :: {}", prefix, pv.getProperty(), pv.getValue());
            }
        } else if (level.equals(Level.ERROR)) {
            // Error-level output of the path and each property with its value, one line per
            // property.
            logger.error("{}TagConfiguration Full Path: {}", prefix, tagConfig.getPath().toStringFull());
            List<PropertyValue> values = tagConfig.getValues();
            for (PropertyValue pv : values) {
                logger.error("{}  {} :: {}", prefix, pv.getProperty(), pv.getValue());
            }
        }

        // Children are logged after the parent and depth first, each with a deeper prefix.
        if (tagConfig.getChildren() != null && !tagConfig.getChildren().isEmpty()) {
            for (TagConfiguration childTagConfig : tagConfig.getChildren()) {
                // The " Child " marker is appended once and later levels only add a tab: prefix ""
                // gives "\t Child " for a child and "\t\t Child " for a grandchild.
                logTagConfig(childTagConfig, prefix.contains(" Child ") ? "\t" + prefix : "\t" + prefix + " Child ", logger, level);
            }
        }
    }

    /**
     * Splits a path on '/' and remembers the result per input string, so a repeated path is split
     * once. The array handed back is the cached instance itself and is shared with every later
     * caller of the same path, so callers must not modify it; nothing in this class removes
     * entries from the cache.
     */
    public static String[] getSplitPath(String tagPath) {
        String[] splitPath = SPLIT_TAG_CACHE.get(tagPath);
        if (splitPath == null) {
            // String.split drops trailing empty strings but keeps leading ones: "A/B/" gives
            // ["A","B"] while "/A" gives ["","A"].
            splitPath = tagPath.split("/");
            SPLIT_TAG_CACHE.put(tagPath, splitPath);
        }
        return splitPath;
    }

    /**
     * Get the QualifiedValue for a single tag. This will include timestamp and quality
     * information assuming the tag provider sets them on read.
     * @param tagProviderName
     * @param tagPath
     * @return
     */
    public static QualifiedValue getTagValue(GatewayContext gatewayContext, String tagProviderName, TagPath tagPath) {
        try {
            logger.debug("Getting tag value for tag provider '{}' and tag path '{}'", tagProviderName, tagPath);
            List<QualifiedValue> qvList = null;

            // Check for null tag provider
            TagProvider tagProvider = gatewayContext.getTagManager().getTagProvider(tagProviderName);
            // The provider is looked up once here to test it for null; the read below looks it up
            // again by name.
            if (tagProvider != null) {
                qvList = gatewayContext.getTagManager().getTagProvider(tagProviderName)
                    .readAsync(java.util.Arrays.asList(tagPath), SecurityContext.systemContext()).get();
            } else {
                logger.debug("Tag Provider {} not found", tagProviderName);
            }

            // Exactly one value is expected for one requested path; an empty or longer result is
            // treated as a failed read.
            if (qvList != null && qvList.size() == 1) {
                QualifiedValue qv = qvList.get(0);
                logger.trace("Got tag value of '{}' for tag provider '{}' and tag path '{}'", qv, tagProviderName, tagPath);
                return qv;
            } else {
                logger.debug("Failed to get tag value for tag provider '{}' and tag path '{}'", tagProviderName, tagPath);
            }
        } catch (Exception ex) {
            logger.error("Error getting tag value for tag provider '{}' and tag path '{}'", tagProviderName, tagPath, ex);
        }

        return null;
    }

    /**
     * Get the QualifiedValues for a list of tags. These will include timestamp and quality
     * information assuming the tag provider sets them on read.
     * @param tagProviderName
     * @param tagPath
     * @return
     */
    public static ArrayList<QualifiedValue> getTagValues(GatewayContext gatewayContext, String tagProviderName, List<TagPath> tagPath) {
        try
        {
            logger.debug("Getting tag value for tag provider '{}' and tag paths '{}'", tagProviderName, tagPath);
            // The future's result is copied into a fresh ArrayList, so the caller can change the
            // list without touching what the provider returned.
            ArrayList<QualifiedValue> qvList = new ArrayList<QualifiedValue>(
                gatewayContext.getTagManager().getTagProvider(tagProviderName)
                    .readAsync(tagPath, SecurityContext.systemContext()).get());

            return qvList;
        } catch(Exception ex) {
            logger.error("Error getting tag values for tag provider '{}' and tag paths '{}'", tagProviderName, tagPath, ex);
        }

        return null;
    }

    /**
     * Fetches the single configuration model stored at one path and returns it as a
     * TagConfiguration. A null path, a missing provider, a null future, a result whose size is not
     * one, or any exception all give null, each case logged at a different level. The model is
     * returned as the provider delivered it, not copied.
     */
    public static TagConfiguration getTagConfiguration(GatewayContext gatewayContext, String tagProviderName, TagPath tagPath) {
        long start = System.nanoTime();

        TagConfiguration tagConfig = null;
        try {
            if (tagPath != null) {
                logger.debug("Getting tag config model for tag provider '{}' and tag path '{}'", tagProviderName, tagPath);
                List<TagConfigurationModel> tags = null;
                TagProvider tagProvider = gatewayContext.getTagManager().getTagProvider(tagProviderName);
                if (tagProvider != null) {
                    // The first flag is false here, where the recursive readers further down pass
                    // true, so only the node at this path is requested; the path list holds
                    // exactly one entry.
                    CompletableFuture<List<TagConfigurationModel>> cf = tagProvider.getTagConfigsAsync(java.util.Arrays.asList(tagPath), false, false);
                    if (cf != null) {
                        tags = cf.get();
                        // A path that matches nothing, or yields several models, counts as not
                        // found.
                        if (tags != null && tags.size() == 1) {
                            final TagConfiguration tagConfiguration = tags.get(0);
                            tagConfig = tagConfiguration;
                            // Extension properties are only logged, once for the count and once
                            // per property; the configuration itself is not changed.
                            if (tagConfiguration.getExtension() != null) {
                                logger.debug("{} has {} extensions tags", tagConfiguration.getPath(), tagConfiguration.getExtension().getCount());
                                tagConfiguration.getExtension().forEach(p -> logger.debug("Setting {}={} for {}", p.getProperty(), p.getValue(), tagConfiguration.getPath()));
                            }
                        } else {
                            logger.warn("Unable to find tagConfig for {} - tagConfigurationModels is null", tagPath);
                        }
                    } else {
                        logger.warn("Unable to find tagConfig for {} - cf is null", tagPath);
                    }
                } else {
                    logger.warn("Failed to get tagConfig: tagProvider={}, tagPath={}", tagProvider, tagPath);
                }
            } else {
                logger.error("Tag Path is null in getTagConfigurationModel request", new Exception());
            }
        } catch (Exception ex) {
            logger.error("Error getting tag configuration model", ex);
        }

        // Skipped while TRACK_TIMING is false; when enabled it logs the elapsed nanoseconds
        // converted to whole milliseconds.
        if (TRACK_TIMING) {
            long end = System.nanoTime();
            long duration = end - start;
            logger.info("Gathering tag config for {} took {} ms", tagPath.toStringFull(), duration / 1000000);
        }
        return tagConfig;
    }

    /**
     * Batch form of getTagConfiguration that returns all models for the given paths without
     * checking how many came back. A null path list or any exception, such as an unknown provider,
     * leaves the result null.
     */
    public static List<TagConfiguration> getTagConfigurations(GatewayContext gatewayContext, String tagProviderName, List<TagPath> tagPaths) {
        List<TagConfiguration> tags = null;

        long start = System.nanoTime();

        try {
            if (tagPaths != null) {
                logger.debug("Getting tag config model for tag provider '{}' and tag path '{}'", tagProviderName, tagPaths);
                List<TagConfigurationModel> tagConfigurationModels = gatewayContext.getTagManager().getTagProvider(tagProviderName).getTagConfigsAsync(tagPaths, false, false).get();

                // The double cast through a wildcard list turns List<TagConfigurationModel> into
                // List<TagConfiguration> without copying, so the caller receives the provider's
                // own list object.
                tags = (List<TagConfiguration>) (List<? extends TagConfiguration>) tagConfigurationModels;
            } else {
                logger.error("Tag Path is null in getTagConfigurationModel request", new Exception());
            }
        } catch (Exception ex) {
            logger.error("Error getting tag configuration model", ex);
        }

        if (TRACK_TIMING) {
            long end = System.nanoTime();
            long duration = end - start;
            logger.info("Gathering tag configs for {} tags took {} ms", tagPaths.size(), duration / 1000000);
        }

        return tags;
    }

    /**
     * Decides existence in two steps: a browse at the path must return at least one node, and then
     * getTagConfiguration must find exactly one configuration. A null provider name or path, a
     * missing provider and any exception all give false, so a false result does not say which of
     * these happened.
     */
    public static boolean tagExists(GatewayContext gatewayContext, String tagProviderName, TagPath tagPath) {
        try {
            if (tagProviderName == null || tagPath == null) {
                return false;
            }

            TagProvider tagProvider = gatewayContext.getTagManager().getTagProvider(tagProviderName);
            if (tagProvider == null) {
                logger.trace("The tag provider doesn't exist so {} doesn't either", tagPath.toStringFull());
                return false;
            }

            // Browsing with a null filter under the system context; an empty or null browse result
            // ends the check before the more expensive configuration lookup.
            Results<NodeDescription> browseResults = tagProvider.browseAsync(tagPath, null, SecurityContext.systemContext()).get();
            if (browseResults == null || browseResults.getReturnedSize() == 0) {
                return false;
            }

            logger.trace("Tag Exists: {} at Tag Provider: {}, and path: {}",
                        browseResults.getResults().toArray()[0], tagProviderName, tagPath);

            // The configuration lookup confirms the browsed node can actually be loaded; a node
            // that browses but cannot be loaded is logged at warn level and reported as absent.
            TagConfiguration tagConfig = getTagConfiguration(gatewayContext, tagProviderName, tagPath);
            if (tagConfig != null) {
                logger.trace("Tag deep lookup returned results for tag with path '{}' and dataType={} - " +
                              "the TagConfigCache will be updated", tagPath, tagConfig.get(WellKnownTagProps.DataType));
                return true;
            } else {
                logger.warn("The tag config was not found for {}", tagPath);
                return false;
            }

        } catch (InterruptedException ie) {
            logger.trace("Interrupted while checking if tag exists, [{}]{}", tagProviderName, tagPath, ie);
            // The interrupt flag is set again after catching InterruptedException so code further
            // up the call stack can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            logger.error("Error while checking if tag exists, [{}]{}", tagProviderName, tagPath, ex);
        }

        return false;
    }

    /**
     * Browses through the tag manager rather than a single provider, so the provider is taken from
     * the path itself. It returns null when either argument is null, when the future is null or
     * when the browse fails or is interrupted.
     */
    public static Results<NodeDescription> browseTags(GatewayContext gatewayContext, TagPath tagPath) {
        Results<NodeDescription> tagNodeResults = null;

        if (gatewayContext != null && tagPath != null) {
            try {
                logger.trace("Browsing tags at TagPath '{}'", tagPath);
                // No browse filter is passed, and the call runs with the system security context.
                CompletableFuture<Results<NodeDescription>> cf = gatewayContext.getTagManager().browseAsync(tagPath, null, SecurityContext.systemContext());
                if (cf != null) {
                    tagNodeResults = cf.get();
                } else {
                    logger.warn("Failed to browse tags on {}", tagPath);
                }
            } catch (InterruptedException iex) {
                logger.debug("Thread was interrupted while browsing tags", iex);
            } catch (Exception ex) {
                logger.error("Failed to browse the tags on path {}", tagPath, ex);
            }
        } else {
            logger.error("Unable to browse tags on {} and {}", gatewayContext, tagPath);
        }

        return tagNodeResults;
    }

    /**
     * String form of browseTags: the provider is looked up by name and the path string is parsed
     * without a provider. Null is returned on any failure, including a parse error or a provider
     * that cannot be found.
     */
    public static Results<NodeDescription> browseTags(GatewayContext gatewayContext, String tagProviderName, String tagPath) {
        Results<NodeDescription> tagNodeResults = null;

        if (gatewayContext != null && tagPath != null) {
            try {
                logger.trace("Browsing tags on provider '{}' at TagPath '{}'", tagProviderName, tagPath);
                TagProvider tagProvider = gatewayContext.getTagManager().getTagProvider(tagProviderName);
                if (tagProvider != null) {
                    // TagPathParser.parse can throw for a malformed string; that exception is
                    // caught below and logged as a browse failure.
                    CompletableFuture<Results<NodeDescription>> cf = tagProvider.browseAsync(TagPathParser.parse(tagPath), null, SecurityContext.systemContext());
                    if (cf != null) {
                        tagNodeResults = cf.get();
                    } else {
                        logger.warn("Failed to browse tags on {}", tagPath);
                    }
                } else {
                    logger.error("Failed to find tagProvider {} while browsing tags", tagProviderName);
                }
            } catch (InterruptedException iex) {
                logger.debug("Thread was interrupted while browsing tags", iex);
            } catch (Exception ex) {
                logger.error("Failed to browse the tags on provider '{}' on path {}", tagProviderName, tagPath, ex);
            }
        } else {
            logger.error("Unable to browse tags on {}, {}, and {}", gatewayContext, tagProviderName, tagPath);
        }

        return tagNodeResults;
    }

    /**
     * Browses under a path and collects the full TagPath of each node found, optionally recursing
     * into folders and optionally keeping only atomic tags. It returns an empty list when nothing
     * is found and null when either argument is null or the browse fails or is interrupted, so
     * empty and null mean different things to the caller.
     */
    public static List<TagPath> browseTagPaths(GatewayContext gatewayContext, String tagProviderName, TagPath tagPath, boolean recursive, boolean atomicTagsOnly) {
        Results<NodeDescription> tagNodeResults = null;

        if (gatewayContext != null && tagPath != null) {
            try {
                // With atomicTagsOnly the filter is asked for "AtomicTag" nodes only, and the loop
                // below checks each node's object type again before adding it.
                BrowseFilter browseFilter = new BrowseFilter().setRecursive(recursive);
                if(atomicTagsOnly) {
                    browseFilter.setAllowedTypes(new String[]{"AtomicTag"});
                }
                tagNodeResults = gatewayContext.getTagManager().getTagProvider(tagProviderName).browseAsync(tagPath, browseFilter, SecurityContext.systemContext()).get();
                List<TagPath> tagPaths = new ArrayList<>();
                if (tagNodeResults != null && tagNodeResults.getResults() != null) {
                    Collection<NodeDescription> nodeDescriptions = tagNodeResults.getResults();
                    nodeDescriptions.forEach((nodeDescription) ->
                        {
                            // Equivalent to "not atomic-only, or the node is an AtomicTag": with
                            // the flag off every node is kept, with it on only AtomicTag nodes
                            // are.
                            if (!atomicTagsOnly || (atomicTagsOnly && TagObjectType.AtomicTag == nodeDescription.getObjectType())) {
                                logger.trace("Adding {} with type={}", nodeDescription.getFullPath(), nodeDescription.getObjectType());
                                tagPaths.add(nodeDescription.getFullPath());
                            }
                        }
                    );
                }

                // An empty browse result still returns an empty list here rather than the null
                // returned on errors.
                return tagPaths;
            } catch (InterruptedException iex) {
                logger.debug("Thread was interrupted while browsing tags", iex);
            } catch (Exception ex) {
                logger.error("Failed to browse the tags on provider '{}' on path {}", tagProviderName, tagPath, ex);
            }
        } else {
            logger.error("Unable to browse tags on {}, {}, and {}", gatewayContext, tagProviderName, tagPath);
        }

        return null;
    }

    /**
     * Ensures each folder in a slash-separated path exists, one level per recursive call, and
     * returns the configuration of the deepest folder. For "A/B/C" with no parent, the first call
     * handles "A" and recurses with "B/C" and A's configuration; the next handles "A/B", and the
     * last handles "A/B/C" and returns its configuration. Creation saves with
     * CollisionPolicy.Overwrite and waits for each save before going deeper.
     */
    public static TagConfiguration configureFolders(GatewayContext gatewayContext, String tagProviderName, TagConfiguration parentTagConfig, String tagPath) throws Exception {
        String folderName = tagPath;
        String remainingTagPath = null;
        // Only the first segment is handled at this level; everything after the first '/' is
        // passed on to the next call.
        if (tagPath.contains("/")) {
            // Contains a /
            int folderNameIndex = tagPath.indexOf('/');
            folderName = tagPath.substring(0, folderNameIndex);
            remainingTagPath = tagPath.substring(folderNameIndex + 1);
        }

        logger.trace("Folder Name: {}", folderName);
        logger.trace("Remaining Tag Path: {}", remainingTagPath);

        // Below the top level, the folder name is prefixed with the parent's partial path, so "B"
        // under folder "A" becomes "A/B".
        if (parentTagConfig != null) {
            folderName = StringUtils.join(new String[] { parentTagConfig.getPath().toStringPartial(), "/", folderName });

        }

        TagPath newTagPath = TagPathParser.parseSafe(tagProviderName, folderName);
        TagConfiguration folderTagConfig = null;

        // Existence is checked with tagExists, which browses and then loads the configuration, so
        // every level costs at least one round trip to the provider.
        if (!TagUtils.tagExists(gatewayContext, tagProviderName, newTagPath)) {
            //If new folder --> store new folder as a tag in Ignition back-end
            logger.debug("Creating new folder: {}", newTagPath);
            folderTagConfig = BasicTagConfiguration.createNew(newTagPath);
            folderTagConfig.setType(TagObjectType.Folder);

            if (parentTagConfig != null) {
                // The new folder is attached as a child of the parent and both configurations are
                // saved in one call, overwriting existing entries.
                parentTagConfig.addChild(folderTagConfig);
                gatewayContext.getTagManager()
                        .getTagProvider(tagProviderName)
                        .saveTagConfigsAsync(Arrays.asList(parentTagConfig, folderTagConfig), CollisionPolicy.Overwrite,
                                SecurityContext.systemContext()).get();
            } else {
                gatewayContext.getTagManager()
                        .getTagProvider(tagProviderName)
                        .saveTagConfigsAsync(Arrays.asList(folderTagConfig), CollisionPolicy.Overwrite,
                                SecurityContext.systemContext()).get();
            }
        } else {
            logger.trace("Folder already exists: {}", newTagPath);
            // An existing folder's stored configuration becomes the parent for the next level.
            folderTagConfig = TagUtils.getTagConfiguration(gatewayContext, tagProviderName, newTagPath);
        }

        // Recursion stops when no path remains after the current segment.
        if (remainingTagPath != null) {
            return configureFolders(gatewayContext, tagProviderName, folderTagConfig, remainingTagPath);
        } else {
            return folderTagConfig;
        }
    }

    /**
     * Delegates to the full form with no engineering unit.
     */
    public static void configureTag(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String tagProviderName, String tagPath, DataType dataType, Object value, AccessRightsType rights, String doc) throws Exception {
        configureTag(gatewayContext, managedTagProvider, tagProviderName, tagPath, dataType, value, rights, doc, null);
    }

    /**
     * Creates or overwrites a tag at the path with data type, access rights and optional
     * documentation and engineering unit, then pushes an initial value through the managed
     * provider with Good quality. The configuration is built fresh, so any other properties the
     * existing tag has are not carried over into the saved configuration.
     */
    public static void configureTag(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String tagProviderName, String tagPath, DataType dataType, Object value, AccessRightsType rights, String doc, String engUnit) throws Exception {
        // A leading provider prefix is removed, so "[default]Area/Tag" is saved as "Area/Tag"
        // under tagProviderName rather than under the provider named in the brackets.
        if (tagPath.startsWith("[")){
            tagPath = tagPath.substring(tagPath.indexOf(']') + 1);
        }

        logger.trace("Configuring Tag: {}", tagPath);
        TagProvider tagProvider = gatewayContext.getTagManager().getTagProvider(tagProviderName);
        // Enabled is always set to true; documentation and engineering unit are set only when
        // non-null and non-empty.
        TagConfiguration tagConfig = BasicTagConfiguration.createNew(TagPathParser.parseSafe(tagProviderName, tagPath));
        tagConfig.set(WellKnownTagProps.DataType, dataType);
        tagConfig.set(WellKnownTagProps.Enabled, true);
        tagConfig.set(WellKnownTagProps.AccessRights, rights);
        if (doc != null && !doc.isEmpty()) {
            tagConfig.set(new PropertyValue<String>(WellKnownTagProps.Documentation, doc));
        }

        if (engUnit != null && !engUnit.isEmpty()) {
            tagConfig.set(new PropertyValue<String>(WellKnownTagProps.EngUnit, engUnit));
        }

        logger.trace("Configuring Tag: {}", tagPath);
        // The save is awaited with get() before the value is written, so the value update is
        // issued after the provider has finished saving.
        tagProvider.saveTagConfigsAsync(Arrays.asList(tagConfig), CollisionPolicy.Overwrite,
                SecurityContext.systemContext()).get();

        // The value goes through the managed provider using the stripped path string, not the
        // parsed TagPath.
        managedTagProvider.updateValue(tagPath, value, QualityCode.Good);
    }

    /**
     * Saves a ready-made configuration either persistently through the provider or as a runtime
     * tag through the managed provider of the same name.
     */
    public static void configureTag(GatewayContext gatewayContext, String tagProviderName, TagConfiguration tagConfig, boolean persist) throws Exception {
        // UDT definitions and UDT instances take the persistent path even when persist is false.
        if (persist || tagConfig.getType() == TagObjectType.UdtType || tagConfig.getType() == TagObjectType.UdtInstance) {
            logger.debug("Configuring persistent tag: {}", tagConfig.getPath().toStringFull());
            TagProvider tagProvider = gatewayContext.getTagManager().getTagProvider(tagProviderName);
            tagProvider.saveTagConfigsAsync(Arrays.asList(tagConfig), CollisionPolicy.Overwrite,
                    SecurityContext.systemContext()).get();
        } else {
            logger.debug("Configuring non-persistent tag: {}", tagConfig.getPath().toStringFull());
            // The managed provider receives the full path string and the configuration's tag
            // properties rather than the configuration object.
            ManagedTagProvider managedTagProvider = gatewayContext.getTagManager().getManagedProvider(tagProviderName);
            managedTagProvider.configureTag(tagConfig.getPath().toStringFull(), tagConfig.getTagProperties());
        }
    }

    /**
     * Requests removal of the given paths from the named provider.
     */
    public static void removeTags(GatewayContext gatewayContext, String tagProviderName, List<TagPath> paths) {
        TagProvider tagProvider = gatewayContext.getTagManager().getTagProvider(tagProviderName);
        // The returned future is not awaited, so the tags may not yet be removed when this method
        // returns, and a failure is not reported to the caller.
        tagProvider.removeTagConfigsAsync(paths);
    }

    /**
     * Writes a qualified value to an existing tag under the system security context; a missing tag
     * or an unexpected result count is logged at warn level and the method returns without
     * throwing.
     */
    public static void setTagValue(GatewayContext context, String tagProviderName, String tagPathString, QualifiedValue qv) throws Exception {
        if (tagPathString.startsWith("[")){
            tagPathString = tagPathString.substring(tagPathString.indexOf(']') + 1);
        }

        TagPath tagPath = TagUtils.getTagPath(tagProviderName, tagPathString);
        // The existence check performs a browse and a configuration load before the write, so no
        // write is attempted for a path that cannot be loaded.
        if (TagUtils.tagExists(context, tagProviderName, tagPath)) {
            List<QualityCode> results = context.getTagManager()
                    .getTagProvider(tagProviderName)
                    .writeAsync(Arrays.asList(tagPath), Arrays.asList(qv), SecurityContext.systemContext())
                    .get();

            // One write result is expected for the one path; the returned quality code is only
            // logged at trace level.
            if (results != null && results.size() == 1) {
                logger.trace("setTagValue() :: The value of Tag '{}' was set to {} with quality {}", tagPath, qv.getValue(), results.get(0));
            } else {
                logger.warn("Write to tag at {} failed", tagPathString);
            }
        } else {
            logger.warn("The tag at {} doesn't exist", tagPathString);
        }
    }

    /**
     * Splits a TagPath into the provider name from its brackets and its partial path, then uses
     * the string form.
     */
    public static List<TagConfiguration> getTagConfigsRecursive(GatewayContext context, TagPath tagPath, boolean ignoreUdtRoot) throws CirrusException {
        return getTagConfigsRecursive(context, getTagProviderName(tagPath), tagPath.toStringPartial(), ignoreUdtRoot);
    }

    /**
     * Collects configurations under a path, descending into folders. Folder children are expanded
     * by a recursive call on the joined path, while non-folder children get their paths rebuilt
     * under tagPathString and are added. A top-level model that is neither folder nor provider is
     * added as it is. The outer failure is rethrown as a CirrusException with INTERNAL_ERROR; a
     * failure inside one child folder is only logged, so the remaining children are still
     * collected.
     */
    public static List<TagConfiguration> getTagConfigsRecursive(GatewayContext context, String tagProviderName, String tagPathString, boolean ignoreUdtRoot) throws CirrusException {
        List<TagConfiguration> tagConfigurationList = new ArrayList<>();

        long start = System.nanoTime();

        try {
            logger.debug("Getting tags recursively from tag provider {} and path: {}", tagProviderName, tagPathString);
            TagPath tagPath = TagPathParser.parseSafe(tagProviderName, tagPathString);
            // The recursive flag is true here, but only the direct children of each returned model
            // are walked; deeper levels are fetched again by the recursive calls.
            List<TagConfigurationModel> localTagConfigModels = context.getTagManager()
                    .getTagProvider(tagProviderName).getTagConfigsAsync(java.util.Arrays.asList(tagPath), true, false).get();
            localTagConfigModels.forEach( tagConfigModel -> {
                    // Provider and Folder models are treated as containers and are not added to
                    // the result themselves.
                    if (tagConfigModel.getType() == TagObjectType.Provider || tagConfigModel.getType() == TagObjectType.Folder) {
                        logger.trace("Found Folder - {}", tagConfigModel);
                        logger.trace("Found Folder has {} children", tagConfigModel.getChildren().size());
                        // Only recurse deeper when a child is a folder
                        if (ignoreUdtRoot && "_types_".equals(tagConfigModel.getName())) {
                            // Ignore UDT data type folder
                            logger.debug("UDT Root folder ignored: {}", tagConfigModel.getName());
                        } else {
                            // The "_types_" test above applies to the model for the requested
                            // path, so a "_types_" child is recursed into and dropped at the next
                            // level when ignoreUdtRoot is set.
                            tagConfigModel.getChildren().forEach( child -> {
                                try {
                                    // Folders contribute only their contents; the folder
                                    // configuration itself is not added.
                                    if (child.getType() == TagObjectType.Folder) {
                                        // Search folder
                                        logger.trace("Searching child: {}", child);
                                        // For folders, we must re-parse the local path and join to the tagPath so we can complete the recursive search
                                        tagConfigurationList.addAll(getTagConfigsRecursive(context, tagProviderName,
                                                StringUtils.join(new String[]{tagPathString, "/", child.getPath().toStringPartial()}),
                                                ignoreUdtRoot));
                                    } else {
                                        logger.trace("Child Path: {}", child.getPath().toStringFull());
                                        // For non-folders, we must re-parse the local path and join to the tagPath so we preserve folders
                                        child.setPath(TagPathParser.parseSafe(tagProviderName,StringUtils.join(new String[]{tagPathString, "/", child.getPath().toStringPartial()})));
                                        tagConfigurationList.add(child);
                                    }
                                } catch (CirrusException ce) {
                                    // Caught inside the lambda because the forEach body cannot
                                    // throw the checked CirrusException.
                                    logger.error("Failed to get tag configs (internal)", ce);
                                }
                            });
                        }
                    } else {
                        logger.trace("Recursive - tagConfigModel: {}", tagConfigModel);
                        // Atomic tags, UDT definitions and UDT instances at the requested path are
                        // added without rewriting their paths.
                        tagConfigurationList.add(tagConfigModel);
                    }
                }
            );
        } catch (Exception e) {
            logger.error("Failed to get tag configs", e);
            // The original exception is logged here and not attached to the thrown
            // CirrusException.
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to get tag configs");
        }

        if (TRACK_TIMING) {
            long end = System.nanoTime();
            long duration = end - start;
            logger.info("Recruive gathering from single tag config ({}) took {} ms", tagConfigurationList.size(), duration / 1000000);
        }

        return tagConfigurationList;
    }

    /**
     * Handles the Tag Path list from Tag Subscription config.  We resolve each tag path to a provider name and
     * tag path in the particular tag provider.
     * @param gatewayContext Gateway Context
     * @param tagPaths Set of Tag Paths to resolve
     * @return List<TagConfigurationModel> - list of 0 or more AtomicTags and UDT definitions/instances.
     */
    public static List<TagConfiguration> getTagConfigsSingleRecursive(GatewayContext gatewayContext, List<TagPath> tagPaths) {
        List<TagConfiguration> tagConfigurations = new ArrayList<>();

        long start = System.nanoTime();

        try {
            for (TagPath tagPath : tagPaths) {
                String tagProviderName = TagUtils.getTagProviderName(tagPath);
                List<TagConfigurationModel> tagConfigModels = gatewayContext.getTagManager()
                        .getTagProvider(tagProviderName).getTagConfigsAsync(java.util.Arrays.asList(tagPath), true, false).get();

                // Models are added as returned, without flattening children or rewriting paths as
                // getTagConfigsRecursive does.
                tagConfigurations.addAll(tagConfigModels);

                if (logger.isTraceEnabled()) {
                    logger.trace("Getting tags from tagPath: {}", tagPath);
                    for (TagConfiguration tagConfig : tagConfigModels) {
                        logger.trace("\tFound tagConfig: {}", tagConfig.getPath());
                    }
                }
            }
        } catch (Exception e) {
            // Paths after the one that failed are not read.
            logger.error("Failed to get tag configs", e);
        }

        if (TRACK_TIMING) {
            long end = System.nanoTime();
            long duration = end - start;
            logger.info("Single recursive gathering from single tag config ({}) took {} ms", tagConfigurations.size(), duration / 1000000);
        }
        return tagConfigurations;
    }

    // helper method to get tag paths
    public static <T extends TagConfiguration> List<TagPath> getTagPathList(List<T> tagConfigs) {
        // Maps each configuration to its path, keeping the input order; the result is a new list.
        return tagConfigs.stream().map(TagConfiguration::getPath).collect(Collectors.toList());
    }

    /**
     * Rebuilds each configuration's path under a prefix: the prefix, a "/" and the path's full
     * string form are joined and parsed under tagProviderName, so prefix "Root" and a path whose
     * full form is "A/B" give "Root/A/B".
     */
    public static List<TagPath> getTagPathList(String tagProviderName, String prefix, List<TagConfiguration> tagConfigs) {
        List<TagPath> ret = new ArrayList<>();

        for (TagPath tagPath : TagUtils.getTagPathList(tagConfigs)) {
            // The full form is used, so a path that carries a provider contributes its bracketed
            // prefix into the joined string.
            ret.add(TagUtils.getTagPath(tagProviderName, StringUtils.join(new String[] {prefix,"/", tagPath.toStringFull()})));
        }

        return ret;
    }

    /**
     * Fills the Value property of a configuration with a current value, preferring a value from
     * the birth map over a live read. Folders, UDT definitions and UDT instances get no value. For
     * OPC tags any stored Value is removed first, and it stays removed if this tag is one of those
     * container types.
     */
    public static void readAndSetTagValue(GatewayContext context, BirthValueMap birthValueMap, TagConfiguration tagConfig, TagPath tagPath) {
        TagObjectType tagType = tagConfig.getType();
        QualifiedValue tagQv = tagConfig.get(WellKnownTagProps.Value);

        // Remove a potentially invalid value loaded from the config of an OPC tag
        if (tagConfig.get(OpcTagTypeProperties.OPCItemPath) != null && tagQv != null) {
            // A tag with an OPC item path may carry a value loaded from its stored configuration;
            // that value is dropped before the live value is filled in.
            logger.debug("Removing potential invalid OPC value for {} of {}", tagPath.toStringFull(), tagQv);
            tagConfig.remove(WellKnownTagProps.Value);
        }

        // Filter out folders, UDT definitions and UDT instances for value get
        if (!(TagObjectType.Folder.equals(tagType) ||
                TagObjectType.UdtType.equals(tagType) ||
                TagObjectType.UdtInstance.equals(tagType))) {
            // Only non-container tags reach the read below.
            logger.debug("Reading Value for {}", tagPath.toStringFull());
            // A value from the birth map avoids a provider round trip; null means the map has no
            // entry for this path.
            QualifiedValue qv = birthValueMap.getQualifiedValue(tagPath);
            if (qv == null) {
                List<QualifiedValue> qvs = readTags(context, TagUtils.getTagProviderName(tagPath), Arrays.asList(tagPath));
                // readTags returns an empty list when it cannot read, in which case get(0) throws
                // IndexOutOfBoundsException to the caller.
                qv = qvs.get(0);
            }

            logger.debug("Setting Value in TagConfiguration for {} to {}", tagPath, qv);
            // The value is stored even if it was obtained from a read rather than the birth map,
            // replacing any Value already present.
            tagConfig.set(WellKnownTagProps.Value, qv);
        } else {
            logger.debug("Not reading and setting Value for Tag of type {}", tagType);
        }
    }

    /**
     * Reads several tags under the system security context and blocks for the result. Every
     * failure path, whether a null context or provider name, a missing provider, a null or empty
     * path list, a null future or an exception, returns an empty list, so the result is never null
     * and has to be checked for size.
     */
    public static List<QualifiedValue> readTags(GatewayContext context, String tagProviderName, List<TagPath> tagPaths) {
        // The provider is looked up once for this check and again for the read below.
        if (context != null && tagProviderName != null && context.getTagManager().getTagProvider(tagProviderName) != null) {
            if (tagPaths != null && !tagPaths.isEmpty()) {
                try {
                    CompletableFuture<List<QualifiedValue>> cf = context.getTagManager().getTagProvider(tagProviderName).readAsync(tagPaths, SecurityContext.systemContext());
                    if (cf != null) {
                        // The provider's list is returned as it is, without copying.
                        return cf.get();
                    } else {
                        return new ArrayList<QualifiedValue>();
                    }
                } catch (Exception ex) {
                    logger.error("Failed to read tags", ex);
                }
            }
        }

        return new ArrayList<QualifiedValue>();
    }

    /**
     * Parses a comma-separated list of paths into TagPaths, putting unbracketed entries under the
     * given provider and keeping entries that start with "[" as they are. For "A/B, [other]C,A/B"
     * with provider "default" the result is "[default]A/B" and "[other]C", since the repeated
     * entry is dropped. Parse errors propagate to the caller.
     */
    public static List<TagPath> getTagPaths(String tagProvider, String tagPathsString) throws Exception {
        if (tagPathsString == null || tagPathsString.trim().isEmpty()) {
            ArrayList<TagPath> ret = new ArrayList<TagPath>();
            // A null or blank string means the provider root, so the result is the single path
            // "[provider]".
            ret.add(TagPathParser.parse(StringUtils.join(new String[] { "[",tagProvider,"]" })));
            return ret;
        }
        // eg paths:
        //    Channel/Device/Tag
        //    Channel2/Dev/Something/Tag
        //    Random/StringTagExample,Channel/Device/Somethin
        String paths = tagPathsString;

        // The LinkedHashSet drops entries equal to one already added while keeping first-seen
        // order.
        LinkedHashSet<TagPath> lPaths = new LinkedHashSet<TagPath>();
        String[] apaths = paths.split(",");
        for (String path: apaths)
        {
            // Whitespace around each entry is stripped before both the bracket check and the
            // parse.
            if (path.strip().startsWith("[")) {
                lPaths.add(TagPathParser.parse(path.strip()));
            } else {
                lPaths.add(TagPathParser.parse(StringUtils.join(new String[] { "[",tagProvider,"]", path.strip() })));
            }
        }
        return new ArrayList<TagPath>(lPaths);
    }

    /**
     * Check if a tag at the given path starts with the specified start path.
     *
     * @param tagPath
     * @param startsWithPath
     * @return
     */
    public static boolean tagPathStartsWith(String tagPath, String startsWithPath) {
        // Case-insensitive plain string prefix test: "[Default]Plant/Tag" starts with
        // "[default]plant". It does not respect segment boundaries, so "Plant10" also starts with
        // "Plant1".
        return tagPath.toLowerCase().startsWith(startsWithPath.toLowerCase());
    }

    /**
     * Extract a path from a base path by removing the relative path defined by relative path
     * from the base path.
     *
     * @param fullPath
     * @param relativePath
     * @return
     */
    public static String trimRelativePath(String fullPath, String relativePath) {

        // Removes as many trailing characters as relativePath has, without checking that fullPath
        // really ends with it, then drops one trailing '/'. For "A/B/C/D" and "C/D" the base is
        // "A/B/" and the result "A/B". relativePath must not be longer than fullPath, or substring
        // throws StringIndexOutOfBoundsException.
        logger.trace("trimRelativePath - fullPath={} and relativePath={}", fullPath, relativePath);

        String basePath = fullPath.substring(0, fullPath.length() - relativePath.length());
        if (basePath.endsWith("/")) {
            return basePath.substring(0, basePath.length() - 1);
        } else {
            return basePath;
        }

    }

    /**
     * Get member tag configurations of a UDT (recursively).
     *
     * CAUTION: This function can have poor performance as a UDT can have a large number of members. Invoking logging
     * at certain levels in this function can have a serious impact on its performance.
     *
     * @param gatewayContext
     * @param birthValueMap
     * @param udtDefMemberNames
     * @param propertyMatcher
     * @param typeId
     * @param tagProviderName
     * @param path
     * @param name Name will be null or "" for the first call and will contain the UDT instance name
     *             when being called internally.
     * @param memberMatch 
     * @return
     */
    public static List<TagConfiguration> getMemberTagConfigurations(final GatewayContext gatewayContext, final BirthValueMap birthValueMap, final Map<String, List<String>> udtDefMemberNames,  final PropertyMatcher propertyMatcher, final String typeId, final String tagProviderName, final String path, final String name, final String memberMatch) {
        // Collects the leaf member configurations of a UDT instance by walking the member names
        // registered for its type id, descending into nested UDT instances. Each member is loaded,
        // pruned with the matcher, stripped of its UDTMemberUID property and given a value before
        // being added; nested instances are not added themselves, only their members. With path
        // "Area", name "Motor1" and members "Speed" and "Sub", the lookups are "Area/Motor1/Speed"
        // and "Area/Motor1/Sub". A missing map, type id or member list gives an empty result.
        final List<TagConfiguration> resultTagConfigurations = new ArrayList<TagConfiguration>();

        // No UDT to member map or typeUUID is not mapped
        if (udtDefMemberNames == null || udtDefMemberNames.isEmpty()) {
            // An empty result here is not an error; a type with no registered members simply
            // contributes nothing.
            logger.trace("No matching UDT definition");
            return resultTagConfigurations;
        }

        // TypeId / TypeUUID is null or is not mapped in the udtDefMemberNames map
        final List<String> memberNames = udtDefMemberNames.get(typeId);
        // A null typeId, or one with no entry in the map, returns the empty list as well.
        if (memberNames == null || memberNames.isEmpty()) {
            logger.trace("No members");
            return resultTagConfigurations;
        }

        // Members are visited in the order the map's list holds them, and the result keeps that
        // order.
        for (final String memberTag : memberNames) {
            // Relative member path, for example "Motor1/Speed"; it becomes the name for the nested
            // call when the member is itself a UDT instance.
            final String udtMemberPath = StringUtils.join(new String[] { name, "/", memberTag });

            // If we are matching on a member, make sure we are going down the right hierarchy
            if (memberMatch != null && !memberMatch.startsWith(StringUtils.join(new String[] { name, "/", memberTag })) ) {
                // When memberMatch is set, a member is kept only if memberMatch starts with
                // "name/member": memberMatch "Motor1/Sub/X" keeps "Sub" and skips "Speed". The
                // test is a plain string prefix, so "Motor1/Sub" would also admit a member named
                // "S".
                continue;
            }

            logger.trace("Member Name: {}",  memberTag);

            // A null or blank path puts the UDT at the root of the provider, so pathToUdt is just
            // the name.
            String pathToUdt = (path != null && !path.trim().isEmpty()) ?
                    StringUtils.join(new String[]{path, "/", name }) : name;

            // For path "Area" and name "Motor1/Sub" in a nested call, member "Rpm" is looked up at
            // "Area/Motor1/Sub/Rpm".
            String pathToMember = StringUtils.join(new String[]{ pathToUdt, "/", memberTag});

            logger.trace("name: {}", name);
            logger.trace("memberTag: {}", memberTag);
            logger.trace("path: {}", path);
            logger.trace("pathToUdt: {}", pathToUdt);
            logger.trace("pathToMember: {}", pathToMember);

            try {
                logger.trace("Adding UDT instance member tag: {}", pathToMember);
                // One provider round trip per member; this per-member lookup is what makes large
                // UDTs slow.
                final TagConfiguration tagConfiguration = TagUtils.getTagConfiguration(gatewayContext, tagProviderName, TagPathParser.parse(tagProviderName, pathToMember));
                // A member that cannot be loaded is logged and skipped, and the loop goes on with
                // the next member.
                if (tagConfiguration == null) {
                    logger.error("Error while adding UDT instance members: {}", memberTag);
                    continue;
                }

                // Remove properties
                TagUtils.removeFilteredProps(tagConfiguration, propertyMatcher);

                // Do not report the UDT member UID
                tagConfiguration.remove(new BasicProperty<String>("UDTMemberUID", String.class));

                // May throw when neither the birth map nor a live read supplies a value; the catch
                // below then skips this member.
                TagUtils.readAndSetTagValue(gatewayContext, birthValueMap, tagConfiguration, TagPathParser.parseSafe(tagProviderName, pathToMember));

                // Get Member Tag Configs recursively if this is a UDT
                if (tagConfiguration.getType() == TagObjectType.UdtInstance) {
                    // Nested instances are expanded rather than added, with their own type id
                    // deciding which member names apply.
                    logger.trace("This is a UDT instance: {}", tagConfiguration.getName());

                    // Member matching uses the full relative path at each level, because the nested
                    // call's name carries the whole relative prefix built so far.
                    String newMatch = memberMatch;
                    // The path stays the same and only the name grows, so the nested call builds
                    // "path/name/member" from the longer relative name, and memberMatch is
                    // compared against that full relative prefix.
                    resultTagConfigurations.addAll(getMemberTagConfigurations(gatewayContext, birthValueMap, udtDefMemberNames, propertyMatcher, (String) tagConfiguration.get(WellKnownTagProps.TypeId), tagProviderName, path, udtMemberPath, newMatch));
                } else {
                    // Add tag configuration to result
                    resultTagConfigurations.add(tagConfiguration);
                }

            } catch (final Exception ex) {
                // Any failure is confined to this member; the remaining members are still
                // processed.
                logger.warn("Failed to add UDT instance member tag", ex);
            }
        }

        return resultTagConfigurations;
    }

    /**
     * Builds a typed property carrying a default value for an alarm setting. The value is cast to
     * the Java type of the data type, so a Double passed for Float4 throws ClassCastException;
     * String and Text both map to String. Data types outside the listed cases are logged and yield
     * null, which callers must check.
     */
    public static BasicProperty<?> getAlarmProperty(String propertyName, Object propertyValue, DataType propertyDataType) {
        // Switching on a null data type throws NullPointerException before any case is reached.
        switch(propertyDataType) {
            case Boolean:
                return new BasicProperty<Boolean>(propertyName, Boolean.class, (Boolean) propertyValue);
            case Float4:
                return new BasicProperty<Float>(propertyName, Float.class, (Float) propertyValue);
            case Float8:
                return new BasicProperty<Double>(propertyName, Double.class, (Double) propertyValue);
            case Int1:
                return new BasicProperty<Byte>(propertyName, Byte.class, (Byte) propertyValue);
            case Int2:
                return new BasicProperty<Short>(propertyName, Short.class, (Short) propertyValue);
            case Int4:
                return new BasicProperty<Integer>(propertyName, Integer.class, (Integer) propertyValue);
            case Int8:
                return new BasicProperty<Long>(propertyName, Long.class, (Long) propertyValue);
            case String:
            case Text:
                return new BasicProperty<String>(propertyName, String.class, (String) propertyValue);
            default:
                logger.warn("Unsupported alarm property data type: {}", propertyDataType);
                // Null rather than an exception for unsupported types such as arrays or dates.
                return null;
        }
    }

    /**
     * Resolves the three kinds of relative token in a fixed order: the provider token, then the
     * working-directory token, then "../" segments. With provider "default", "[~]Area/Line/../Tag"
     * becomes "[default]Area/Line/../Tag" and then "[default]Area/Tag". Either argument being null
     * returns null.
     */
    public static String resolveBoundTagPathTokens(String tagPath, String tagProvider) {
        if ((tagPath == null) || (tagProvider == null)) {
            return null;
        }
        String resolvedTagPath = tagPath;
        // Resolve the [~], [.] and ../ tokens
        resolvedTagPath = TagUtils.resolveTagProviderToken(resolvedTagPath, tagProvider);
        // The working-directory token is simply deleted, so "[.]Tag" leaves "Tag".
        resolvedTagPath = TagUtils.resolveCurrentWorkingDirToken(resolvedTagPath);
        // Relative segments are resolved last, after the provider prefix is already in place.
        resolvedTagPath = TagUtils.resolveRelativeTagPathTokens(resolvedTagPath);
        return resolvedTagPath;
    }

    /**
     * Resolves the embedded tag provider token '[~]' (if present) with the given tag provider name.
     *
     * @param tagPath The incoming, potentially bound tag path.
     * @param tagProvider The tag provider name
     * @return Same tag path as the input tag path, but with '[~]' replaced with '[<<tag_provider_name>>]'
     */
    public static String resolveTagProviderToken(String tagPath, String tagProvider) {
        // Escaped form of PROVIDER_TOKEN for use with replaceFirst.
        final String PROVIDER_ROOT_REGEX = "\\[\\~\\]";

        if (tagPath == null || tagProvider == null) {
            return null;
        }

        if (tagPath.contains(PROVIDER_TOKEN)) {
            logger.trace("Resolving embedded tag provider token...");
            logger.trace("Original tag path: {}", tagPath);
            // Only the first occurrence is replaced: "[~]Folder/Tag" with provider "default"
            // becomes "[default]Folder/Tag".
            tagPath = tagPath.replaceFirst(PROVIDER_ROOT_REGEX, StringUtils.join(new String[] { "[",tagProvider,"]" }));
            logger.trace("Tag Path resolved to {}", tagPath);
        }

        return tagPath;
    }

    /**
     * Resolves the embedded current working directory token '[.]' (if present) by removing it.
     *
     * @param tagPath The incoming, potentially bound tag path.
     * @return Same tag path as the input tag path, but with '[.]' removed.
     */
    public static String resolveCurrentWorkingDirToken(String tagPath) {
        // Escaped form of CURRENT_WORKING_DIR_TOKEN for use with replaceFirst.
        final String CURRENT_WORKING_DIR_REGEX = "\\[\\.\\]";

        if (tagPath == null) {
            return tagPath;
        }

        if (tagPath.contains(CURRENT_WORKING_DIR_TOKEN)) {
            logger.trace("Resolving embedded current working directory token...");
            logger.trace("Original tag path: {}", tagPath);
            // Only the first occurrence is removed.
            tagPath = tagPath.replaceFirst(CURRENT_WORKING_DIR_REGEX, "");
            logger.trace("Tag Path resolved to {}", tagPath);
        }

        return tagPath;
    }

    /**
     * Resolves the embedded relative path tokens '../' (if present) in a tag path.
     *
     * @param tagPath The incoming, potentially bound tag path.
     * @return Same tag path as the input tag path, but with all relative tokens ('../') properly resolved.
     */
    public static String resolveRelativeTagPathTokens(String tagPath){
        // Literal form for the contains() tests and escaped form for split and replaceFirst.
        final String DIR_TOKEN = "../";
        final String DIR_REGEX = "\\.\\./";

        if (tagPath == null) {
            return tagPath;
        }

        String newTagPath = tagPath;
        if (tagPath.contains(DIR_TOKEN)) {
            logger.trace("Resolving embedded relative tag path tokens for path: {}", tagPath);
            // Limit 2 splits at the first "../" only; any later tokens stay in the end fragment
            // and are counted by the loop below.
            final String[] tokens = tagPath.split(DIR_REGEX, 2);
            String startPathFragment = tokens[0];
            String endPathFragment = tokens[1];

            //Reverse to process from the end of the fragment
            startPathFragment = new StringBuilder(startPathFragment).reverse().toString();
            // Reversing lets replaceFirst act on the last segment. For "A/B/C/" the reversed text
            // is "/C/B/A", the lazy "/.*?/" match removes "/C/", leaving "/B/A", which drops C.
            startPathFragment = startPathFragment.replaceFirst("/.*?/","/");
            // Each further "../" in the end fragment removes one more segment: "A/B/C/../../D"
            // drops C, then B, giving start "A/" and end "D".
            while (endPathFragment.contains(DIR_TOKEN)) {
                endPathFragment = endPathFragment.replaceFirst(DIR_REGEX,"");
                startPathFragment = startPathFragment.replaceFirst("/.*?/","/");
            }
            //Reverse the reduced start path fragment back and join the fragments
            newTagPath = StringUtils.join(new String[] { new StringBuilder(startPathFragment).reverse().toString(), endPathFragment });
            // The reduced start and the remaining end are joined with no separator added, since
            // the start keeps its trailing slash, for example "A/" and "D" giving "A/D".
            logger.trace("Tag Path resolved to: {}", newTagPath);
        }

        return newTagPath;
    }

    /**
     * Returns the event's full tag path relative to its root path when the event has one and the
     * path starts with it case-insensitively; otherwise the full path is returned unchanged.
     */
    public static String getProcessedPath(EventTagPath currentEventTagPath) throws Exception {
        String path = currentEventTagPath.getTagPath().toStringFull();
        String rootPath = currentEventTagPath.getRootPath();

        if (currentEventTagPath.containsRootPath() && tagPathStartsWith(path, rootPath)) {
            // A root ending in "]" is a bare provider with no slash after it; for path
            // "[default]Area/Line/Tag" and root "[default]Area" the 13-character root plus one
            // slash is cut, giving "Line/Tag", while root "[default]" gives "Area/Line/Tag".
            boolean trimSlash = !rootPath.endsWith("]");
            path = path.substring(rootPath.length() + (trimSlash ? 1 : 0));
        }
        return path;
    }

    public static QualifiedPath convertToQualifiedPath(TagPath tagPath) throws Exception {
        String tagProviderName = getTagProviderName(tagPath);
        if (tagProviderName != null) {
            String folderPath = tagPath.toStringPartial();
            if (folderPath != null) {
                if (folderPath.endsWith("/*")) {
                    folderPath = folderPath.substring(0, folderPath.length() - 2);
                } else if (folderPath.endsWith("*")) {
                    folderPath = folderPath.substring(0, folderPath.length() - 1);
                }
            }

            if (folderPath != null && !folderPath.isEmpty()) {
                // The provider and folder are joined into a single string and handed to
                // QualifiedPath.parse, which builds the result from it.
                return QualifiedPath.parse("prov:" + tagProviderName + ":/tag:" + folderPath);
            } else {
                return QualifiedPath.parse("prov:" + tagProviderName);
            }
        }

        return null;
    }

}
