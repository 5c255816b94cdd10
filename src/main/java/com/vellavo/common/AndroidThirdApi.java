/*
 * Static payment and third-party SDK bridge for the game. IniAndroidVac must run first: it creates
 * the handler and initialises the Facebook SDK, its registration callback and AppsFlyer.
 * g_iNowVacType marks a payment in flight. onResume may schedule a delayed CALL_VAC_FAIL check,
 * and the handler reports a cancel only if no result has cleared the flag by then.
 */
package com.vellavo.common;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.vellavo.sdk.AppsFlyerApi;
import com.vellavo.sdk.FacebookSdkLogic;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AndroidThirdApi {
	public static final int WEIXIN_VAC = 169;
	public static final int CALL_VAC_FAIL = 177;
	public static int SDK_VAC_SUC = 1;
	public static int SDK_VAC_CANCEL = 2;
	public static int SDK_VAC_FAIL = 0;
	private static Cocos2dxActivity mainActivity = null;
	public static Handler handlerMsg = null;
	/**
	 * Zero means no payment pending; otherwise it holds a type constant such as WEIXIN_VAC or
	 * GOOGLE_PAY.
	 */
	private static int g_iNowVacType = 0;// 当前支付类型

	public static final int GOOGLE_PAY = 170;
	public static final int WEIXIN_AUTH_LOGIN = 193;
	public static final int QQ_AUTH_LOGIN = 194;
	
	public static final int	THIRD_SDK_PAY_MSG = 176;

	static class VacMsgHandle extends Handler {

		WeakReference<Cocos2dxActivity> mActivity;

		VacMsgHandle(Cocos2dxActivity activity) {
			mActivity = new WeakReference<Cocos2dxActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CALL_VAC_FAIL) {
				System.out.println("AndroidThirdApi CALL_VAC_FAIL g_iNowVacType="
						+ g_iNowVacType);
				// If CallBackVacResult or CallBackVacOver ran during the delay, the flag is zero
				// and the late message does nothing.
				if (g_iNowVacType != 0) {
					// 仍未收到支付结果，按取消回调
					CallBackVacResult(SDK_VAC_CANCEL, "null", "支付已取", 0);
				}
			}

		}
	}

	public static void IniAndroidVac(Cocos2dxActivity mainAct) {
		mainActivity = mainAct;
		handlerMsg = new VacMsgHandle(mainActivity);
		FacebookSdkLogic.initFacebookSdk(mainAct);
		System.out.println("login 回调");
		FacebookSdkLogic.setFacebookRegCallback();
		AppsFlyerApi.Ini(mainAct);
	}

	/**
	 * Command names match ignoring case. Unknown commands are ignored, and any exception from the
	 * handlers is logged, not rethrown.
	 */
	public static void sdkThirdApiCommand(String strCommand, String jsonString){
		Log.i("sdkThirdApiCommand", "strCommand="+strCommand +" jsonString="+jsonString);
		try {
			if (strCommand.equalsIgnoreCase("af_event")) {
				AppsFlyerApi.trackAllEvent(jsonString);
			}  else if (strCommand.equalsIgnoreCase("restart_app")) {		
					AndroidApi.RestartApplication();
				}
		} catch (Exception e) {
			Log.e("sdkThirdApiCommand",
					"Error-----" + " " + e.getMessage());
		}
	}
	
	public static void googleVac(String strOrderId, String strChargePoint) {
		g_iNowVacType = GOOGLE_PAY;
	}

	/**
	 * Wraps the parameters in a THIRD_SDK_PAY_MSG message. handlerMsg is null until IniAndroidVac
	 * runs, and VacMsgHandle reacts only to CALL_VAC_FAIL.
	 */
	public static void sdkPay(String strPayCode, String strUserName, String strExtra,
			String strPayType, String strPayPrice, String strPointedPayType) {
		Message message = new Message();
		message.what = THIRD_SDK_PAY_MSG;
		ThirdParamInfo tParamInfo = new ThirdParamInfo(strPayCode, strUserName, strExtra, 
				strPayType, strPayPrice, strPointedPayType);
		message.obj = tParamInfo;
		handlerMsg.sendMessage(message);
	}
	
	public static void QQAuth(String strAppID) {
		
	}
	
	public static void CallBackVacOver(String strResult) {
		System.out.println("CallBackVacOver:" + strResult);
		g_iNowVacType = 0;
	}

	public static void testfb() {
		System.out
				.println("test fb cmttest fb cmttest fb cmttest fb cmttest fb cmttest fb cmttest fb cmttest fb cmttest fb cmttest fb cmttest fb cmttest fb cmttest fb cmt");
	}

	public static void refreshCurrentAccessTokenAsync() {
		FacebookSdkLogic.refreshCurrentAccessTokenAsync();
	}

	public static void facebookLogin(String temp) {
		System.out.println("facebookLogin");
		FacebookSdkLogic.loginFacebook();
	}

	public static void facebook_userfriends() {
		System.out.println("facebook_userfriends");
		FacebookSdkLogic.getGameFriends();
	} 

	public static void facebookLogingOut(String temp) {
		System.out.println("facebookLogingOut");
		FacebookSdkLogic.logOutFacebook();
	}

	public static void whats_app() {
		System.out.println("whats_app");
	}

	public static void onStart() {
	
	}

	public static void onPause() {
		
	}
	
	public static void onResume() {

		System.out.println("AndroidThirdApi.onResume g_iNowVacType="
				+ g_iNowVacType);
		// Only WEIXIN_VAC gets the timeout: coming back to the app with that flag still set gives
		// the result 4000 ms to arrive before a cancel is reported. GOOGLE_PAY, set by googleVac,
		// is never timed out here.
		if (g_iNowVacType == WEIXIN_VAC) {
			// 4秒后仍未收到结果则按支付取消处理
			Message message = new Message();
			message.what = CALL_VAC_FAIL;
			handlerMsg.sendMessageDelayed(message, 4000);
		}
	}

	public static void onStop() {
		
	}

	public static void onNewIntent(Intent intent) {
		
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		FacebookSdkLogic.onActivityResult(requestCode, resultCode, data);
	}

	public static void CallBackVacResult(final int iResult,
			final String strSDKOrder, final String strFailReason,
			final int iReturnCode) {
		System.out.println("AndroidThirdApi.CallBackVacResult g_iNowVacType="
				+ g_iNowVacType);

		// Clearing the flag before calling into native code stops a pending CALL_VAC_FAIL from
		// reporting a second result.
		g_iNowVacType = 0;
		AndroidApi.nativeCallBackVacResult(iResult, strSDKOrder, strFailReason,
				iReturnCode);
	}

	public static void CallBackGooglePayResult(final String strOrderId,
			final String strData, final String strSign) {
		AndroidApi.nativeCallBackGoogleVacData(strOrderId, strData, strSign);
	}

	public static void closeGoogleVac(String strResult) {
		System.out.println("closeGoogleVac strResult=" + strResult);
		CallBackVacOver(strResult);
	}
}
