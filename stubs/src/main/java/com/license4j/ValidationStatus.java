// Stand-in for the licence server client: it always refuses.
package com.license4j;

/**
 * Outcome of a licence validation.
 */
public enum ValidationStatus {
    /**
     * Only two outcomes here, while License4j defines more, such as expiry.
     */
    LICENSE_VALID,
    LICENSE_INVALID
}
