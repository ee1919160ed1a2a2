/*
 * Gives each license edition a fixed lowercase label that toString returns in place of the
 * constant name.
 */
package com.valsaria.common.efm.license;

public enum LicenseEdition {
    STANDARD("standard"),
    CUSTOM("custom");

    private String string;

    private LicenseEdition(String string) {
        this.string = string;
    }

    @Override
    public String toString() {
        return this.string;
    }
}
