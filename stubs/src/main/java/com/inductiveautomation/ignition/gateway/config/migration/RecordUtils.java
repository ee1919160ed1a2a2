// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config.migration;

import java.util.Optional;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldString;
import simpleorm.dataset.SRecordMeta;

/**
 * Helpers for reading records during migration.
 */
public class RecordUtils {

    /** The text field named "Name" of the kind of record, if it has one. */
    public static Optional<SFieldString> findNameField(SRecordMeta<?> meta) {
        for (SFieldMeta field : meta.getFields()) {
            if (field instanceof SFieldString && "Name".equalsIgnoreCase(field.getFieldName())) {
                return Optional.of((SFieldString) field);
            }
        }
        return Optional.empty();
    }
}
