// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.models;

import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

import org.apache.wicket.model.IModel;

/**
 * The text of a bundle key with "{0}" replaced by the noun of a kind of record.
 */
public class RecordTypeNameModel implements IModel<String> {

    private static final long serialVersionUID = 1L;

    private final String noun;
    private final String key;

    public RecordTypeNameModel(RecordMeta<?> meta, String key) {
        this.noun = meta.getNounKey() != null ? BundleUtil.i18n(meta.getNounKey()) : meta.getTableName();
        this.key = key;
    }

    @Override
    public String getObject() {
        return BundleUtil.i18n(key).replace("{0}", noun);
    }
}
