/*
 * Declares two push policy constants; no behavior is attached here.
 */
package com.valsaria.mqtt.common.model;

public enum PushPolicy {
    PUSH_TO_ALL,
    PUSH_TO_ANY
}
