/*
 * Stand-in for the JSON library that the reader manager was built against (its names are
 * obfuscated): a_2 parses JSON text. It hands on to org.json.
 */
package com.a.a;

import org.json.JSONArray;

public class a_2 {
	/** Parses a JSON array of objects. */
	public static b_2 c(String text) {
		try {
			JSONArray array = new JSONArray(text);
			b_2 list = new b_2();
			for (int i = 0; i < array.length(); i++) {
				list.add(new e_2(array.getJSONObject(i)));
			}
			return list;
		} catch (org.json.JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
