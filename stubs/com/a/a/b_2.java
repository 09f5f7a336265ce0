/*
 * Stand-in for the obfuscated JSON library's array: a list of e_2 objects. It hands on to org.json.
 */
package com.a.a;

import org.json.JSONArray;

import java.util.ArrayList;

public class b_2 extends ArrayList<e_2> {
	public e_2 a(int index) {
		return get(index);
	}

	/** The array as JSON text. */
	public String a() {
		JSONArray array = new JSONArray();
		for (e_2 item : this) {
			array.put(item.json);
		}
		return array.toString();
	}
}
