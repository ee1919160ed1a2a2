// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config.migration;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

/**
 * Encodes each field of a record as a JSON member named as the field with a lower-case first
 * letter, unless a custom name is given. Ignored fields are left out, and so are identity fields
 * unless included; a field with its own encoder writes its members itself, and a field holding
 * another record is written as that record's name.
 */
public class DefaultRecordEncodingDelegate implements RecordEncodingDelegate {

    private final Map<SFieldMeta, String> fieldCustomNames;
    private final Set<SFieldMeta> includedFields;
    private final Set<SFieldMeta> ignoredFields;
    private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders;
    private final Function<SRecordInstance, String> getReferenceName;

    public DefaultRecordEncodingDelegate() {
        this(Map.of(), Set.of(), Set.of(), Map.of(), DefaultRecordEncodingDelegate::getReferenceName);
    }

    public DefaultRecordEncodingDelegate(Map<SFieldMeta, String> fieldCustomNames, Set<SFieldMeta> includedFields,
            Set<SFieldMeta> ignoredFields, Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders,
            Function<SRecordInstance, String> getReferenceName) {
        this.fieldCustomNames = fieldCustomNames;
        this.includedFields = includedFields;
        this.ignoredFields = ignoredFields;
        this.fieldEncoders = fieldEncoders;
        this.getReferenceName = getReferenceName;
    }

    /** The name of a referenced record: the value of its "Name" field, or null. */
    public static String getReferenceName(SRecordInstance record) {
        return RecordUtils.findNameField(record.getMeta()).map(record::getString).orElse(null);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public JsonElement encodeRecord(RecordEncodingContext context) {
        PersistentRecord record = context.getPersistentRecord();
        JsonObject json = new JsonObject();
        for (SFieldMeta field : record.getMeta().getFields()) {
            if (ignoredFields.contains(field) || (field instanceof IdentityField && !includedFields.contains(field))) {
                continue;
            }
            if (fieldEncoders.containsKey(field)) {
                fieldEncoders.get(field).accept(record, json);
                continue;
            }
            String name = fieldCustomNames.get(field);
            if (name == null) {
                name = Character.toLowerCase(field.getFieldName().charAt(0)) + field.getFieldName().substring(1);
            }
            json.add(name, toJson(record.getObject(field)));
        }
        return json;
    }

    private JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Enum) {
            return new JsonPrimitive(((Enum<?>) value).name());
        } else if (value instanceof SRecordInstance) {
            String referenceName = getReferenceName.apply((SRecordInstance) value);
            return referenceName == null ? JsonNull.INSTANCE : new JsonPrimitive(referenceName);
        }
        return new JsonPrimitive(value.toString());
    }

    /**
     * Builds a delegate that encodes every field by its own name.
     */
    public static class Builder {

        public DefaultRecordEncodingDelegate build() {
            return new DefaultRecordEncodingDelegate();
        }
    }
}
