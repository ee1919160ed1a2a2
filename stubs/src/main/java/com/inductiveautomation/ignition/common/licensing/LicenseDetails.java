// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.licensing;

import java.util.List;

/**
 * The details of a licence: its restrictions.
 */
public interface LicenseDetails {

    /** The restrictions the licence sets, such as an edition or a client count. */
    List<LicenseRestriction> getLicenseDetails();
}
