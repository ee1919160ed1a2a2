/*
 * Binds a device model to gateway tags through one EngineTagProvider, which creates and updates
 * tags and caches values and aliases. Each device sets up nine info tags under a device-info
 * prefix: online flag, birth, death and data-message counts, online and offline dates, last
 * data-message and command sizes, and a reset trigger. Metric tags sit under a separate device
 * prefix. Each counter or status override first changes the superclass state, then writes the new
 * value to its info tag. Info tags filtered in EngineSettings are skipped on creation, handler
 * registration and name-based updates.
 */
package com.valsaria.mqtt.engine.gateway.model;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.AliasedMap;
import com.valsaria.mqtt.common.model.Device;
import com.valsaria.mqtt.common.model.TagValue;
import com.valsaria.mqtt.common.model.payload.PayloadHandler;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EnginePathGenerator;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.util.EngineTagUtils;
import com.inductiveautomation.ignition.common.browsing.Results;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EngineDevice<A> extends Device<A> {

    private static Logger logger = LoggerFactory.getLogger(EngineDevice.class.getName());
    private final GatewayContext gatewayContext;
    /**
     * Every tag operation of this device goes through this one provider; the first constructor
     * builds it, the second receives it.
     */
    private final EngineTagProvider<A> engineTagProvider;

    public static void InitLogger(){
    }

    /**
     * Builds a new EngineTagProvider from the managed provider, its name, the alias map and the
     * block flag, then hands off to the other constructor.
     */
    public EngineDevice(GatewayContext gatewayContext, String id, String scadaHostid, String edgeNodeId,
            PayloadHandler payloadHandler, ManagedTagProvider managedTagProvider, String managedTagProviderName,
            AliasedMap<A> aliasMap, boolean blockPropertyChanges) {
        this(gatewayContext,
                id,
                scadaHostid,
                edgeNodeId,
                payloadHandler,
                new EngineTagProvider<A>(gatewayContext, managedTagProvider, managedTagProviderName, aliasMap, blockPropertyChanges));
    }

    /**
     * The provider is assigned before initInfoTags because that call creates tags through it;
     * subclass fields are still unset here, since a subclass constructor body has not run yet.
     */
    public EngineDevice(GatewayContext gatewayContext, String id, String scadaHostid, String edgeNodeId,
            PayloadHandler payloadHandler, EngineTagProvider<A> engineTagProvider) {
        super(id, scadaHostid, edgeNodeId, payloadHandler);
        this.gatewayContext = gatewayContext;
        this.engineTagProvider = engineTagProvider;
        initInfoTags();
    }

    /**
     * Takes starting values from the superclass state. The RESET_INFO handler ignores the written
     * value, so writing false resets the counts too, and it always reports Good.
     */
    public void initInfoTags() {
        logger.debug("Initializing Device info metric tags: {}-{}", super.getGroupId(), super.getId());
        initInfoTag(EngineTag.ONLINE, DataType.Boolean, super.isOnline());
        initInfoTag(EngineTag.COUNT_BIRTH, DataType.Int8, super.getNumBirths());
        initInfoTag(EngineTag.COUNT_DEATH, DataType.Int8, super.getNumDeaths());
        initInfoTag(EngineTag.DATE_ONLINE, DataType.DateTime, super.getOnlineTimestamp());
        initInfoTag(EngineTag.DATE_OFFLINE, DataType.DateTime, super.getOfflineTimestamp());
        initInfoTag(EngineTag.COUNT_DATA_MESSAGE, DataType.Int8, super.getNumDataMessages());
        initInfoTag(EngineTag.SIZE_LAST_DATA_MESSAGE, DataType.Int8, super.getSizeOfLastDataMessage());
        initInfoTag(EngineTag.SIZE_LAST_COMMAND, DataType.Int8, super.getSizeOfLastCommand());
        initInfoTag(EngineTag.RESET_INFO, DataType.Boolean, false);

        registerWriteHandler(EngineTag.RESET_INFO, new WriteHandler() {
            public QualityCode write(TagPath tagPath, Object value) {
                resetBirthMessageCount();
                resetDeathMessageCount();
                resetDataMessageCount();
                return QualityCode.Good;
            }
        }, true);
    }

    /**
     * Checks the info tags in the same order as initInfoTags and recreates only those missing or
     * of the wrong data type, filling them with current state; the reset handler is registered
     * again only when RESET_INFO itself had to be recreated.
     */
    public void validateInfoTags() {
        if(!validateInfoTag(EngineTag.ONLINE, DataType.Boolean)){
            logger.debug("Reinitializing {} Info tag", EngineTag.ONLINE);
            initInfoTag(EngineTag.ONLINE, DataType.Boolean, super.isOnline());
        }
        if(!validateInfoTag(EngineTag.COUNT_BIRTH, DataType.Int8)){
            logger.debug("Reinitializing {} Info tag", EngineTag.COUNT_BIRTH);
            initInfoTag(EngineTag.COUNT_BIRTH, DataType.Int8, super.getNumBirths());
        }
        if(!validateInfoTag(EngineTag.COUNT_DEATH, DataType.Int8)){
            logger.debug("Reinitializing {} Info tag", EngineTag.COUNT_DEATH);
            initInfoTag(EngineTag.COUNT_DEATH, DataType.Int8, super.getNumDeaths());
        }
        if(!validateInfoTag(EngineTag.DATE_ONLINE, DataType.DateTime)){
            logger.debug("Reinitializing {} Info tag", EngineTag.DATE_ONLINE);
            initInfoTag(EngineTag.DATE_ONLINE, DataType.DateTime, super.getOnlineTimestamp());
        }
        if(!validateInfoTag(EngineTag.DATE_OFFLINE, DataType.DateTime)){
            logger.debug("Reinitializing {} Info tag", EngineTag.DATE_OFFLINE);
            initInfoTag(EngineTag.DATE_OFFLINE, DataType.DateTime, super.getOfflineTimestamp());
        }
        if(!validateInfoTag(EngineTag.COUNT_DATA_MESSAGE, DataType.Int8)){
            logger.debug("Reinitializing {} Info tag", EngineTag.COUNT_DATA_MESSAGE);
            initInfoTag(EngineTag.COUNT_DATA_MESSAGE, DataType.Int8, super.getNumDataMessages());
        }
        if(!validateInfoTag(EngineTag.SIZE_LAST_DATA_MESSAGE, DataType.Int8)){
            logger.debug("Reinitializing {} Info tag", EngineTag.SIZE_LAST_DATA_MESSAGE);
            initInfoTag(EngineTag.SIZE_LAST_DATA_MESSAGE, DataType.Int8, super.getSizeOfLastDataMessage());
        }
        if(!validateInfoTag(EngineTag.SIZE_LAST_COMMAND, DataType.Int8)){
            logger.debug("Reinitializing {} Info tag", EngineTag.SIZE_LAST_COMMAND);
            initInfoTag(EngineTag.SIZE_LAST_COMMAND, DataType.Int8, super.getSizeOfLastCommand());
        }
        if(!validateInfoTag(EngineTag.RESET_INFO, DataType.Boolean)){
            logger.debug("Reinitializing {} Info tag", EngineTag.RESET_INFO);
            initInfoTag(EngineTag.RESET_INFO, DataType.Boolean, false);
            registerWriteHandler(EngineTag.RESET_INFO, new WriteHandler() {
                public QualityCode write(TagPath tagPath, Object value) {
                    resetBirthMessageCount();
                    resetDeathMessageCount();
                    resetDataMessageCount();
                    return QualityCode.Good;
                }
            }, true);
        }

    }

    /**
     * A filtered info tag gets no handler at all; otherwise the info or metric prefix, chosen by
     * isInfoMetric, is joined with the tag name to form the path given to the provider.
     */
    public void registerWriteHandler(String tagPath, WriteHandler writeHandler, boolean isInfoMetric) {
        if (isInfoMetric && EngineSettings.getInstance().isFilteredInfoTag(tagPath))
            return;
        String enginePathPrefix = generateTagPath(isInfoMetric);

        logger.debug("Registering WriteHandler for {}, {}", tagPath, enginePathPrefix);
        engineTagProvider.registerWriteHandler(StringUtils.join(new String [] {enginePathPrefix,  tagPath}), writeHandler);
    }

    /*
     * Creates a new tag in the engine tag provider based on the given EngineTag. Also updates the memory cache with the EngineTagValue
     */
    public EngineTagValue initTag(EngineTagContext<A> context) {
        // Any prefix already on the context is replaced by the one matching its info flag, and
        // EngineTagUtils.initTag then does the provider work with it.
        logger.debug("Initing tag: {}", context.getMetricName());
        //Generate path to Tag Group from parameters
        context.setEnginePathPrefix(generateTagPath(context.isInfoMetric()));

        return EngineTagUtils.initTag(engineTagProvider, context);
    }

    /*
     * Sets up the given tag using the given EngineTag. Tag is configured as a UDT instance.
     */
    public EngineTagValue configureUdtTag(EngineTagContext<A> context) throws Exception {
        // The returned EngineTagValue is built from the recomputed prefix with a null value and
        // the negated info flag, and is the same object the provider configures.
        context.setEnginePathPrefix(generateTagPath(context.isInfoMetric()));

        EngineTagValue tagValue = new EngineTagValue(context.getEnginePathPrefix(), context.getDataType(), null, !context.isInfoMetric());

        engineTagProvider.configureTag(context, tagValue);
        return tagValue;
    }


    /*
     * Updates an existing tag for the given EngineTag as well as the memory cache EngineTagValue
     */
    protected EngineTagValue updateTag(EngineTagContext<A> context) {
        //Generate path to Device group from parameters
        context.setEnginePathPrefix(generateTagPath(context.isInfoMetric()));

        // Unlike the String overload, this path skips the info-tag filter check, and it recomputes
        // the prefix over anything already on the context.
        return EngineTagUtils.updateTag(engineTagProvider, context);
    }

    /*
     * Updates an existing tag for the given EngineTag as well as the memory cache EngineTagValue
     */
    protected EngineTagValue updateTag(String metricName, Object value, QualityCode quality, boolean isInfoMetric) {
        // A filtered info metric writes nothing and returns null; every caller in this class
        // ignores the return.
        if (isInfoMetric && EngineSettings.getInstance().isFilteredInfoTag(metricName))
            return null;

        // Only name, value, quality and info flag are set; there is no data type or tag
        // configuration on this context.
        EngineTagContext newTagCtx = new EngineTagContext.EngineTagContextBuilder(metricName)
                .value(value)
                .quality(quality)
                .isInfoMetric(isInfoMetric)
                .build();

        return updateTag(newTagCtx);
    }

    /**
     * Filtered names are skipped before any path work. The tag path is the managed provider name
     * plus the info prefix and metricName, with the given data type and Good quality, and initTag
     * then recomputes that same prefix.
     */
    public void initInfoTag(String metricName, DataType dataType, Object value) {
        if (EngineSettings.getInstance().isFilteredInfoTag(metricName))
            return;
        logger.debug("Initializing info Metric Tag: {}, {}, {}", generateTagPath(true)+metricName, dataType, value);
        String enginePathPrefix = generateTagPath(true);

        TagConfiguration tagConfig = BasicTagConfiguration.createNew(
                TagPathParser.parseSafe(engineTagProvider.getManagedTagProviderName(),
                        StringUtils.join(new String [] {enginePathPrefix, metricName})));
        //Set the data type on the new tag configuration
        tagConfig.set(WellKnownTagProps.DataType, dataType);

        EngineTagContext<A> engineTagCtx = new EngineTagContext.EngineTagContextBuilder(metricName)
                .newTagConfiguration(tagConfig)
                .enginePathPrefix(enginePathPrefix)
                .dataType(dataType)
                .value(value)
                .quality(QualityCode.Good)
                .isInfoMetric(true)
                .build();

        initTag(engineTagCtx);
    }

    /**
     * True only when browsing prefix + "/" + name finds exactly one node with the given data type.
     * A null result, zero or several nodes, a null node, a type mismatch or any exception all give
     * false, and an exception is also logged as an error.
     */
    public boolean validateInfoTag(String name, DataType dataType){
        try {
            logger.debug("Validating Device Info tag: {}/{}", generateTagPath(true), name);
            Results<NodeDescription> results = TagUtils.browseTags(gatewayContext,
                    TagPathParser.parseSafe(engineTagProvider.getManagedTagProviderName(),
                            org.apache.commons.lang3.StringUtils.join(new String[]{generateTagPath(true), "/", name})));

            if (results == null
                    || results.getResults() == null
                    || results.getResults().size() != 1)
                return false;

            // The results come back as a collection, so the single node is read through toArray.
            NodeDescription item = ((NodeDescription[]) results.getResults().toArray(new NodeDescription[1]))[0];

            if (item == null) {
                return false;
            }
            //Validate that the data types match
            if(item.getDataType() == dataType)
                return true;
        } catch (Exception ex) {
            logger.error("Failed to validate info tag", ex);
        }
        return false;
    }


    /*
     * Sets the online status of the Device using the Info group metric.
     */
    @Override
    public void setOnline(boolean online) {
        // Online: the superclass changes first so the online date and birth count read back are
        // current. Offline: every tag is staled before the superclass changes, and the offline
        // date and death count are written only when the provider holds tags.
        if (online) {
            super.setOnline(true);
            updateTag(EngineTag.DATE_ONLINE, getOnlineTimestamp(), QualityCode.Good, true);
            updateTag(EngineTag.COUNT_BIRTH, Long.valueOf(getNumBirths()), QualityCode.Good, true);
        } else {
            staleAllTags();
            super.setOnline(false);
            if(hasTags()) {
                updateTag(EngineTag.DATE_OFFLINE, getOfflineTimestamp(), QualityCode.Good, true);
                updateTag(EngineTag.COUNT_DEATH, Long.valueOf(getNumDeaths()), QualityCode.Good, true);
            }
        }
        // The ONLINE tag is browsed once to validate it and is updated if it is present and
        // correct. If not, it is recreated only when the provider holds tags, so a device with no
        // tags gets no ONLINE tag here.
        if(validateInfoTag(EngineTag.ONLINE, DataType.Boolean))
            updateTag(EngineTag.ONLINE, online, QualityCode.Good, true);
        else if(hasTags())
            initInfoTag(EngineTag.ONLINE, DataType.Boolean, online);
    }

    public void clearTagCache() {
    }

    /*
     * Updates EngineTag of the Device and local metric cache
     */
    @Override
    public void incBirthMessageCount() {
        super.incBirthMessageCount();
        // The superclass is called first so getNumBirths returns the new count, which is boxed to
        // Long for the tag write.
        updateTag(EngineTag.COUNT_BIRTH, Long.valueOf(getNumBirths()), QualityCode.Good, true);
    }

    /*
     * Updates EngineTag of the Device and local metric cache
     */
    @Override
    public void resetBirthMessageCount() {
        super.resetBirthMessageCount();
        updateTag(EngineTag.COUNT_BIRTH, Long.valueOf(getNumBirths()), QualityCode.Good, true);
    }

    /*
     * Updates EngineTag of the Device and local metric cache
     */
    @Override
    public void incDeathMessageCount() {
        super.incDeathMessageCount();
        // Death-count writes are skipped when the provider holds no tags, unlike the birth and
        // data-message counters, which always write.
        if(hasTags())
            updateTag(EngineTag.COUNT_DEATH, Long.valueOf(getNumDeaths()), QualityCode.Good, true);
    }

    /*
     * Updates EngineTag of the Device and local metric cache
     */
    @Override
    public void resetDeathMessageCount() {
        super.resetDeathMessageCount();
        if(hasTags())
            updateTag(EngineTag.COUNT_DEATH, Long.valueOf(getNumDeaths()), QualityCode.Good, true);
    }

    /*
     * Updates EngineTag of the Device and local metric cache
     */
    @Override
    public void setSizeOfLastDataMessage(long sizeOfLastDataMessage) {
        super.setSizeOfLastDataMessage(sizeOfLastDataMessage);
        // The new size goes to the tag after the superclass stores it; a filtered
        // SIZE_LAST_DATA_MESSAGE tag is simply not written.
        updateTag(EngineTag.SIZE_LAST_DATA_MESSAGE, sizeOfLastDataMessage, QualityCode.Good, true);
    }

    /*
     * Updates EngineTag of the Device and local metric cache
     */
    @Override
    public void setSizeOfLastCommand(long sizeOfLastCommand) {
        super.setSizeOfLastCommand(sizeOfLastCommand);
        updateTag(EngineTag.SIZE_LAST_COMMAND, sizeOfLastCommand, QualityCode.Good, true);
    }

    /*
     * Updates EngineTag of the Device and local metric cache
     */
    @Override
    public void incDataMessageCount() {
        super.incDataMessageCount();
        // Each data message costs one tag write here, after the superclass raises its count.
        updateTag(EngineTag.COUNT_DATA_MESSAGE, Long.valueOf(getNumDataMessages()), QualityCode.Good, true);
    }

    /*
     * Updates EngineTag of the Device and local metric cache
     */
    @Override
    public void resetDataMessageCount() {
        super.resetDataMessageCount();
        updateTag(EngineTag.COUNT_DATA_MESSAGE, Long.valueOf(getNumDataMessages()), QualityCode.Good, true);
    }


    /*
     * Sets all the counts to 0
     */
    public void resetMetrics() {
        // Same effect as writing RESET_INFO: three resets, each with its own tag write; the size
        // values and the online state stay as they are.
        resetBirthMessageCount();
        resetDeathMessageCount();
        resetDataMessageCount();
    }

    /*
     * Marks the Device metrics as STALE. Does not publish messages or anything else
     */
    public void staleAllTags() {
        logger.debug("Marking all device tags as stale");
        try {
            // Only the provider's tags are affected; a failure is logged and swallowed, so
            // setOnline(false) still goes on to change the online state.
            engineTagProvider.staleAllTags();
        } catch (Exception ex) {
            logger.error("Error marking all device tags as stale", ex);
        }
    }

    public TagConfiguration getTagConfiguration(String name) {
        try {
            // Always uses the metric prefix, never the info one, and join of a String array adds
            // no separator between prefix and name; any failure returns null after a warning.
            String tagPath = org.apache.commons.lang3.StringUtils.join(new String[]{generateTagPath(false),  name});
            logger.debug("Tag Path: {}", tagPath);
            return TagUtils.getTagConfiguration(gatewayContext, engineTagProvider.getManagedTagProviderName(),
                    TagPathParser.parseSafe(engineTagProvider.getManagedTagProviderName(), tagPath));
        } catch (Exception e) {
            logger.warn("Failed to get the TagConfiguration for {}, {}", name, e.getMessage());
        }

        return null;
    }

    public String generateTagPath(boolean isInfoMetric) {
        // Both prefixes are derived from group id, edge node id and device id, and the flag only
        // picks which generator builds the prefix.
        return isInfoMetric ? EnginePathGenerator.generateDeviceInfoTagPrefix(getGroupId(), getEdgeNodeId(), getId())
                : EnginePathGenerator.generateDeviceTagPrefix(getGroupId(), getEdgeNodeId(), getId());
    }

    public TagValue getTagValue(String metricName) {
        return engineTagProvider.getTagValue(metricName);
    }

    public TagValue getTagValue(Alias<A> aliasKey) {
        return engineTagProvider.getTagValue(aliasKey);
    }

    public boolean hasTags() {
        return engineTagProvider.hasTags();
    }

    public boolean containsMetric(EngineTagContext<A> context) {
        // Looks up by alias when the context carries one, otherwise by metric name; the two
        // lookups are never combined.
        if(context.hasAlias())
            return containsMetric(new Alias<A>(context.getAlias()));
        return containsMetric(context.getMetricName());
    }

    protected GatewayContext getGatewayContext(){
        return this.gatewayContext;
    }

    protected EngineTagProvider<A> getEngineTagProvider() {
        return this.engineTagProvider;
    }

    public String getNameFromAlias(Alias<A> aliasKey) {
        return engineTagProvider.getMetricName(aliasKey);
    }

    public Alias<A> getAliasFromName(String metricName) {
        return engineTagProvider.getAlias(metricName);
    }

    protected void addTag(String metricName, TagValue tagValue) {
        engineTagProvider.addMetric(metricName, tagValue);
    }

    public void removeFromCache(String metricName) {
        engineTagProvider.removeFromCache(metricName);
    }

    protected void removeFromCacheByAlias(Alias<A> aliasKey) {
        engineTagProvider.removeFromCacheByAlias(aliasKey);
    }

    protected boolean containsMetric(String metricName) {
        return engineTagProvider.containsMetric(metricName);
    }

    protected boolean containsMetric(Alias<A> aliasKey){
        return engineTagProvider.containsMetric(aliasKey);
    }

    public void clearAllTags() {
        // Clears the provider only; the superclass counters and online state are left as they are.
        engineTagProvider.clear();
    }
}
