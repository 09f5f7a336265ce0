/*
 * Stand-in for the obfuscated JSON library's object: a put and typed gets. It hands on to org.json.
 */
package com.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public class e_2 {
	final JSONObject json;

	public e_2() {
		this(new JSONObject());
	}

	e_2(JSONObject json) {
		this.json = json;
	}

	public e_2 a(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/** The value as a String, or null. */
	public String g(String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	/** The value as an Integer, or null. */
	public Integer e(String key) {
		return json.isNull(key) ? null : Integer.valueOf(json.optInt(key));
	}

	/** The value as an int, 0 when absent. */
	public int f(String key) {
		return json.optInt(key);
	}
}
