/*
 * Bundles a message's topic, payload length, payload of generic type P and sequence number; only
 * the topic can be changed after construction.
 */
package com.valsaria.mqtt.engine.gateway.sparkplug;

class MessageContext<P> {
	
	private String topic;
	private int payloadLength;
	private P payload;
	private long seqNum;
	
	public MessageContext(String topic, int payloadLength, P payload, long seqNum) {
		this.topic = topic;
		this.payloadLength = payloadLength;
		this.payload = payload;
		this.seqNum = seqNum;
	}
	
	public String getTopic() {
		return topic;
	}
	
	public void setTopic(String topic) {
		this.topic = topic;
	}
	
	public int getPayloadLength() {
		return payloadLength;
	}
	
	public P getPayload() {
		return payload;
	}
	
	public long getSeqNum() {
		return seqNum;
	}
	
}
