/*
 * An AliasedMap whose generator makes each new Alias from a random UUID, so generated aliases are
 * not sequential and collisions are vanishingly unlikely.
 */
package com.valsaria.mqtt.engine.gateway.bed;

import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.AliasedMap;
import com.valsaria.mqtt.common.model.RandomAliasGenerator;

import java.util.UUID;

public class BedAliasedMap extends AliasedMap<Object> {

    public BedAliasedMap() {
        super(new RandomAliasGenerator<Object>() {
            @Override
            public Alias<Object> generateAlias() {
                return new Alias<Object>(UUID.randomUUID());
            }
        });
    }

}
