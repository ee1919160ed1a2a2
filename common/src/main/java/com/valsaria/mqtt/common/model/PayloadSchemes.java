/*
 * Names two payload schemes, one per enum constant.
 */
package com.valsaria.mqtt.common.model;

public enum PayloadSchemes {
ELECSYS_DIRECTOR_v1,
KURA_v1;
}
