/*
 * An AliasedMap with Long aliases whose generator takes each alias from the low 64 bits of a fresh
 * random UUID.
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.AliasedMap;
import com.valsaria.mqtt.common.model.RandomAliasGenerator;

import java.util.UUID;

public class SparkplugAliasedMap extends AliasedMap<Long> {
	
	public SparkplugAliasedMap() {
		super(new RandomAliasGenerator<Long>() {
			
			@Override
			public Alias<Long> generateAlias() {
				// Any signed long can result, negative values included.
				long alias = UUID.randomUUID().getLeastSignificantBits();
				return new Alias<Long>(alias);
			}
		});
	}
	
}
