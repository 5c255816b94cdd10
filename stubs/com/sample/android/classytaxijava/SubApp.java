package com.sample.android.classytaxijava;

import android.app.Activity;

/**
 * Stand-in for the Play Billing sample's app object. Billing is not rebuilt here: it holds the
 * activity and nothing is ever paid.
 */
public class SubApp {
	private final Activity activity;

	public SubApp(Activity activity) {
		this.activity = activity;
	}
}
