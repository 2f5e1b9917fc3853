/*
 * Stand-in for the in-app billing client's inventory, which is not rebuilt here. The stand-in
 * billing client owns no purchase, so its inventory is always empty.
 */
package ca.ralmerix.attendantbellserver.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku)
	{
		return purchases.containsKey(sku);
	}
}
