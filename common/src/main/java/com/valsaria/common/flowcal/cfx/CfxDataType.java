/*
 * Lists five CFX data types as plain constants, with no fields or behaviour.
 */
package com.valsaria.common.flowcal.cfx;

public enum CfxDataType {

    ALPHA_Z,
    ALPHA,
    INTEGER,
    REAL,
    TIME;
}
