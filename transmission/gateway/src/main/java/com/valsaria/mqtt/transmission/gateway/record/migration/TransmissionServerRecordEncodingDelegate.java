/*
 * Prepares each transmission server record for JSON export, then hands it to the default encoder.
 * encodeRecord pairs four plain password fields with their encoded counterparts through
 * MigrationUtils and moves the stored DataFormatType enum into DataFormatTypeWrapper. All of this
 * changes the record itself, before super.encodeRecord reads it. create() tells the default
 * encoder to skip the plain passwords, the certificate fields, the old enum and the two RPC client
 * flags. It also has the encoder emit each encoded password under the plain field's name.
 */
package com.valsaria.mqtt.transmission.gateway.record.migration;

import com.valsaria.mqtt.common.gateway.record.DataFormatType;
import com.valsaria.mqtt.common.gateway.record.util.MigrationUtils;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerRecord;
import com.valsaria.mqtt.transmission.gateway.record.DataFormatTypeWrapper;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.inductiveautomation.ignition.gateway.config.migration.RecordEncodingContext;
import com.inductiveautomation.ignition.gateway.config.migration.RecordUtils;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

public class TransmissionServerRecordEncodingDelegate extends DefaultRecordEncodingDelegate {
    private static final Logger logger =
            LoggerFactory.getLogger(TransmissionServerRecordEncodingDelegate.class.getName());

    /**
     * Package-private, so other code gets instances through create() or the Builder; all five
     * arguments go straight to the default encoder.
     */
    TransmissionServerRecordEncodingDelegate(
            Map<SFieldMeta, String> fieldCustomNames,
            Set<SFieldMeta> includedFields,
            Set<SFieldMeta> ignoredFields,
            Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders,
            Function<SRecordInstance, String> getReferenceName) {
        super(fieldCustomNames, includedFields, ignoredFields, fieldEncoders, getReferenceName);
    }

    @Override
    public JsonElement encodeRecord(RecordEncodingContext context) {
        // The cast assumes the context holds a TransmissionServerRecord; any other record type
        // fails here with ClassCastException.
        TransmissionServerRecord record = (TransmissionServerRecord) context.getPersistentRecord();
        // Must run before super.encodeRecord, because create() ignores the plain password fields
        // and exports only the encoded ones, which the superclass reads from this record.
        MigrationUtils.setEncodedPasswordField(record, TransmissionServerRecord.Password,
                TransmissionServerRecord.EncodedPassword);
        MigrationUtils.setEncodedPasswordField(record, TransmissionServerRecord.ClientKeyPassword,
                TransmissionServerRecord.EncodedClientKeyPassword);
        MigrationUtils.setEncodedPasswordField(record, TransmissionServerRecord.RpcPassword,
                TransmissionServerRecord.EncodedRpcPassword);
        MigrationUtils.setEncodedPasswordField(record, TransmissionServerRecord.RpcClientKeyPassword,
                TransmissionServerRecord.EncodedRpcClientKeyPassword);
        // Also runs before encoding so the wrapper field is set when the superclass reads it; the
        // old DataFormatType field itself is ignored by create().
        migrateDataFormatTypeEnum(record);

        return super.encodeRecord(context);
    }

    /**
     * Default name lookup for the Builder: finds the name field in the record's metadata and
     * returns its string value, or null when the metadata has no name field.
     */
    public static String getReferenceName(SRecordInstance record) {
        return RecordUtils.findNameField(record.getMeta()).map(record::getString).orElse(null);
    }

    /**
     * Copies the old enum into the wrapper by constant name, so a stored constant X becomes
     * DataFormatTypeWrapper.X; Enum.valueOf throws IllegalArgumentException if the wrapper has no
     * constant of that name.
     */
    private void migrateDataFormatTypeEnum(TransmissionServerRecord record) {
        Enum<DataFormatType> type = null;
        try {
            type = record.getDataFormatType();
        } catch (ClassCastException e) {
            // The exception leaves type null, so the wrapper is left unchanged and encoding
            // continues instead of failing.
            logger.warn("Error while reading (deprecated) DataFormatType enum, will update");
        }

        if (type != null) {
            logger.info("Migrating record '{}' to use {}", record.getName(), DataFormatTypeWrapper.valueOf(type.name()));
            record.setDataFormatTypeWrapper(DataFormatTypeWrapper.valueOf(type.name()));
        }
    }

