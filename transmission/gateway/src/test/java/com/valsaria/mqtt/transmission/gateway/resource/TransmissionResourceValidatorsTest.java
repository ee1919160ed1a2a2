/*
 * Tests the validators for transmitter and history store resources, and supplies the record helper
 * that other tests use to build resources. record fills each record component by name from a map,
 * passing null where a name is missing. failed reduces validation errors to a list of field names,
 * with "-" for each general message, and returns an empty list when validation passes.
 * validateTransmitter starts every case from the tag provider "default" and overrides it with the
 * pairs given.
 */
package com.valsaria.mqtt.transmission.gateway.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.mqtt.transmission.gateway.history.TransmissionHistoryStoreType;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;

import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TransmissionResourceValidatorsTest {

    /** A resource record with the given components; the others are passed as null (their defaults). */
    public static <R extends Record> R record(Class<R> type, Map<String, ?> fields) throws Exception {
        // Record components come in declaration order, which matches the parameter order of the
        // canonical constructor looked up below.
        RecordComponent[] components = type.getRecordComponents();
        Class<?>[] types = Arrays.stream(components).map(RecordComponent::getType).toArray(Class<?>[]::new);
        // A name absent from the map gives null; for a primitive component that null makes
        // newInstance throw IllegalArgumentException.
        Object[] args = Arrays.stream(components).map(c -> fields.get(c.getName())).toArray();
        return type.getDeclaredConstructor(types).newInstance(args);
    }

    /** The names of the fields with errors, with "-" standing for a general message. */
    private static List<String> failed(Optional<ValidationErrors> errors) {
        return errors.map(e -> {
            // General messages come first, then field names in the order ValidationErrors returns
            // them.
            List<String> names = new ArrayList<>(e.messages().stream().map(m -> "-").toList());
            e.fieldMessages().forEach(f -> names.add(f.fieldName()));
            return names;
        }).orElse(List.of());
    }

    private static List<String> validateTransmitter(Object... keyValues) throws Exception {
        // A HashMap, because later pairs may replace the default or set null, and Map.of accepts
        // neither duplicates nor null values.
        Map<String, Object> fields = new HashMap<>(Map.of("tagProvider", "default"));
        // Arguments alternate name and value; an odd count fails on keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put((String) keyValues[i], keyValues[i + 1]);
        }
        return failed(new TransmitterResource.TransmitterResourceValidator().validate(record(TransmitterResource.class, fields)));
    }

    @Test
    void transmitterSparkplugIdsAndAliasingRules() throws Exception {
        // A full chain of group, edge node and device IDs passes.
        assertEquals(List.of(), validateTransmitter("tagPath", "MQTT Tags", "groupId", "G", "edgeNodeId", "E", "deviceId", "D"));
        // Each Sparkplug ID needs the one above it
        assertEquals(List.of("groupId"), validateTransmitter("edgeNodeId", "E"));
        assertEquals(List.of("edgeNodeId"), validateTransmitter("groupId", "G", "deviceId", "D"));
        // Aliases need converted UDTs and no store and forward
        assertEquals(List.of("-"), validateTransmitter("aliasedTags", true, "convertUdts", false));
        assertEquals(List.of("-"), validateTransmitter("aliasedTags", true, "historyStore", "H"));
        // Aliasing alone passes.
        assertEquals(List.of(), validateTransmitter("aliasedTags", true));
        // A rebirth debounce below 5 seconds and a missing tag provider are refused
        assertEquals(List.of("rebirthDebounceDelay"), validateTransmitter("rebirthDebounceDelay", 4999L));
        assertEquals(List.of("tagProvider"), validateTransmitter("tagProvider", null));
    }

    @Test
    void diskBackedHistoryStoreNeedsAnExistingDirectory(@TempDir Path dir) throws Exception {
        TransmissionHistoryStoreResource.TransmissionHistoryStoreResourceValidator validator = new TransmissionHistoryStoreResource.TransmissionHistoryStoreResourceValidator();
        // A disk-backed store without a rolling buffer, pointing at the temporary directory, which
        // exists.
        Map<String, Object> fields = new HashMap<>(Map.of("transmissionHistoryStoreType", TransmissionHistoryStoreType.DISK_BACKED,
                "rollingHistoryBufferEnabled", false, "h2dbDirectory", dir.toString()));
        assertEquals(List.of(), failed(validator.validate(record(TransmissionHistoryStoreResource.class, fields))));

        // A subdirectory that was never created is refused on h2dbDirectory.
        fields.put("h2dbDirectory", dir.resolve("missing").toString());
        assertEquals(List.of("h2dbDirectory"), failed(validator.validate(record(TransmissionHistoryStoreResource.class, fields))));
        fields.put("h2dbDirectory", " ");
        // A blank path is checked with contains, since other errors may be reported alongside it.
        assertTrue(failed(validator.validate(record(TransmissionHistoryStoreResource.class, fields))).contains("h2dbDirectory"));

        // An in-memory store needs none, but every store needs a type
        fields.put("transmissionHistoryStoreType", TransmissionHistoryStoreType.IN_MEMORY);
        assertEquals(List.of(), failed(validator.validate(record(TransmissionHistoryStoreResource.class, fields))));
        // With no store type, only the type field is reported.
        fields.put("transmissionHistoryStoreType", null);
        assertEquals(List.of("transmissionHistoryStoreType"), failed(validator.validate(record(TransmissionHistoryStoreResource.class, fields))));
    }
}
