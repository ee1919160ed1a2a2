/*
 * Callback invoked with one historical tag update's path, quality, value and timestamp.
 */
package com.valsaria.mqtt.engine.api.history;

import com.inductiveautomation.ignition.common.model.values.QualityCode;

import java.util.Date;

public abstract class HistoricalTagEventListener {
    public abstract void tagEvent(String path, QualityCode quality, Object value, Date timestamp);
}
