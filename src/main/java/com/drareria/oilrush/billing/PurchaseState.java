/*
 * Maps purchase state numbers by position, 0 to PURCHASED and 2 to REFUNDED; out-of-range numbers
 * become CANCELED.
 */
package com.drareria.oilrush.billing;

public enum PurchaseState
{
	PURCHASED,
	CANCELED,
	REFUNDED;

	public static PurchaseState valueOf(int index)
	{
		PurchaseState[] values = PurchaseState.values();
		if(index >= 0 && index < values.length)
			return values[index];
		else
			return CANCELED;
	}
}
