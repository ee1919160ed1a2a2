/*
 * Prepares each transmitter record for JSON export, then delegates to the default encoder.
 * encodeRecord first repairs the record: it gives a nameless transmitter a generated name and
 * turns off tag aliasing when UDT conversion is off. It then pairs the plain security-context
 * hashing password with its encoded field and moves the old payload compression enum into
 * CompressionTypeWrapper. All of these changes are made on the record before super.encodeRecord
 * reads it.
 */
package com.valsaria.mqtt.transmission.gateway.record.migration;

import com.valsaria.mqtt.common.gateway.record.CompressionType;
import com.valsaria.mqtt.common.gateway.record.util.MigrationUtils;
import com.valsaria.mqtt.transmission.gateway.record.TransmitterRecord;
import com.valsaria.mqtt.transmission.gateway.record.CompressionTypeWrapper;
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
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

public class TransmitterRecordEncodingDelegate extends DefaultRecordEncodingDelegate {
    private static final Logger logger = LoggerFactory.getLogger(TransmitterRecordEncodingDelegate.class.getName());

    /**
     * Package-private; other code gets instances through create() or the Builder.
     */
    TransmitterRecordEncodingDelegate(
            Map<SFieldMeta, String> fieldCustomNames,
            Set<SFieldMeta> includedFields,
            Set<SFieldMeta> ignoredFields,
            Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders,
            Function<SRecordInstance, String> getReferenceName) {
        super(fieldCustomNames, includedFields, ignoredFields, fieldEncoders, getReferenceName);
    }

    @Override
    public JsonElement encodeRecord(RecordEncodingContext context) {
        TransmitterRecord record = (TransmitterRecord) context.getPersistentRecord();
        // Runs first so the generated name is already on the record when the compression migration
        // logs it and when the superclass encodes it.
        maybeUpdateTransmitter(record);

        // Must precede super.encodeRecord because create() ignores the plain password and exports
        // only the encoded field under "securityContextHashingPassword".
        MigrationUtils.setEncodedPasswordField(record, TransmitterRecord.SecurityContextHashingPassword,
                TransmitterRecord.EncodedSecurityContextHashingPassword);
        migrateCompressionTypeEnum(record);

        return super.encodeRecord(context);
    }

    /**
     * Changes the record in place. Only a null name is replaced, so an existing name, even an
     * empty one, is kept. Aliasing is cleared only when it is on and UDT conversion is off.
     */
    private void maybeUpdateTransmitter(TransmitterRecord record) {
        if (record.getName() == null) {
            logger.trace("Generating a unique Transmitter ID for record {}", record.getId());
            // The first 16 characters of a UUID string contain two hyphens, so this yields 14
            // uppercase hex digits: "1b4e28ba-2fa1-11d2-..." becomes "1b4e28ba-2fa1-11", then
            // "1B4E28BA2FA111".
            record.setName(UUID.randomUUID().toString().substring(0, 16).replaceAll("-","").toUpperCase());
        }

        if (record.getAliasedTags() && !record.getConvertUdts()) {
            logger.warn("Setting aliasing to false for the Transmitter '{}' as aliasing is not compatible with UDT " +
                    "publishing", record.getName());
            record.setAliasedTags(false);
        }
    }

    /**
     * Copies the old enum into the wrapper by constant name; a null result leaves the wrapper
     * untouched, and valueOf throws IllegalArgumentException when no constant matches.
     */
    private void migrateCompressionTypeEnum(TransmitterRecord record) {
        CompressionType type = null;
        try {
            type = record.getPayloadCompression();
        } catch (ClassCastException e) {
            // Leaving type null here lets the record go on to encoding with its current wrapper
            // value instead of failing the export.
            logger.warn("Found Transmitter's CompressionType mismatch, will attempt to update");
        }

        if (type != null) {
            logger.info("Migrating record '{}' to use {}", record.getName(), CompressionType.valueOf(type.name()));
            record.setCompressionTypeWrapper(CompressionTypeWrapper.valueOf(type.name()));
        }
    }

    /**
     * Default name lookup for the Builder: the name field's string value, or null when the
     * metadata has no name field.
     */
    public static String getReferenceName(SRecordInstance record) {
        return RecordUtils.findNameField(record.getMeta()).map(record::getString).orElse(null);
    }

    /**
     * Ignored fields stay out of the JSON, and the encoded password is written under the key
     * "securityContextHashingPassword".
     */
    public static TransmitterRecordEncodingDelegate create() {
        return new TransmitterRecordEncodingDelegate.Builder()
                .ignoreField(
                        TransmitterRecord.CacheBirthsEnabled,
                        TransmitterRecord.PayloadCompression,
                        TransmitterRecord.SecurityContextHashingPassword
                )
                .withCustomFieldName(TransmitterRecord.EncodedSecurityContextHashingPassword, "securityContextHashingPassword")
                .build();
    }

    /**
     * The private constructor means only this class makes builders; build() hands over the
     * collected sets and maps themselves.
     */
    public static class Builder {
        private final Set<SFieldMeta> includedFields = new HashSet<>();
        private final Set<SFieldMeta> ignoredFields = new HashSet<>();
        private final Map<SFieldMeta, String> fieldCustomNames = new HashMap<>();
        private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders = new HashMap<>();
        private Function<SRecordInstance, String> getReferenceName = TransmitterRecordEncodingDelegate::getReferenceName;

        private Builder() {
        }

        public TransmitterRecordEncodingDelegate.Builder includeField(SFieldMeta... field) {
            this.includedFields.addAll(Arrays.asList(field));
            return this;
        }

        public TransmitterRecordEncodingDelegate.Builder ignoreField(SFieldMeta... field) {
            this.ignoredFields.addAll(Arrays.asList(field));
            return this;
        }

        /**
         * One name per field; a later call for the same field wins.
         */
        public TransmitterRecordEncodingDelegate.Builder withCustomFieldName(SFieldMeta field, String customName) {
            this.fieldCustomNames.put(field, customName);
            return this;
        }

        public TransmitterRecordEncodingDelegate.Builder withFieldEncoder(SFieldMeta field, BiConsumer<PersistentRecord, JsonObject> encoder) {
            this.fieldEncoders.put(field, encoder);
            return this;
        }

        public TransmitterRecordEncodingDelegate.Builder withReferenceNameLookupFunction(Function<SRecordInstance, String> getReferenceName) {
            this.getReferenceName = getReferenceName;
            return this;
        }

        public TransmitterRecordEncodingDelegate build() {
            return new TransmitterRecordEncodingDelegate(
                    this.fieldCustomNames,
                    this.includedFields,
                    this.ignoredFields,
                    this.fieldEncoders,
                    this.getReferenceName);
        }
    }
}
