/*
 * Adds notify, which sets the changed flag first so that Observable actually delivers arg to its
 * observers.
 */
package com.valsaria.mqtt.common.gateway;

import java.util.Observable;

public abstract class GatewayObservable extends Observable {

    public void notify(Object arg) {
        setChanged();
        notifyObservers(arg);
    }
}
