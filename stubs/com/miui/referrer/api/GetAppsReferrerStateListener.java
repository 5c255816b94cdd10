package com.miui.referrer.api;

/**
 * Stand-in for the optional Xiaomi referrer library's listener, which AppsFlyer names and no
 * registry serves. AppsFlyer looks for that library's client first and, not finding it, never
 * calls this.
 */
public interface GetAppsReferrerStateListener {
	void onGetAppsReferrerSetupFinished(int responseCode);

	void onGetAppsServiceDisconnected();
}