    /**
     * The four renames give the encoded password fields the JSON keys "password",
     * "clientKeyPassword", "rpcClientKeyPassword" and "rpcPassword", while their plain
     * counterparts are ignored.
     */
    public static TransmissionServerRecordEncodingDelegate create() {
        return new TransmissionServerRecordEncodingDelegate.Builder()
                .ignoreField(
                        TransmissionServerRecord.CertFileUpload,
                        TransmissionServerRecord.CertFileList,
                        TransmissionServerRecord.DeleteCertFile,
                        TransmissionServerRecord.DataFormatType,
                        TransmissionServerRecord.RpcClientEnabled,
                        TransmissionServerRecord.AutoReconnectRpcClient,
                        TransmissionServerRecord.Password,
                        TransmissionServerRecord.RpcPassword,
                        TransmissionServerRecord.ClientKeyPassword,
                        TransmissionServerRecord.RpcClientKeyPassword
                )

                .withCustomFieldName(TransmissionServerRecord.EncodedPassword, "password")
                .withCustomFieldName(TransmissionServerRecord.EncodedClientKeyPassword, "clientKeyPassword")
                .withCustomFieldName(TransmissionServerRecord.EncodedRpcClientKeyPassword, "rpcClientKeyPassword")
                .withCustomFieldName(TransmissionServerRecord.EncodedRpcPassword, "rpcPassword")
                .build();
    }

    /**
     * Its constructor is private, so only the enclosing class creates one; build() passes these
     * same collections, not copies, to the new delegate.
     */
    public static class Builder {
        private final Set<SFieldMeta> includedFields = new HashSet<>();
        private final Set<SFieldMeta> ignoredFields = new HashSet<>();
        private final Map<SFieldMeta, String> fieldCustomNames = new HashMap<>();
        private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders = new HashMap<>();
        private Function<SRecordInstance, String> getReferenceName =
                TransmissionServerRecordEncodingDelegate::getReferenceName;

        private Builder() {
        }

        public TransmissionServerRecordEncodingDelegate.Builder includeField(SFieldMeta... field) {
            this.includedFields.addAll(Arrays.asList(field));
            return this;
        }

        /**
         * Repeated calls add to one set, so fields accumulate and duplicates collapse;
         * includeField works the same way.
         */
        public TransmissionServerRecordEncodingDelegate.Builder ignoreField(SFieldMeta... field) {
            this.ignoredFields.addAll(Arrays.asList(field));
            return this;
        }

        /**
         * A later call for the same field replaces the earlier name; withFieldEncoder likewise
         * keeps one encoder per field.
         */
        public TransmissionServerRecordEncodingDelegate.Builder withCustomFieldName(SFieldMeta field, String customName) {
            this.fieldCustomNames.put(field, customName);
            return this;
        }

        public TransmissionServerRecordEncodingDelegate.Builder withFieldEncoder(SFieldMeta field, BiConsumer<PersistentRecord, JsonObject> encoder) {
            this.fieldEncoders.put(field, encoder);
            return this;
        }

        public TransmissionServerRecordEncodingDelegate.Builder withReferenceNameLookupFunction(Function<SRecordInstance, String> getReferenceName) {
            this.getReferenceName = getReferenceName;
            return this;
        }

        public TransmissionServerRecordEncodingDelegate build() {
            return new TransmissionServerRecordEncodingDelegate(
                    this.fieldCustomNames,
                    this.includedFields,
                    this.ignoredFields,
                    this.fieldEncoders,
                    this.getReferenceName);
        }
    }
}
