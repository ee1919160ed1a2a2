/*
 * Immutable record of a device's CFX settings: an enable flag, flow computer identity strings, and
 * publish, cutoff and file-transfer values.
 */
package com.valsaria.common.efm.device.cfx;

public record EfmDeviceCfxConfig(boolean enableCfx, String flowComputerBrand, String flowComputerModel,
                                 String flowComputerSoftwareVersion, String cfxPublishTimeExpression,
                                 String cfxCutoffTimeExpression, String cfxFileTransfer) {
}
