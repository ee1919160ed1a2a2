// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import java.util.List;
import simpleorm.dataset.SQuery;

/**
 * A session on the store of the configuration records.
 */
public interface PersistenceSession extends AutoCloseable {

    <R extends PersistentRecord> R createWithGeneratedKey(RecordMeta<R> meta);

    void commit();

    void rollback();

    void close();

    <R extends PersistentRecord> List<R> query(SQuery<R> query);
}
