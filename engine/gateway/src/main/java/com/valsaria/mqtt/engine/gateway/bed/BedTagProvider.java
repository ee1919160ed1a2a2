package com.valsaria.mqtt.engine.gateway.bed;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.AliasedMap;
import com.valsaria.mqtt.common.model.Register;
import com.valsaria.mqtt.common.model.TagValue;
import com.valsaria.mqtt.common.model.bed.BedRegister;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.model.EngineTagProvider;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Bed tag provider.
 * Used to perform tag management operations within Ignition's tag system for Bed Module.
 */
public class BedTagProvider extends EngineTagProvider<Object> {

    public BedTagProvider(AliasedMap<Object> tagMap) {
        super(EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProvider(),
                EngineSettings.getInstance().getManagedTagProviderName(), tagMap,
                EngineSettings.getInstance().isBlockTagPropertyChanges());
    }

    /**
     * Configure a new BED Register Tag
     *
     * @param tagName        the tag name to configure
     * @param alias          the incoming alias for the tag
     * @param tagPathPrefix  the tag path prefix for the configured tag
     * @param dataType       the data type for the tag
     * @param rawDataType    the raw data type for the tag
     * @param value          the value to set
     * @param rawValue       the raw value to set
     * @param quality        the quality of the data
     * @param timestamp      the timestamp associated with the tag
     * @return the new register
     * @throws Exception
     */
    public Register configureRegisterTag(String tagName, Object alias, String tagPathPrefix, DataType dataType,
                                         int rawDataType, Object value, String rawValue, QualityCode quality, Date timestamp)
            throws Exception {
        Register register;
        // Holding the alias lock keeps the metric map and the Ignition tag creation consistent
        // when registers are configured concurrently.
        synchronized (aliasedMapLock) {
            // The tag path is prefix and name joined by StringUtils.join; the update methods build
            // the same path by plain concatenation, so both must agree on separators.
            TagPath tagPath = TagPathParser.parseSafe("MQTT Engine", StringUtils.join(new String[] {tagPathPrefix, tagName}));
            register = new BedRegister(null, tagPathPrefix, rawDataType, rawValue, quality, timestamp);
            // The metric is added or replaced every call, even when the Ignition tag already
            // exists.
            addMetric(tagName, new Alias<Object>(alias), register);

            // An existing Ignition tag keeps its data type and value; only missing tags are
            // created with the given type and initial value.
            if (!TagUtils.tagExists(EngineSettings.getInstance().getContext(), "MQTT Engine", tagPath)) {
                TagConfiguration tagConfig = BasicTagConfiguration.createNew(tagPath);
                tagConfig.set(WellKnownTagProps.DataType, dataType);
                tagConfig.set(WellKnownTagProps.Value, new BasicQualifiedValue(value));

                TagUtils.configureTag(EngineSettings.getInstance().getContext(),
                                      EngineSettings.getInstance().getManagedTagProviderName(),
                                      tagConfig, false);
            }
        }
        return register;
    }

    /**
     * Configure a new BED Register Tag
     *
     * @param tagName        the tag name to configure
     * @param tagPathPrefix  the tag path prefix for the configured tag
     * @param dataType       the data type for the tag
     * @param rawDataType    the raw data type for the tag
     * @param value          the value to set
     * @param rawValue       the raw value to set
     * @param quality        the quality of the data
     * @param timestamp      the timestamp associated with the tag
     * @return the new register
     * @throws Exception
     */
    public Register configureRegisterTag(String tagName, String tagPathPrefix, DataType dataType,
                                         int rawDataType, Object value, String rawValue, QualityCode quality, Date timestamp)
            throws Exception {
        Register register;
        synchronized (aliasedMapLock) {
            // Same as the aliased overload but the metric is added without a caller-supplied
            // alias.
            TagPath tagPath = TagPathParser.parseSafe("MQTT Engine", StringUtils.join(new String[] {tagPathPrefix, tagName}));
            register = new BedRegister(null, tagPathPrefix, rawDataType, rawValue, quality, timestamp);
            addMetric(tagName, register);

            if (!TagUtils.tagExists(EngineSettings.getInstance().getContext(), "MQTT Engine", tagPath)) {
                TagConfiguration tagConfig = BasicTagConfiguration.createNew(tagPath);
                tagConfig.set(WellKnownTagProps.DataType, dataType);
                tagConfig.set(WellKnownTagProps.Value, new BasicQualifiedValue(value));

                TagUtils.configureTag(EngineSettings.getInstance().getContext(),
                                      EngineSettings.getInstance().getManagedTagProviderName(),
                                      tagConfig, false);
            }
        }
        return register;
    }

    /**
     * Updates an already existing register
     *
     * @param tagName       tag name
     * @param tagPathPrefix tag path prefix
     * @param value         value to be set
     * @param quality       quality of new value
     * @param timestamp     timestamp associated with tag value update
     * @throws Exception
     */
    public void updateRegisterValue(String tagName, String tagPathPrefix, Object value, QualityCode quality, Date timestamp)
            throws Exception {
        synchronized (aliasedMapLock) {
            // Prefix and name are concatenated with nothing between them, so the prefix must
            // already end with any separator.
            String fullTagPath = tagPathPrefix + tagName;
            // Get Bed-specific register and update
            Register register = (Register) getTagValue(tagName);
            register.updateValue(new BasicQualifiedValue(value, quality, timestamp));

            // Re-adding the metric stores the updated register back under the same name.
            addMetric(tagName, register);

            // Update Ignition's tag value with new tag value
            getManagedTagProvider().updateValue(fullTagPath, value, quality);
        }
    }

    /**
     * Updates an already existing register
     *
     * @param alias     incoming alias for tag
     * @param value     value to be set
     * @param quality   quality of new value
     * @param timestamp timestamp associated with tag value update
     * @throws Exception
     */
    public void updateRegisterValueByAlias(Object alias, Object value, QualityCode quality, Date timestamp)
            throws Exception {

        synchronized (aliasedMapLock) {
            // The alias is wrapped so lookup relies on Alias equality rather than the raw value.
            Alias<Object> aliasObject = new Alias<Object>(alias);
            String metricName = getMetricName(aliasObject);
            Register register = (Register) getTagValue(metricName);
            register.updateValue(new BasicQualifiedValue(value, quality, timestamp));

            // The stored register's prefix is used, so the caller need not know where the tag
            // lives.
            String fullTagPath = register.getTagPathPrefix() + metricName;
            // Re-adding with the alias keeps the alias-to-name mapping alongside the updated
            // register.
            addMetric(metricName, aliasObject, register);

            // Update Ignition's tag value with new tag value
            getManagedTagProvider().updateValue(fullTagPath, value, quality);
        }
    }

    /**
     * Marks every register tag under the provider for the Bed as updated.
     */
    public void forceUpdate() {
        Pair<AliasedMap<Object>, Object> registerGroup = getTagMap();
        // Locks on the object returned with the map, which must be the same lock the other methods
        // use for this loop to be consistent with them.
        synchronized (registerGroup.getRight()) {
            for (Map.Entry<Alias<Object>, Pair<String, TagValue>> entry : registerGroup.getLeft().getValues().entrySet()) {
                // Every value in the map is cast to BedRegister, so only bed registers may be
                // stored in this provider.
                BedRegister register = (BedRegister) entry.getValue().getRight();
                register.setUpdated(true);
            }
        }
    }
}
