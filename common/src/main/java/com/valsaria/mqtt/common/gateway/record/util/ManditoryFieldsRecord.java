package com.valsaria.mqtt.common.gateway.record.util;

import java.util.List;

import simpleorm.dataset.SFieldMeta;

/** Allows persistent records to have a list of required fields. An exception will be thrown if one of these fields is not set. **/
public interface ManditoryFieldsRecord {
	/** Fetch the list of manditory fields for this class. **/
	public List<SFieldMeta> getManditoryFields();
}
