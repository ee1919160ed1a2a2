/*
 * Extends TagValue with a raw director value and type code, a timestamp, an updated flag and an
 * update counter with a reset.
 */
package com.valsaria.mqtt.common.model;

import java.util.Date;

public interface Register extends TagValue {
    public Date getTimestamp();
    public void setDirectorDataType(int rawDataType);
    public int getDirectorDataType();
    
    public String getDirectorValue();
    public void setDirectorValue(String rawValue);
    
    public boolean getUpdated();
    public void setUpdated(boolean updated);
    
    public long getNumUpdates();
    public void resetMetrics();
    
    @Override
    public void clearValue();
}
