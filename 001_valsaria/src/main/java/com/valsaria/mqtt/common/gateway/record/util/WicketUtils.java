package com.valsaria.mqtt.common.gateway.record.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only a logger; the serialVersionUID has no effect since the class is not Serializable.
 */
public class WicketUtils {

	private static final long serialVersionUID = 1L;
	
    private static Logger logger = LoggerFactory.getLogger(WicketUtils.class.getName());

}
