/*
 * Keeps a static list of registered module names, each at most once. AppActivity.pay sends them
 * comma-joined with every order request.
 */
package com.brivador.app;

import java.util.ArrayList;
import java.util.List;

public class PayCfg {
	public static List<String> thdModules = new ArrayList<String>();

	public static void appRegThdModule(String module) {
		Print.printStr("appRegThdModule", module);
		if (!thdModules.contains(module)) {
			thdModules.add(module);
		}
	}
}
