/*
 * Jackson mix-in whose annotation routes deserialization of its target type through
 * DataSetDeserializer.
 */
package com.valsaria.mqtt.edge.history;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.eclipse.tahu.json.DataSetDeserializer;

@JsonDeserialize(using = DataSetDeserializer.class)
public abstract class DataSetMixin {
}
