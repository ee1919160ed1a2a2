/*
 * Names the kinds of transaction, each with a text label and a numeric code. The codes do not
 * follow declaration order, so ordinal() cannot stand in for getCode(). fromType maps a label back
 * to its constant.
 */
package com.valsaria.common.flowcal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public enum TransactionType {

    MeterPeriodic("FC_METER_PERIODIC",  3),
    MeterConfiguration("FC_METER_CONFIGURATION",  4),
    MeterEvent("FC_METER_EVENT",  1),
    MeterAlarm("FC_METER_ALARM",  2),
    UltrasonicPeriodic("FC_ULTRASONIC_PERIODIC",  10),
    GQSourcePeriodic("FC_GQ_SOURCE_PERIODIC",  5),
    GQSourceEvent("FC_GQ_SOURCE_EVENT",  6),
    GQSourceConfiguration("FC_GQ_SOURCE_CONFIGURATION",  7);

    private final String text;
    private final int code;

    private TransactionType(String text, int code) {
        this.text = text;
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns a fresh set of every label on each call.
     */
    public static Set<String> getTexts() {
        return new HashSet<>(Arrays.asList(TransactionType.values())
                .stream()
                .map(type -> type.getText())
                .collect(Collectors.toList()));
    }

    /**
     * Matches by exact, case-sensitive equals on the label. An unknown label or null yields null
     * rather than an exception, so the result must be checked before use.
     */
    public static TransactionType fromType(String type) {

        Optional<TransactionType> result = Arrays.stream(TransactionType.values())
                .filter(t -> t.getText().equals(type))
                .findFirst();

        return result.isPresent() ? result.get() : null;
    }
}
