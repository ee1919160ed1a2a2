/*
 * Prepares a transmission server set record for JSON export by folding two RPC client flags from
 * its member server records into the set before the default encoder runs. encodeRecord reads every
 * TransmissionServerRecord through the migration context's persistence session and keeps those
 * whose server set id equals this set's id. It then raises the set's AutoReconnectRpcClient and
 * RpcClientEnabled flags when any member has them set. The server record delegate ignores these
 * two flags, so in the export they appear only on the set.
 */
package com.valsaria.mqtt.transmission.gateway.record.migration;

import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerSetRecord;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.inductiveautomation.ignition.gateway.config.migration.RecordEncodingContext;
import com.inductiveautomation.ignition.gateway.config.migration.RecordUtils;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;
import simpleorm.dataset.SQueryMode;
import simpleorm.dataset.SRecordInstance;

public class TransmissionServerSetRecordEncodingDelegate extends DefaultRecordEncodingDelegate {
    private static final Logger logger =
            LoggerFactory.getLogger(TransmissionServerSetRecordEncodingDelegate.class.getName());

    /**
     * Public, unlike the other two delegates, so callers can also construct it directly with their
     * own field rules.
     */
    public TransmissionServerSetRecordEncodingDelegate(
            Map<SFieldMeta, String> fieldCustomNames,
            Set<SFieldMeta> includedFields,
            Set<SFieldMeta> ignoredFields,
            Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders,
            Function<SRecordInstance, String> getReferenceName) {
        super(fieldCustomNames, includedFields, ignoredFields, fieldEncoders, getReferenceName);
    }

    @Override
    public JsonElement encodeRecord(RecordEncodingContext context) {
        TransmissionServerSetRecord serverSetRecord = (TransmissionServerSetRecord) context.getPersistentRecord();
        // Must run before super.encodeRecord so the merged flags are on the record when the
        // superclass encodes it.
        migrateRpcClientValues(serverSetRecord, context.getMigrationContext().getPersistenceSession());
        return super.encodeRecord(context);
    }

    /**
     * Flags are only switched on, never off. For example, three members with RpcClientEnabled
     * false, true, false leave the set with true. With no member set, or no members at all, the
     * set keeps its existing value.
     */
    private void migrateRpcClientValues(TransmissionServerSetRecord serverSetRecord, PersistenceSession session) {
        // A read-only query with no conditions, so it loads all server records and membership is
        // decided in memory by the filter below.
        SQuery<TransmissionServerRecord> query =
                new SQuery(TransmissionServerRecord.META, SQueryMode.SREAD_ONLY);
        List<TransmissionServerRecord> serverRecords = session.query(query);
        serverRecords.stream()
                .filter(serverRecord -> serverRecord.getServerSetId().equals(serverSetRecord.getId()))
                .forEach((serverRecord) -> {
                    if (serverRecord.getAutoReconnectRpcClient()) {
                        serverSetRecord.setAutoReconnectRpcClient(true);
                    }
                    if (serverRecord.getRpcClientEnabled()) {
                        serverSetRecord.setRpcClientEnabled(true);
                    }
                });
    }

    /**
     * Default name lookup for the Builder: the string value of the record's name field, or null
     * when the metadata has none.
     */
    public static String getReferenceName(SRecordInstance record) {
        return RecordUtils.findNameField(record.getMeta()).map(record::getString).orElse(null);
    }

    /**
     * Nothing is ignored or renamed, so every set field, including the merged RPC flags, goes
     * through default encoding.
     */
    public static TransmissionServerSetRecordEncodingDelegate create() {
        return new TransmissionServerSetRecordEncodingDelegate.Builder().build();
    }

    /**
     * The private constructor limits creation to this class; build() passes its own collections
     * straight to the constructor.
     */
    public static class Builder {
        private final Set<SFieldMeta> includedFields = new HashSet<>();
        private final Set<SFieldMeta> ignoredFields = new HashSet<>();
        private final Map<SFieldMeta, String> fieldCustomNames = new HashMap<>();
        private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders = new HashMap<>();
        private Function<SRecordInstance, String> getReferenceName =
                TransmissionServerSetRecordEncodingDelegate::getReferenceName;

        private Builder() {
        }

        public TransmissionServerSetRecordEncodingDelegate.Builder includeField(SFieldMeta... field) {
            this.includedFields.addAll(Arrays.asList(field));
            return this;
        }

        /**
         * Calls accumulate into one set, and duplicate fields collapse.
         */
        public TransmissionServerSetRecordEncodingDelegate.Builder ignoreField(SFieldMeta... field) {
            this.ignoredFields.addAll(Arrays.asList(field));
            return this;
        }

        public TransmissionServerSetRecordEncodingDelegate.Builder withCustomFieldName(SFieldMeta field, String customName) {
            this.fieldCustomNames.put(field, customName);
            return this;
        }

        public TransmissionServerSetRecordEncodingDelegate.Builder withFieldEncoder(SFieldMeta field, BiConsumer<PersistentRecord, JsonObject> encoder) {
            this.fieldEncoders.put(field, encoder);
            return this;
        }

        public TransmissionServerSetRecordEncodingDelegate.Builder withReferenceNameLookupFunction(Function<SRecordInstance, String> getReferenceName) {
            this.getReferenceName = getReferenceName;
            return this;
        }

        public TransmissionServerSetRecordEncodingDelegate build() {
            return new TransmissionServerSetRecordEncodingDelegate(
                    this.fieldCustomNames,
                    this.includedFields,
                    this.ignoredFields,
                    this.fieldEncoders,
                    this.getReferenceName);
        }
    }
}
