/*
 * Holds six strings as public, mutable fields, set from the constructor's arguments in the same
 * order. No argument is checked, so nulls are stored as given.
 */
package com.vellavo.common;

// sdkPay 的参数
public class ThirdParamInfo {
	public String strPayCode;
	public String strUserName;
	public String strExtra;
	public String strPayType;
	public String strPayPrice;
	public String strPointedPayType;

	public ThirdParamInfo(String strPayCode, String strUserName, String strExtra, String strPayType,
			String strPayPrice, String strPointedPayType) {
		this.strPayCode = strPayCode;
		this.strUserName = strUserName;
		this.strExtra = strExtra;
		this.strPayType = strPayType;
		this.strPayPrice = strPayPrice;
		this.strPointedPayType = strPointedPayType;
	}
}
