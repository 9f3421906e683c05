// Stand-in for the in-app billing inventory (billing service, not served here): the store is not
// here, so it holds no purchase.
package com.brivatro.christmas.call.util;

public class Inventory {
	public Purchase getPurchase(String sku) {
		return null;
	}
}
