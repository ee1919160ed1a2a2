// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.models;

import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.wicket.Application;
import org.apache.wicket.model.LoadableDetachableModel;

import simpleorm.dataset.SQuery;

/**
 * The stored records of one kind, read again on each request, less the ones filtered out.
 */
public class RecordListModel<R extends PersistentRecord> extends LoadableDetachableModel<List<R>> {

    private static final long serialVersionUID = 1L;

    private final RecordMeta<R> meta;

    public RecordListModel(RecordMeta<R> meta) {
        this.meta = meta;
    }

    /** Whether the record is left out of the list. */
    protected boolean filter(R record) {
        return false;
    }

    @Override
    protected List<R> load() {
        List<R> records = ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface().query(new SQuery<>(meta));
        return records.stream().filter(record -> !filter(record)).collect(Collectors.toList());
    }
}
