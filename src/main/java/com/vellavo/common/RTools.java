/*
 * Looks up an id resource by name; getIdentifier returns 0 when none matches.
 */
package com.vellavo.common;

public class RTools {

	// 按名字取应用的 id 资源
	public static int getID(String name) {
		return AndroidApi.mainActivity.getResources().getIdentifier(name, "id", AndroidApi.mainActivity.getPackageName());
	}
}
