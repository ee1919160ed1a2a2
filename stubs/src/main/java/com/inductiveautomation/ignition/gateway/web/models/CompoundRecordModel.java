// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.model.IModel;

import simpleorm.dataset.SRecordInstance;

/**
 * The records one edit form edits together.
 */
public class CompoundRecordModel implements IModel<List<SRecordInstance>> {

    private static final long serialVersionUID = 1L;

    private final List<SRecordInstance> records;

    public CompoundRecordModel(SRecordInstance... records) {
        this.records = new ArrayList<>(Arrays.asList(records));
    }

    @Override
    public List<SRecordInstance> getObject() {
        return records;
    }
}
