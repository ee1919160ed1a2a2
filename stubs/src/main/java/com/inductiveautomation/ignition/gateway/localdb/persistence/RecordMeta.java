// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import simpleorm.dataset.SRecordMeta;

/**
 * The description of a kind of stored record, with its bundle keys and record listeners.
 */
public class RecordMeta<R extends PersistentRecord> extends SRecordMeta<R> {

    private final List<IRecordListener<R>> recordListeners = new CopyOnWriteArrayList<>();
    private String nounKey;
    private String nounPluralKey;

    public RecordMeta(Class<R> recordClass, String tableName) {
        super(recordClass, tableName);
    }

    public String getNounKey() {
        return nounKey;
    }

    public RecordMeta<R> setNounKey(String nounKey) {
        this.nounKey = nounKey;
        return this;
    }

    public RecordMeta<R> setNounPluralKey(String nounPluralKey) {
        this.nounPluralKey = nounPluralKey;
        return this;
    }

    public void addRecordListener(IRecordListener<R> listener) {
        recordListeners.add(listener);
    }

    public List<IRecordListener<R>> getRecordListeners() {
        return recordListeners;
    }
}
