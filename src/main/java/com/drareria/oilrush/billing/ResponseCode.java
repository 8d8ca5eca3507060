/*
 * Response codes matched by ordinal, 0 for OK up to 6 for ERROR; valueOf maps any other int, such
 * as 7, to ERROR.
 */
package com.drareria.oilrush.billing;

public enum ResponseCode
{
	OK,
	USER_CANCELED,
	SERVICE_UNAVAILABLE,
	BILLING_UNAVAILABLE,
	ITEM_UNAVAILABLE,
	DEVELOPER_ERROR,
	ERROR;

	public static ResponseCode valueOf(int index)
	{
		ResponseCode[] values = ResponseCode.values();
		if(index >= 0 && index < values.length)
			return values[index];
		else
			return ERROR;
	}
}
