package com.renletro.protocol.message.packet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A packet with named values, sent as the frame's JSON body; RESULT_CODE is the reply's result.
 */
public class ProtocolRequest extends ProtocolPacket {
	/**
	 * Insertion order is kept when values() is iterated.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public ProtocolRequest put(String key, Object value) {
		values.put(key, value);
		return this;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public Map<String, Object> values() {
		return values;
	}

	/**
	 * Any Number is cut to an int, so 2.7 gives 2. A missing value or the text "0" gives null.
	 */
	public Integer getResultCode() {
		Object code = values.get("RESULT_CODE");
		return code instanceof Number ? Integer.valueOf(((Number) code).intValue()) : null;
	}
}
