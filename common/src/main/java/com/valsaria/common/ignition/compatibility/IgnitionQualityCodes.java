/*
 * Translates integer legacy quality codes into QualityCode values through one shared instance that
 * is built eagerly. The private constructor fills a map from each LegacyQualityCode's number to
 * its QualityCode. getQuality looks numbers up in that map and throws
 * IgnitionCompatibilityException when a number has no entry.
 */
package com.valsaria.common.ignition.compatibility;

import com.inductiveautomation.ignition.common.model.values.QualityCode;

import java.util.HashMap;
import java.util.Map;

public class IgnitionQualityCodes {

    private static final IgnitionQualityCodes instance;
    static {
        instance = new IgnitionQualityCodes();
    }

    /**
     * Keyed by the raw integer rather than the enum, so callers can pass any int; GOOD_DATA (0)
     * and GOOD_LEGACY (192) both map to Good.
     */
    private Map<Integer, QualityCode> qualityCodeMap = new HashMap<>();

    /**
     * Each constant pairs a name with the integer used as its map key; numbers must stay distinct,
     * since a duplicate would make a later put overwrite an earlier entry.
     */
    public enum LegacyQualityCode {

        //Good
        GOOD_DATA(0),
        GOOD_LEGACY(192),
        GOOD_PROVISIONAL(320),
        GOOD_WRITE_PENDING(700),

        //Bad
        BAD_STALE(500),
        BAD_DISABLED(410),
        BAD_ACCESS_DENIED(403),
        BAD_NOT_FOUND(404),

        //OPC
        OPC_NOT_CONNECTED(8),
        OPC_CONFIG_ERROR(4),

        //SQL Bridge
        DB_CONN_ERROR(312),
        EXPRESSION_EVAL_ERROR(310),
        TYPE_CONVERSION_ERROR(340),

        //Uncertain
        UNKNOWN(600);

        private int code;

        LegacyQualityCode(int code){
            this.code = code;
        }

        public int getQualityCode() {
            return code;
        }
    }

    private  IgnitionQualityCodes(){

        //Good
        qualityCodeMap.put(LegacyQualityCode.GOOD_DATA.getQualityCode(), QualityCode.Good);
        qualityCodeMap.put(LegacyQualityCode.GOOD_LEGACY.getQualityCode(), QualityCode.Good);
        qualityCodeMap.put(LegacyQualityCode.GOOD_PROVISIONAL.getQualityCode(), QualityCode.Good_Provisional);
        qualityCodeMap.put(LegacyQualityCode.GOOD_WRITE_PENDING.getQualityCode(), QualityCode.Good_WritePending);

        //Bad
        qualityCodeMap.put(LegacyQualityCode.BAD_STALE.getQualityCode(), QualityCode.Bad_Stale);
        qualityCodeMap.put(LegacyQualityCode.BAD_DISABLED.getQualityCode(), QualityCode.Bad_Disabled);
        qualityCodeMap.put(LegacyQualityCode.BAD_ACCESS_DENIED.getQualityCode(), QualityCode.Bad_AccessDenied);
        qualityCodeMap.put(LegacyQualityCode.BAD_NOT_FOUND.getQualityCode(), QualityCode.Bad_NotFound);

        //OPC
        qualityCodeMap.put(LegacyQualityCode.OPC_NOT_CONNECTED.getQualityCode(), QualityCode.Bad_NotConnected);
        qualityCodeMap.put(LegacyQualityCode.OPC_CONFIG_ERROR.getQualityCode(), QualityCode.Error_Configuration);

        //SQL Bridge
        qualityCodeMap.put(LegacyQualityCode.DB_CONN_ERROR.getQualityCode(), QualityCode.Bad_DatabaseNotConnected);
        qualityCodeMap.put(LegacyQualityCode.EXPRESSION_EVAL_ERROR.getQualityCode(), QualityCode.Error_ExpressionEval);
        qualityCodeMap.put(LegacyQualityCode.TYPE_CONVERSION_ERROR.getQualityCode(), QualityCode.Error_TypeConversion);

        //Uncertain
        qualityCodeMap.put(LegacyQualityCode.UNKNOWN.getQualityCode(), QualityCode.Uncertain);
    }

    /**
     * Returns the single instance created in the static initializer, so the map is built once per
     * class load.
     */
    public static IgnitionQualityCodes getInstance() {
        return instance;
    }

    /**
     * Checks containsKey before get, so an unknown number such as 999 raises
     * IgnitionCompatibilityException instead of returning null.
     */
    public QualityCode getQuality(int legacyQualityCode) throws IgnitionCompatibilityException {
        if (!qualityCodeMap.containsKey(legacyQualityCode)) {
            // Throw some IgnitionCompatibilityException
            throw new IgnitionCompatibilityException("Unsupported legacy quality code " + legacyQualityCode);
        }
        return this.qualityCodeMap.get(legacyQualityCode);
    }
}
