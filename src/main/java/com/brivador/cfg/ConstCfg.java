package com.brivador.cfg;

/** Pay server hosts. They are on this machine (loopback), where the pay server stand-in listens. */
public class ConstCfg {
	public static final String URL_HOST = "http://127.0.0.1:18080";
	public static final String URL_HOST_SLAVE = "http://127.0.0.1:18081";
	public static final String[] URL_HOST_EX = { "http://127.0.0.1:18082" };
	public static final String[] URL_HOST_SLAVE_EX = { "http://127.0.0.1:18083" };
}
