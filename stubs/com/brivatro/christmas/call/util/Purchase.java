// Stand-in for an in-app billing purchase (billing service, not served here). Nothing outside the
// tests makes one.
package com.brivatro.christmas.call.util;

public class Purchase {
	private final String sku;
	private final String developerPayload;

	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
