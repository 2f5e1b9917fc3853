/*
 * Stand-in for the in-app billing client's purchase, which is not rebuilt here: the purchased SKU.
 */
package ca.ralmerix.attendantbellserver.util;

public class Purchase
{
	private final String sku;

	public Purchase(String sku)
	{
		this.sku = sku;
	}

	public String getSku()
	{
		return sku;
	}
}
