// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.tags.managed;

import com.inductiveautomation.ignition.common.config.PropertySet;
import com.inductiveautomation.ignition.common.model.values.QualityCode;

import java.util.Date;

/**
 * A tag provider whose tags a module creates and feeds itself.
 */
public interface ManagedTagProvider {

    /** Creates or changes the tag at the path with the given properties. */
    void configureTag(String path, PropertySet properties);

    void updateValue(String path, Object value, QualityCode quality);

    void updateValue(String path, Object value, QualityCode quality, Date timestamp);

    void registerWriteHandler(String path, WriteHandler handler);

    void removeTag(String path);

    /** Stops the provider; with removeTags its tags go too. */
    void shutdown(boolean removeTags);
}
