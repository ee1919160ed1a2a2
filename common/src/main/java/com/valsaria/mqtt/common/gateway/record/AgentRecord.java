/*
 * Base for persisted agent configuration records. Subclasses supply identifiers, tag settings and
 * predicates that tell which schema field plays each role, for instance the group or device ID
 * field or the UDT checkboxes. The one concrete method resolves tag paths from the provider and
 * path string, so a parse failure shows up as an empty list and a logged error rather than an
 * exception.
 */
package com.valsaria.mqtt.common.gateway.record;

import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;

public abstract class AgentRecord extends PersistentRecord implements ScriptableRecord {
    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(AgentRecord.class.getName());

    public abstract String getName();

    // Edge Node Properties
    public abstract boolean isGroupIdField(SFieldMeta field);
    public abstract boolean isEdgeNodeIdField(SFieldMeta field);

    // Device Properties
    public abstract boolean isDeviceIdField(SFieldMeta field);

    public abstract boolean isConvertUDTsCheckbox(SFieldMeta field);

    public abstract boolean isPublishUdtDefinitionsCheckbox(SFieldMeta field);

    public abstract boolean isOptimizeUDTsCheckbox(SFieldMeta field);

    public abstract Boolean getConvertUdts();

    public abstract Long getSetId();

    public abstract void setSetId(Long setId);

    // Edge Node Properties
    public abstract String getGroupId();

    public abstract String getEdgeNodeId();

    // Device Properties
    public abstract String getDeviceId();

    // Common Properties
    @Override
    public abstract Long getId();

    public abstract String getFilteredProperties();

    // Tag properties
    public abstract String getTagProvider();

    public abstract String getTagPathString();

    /**
     * Catching Exception covers both parse errors and failures in the subclass getters; only the
     * path string is logged, not the exception itself.
     */
    public List<TagPath> getTagPaths() {
        try {
            return TagUtils.getTagPaths(getTagProvider(), getTagPathString());
        } catch (Exception e) {
            logger.error("Failed to parse tag path from: {}", getTagPathString());
            return new ArrayList<TagPath>();
        }
    }
}
