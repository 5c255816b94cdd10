package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x bridge into the game script. No script engine runs here, so each
 * script is logged under the tag "Cocos2dxJSBridge", which shows what reached the game.
 */
public class Cocos2dxJavascriptJavaBridge {

	public static int evalString(String value) {
		Log.i("Cocos2dxJSBridge", value);
		return 0;
	}
}
