/*
 * Wraps a mutable string map that callers fill in place through getMap; LoadData.load reads its
 * request keys from it.
 */
package com.brivador.app;

import java.util.HashMap;
import java.util.Map;

public class KVMap {
	private Map<String, String> map = new HashMap<String, String>();

	public Map<String, String> getMap() {
		return map;
	}
}
