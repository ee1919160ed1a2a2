package com.valsaria.mqtt.engine.gateway.model;

import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.AliasedMap;
import com.valsaria.mqtt.common.model.RandomAliasGenerator;

import java.util.UUID;

/**
 * Aliased map for engine tags that come without aliases of their own: each metric name gets a
 * random UUID alias, so an alias carries no meaning outside the map.
 */
public class SimpleEngineTagMap extends AliasedMap<Object> {

	public SimpleEngineTagMap() {
		super(new RandomAliasGenerator<Object>() {
			@Override
			public Alias<Object> generateAlias() {
				// Each call draws a fresh UUID, so aliases differ every time a map is built and
				// cannot be compared across maps.
				return new Alias<Object>(UUID.randomUUID());
			}
		});
	}
}
