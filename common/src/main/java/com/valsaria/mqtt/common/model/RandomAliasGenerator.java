/*
 * Declares one method returning a new Alias typed by A.
 */
package com.valsaria.mqtt.common.model;

import com.valsaria.common.sparkplug.model.Alias;

public interface RandomAliasGenerator<A> {

    Alias<A> generateAlias();
}
