// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags.model.types;

import com.inductiveautomation.ignition.common.model.values.QualityCode;

/**
 * The quality of a stored history value, made from a quality code.
 */
public class DataQuality {

    private final QualityCode qualityCode;

    private DataQuality(QualityCode qualityCode) {
        this.qualityCode = qualityCode;
    }

    public static DataQuality getQualityFor(QualityCode qualityCode) {
        return new DataQuality(qualityCode);
    }

    @Override
    public String toString() {
        return String.valueOf(qualityCode);
    }
}
