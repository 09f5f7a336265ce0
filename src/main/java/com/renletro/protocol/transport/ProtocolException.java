package com.renletro.protocol.transport;

/**
 * The peer refused the request, or sent what the protocol cannot read.
 */
public class ProtocolException extends Exception {
	public ProtocolException() {
		super("refused by the server");
	}

	/**
	 * Only the message is kept, with no cause attached.
	 */
	public ProtocolException(String message) {
		super(message);
	}
}
