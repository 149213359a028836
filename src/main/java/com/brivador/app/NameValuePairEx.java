/*
 * Immutable name and value pair; uploadAlipayRslt builds its form fields from a list of these.
 */
package com.brivador.app;

public class NameValuePairEx {
	private String name;
	private String value;

	public NameValuePairEx(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
