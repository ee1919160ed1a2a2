/*
 * Three-state flag offering DEFAULT beside explicit TRUE and FALSE.
 */
package com.valsaria.common.sparkplug.model;

public enum StoreForwardEnabled {
    TRUE,
    FALSE,
    DEFAULT
}
