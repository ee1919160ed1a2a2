// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.model.values;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Quality of a tag value.
 */
public class QualityCode {

    /** How good a quality is. */
    public enum Level {
        /**
         * Each predefined quality registers itself by code in BY_CODE during class loading, which
         * needs BY_CODE declared first; getQualityFor's unknown codes also go through the private
         * constructor, so a code is registered on its first lookup and later lookups return that
         * same object, while the public copy constructor only adds a message and registers
         * nothing.
         */
        Good, Uncertain, Bad, Error
    }

    private static final Map<Integer, QualityCode> BY_CODE = new ConcurrentHashMap<>();

    public static final QualityCode Good = new QualityCode(0, Level.Good, "Good");
    public static final QualityCode Good_Provisional = new QualityCode(1, Level.Good, "Good_Provisional");
    public static final QualityCode Good_WritePending = new QualityCode(2, Level.Good, "Good_WritePending");
    public static final QualityCode Uncertain = new QualityCode(100, Level.Uncertain, "Uncertain");
    public static final QualityCode Uncertain_InitialValue = new QualityCode(110, Level.Uncertain, "Uncertain_InitialValue");
    public static final QualityCode Bad = new QualityCode(199, Level.Bad, "Bad");
    public static final QualityCode Bad_OutOfRange = new QualityCode(210, Level.Bad, "Bad_OutOfRange");
    public static final QualityCode Bad_AccessDenied = new QualityCode(200, Level.Bad, "Bad_AccessDenied");
    public static final QualityCode Bad_DatabaseNotConnected = new QualityCode(201, Level.Bad, "Bad_DatabaseNotConnected");
    public static final QualityCode Bad_Disabled = new QualityCode(202, Level.Bad, "Bad_Disabled");
    public static final QualityCode Bad_NotConnected = new QualityCode(203, Level.Bad, "Bad_NotConnected");
    public static final QualityCode Bad_NotFound = new QualityCode(204, Level.Bad, "Bad_NotFound");
    public static final QualityCode Bad_Stale = new QualityCode(205, Level.Bad, "Bad_Stale");
    public static final QualityCode Error = new QualityCode(300, Level.Error, "Error");
    public static final QualityCode Error_Configuration = new QualityCode(301, Level.Error, "Error_Configuration");
    public static final QualityCode Error_Exception = new QualityCode(302, Level.Error, "Error_Exception");
    public static final QualityCode Error_ExpressionEval = new QualityCode(303, Level.Error, "Error_ExpressionEval");
    public static final QualityCode Error_TypeConversion = new QualityCode(304, Level.Error, "Error_TypeConversion");

    private final int code;
    private final Level level;
    private final String name;
    private final String diagnosticMessage;

    private QualityCode(int code, Level level, String name) {
        this.code = code;
        this.level = level;
        this.name = name;
        this.diagnosticMessage = null;
        BY_CODE.put(code, this);
    }

    /** The same quality, carrying a message saying why. */
    public QualityCode(QualityCode quality, String diagnosticMessage) {
        this.code = quality.code;
        this.level = quality.level;
        this.name = quality.name;
        this.diagnosticMessage = diagnosticMessage;
    }

    /** The quality with this code; an unknown code gives an Uncertain quality carrying it. */
    public static QualityCode getQualityFor(int code) {
        QualityCode quality = BY_CODE.get(code);
        return quality != null ? quality : new QualityCode(code, Level.Uncertain, "Unknown_" + code);
    }

    public int getCode() {
        return code;
    }

    public Level getLevel() {
        return level;
    }

    public boolean isGood() {
        return level == Level.Good;
    }

    @Override
    public String toString() {
        return diagnosticMessage == null ? name : name + "(" + diagnosticMessage + ")";
    }
}
