package com.renletro.protocol.transport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.renletro.protocol.message.packet.ProtocolPacket;
import com.renletro.protocol.message.packet.ProtocolRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One conversation on a stream. A frame is: type (byte), flag (byte), status (int), body length
 * (int) and the body, the request's values as UTF-8 JSON; arrays read back as a JSONArray of JSONObject.
 */
public class ProtocolSession {
	/**
	 * This is null for sessions made by wrap, and close then shuts both streams itself.
	 */
	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	private ProtocolSession(Socket socket, InputStream in, OutputStream out) {
		this.socket = socket;
		// Streams are wrapped only when needed, so a DataInputStream given here is used as it is.
		this.in = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
		this.out = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
	}

	/**
	 * Opens a session on the socket; given streams are used in place of the socket's own.
	 */
	public static ProtocolSession open(Socket socket, InputStream in, OutputStream out) throws IOException {
		// Either stream may be null, and the socket's own stream stands in for a missing one.
		return new ProtocolSession(socket, null == in ? socket.getInputStream() : in,
				null == out ? socket.getOutputStream() : out);
	}

	public static ProtocolSession wrap(InputStream in, OutputStream out) {
		return new ProtocolSession(null, in, out);
	}

	public void write(ProtocolPacket packet) throws IOException {
		JSONObject body = new JSONObject();
		if (packet instanceof ProtocolRequest)
			body.putAll(((ProtocolRequest) packet).values());
		// The header is 10 bytes, so an empty request sends "{}" in a 12-byte frame. The status is
		// never part of the body.
		byte[] data = body.toJSONString().getBytes("UTF-8");
		out.writeByte(packet.getType());
		out.writeByte(packet.getFlag());
		out.writeInt(packet.getStatus());
		out.writeInt(data.length);
		out.write(data);
		// The flush sends the frame at once, even over a buffered stream.
		out.flush();
	}

	public ProtocolPacket read() throws IOException, ProtocolException {
		// The result is always a ProtocolRequest, so callers may cast it to reach the values.
		ProtocolRequest packet = new ProtocolRequest();
		packet.setType(in.readByte()).setFlag(in.readByte());
		packet.setStatus(in.readInt());
		int length = in.readInt();
		// A negative length is refused before the array is allocated.
		if (length < 0)
			throw new ProtocolException("bad frame length " + length);
		byte[] data = new byte[length];
		// readFully blocks until the whole body arrives, or throws EOFException if the stream ends
		// first.
		in.readFully(data);
		JSONObject body;
		try {
			body = JSON.parseObject(new String(data, "UTF-8"));
		} catch (JSONException e) {
			// A body that is not JSON is reported as a ProtocolException, not a JSONException.
			throw new ProtocolException(e.getMessage());
		}
		// A null parse result is refused, so callers always get a values map.
		if (null == body)
			throw new ProtocolException("empty frame body");
		packet.values().putAll(body);
		return packet;
	}

	/**
	 * Ends the session; graceful first flushes what is still buffered.
	 */
	public void close(boolean graceful) {
		try {
			// The flush runs before the close, so buffered bytes are not lost on a graceful end.
			if (graceful)
				out.flush();
			// Closing the socket also closes its streams.
			if (null != socket)
				socket.close();
			else {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
