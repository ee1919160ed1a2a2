// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.models;

import com.inductiveautomation.ignition.common.BundleUtil;

import org.apache.wicket.model.IModel;

/**
 * The text of a bundle key, or the key itself when no bundle holds it.
 */
public class LenientResourceModel implements IModel<String> {

    private static final long serialVersionUID = 1L;

    private final String key;

    public LenientResourceModel(String key) {
        this.key = key;
    }

    @Override
    public String getObject() {
        return BundleUtil.i18n(key);
    }
}
