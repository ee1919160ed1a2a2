/*
 * Defines lookup, insertion and removal of edge node containers keyed by string. CommandWorker
 * uses getEdgeNode and the map from getEdgeNodes to resolve metric aliases.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.common.model.AbstractEdgeNodeContainer;
import com.valsaria.mqtt.common.model.Device;

import java.util.Map;

public interface EdgeNodeAccessor<P extends AbstractEdgeNodeContainer<D, A>, D extends Device<A>, A> {


    String getManagedTagProviderName();

    Map<String, P> getEdgeNodes();

    P getEdgeNode(String edgeNodeKey);

    void addEdgeNode(String edgeNodeKey, P edgeNode);

    void removeAllEdgeNodes();

    void removeEdgeNodesByGroup(String groupId);

    void removeEdgeNode(String edgeNodeKey);
}
