/*
 * Holds one purchase record's price, order id, description and sku as public string fields, with a
 * toString that lists all four.
 */
package com.android.inf.ref.google;

public class EntryBean {
	public String price;
	public String orderid;
	public String desc;
	public String sku;

	@Override
	public String toString() {
		return "EntryBean [price=" + price + ", orderid=" + orderid + ", desc=" + desc + ", sku=" + sku + "]";
	}
}
