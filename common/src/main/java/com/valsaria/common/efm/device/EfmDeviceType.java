/*
 * Lists the EFM device kinds the program distinguishes between.
 */
package com.valsaria.common.efm.device;

public enum EfmDeviceType {
    ABB_TOTALFLOW,
    EMERSON_ROC
}
