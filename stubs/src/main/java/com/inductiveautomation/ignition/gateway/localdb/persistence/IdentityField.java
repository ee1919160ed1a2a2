// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldScalar;

/**
 * The "Id" key field of a record, a Long the store can generate.
 */
public class IdentityField extends SFieldScalar {

    public IdentityField(RecordMeta<?> meta) {
        super(meta, "Id");
    }
}
