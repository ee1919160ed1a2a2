/*
 * Serializable value pairing a namespace kind with its subscriptions text; the no-argument
 * constructor leaves both fields null until the setters fill them.
 */
package com.valsaria.mqtt.engine.gateway.web;

import java.io.Serializable;

public class ServerNamespace implements Serializable {

	private static final long serialVersionUID = 1L;
	
    public static enum Namespace { 
    	SparkplugA, 
    	SparkplugB, 
    	Kura, 
    	Custom 
    }
    
    private Namespace namespace;
    /**
     * Held as one string exactly as given; nothing in this class parses or checks it.
     */
    private String subscriptions;
    
    public ServerNamespace() {
    	
    }
    
    public ServerNamespace(Namespace namespace, String subscriptions) {
    	this.namespace = namespace;
    	this.subscriptions = subscriptions;
    }

	public Namespace getNamespace() {
		return namespace;
	}

	public void setNamespace(Namespace namespace) {
		this.namespace = namespace;
	}

	public String getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(String subscriptions) {
		this.subscriptions = subscriptions;
	}
}
