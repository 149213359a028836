/*
 * Holds an order id and two string settings, use_ext_web and wv_disable_rotate, as public fields;
 * toString lists all three.
 */
package com.android.inf.ref.wvp;

public class WVPBean {
	public String orderid;
	public String use_ext_web;
	public String wv_disable_rotate;

	@Override
	public String toString() {
		return "WVPBean [orderid=" + orderid + ", use_ext_web=" + use_ext_web + ", wv_disable_rotate=" + wv_disable_rotate + "]";
	}
}
