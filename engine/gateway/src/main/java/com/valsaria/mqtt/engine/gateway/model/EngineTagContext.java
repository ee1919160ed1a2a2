/*
 * Holds one metric event for the engine, from its name, alias, value and timestamp to the existing
 * tag configuration and a set of flags. Data type, quality, engine path prefix and new tag
 * configuration can be replaced after construction. Instances come from the nested builder, which
 * gathers optional parts through chained calls and hands all fourteen values to the protected
 * constructor at once. In the builder, tagEnabled starts true, the other flags start false, and
 * unset reference fields stay null. A is the alias type, chosen by whoever creates the builder.
 */
package com.valsaria.mqtt.engine.gateway.model;

import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;

import java.util.Date;

/**
 * One metric event as seen by the engine, carrying the metric name, its optional alias, the value
 * with quality and timestamp, and the tag configurations. The metric name is final. Path prefix,
 * data type, quality and new tag configuration can change after construction.
 */
public class EngineTagContext<A> {

	private final String metricName;
	private final A alias;
	private final Object value;
	/**
	 * Not final, so code holding this context can see a data type other than the one it was built
	 * with after setDataType runs.
	 */
	private DataType dataType;
	private QualityCode quality;
	private final Date timestamp;
	/**
	 * Mutable like dataType and quality, so the prefix read later may differ from the one passed
	 * to the builder.
	 */
	private String enginePathPrefix;
	/**
	 * Replaceable through setNewTagConfiguration, while existingTagConfiguration below stays fixed
	 * for the life of the context.
	 */
	private TagConfiguration newTagConfiguration;
	private final TagConfiguration existingTagConfiguration;
	private final boolean infoMetric;
	private final boolean edgeSideInfoMetric;
	private final boolean bypassTimestampValidation;
	private final boolean tagEnabled;
	private final boolean tagEnableChanged;

	/**
	 * Protected, so outside the package instances are made through EngineTagContextBuilder.
	 */
	protected EngineTagContext(String metricName, A alias, Object value, DataType dataType, QualityCode quality,
			Date timestamp, String enginePathPrefix, TagConfiguration newTagConfiguration,
			TagConfiguration existingTagConfiguration, boolean infoMetric, boolean edgeSideInfoMetric,
			boolean bypassTimestampValidation, boolean tagEnabled, boolean tagEnableChanged) {
		// Each argument is stored as given, with no checks, so any reference field, metricName
		// included, may be null.
		this.metricName = metricName;
		this.alias = alias;
		this.value = value;
		this.dataType = dataType;
		this.quality = quality;
		this.timestamp = timestamp;
		this.enginePathPrefix = enginePathPrefix;
		this.newTagConfiguration = newTagConfiguration;
		this.existingTagConfiguration = existingTagConfiguration;
		this.infoMetric = infoMetric;
		this.edgeSideInfoMetric = edgeSideInfoMetric;
		this.bypassTimestampValidation = bypassTimestampValidation;
		this.tagEnabled = tagEnabled;
		this.tagEnableChanged = tagEnableChanged;
	}

	public String getMetricName() {
		return metricName;
	}

	public A getAlias() {
		return alias;
	}

	/**
	 * A metric has an alias exactly when one was given to the builder.
	 */
	public boolean hasAlias() {
		// Only a null check, so any non-null alias object counts, whatever its value.
		return alias != null;
	}

