/*
 * Holds what is known about one metric: its name, data type, store-and-forward setting, tag
 * provider, tag path, whether it belongs to a UDT, and the parent UDT metric's name. Every field
 * is fixed at construction except the data type, which setDataType can replace later. Each
 * creation is logged at trace level.
 */
package com.valsaria.mqtt.common.model;

import com.valsaria.common.sparkplug.model.StoreForwardEnabled;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricContext {
    private static Logger logger = LoggerFactory.getLogger(MetricContext.class.getName());

    private final String name;
    /**
     * The only non-final field, so code holding a context may see its data type change after
     * creation.
     */
    private DataType dataType;
    private final StoreForwardEnabled storeForwardEnabled;
    private final String tagProviderName;
    private final String tagPathToMetric;
    private final boolean isUdtMember;
    private final String parentUdtMetricName;

    public MetricContext(String name, DataType dataType, StoreForwardEnabled storeForwardEnabled, String tagProviderName, String tagPathToMetric,
            boolean isUdtMember, String parentUdtMetricName) {
        this.name = name;
        this.dataType = dataType;
        this.storeForwardEnabled = storeForwardEnabled;
        this.tagProviderName = tagProviderName;
        this.tagPathToMetric = tagPathToMetric;
        this.isUdtMember = isUdtMember;
        this.parentUdtMetricName = parentUdtMetricName;
        // toString is evaluated as the argument before the logger checks the level, so the string
        // is built on every construction.
        logger.trace("Creating MetricContext {}", this.toString());
    }

    public String getName() {
        return this.name;
    }

    public DataType getDataType() {
        return this.dataType;
    }
    
    /**
     * Replacing the type does not log it again or notify anything.
     */
    public void setDataType(DataType dataType) {
    	this.dataType = dataType;
    }

    public StoreForwardEnabled getStoreForwardEnabled() {
        return this.storeForwardEnabled;
    }

    public String getTagProviderName() {
        return this.tagProviderName;
    }

    public String getTagPathToMetric() {
        return tagPathToMetric;
    }

    public boolean isUdtMember() {
        return this.isUdtMember;
    }

    public String getParentUdtMetricName() {
        return this.parentUdtMetricName;
    }

	@Override
	public String toString() {
		// Lists all seven fields in declaration order; a null field appears as "null".
		StringBuilder builder = new StringBuilder();
		builder.append("MetricContext [name=");
		builder.append(name);
		builder.append(", dataType=");
		builder.append(dataType);
		builder.append(", storeForwardEnabled=");
		builder.append(storeForwardEnabled);
		builder.append(", tagProviderName=");
		builder.append(tagProviderName);
		builder.append(", tagPathToMetric=");
		builder.append(tagPathToMetric);
		builder.append(", isUdtMember=");
		builder.append(isUdtMember);
		builder.append(", parentUdtMetricName=");
		builder.append(parentUdtMetricName);
		builder.append("]");
		return builder.toString();
	}
}
