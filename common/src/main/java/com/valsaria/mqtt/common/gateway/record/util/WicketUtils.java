package com.valsaria.mqtt.common.gateway.record.util;

import org.apache.wicket.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared processing of the editors on the record configuration pages.
 */
public class WicketUtils {

	private static final long serialVersionUID = 1L;
	
    private static Logger logger = LoggerFactory.getLogger(WicketUtils.class.getName());

    /**
     * The shared processing of a record editor: the editor and its parent get markup ids, so an AJAX
     * handler that adds the parent to its target re-renders the editor too.
     */
    public static void processEditorComponent(Component parent, Component comp) {
        logger.trace("Processing editor component {}", comp.getId());
        parent.setOutputMarkupId(true);
        comp.setOutputMarkupId(true);
    }

}
