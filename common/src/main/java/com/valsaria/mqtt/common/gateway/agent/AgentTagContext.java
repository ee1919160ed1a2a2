/*
 * Carries one tag event for an agent: the metric name, the value with its quality, a timestamp, an
 * optional alias and the tag path. It also carries flags saying whether the event is a removal, an
 * enable change, an initial event or one with push blocked. Identity fields such as provider,
 * object type, type id, data type and the enabled, initial and blockPush flags are final. The path
 * prefix, value, alias, timestamp, path and removal flag can be changed after creation. The nested
 * builder creates instances, either fresh or by copying an existing context and overriding its
 * optional parts before build.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

import java.util.Date;

public class AgentTagContext {
	
	private final String metricName;
	private String transmissionPathPrefix;
	private QualifiedValue qualifiedValue; // contain metric value
	/**
	 * alias and hasAlias change together only through setAlias, which marks hasAlias true even
	 * when given null; the constructor leaves alias null and hasAlias false.
	 */
	private Long alias;
	private Date timestamp;

	private TagPath tagPath;
	private boolean hasAlias;
	private boolean tagRemovalEvent;
	private boolean tagEnableChangeEvent;
	private final String tagProviderName;
	private final TagObjectType tagObjectType;
	private final String typeId;
	private final DataType dataType;
	private final boolean tagEnabled;
	private final boolean initialEvent;
	private final boolean blockPush;

	/**
	 * Takes no alias, so a context made here directly has no alias until setAlias is called; the
	 * builder does that step for a non-null alias.
	 */
	protected AgentTagContext(String metricName, String transmissionPathPrefix, QualifiedValue qualifiedValue, Date timestamp, TagPath path, boolean tagRemovalEvent, boolean tagEnableChangeEvent, String tagProviderName, TagObjectType tagObjectType, String typeId, DataType dataType, boolean tagEnabled, boolean initialEvent, boolean blockPush) {
		this.metricName = metricName;
		this.transmissionPathPrefix = transmissionPathPrefix;
		this.qualifiedValue = qualifiedValue;
		this.timestamp = timestamp;
		this.tagPath = path;
		this.tagRemovalEvent = tagRemovalEvent;
		this.tagEnableChangeEvent = tagEnableChangeEvent;
		this.tagProviderName = tagProviderName;
		this.tagObjectType = tagObjectType;
		this.typeId = typeId;
		this.dataType = dataType;
		this.tagEnabled = tagEnabled;
		this.initialEvent = initialEvent;
		this.blockPush = blockPush;
	}
	
	public String getMetricName() {
		return metricName;		
	}

	public String getPathPrefix() {
		return transmissionPathPrefix;		
	}
	
	/**
	 * Delegates to qualifiedValue, so this and getQuality throw NullPointerException if no value
	 * was ever given, for example from a builder on which qualifiedValue() was not called.
	 */
	public Object getValue() {
		return qualifiedValue.getValue();
	}

	public Long getAlias() {
		return alias;		
	}

	public boolean hasAlias()  {
		return hasAlias;
	}
	
	public Date getTimestamp() {
		return timestamp;		
	}
	
	public QualityCode getQuality() {
		return qualifiedValue.getQuality();
	}
	
	public boolean isTagRemovalEvent() {
		return tagRemovalEvent;
	}
	
	public boolean isTagEnableChangeEvent() {
		return tagEnableChangeEvent;
	}

	public void setPathPrefix(String pathPrefix) {
		this.transmissionPathPrefix = pathPrefix;		
	}
	
	public void setQualifiedValue(QualifiedValue qualifiedValue) {
		this.qualifiedValue = qualifiedValue;
	}
	
	public QualifiedValue getQualifiedValue() {
		return this.qualifiedValue;
	}
	
	public void setAlias(Long alias) {
		this.alias = alias;
		hasAlias = true;
	}	

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;		
	}
	
	/**
	 * Only the removal flag can be changed after creation; tagEnableChangeEvent stays as
	 * constructed.
	 */
	public void setTagRemoval(boolean tagRemovalEvent) {
		this.tagRemovalEvent = tagRemovalEvent;
	}

    public TagPath getTagPath() {
        return tagPath;
    }

    public void setTagPath(TagPath tagPath) {
        this.tagPath = tagPath;
    }

	public String getTagProviderName() {
		return tagProviderName;
	}

	public TagObjectType getTagObjectType() {
		return tagObjectType;
	}

	public String getTypeId() {
		return typeId;
	}

	public DataType getDataType() {
		return dataType;
	}

	public boolean isTagEnabled() {
		return tagEnabled;
	}

	public boolean isInitialEvent() {
		return initialEvent;
	}

	public boolean isBlockPush() {
		return blockPush;
	}

	/**
	 * Prints every field including hasAlias, so a context showing alias=null, hasAlias=true is one
	 * on which setAlias(null) was called.
	 */
	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append("AgentTagContext [");
		str.append("metricName="); str.append(metricName);
		str.append(", transmissionPathPrefix="); str.append(transmissionPathPrefix);
		str.append(", qualifiedValue="); str.append(qualifiedValue);
		str.append(", alias="); str.append(alias);
		str.append(", timestamp="); str.append(timestamp);
		str.append(", tagPath="); str.append(tagPath);
		str.append(", hasAlias="); str.append(hasAlias);
		str.append(", tagRemovalEvent="); str.append(tagRemovalEvent);
		str.append(", tagEnableChangeEvent="); str.append(tagEnableChangeEvent);
		str.append(", tagProviderName="); str.append(tagProviderName);
		str.append(", tagObjectType="); str.append(tagObjectType);
		str.append(", typeId="); str.append(typeId);
		str.append(", dataType="); str.append(dataType);
		str.append(", tagEnabled="); str.append(tagEnabled);
		str.append(", initialEvent="); str.append(initialEvent);
		str.append(", blockPush="); str.append(blockPush);
		str.append("]");
		return str.toString();
	}

	/**
	 * For building a tag context.
	 */
	public static class AgentTagContextBuilder {

		/**
		 * Copied unchanged into the context; the builder offers no setter for these, so they must
		 * be chosen in a constructor.
		 */
		private final String name;
		private final String tagProviderName;
		private final TagObjectType tagObjectType;
		private final String typeId;
		private final DataType dataType;
		private final boolean tagEnabled;
		private final boolean initialEvent;
		private final boolean blockPush;

		/**
		 * Optional parts, null or false until a setter or the copy constructor fills them.
		 */
		private String transmissionPathPrefix;
		private QualifiedValue qualifiedValue;
		private Long alias;
		private Date timestamp;
		private TagPath tagPath;
		private boolean tagRemovalEvent = false;
		private boolean tagEnableChangeEvent = false;

		/**
		 * Copies every field of an existing context so callers can change a few parts and build a
		 * new one. hasAlias is not copied: a source given setAlias(null) has hasAlias true, but
		 * the copy gets alias null, build skips setAlias, and the new context has hasAlias false.
		 */
		public AgentTagContextBuilder(AgentTagContext context) {
			name = context.getMetricName();
			transmissionPathPrefix = context.getPathPrefix();
			qualifiedValue = context.getQualifiedValue();
			alias = context.getAlias();
			timestamp = context.getTimestamp();
			tagPath = context.getTagPath();
			tagRemovalEvent = context.isTagRemovalEvent();
			tagEnableChangeEvent = context.isTagEnableChangeEvent();
			tagProviderName = context.getTagProviderName();
			tagObjectType = context.getTagObjectType();
			typeId = context.getTypeId();
			dataType = context.getDataType();
			tagEnabled = context.isTagEnabled();
			initialEvent = context.isInitialEvent();
			blockPush = context.isBlockPush();
		}

		/**
		 * Starts a fresh context with the fixed identity fields; prefix, value, alias, timestamp
		 * and path stay null and both event flags stay false unless set.
		 */
		public AgentTagContextBuilder(String name, String tagProviderName, TagObjectType tagObjectType, String typeId, DataType dataType, boolean tagEnabled, boolean initialEvent, boolean blockPush) {
			this.name = name;
			this.tagProviderName = tagProviderName;
			this.tagObjectType = tagObjectType;
			this.typeId = typeId;
			this.dataType = dataType;
			this.tagEnabled = tagEnabled;
			this.initialEvent = initialEvent;
			this.blockPush = blockPush;
		}

		/**
		 * Each setter returns this so calls chain, e.g. new
		 * AgentTagContextBuilder(...).qualifiedValue(v).timestamp(t).build().
		 */
		public AgentTagContextBuilder pathPrefix(String pathPrefix) {
			transmissionPathPrefix = pathPrefix;
			return this;
		}

		public AgentTagContextBuilder qualifiedValue(QualifiedValue qualifiedValue) {
			this.qualifiedValue = qualifiedValue;
			return this;
		}

		public AgentTagContextBuilder alias(Long alias) {
			this.alias = alias;
			return this;
		}

		public AgentTagContextBuilder tagpath(TagPath path) {
			tagPath = path;
			return this;
		}

		public AgentTagContextBuilder timestamp(Date timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public AgentTagContextBuilder tagRemovalEvent(boolean tagRemovalEvent) {
			this.tagRemovalEvent = tagRemovalEvent;
			return this;
		}
		
		public AgentTagContextBuilder tagEnableChangeEvent(boolean tagEnableChangeEvent) {
			this.tagEnableChangeEvent = tagEnableChangeEvent;
			return this;
		}

		/**
		 * Sets the alias only when non-null, so for contexts made here hasAlias is true exactly
		 * when getAlias() is non-null; alias 42L gives hasAlias true, while no alias leaves both
		 * unset.
		 */
		public AgentTagContext build() {
			AgentTagContext tagContext = new AgentTagContext(name, transmissionPathPrefix, qualifiedValue, timestamp, tagPath, tagRemovalEvent, tagEnableChangeEvent, tagProviderName, tagObjectType, typeId, dataType, tagEnabled, initialEvent, blockPush);
			if (alias != null) {
				tagContext.setAlias(alias);
			}
			return tagContext;
		}
	}
}
