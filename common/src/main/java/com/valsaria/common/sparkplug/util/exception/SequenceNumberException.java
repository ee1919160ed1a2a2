package com.valsaria.common.sparkplug.util.exception;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;

/**
 * Thrown when a Sparkplug message arrives with another sequence number than the one expected from its Edge
 * Node.
 */
public class SequenceNumberException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Both numbers go only into the message; no fields keep them for callers to read back.
	 */
	public SequenceNumberException(EdgeNodeDescriptor edgeNodeDescriptor, long receivedSeqNum, long expectedSeqNum) {
		super("Invalid sequence number for " + edgeNodeDescriptor + ": received " + receivedSeqNum + ", expected "
				+ expectedSeqNum);
	}
}
