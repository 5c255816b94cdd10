/*
 * Keeps the running Cocos2dx activity in a static field that the other helpers share, and passes
 * native SDK results back to the game's JavaScript. IniAndroidApi must be called before any other
 * method, because every method here dereferences mainActivity. Each native callback builds an
 * argument list, with strings quoted as JSON literals, and hands it to callScript.
 */
package com.vellavo.common;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class AndroidApi {
	/**
	 * Shared by every method here and by RTools. It is null until IniAndroidApi runs.
	 */
	public static Cocos2dxActivity mainActivity = null;

	public static void IniAndroidApi(Cocos2dxActivity mainAct) {
		mainActivity = mainAct;
	}

	// 应用自己的外部存储目录，以 "/" 结尾
	public static String GetSDResPath() {
		return mainActivity.getExternalFilesDir(null).getAbsolutePath() + "/";
	}

	// AndroidShare 用 == 比较，所以只返回字面量
	public static String CanSendSMS() {
		if (mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			return "1";
		}
		return "0";
	}

	public static void RestartApplication() {
		Intent intent = mainActivity.getPackageManager().getLaunchIntentForPackage(mainActivity.getPackageName());
		// NEW_TASK together with CLEAR_TASK clears the existing task, so the relaunched activity
		// starts in a fresh one. finish() then ends this instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mainActivity.startActivity(intent);
		mainActivity.finish();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static void nativeCallBackDymatic(String strPath) {
		callScript("nativeCallBackDymatic", quote(strPath));
	}

	public static void nativeSendShareLogByPlatformType(int iType, int iResult, String strTransParam) {
		// Numbers go in bare and strings go in quoted. For example, (2, 1, "tp") evaluates
		// nativeSendShareLogByPlatformType(2,1,"tp").
		callScript("nativeSendShareLogByPlatformType", iType + "," + iResult + "," + quote(strTransParam));
	}

	public static void nativeCallBackFBAuthReult(int iResult, String strUserId, String strToken) {
		callScript("nativeCallBackFBAuthReult", iResult + "," + quote(strUserId) + "," + quote(strToken));
	}

	public static void nativeCallBackFBAGameFriends(int iResult, String strFriends) {
		callScript("nativeCallBackFBAGameFriends", iResult + "," + quote(strFriends));
	}

	public static void nativeCallBackVacResult(int iResult, String strSDKOrder, String strFailReason, int iReturnCode) {
		callScript("nativeCallBackVacResult", iResult + "," + quote(strSDKOrder) + ","
				+ quote(strFailReason) + "," + iReturnCode);
	}

	public static void nativeCallBackGoogleVacData(String strOrderId, String strData, String strSign) {
		callScript("nativeCallBackGoogleVacData", quote(strOrderId) + "," + quote(strData) + ","
				+ quote(strSign));
	}

	// 脚本的字符串字面量；JSONObject 会把 "/" 转成 "\/"，这里还原
	private static String quote(String value) {
		// JSONObject.quote escapes quotes and control characters, so a value such as a"b cannot
		// end the script literal early.
		return JSONObject.quote(value).replace("\\/", "/");
	}

	// 在 GL 线程把结果交给脚本：window.AndroidApi.<方法名>(<参数>)
	private static void callScript(final String strMethod, final String strArgs) {
		// The script is posted to the GL thread rather than evaluated on the caller's thread, so
		// the callback reaches the game later and asynchronously.
		mainActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("window.AndroidApi." + strMethod + "(" + strArgs + ")");
			}
		});
	}
}
