package com.renletro.protocol.message.packet;

/**
 * A frame's header: its type (-2 is a refusal), a flag byte and a status.
 */
public class ProtocolPacket {
	/**
	 * The type and flag each travel as one byte, and the status as a four-byte int.
	 */
	private byte type;
	private byte flag;
	private int status;

	public byte getType() {
		return type;
	}

	/**
	 * The setters return this, so read() can chain them in one line.
	 */
	public ProtocolPacket setType(byte type) {
		this.type = type;
		return this;
	}

	public byte getFlag() {
		return flag;
	}

	public ProtocolPacket setFlag(byte flag) {
		this.flag = flag;
		return this;
	}

	public int getStatus() {
		return status;
	}

	public ProtocolPacket setStatus(int status) {
		this.status = status;
		return this;
	}
}
