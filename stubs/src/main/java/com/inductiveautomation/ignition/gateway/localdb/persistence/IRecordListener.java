// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

/**
 * Told when records of a kind are added, updated or deleted.
 */
public interface IRecordListener<R> {

    void recordAdded(R record);

    void recordUpdated(R record);

    void recordDeleted(KeyValue key);
}
