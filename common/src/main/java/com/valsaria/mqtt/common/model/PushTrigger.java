/*
 * Declares three push trigger constants; no behavior is attached here.
 */
package com.valsaria.mqtt.common.model;

public enum PushTrigger {

    EVENT_DRIVEN,
    HYBRID,
    PERIODIC;

}
