// Stand-in for the licence server client: it always refuses.
package com.license4j;

/**
 * Activation state of a licence.
 */
public enum ActivationStatus {
    ACTIVATION_COMPLETED,
    ACTIVATION_NOT_REQUIRED,
    ACTIVATION_REQUIRED
}
