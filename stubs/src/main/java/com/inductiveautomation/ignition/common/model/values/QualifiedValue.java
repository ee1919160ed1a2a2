// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.model.values;

import java.util.Date;

/**
 * A value with its quality and timestamp.
 */
public interface QualifiedValue {

    Object getValue();

    QualityCode getQuality();

    Date getTimestamp();

    QualifiedValue BAD = new BasicQualifiedValue(null, QualityCode.Error);
    QualifiedValue NOT_FOUND = new BasicQualifiedValue(null, QualityCode.Bad_NotFound);
    QualifiedValue STALE = new BasicQualifiedValue(null, QualityCode.Bad_Stale);
}
