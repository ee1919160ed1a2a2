// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import simpleorm.dataset.SFieldMeta;

/**
 * A titled group of fields on a record's edit form; forms show categories by ascending order, and
 * advanced ones collapsed.
 */
public class Category {

    private final String titleKey;
    private final int order;
    private final boolean advanced;
    private final List<SFieldMeta> fields = new ArrayList<>();

    public Category(String titleKey, int order) {
        this(titleKey, order, false);
    }

    public Category(String titleKey, int order, boolean advanced) {
        this.titleKey = titleKey;
        this.order = order;
        this.advanced = advanced;
    }

    public Category include(SFieldMeta... included) {
        fields.addAll(Arrays.asList(included));
        for (SFieldMeta field : included) {
            field.getFormMeta().setCategory(this);
        }
        return this;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public int getOrder() {
        return order;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public List<SFieldMeta> getFields() {
        return fields;
    }
}
