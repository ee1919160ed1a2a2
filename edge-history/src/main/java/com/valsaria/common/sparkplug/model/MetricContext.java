/*
 * Holds the description of one metric, set once at construction. Every field except the data type
 * is final; setMetricDataType can replace the data type later. The constructor logs the finished
 * object at trace level through toString.
 */
package com.valsaria.common.sparkplug.model;

import org.eclipse.tahu.message.model.MetricDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Describes one metric: its name, Sparkplug data type, store-and-forward setting, provider, tag
 * path, UDT membership and string alias.
 */
public class MetricContext {
    /**
     * One static logger is shared by all instances and is used only for the trace line in the
     * constructor.
     */
    private static Logger logger = LoggerFactory.getLogger(MetricContext.class.getName());

    private final String metricName;
    /**
     * This is the only field without final, because setMetricDataType replaces it; the getter
     * returns whatever type was set last.
     */
    private MetricDataType metricDataType;
    private final StoreForwardEnabled storeForwardEnabled;
    private final String tagProviderName;
    private final String tagPathToMetric;
    private final boolean isUdtMember;
    private final String parentUdtMetricName;
    private final String stringAlias;

    public MetricContext(String metricName, MetricDataType metricDataType, StoreForwardEnabled storeForwardEnabled,
            String tagProviderName, String tagPathToMetric, boolean isUdtMember, String parentUdtMetricName,
            String stringAlias) {
        this.metricName = metricName;
        this.metricDataType = metricDataType;
        this.storeForwardEnabled = storeForwardEnabled;
        this.tagProviderName = tagProviderName;
        this.tagPathToMetric = tagPathToMetric;
        this.isUdtMember = isUdtMember;
        this.parentUdtMetricName = parentUdtMetricName;
        this.stringAlias = stringAlias;
        // The log call comes after every assignment, so the toString it triggers shows all the
        // fields rather than defaults.
        logger.trace("Creating MetricContext {}", this);
    }

    public String getMetricName() {
        return this.metricName;
    }

    public MetricDataType getMetricDataType() {
        return this.metricDataType;
    }

    /**
     * Takes any value, including null, without a check.
     */
    public void setMetricDataType(MetricDataType metricDataType) {
        this.metricDataType = metricDataType;
    }

    public StoreForwardEnabled getStoreForwardEnabled() {
        return this.storeForwardEnabled;
    }

    public String getTagProviderName() {
        return this.tagProviderName;
    }

    public String getTagPathToMetric() {
        return this.tagPathToMetric;
    }

    public boolean isUdtMember() {
        return this.isUdtMember;
    }

    public String getParentUdtMetricName() {
        return this.parentUdtMetricName;
    }

    public String getStringAlias() {
        return this.stringAlias;
    }

    @Override
    public String toString() {
        // String concatenation prints null fields as "null", so this works on a partly empty
        // context.
        return "MetricContext [metricName=" + metricName + ", metricDataType=" + metricDataType
                + ", storeForwardEnabled=" + storeForwardEnabled + ", tagProviderName=" + tagProviderName
                + ", tagPathToMetric=" + tagPathToMetric + ", isUdtMember=" + isUdtMember
                + ", parentUdtMetricName=" + parentUdtMetricName + ", stringAlias=" + stringAlias + "]";
    }
}
