package org.cocos2dx.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Stand-in for the Cocos2d-x engine's helper: only the battery receiver, which keeps the last
 * battery level that the system broadcast.
 */
public class CocosHelper {
	public static int batteryLevel = -1;

	public static void registerBatteryLevelReceiver(Context context) {
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			}
		}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
}
