/*
 * Accessors for one namespace conversion entry: namespace, order index, source, replacement and a
 * regex flag.
 */
package com.valsaria.mqtt.common.gateway.resource;

public interface NamespaceConvertResource {
	/** The order index key. */
	public static final String KEY_ORDER_INDEX = "orderIndex"; //$NON-NLS-1$
	
	public String namespace();
	public int orderIndex();
	public String source();
	public String replacement();
	public boolean regex();
}
