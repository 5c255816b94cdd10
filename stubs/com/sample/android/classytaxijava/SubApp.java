package com.sample.android.classytaxijava;

import android.app.Activity;

/**
 * Stand-in for the Play Billing sample's app object. Billing is not rebuilt here: nothing is ever
 * paid.
 */
public class SubApp {

	public SubApp(Activity activity) {
	}
}