	public Object getValue() {
		return value;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public QualityCode getQuality() {
		return quality;
	}

	public void setQuality(QualityCode quality) {
		this.quality = quality;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getEnginePathPrefix() {
		return enginePathPrefix;
	}

	public void setEnginePathPrefix(String enginePathPrefix) {
		this.enginePathPrefix = enginePathPrefix;
	}

	public TagConfiguration getNewTagConfiguration() {
		return newTagConfiguration;
	}

	public void setNewTagConfiguration(TagConfiguration newTagConfiguration) {
		this.newTagConfiguration = newTagConfiguration;
	}

	public TagConfiguration getExistingTagConfiguration() {
		return existingTagConfiguration;
	}

	public boolean isInfoMetric() {
		return infoMetric;
	}

	public boolean isEdgeSideInfoMetric() {
		return edgeSideInfoMetric;
	}

	public boolean isBypassTimestampValidation() {
		return bypassTimestampValidation;
	}

	public boolean isTagEnabled() {
		return tagEnabled;
	}

	public boolean isTagEnableChanged() {
		return tagEnableChanged;
	}

	/**
	 * Lists every field except the tag configurations, for log output.
	 */
	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append("EngineTagContext [");
		// StringBuilder.append writes "null" for a null field, e.g. "EngineTagContext
		// [metricName=Temp, alias=null, value=12, ...]".
		str.append("metricName="); str.append(metricName);
		str.append(", alias="); str.append(alias);
		str.append(", value="); str.append(value);
		str.append(", dataType="); str.append(dataType);
		str.append(", quality="); str.append(quality);
		str.append(", timestamp="); str.append(timestamp);
		str.append(", enginePathPrefix="); str.append(enginePathPrefix);
		str.append(", infoMetric="); str.append(infoMetric);
		str.append(", edgeSideInfoMetric="); str.append(edgeSideInfoMetric);
		str.append(", bypassTimestampValidation="); str.append(bypassTimestampValidation);
		str.append(", tagEnabled="); str.append(tagEnabled);
		str.append(", tagEnableChanged="); str.append(tagEnableChanged);
		str.append("]");
		return str.toString();
	}

	/**
	 * For building an engine tag context. Only the metric name is required; a tag is enabled
	 * unless told otherwise, and quality, timestamp and alias stay null when not given.
	 */
	public static class EngineTagContextBuilder<A> {

		private final String metricName;
		private A alias;
		private Object value;
		private DataType dataType;
		private QualityCode quality;
		private Date timestamp;
		private String enginePathPrefix;
		private TagConfiguration newTagConfiguration;
		private TagConfiguration existingTagConfiguration;
		/**
		 * Flags left unset reach the context as false, except tagEnabled below.
		 */
		private boolean infoMetric = false;
		private boolean edgeSideInfoMetric = false;
		private boolean bypassTimestampValidation = false;
		/**
		 * Defaults to true, so a context built without calling tagEnabled describes an enabled
		 * tag.
		 */
		private boolean tagEnabled = true;
		private boolean tagEnableChanged = false;

		/**
		 * The name is stored without a null check and cannot be changed on this builder
		 * afterwards.
		 */
		public EngineTagContextBuilder(String metricName) {
			this.metricName = metricName;
		}

		/**
		 * Each setter returns this so calls can be chained; calling one twice keeps the last
		 * value.
		 */
		public EngineTagContextBuilder<A> alias(A alias) {
			this.alias = alias;
			return this;
		}

		public EngineTagContextBuilder<A> value(Object value) {
			this.value = value;
			return this;
		}

		public EngineTagContextBuilder<A> dataType(DataType dataType) {
			this.dataType = dataType;
			return this;
		}

		public EngineTagContextBuilder<A> quality(QualityCode quality) {
			this.quality = quality;
			return this;
		}

		public EngineTagContextBuilder<A> timestamp(Date timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public EngineTagContextBuilder<A> enginePathPrefix(String enginePathPrefix) {
			this.enginePathPrefix = enginePathPrefix;
			return this;
		}

		public EngineTagContextBuilder<A> newTagConfiguration(TagConfiguration newTagConfiguration) {
			this.newTagConfiguration = newTagConfiguration;
			return this;
		}

		public EngineTagContextBuilder<A> existingTagConfiguration(TagConfiguration existingTagConfiguration) {
			this.existingTagConfiguration = existingTagConfiguration;
			return this;
		}

		public EngineTagContextBuilder<A> isInfoMetric(boolean infoMetric) {
			this.infoMetric = infoMetric;
			return this;
		}

		public EngineTagContextBuilder<A> isEdgeSideInfoMetric(boolean edgeSideInfoMetric) {
			this.edgeSideInfoMetric = edgeSideInfoMetric;
			return this;
		}

		public EngineTagContextBuilder<A> bypassTimestampValidation(boolean bypassTimestampValidation) {
			this.bypassTimestampValidation = bypassTimestampValidation;
			return this;
		}

		public EngineTagContextBuilder<A> tagEnabled(boolean tagEnabled) {
			this.tagEnabled = tagEnabled;
			return this;
		}

		public EngineTagContextBuilder<A> tagEnableChanged(boolean tagEnableChanged) {
			this.tagEnableChanged = tagEnableChanged;
			return this;
		}

		/**
		 * Passes the builder's current values by reference, so a Date or TagConfiguration set here
		 * is the same object the context holds. The builder can be reused to build further
		 * contexts.
		 */
		public EngineTagContext<A> build() {
			return new EngineTagContext<A>(metricName, alias, value, dataType, quality, timestamp,
					enginePathPrefix, newTagConfiguration, existingTagConfiguration, infoMetric,
					edgeSideInfoMetric, bypassTimestampValidation, tagEnabled, tagEnableChanged);
		}
	}
}
