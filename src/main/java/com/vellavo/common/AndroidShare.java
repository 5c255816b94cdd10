/*
 * Static bridge that turns share requests from the Cocos2d-x game into Android intents or Facebook
 * SDK calls. IniAndroidShare must run first, because every path starts activities through the
 * stored mainActivity. GameShare parses a numeric share type and routes it: 3 goes to SMS or a
 * plain-text send, 7, 8 and 11 go to FacebookSdkLogic, and 9 and 10 go to intents pinned to the
 * com.whatsapp and com.facebook.orca packages. The parsed type is kept in a static field so the
 * error toast, posted later, can tell which app was missing.
 */
package com.vellavo.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.vellavo.sdk.FacebookSdkLogic;
import com.facebook.FacebookSdk;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AndroidShare {
	/**
	 * Most recent parsed share type, -1 until a share runs; the ActivityNotFoundException toast
	 * reads it back.
	 */
	public static int iShareType = -1;
	public static final int WEI_XIN_SHARE = 161;
	public static final int WEI_XIN_FRIEND_SHARE = 162;
	public static final int WEI_XIN_IMG_SHARE = 165;
	public static final int QQ_SHARE = 166;
	public static final int FB_SHARE = 167;
	public static String strAppID = "";
	public static String strStaticTransParam = "";
	public static String msg = "";
	private static Cocos2dxActivity mainActivity = null;
	public static Handler handlerMsg = null;

	/**
	 * Holds the activity only weakly so the handler does not keep it alive; every message it
	 * receives is ignored.
	 */
	static class ShareMsgHandle extends Handler {

		WeakReference<Cocos2dxActivity> mActivity;

		ShareMsgHandle(Cocos2dxActivity activity) {
			mActivity = new WeakReference<Cocos2dxActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
		}

	}

	public static void IniAndroidShare(Cocos2dxActivity mainAct) {
		mainActivity = mainAct;
		handlerMsg = new ShareMsgHandle(mainActivity);
	}

	/**
	 * 点击whatsApp发送消息
	 * 
	 * @param msg
	 *            发送内容
	 * @param mobile
	 *            接收号码
	 */
	public static void onClickWhatsAppSendMsg(String strShareType, String strSharedImageURL, String strTitle, final String msg, final String strDownloadUrl, String mobile) {
		mainActivity.getPackageManager();

		// The message is URL-encoded as UTF-8 into the send link, and the intent is limited to
		// com.whatsapp. If that app is absent or encoding fails, the exception is caught and a
		// toast is posted to the main looper.
		Intent i = new Intent("android.intent.action.VIEW");
		try {
			String url;
			url = "https://api.whatsapp.com/send?phone=" + mobile + "&text=" + URLEncoder.encode(msg, "UTF-8");
			i.setPackage("com.whatsapp");
			i.setData(Uri.parse(url));
			mainActivity.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(AndroidApi.mainActivity, "WhatsApp not Installed", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public static void GameShare(String strShareType, String strSharedImageURL, String strTitle, String strSharedText, String strDownloadUrl, String strAppId, String strAppKey, String szAppKeyUrl,
			String strIconType, final String strTransParam) {
		System.out.println("GameShare " + strShareType + " " + strAppId + " " + strAppKey + " " + szAppKeyUrl + " " + strTitle + " " + strIconType + " " + strIconType + " transparam " + strTransParam + "strDownloadUrl="
				+ strDownloadUrl);

		try {
			// A non-numeric strShareType throws NumberFormatException, which lands in the generic
			// catch and shows the open-exception toast.
			int iType = Integer.valueOf(strShareType);

			iShareType = iType;
			strStaticTransParam = strTransParam;
			// Type 3 picks either the SMS composer or, depending on the CanSendSMS check, a
			// generic text/plain send; both put the download URL on the line after the text.
			if (iType == 3) {
				if (AndroidApi.CanSendSMS() == "1") {
					Uri smsToUri = Uri.parse("smsto:");
					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body", strSharedText + "\n" + strDownloadUrl);
					mainActivity.startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, strSharedText + "\n" + strDownloadUrl);
					mainActivity.startActivity(intent);
				}
			} else if (iType == 7) {
				System.out.println("FB shareDialog");
				FacebookSdkLogic.shareDialog(strTitle, strSharedText, strDownloadUrl, "");
			} else if (iType == 8) {
				System.out.println("FB sharePhoto");
				FacebookSdkLogic.sharePhoto(strSharedImageURL);
			} else if (iType == 9) {
				System.out.println("open com.whatsapp");
				// Title and text both equal to "0" mean a link-only share: the URL is opened with
				// ACTION_VIEW in the pinned app instead of sending text.
				if (strTitle.equals("0") && strSharedText.equals("0")) {
					Intent whatsapp_intent = new Intent("android.intent.action.SEND");
					whatsapp_intent.setPackage("com.whatsapp");
					Uri uri = Uri.parse(strDownloadUrl);
					whatsapp_intent.setAction(Intent.ACTION_VIEW);
					whatsapp_intent.setData(uri);
					mainActivity.startActivity(whatsapp_intent);
				} else {
					// Title "html" sends the URL first and the text after it; the Messenger branch
					// for "html" uses the reverse order.
					if (strTitle.equals("html")) {
						Intent whatsapp_intent = new Intent("android.intent.action.SEND");
						whatsapp_intent.setPackage("com.whatsapp");
						whatsapp_intent.setType("text/plain");
						whatsapp_intent.setAction(Intent.ACTION_SEND);
						whatsapp_intent.putExtra(Intent.EXTRA_TEXT, strDownloadUrl + "\n" + strSharedText);
						mainActivity.startActivity(whatsapp_intent);
					} else {
						Intent whatsapp_intent = new Intent("android.intent.action.SEND");
						whatsapp_intent.setPackage("com.whatsapp");
						try {

							// An image path of "0", a path that is not an existing file, or any
							// exception while building the content URI falls back to a text-only
							// share.
							if (!strSharedImageURL.equals("0")) {
								File imageFile = new File(strSharedImageURL);
								if (imageFile.isFile() && imageFile.exists()) {
									// The authority must match a FileProvider registered for the
									// app, otherwise getUriForFile throws and the text fallback
									// applies.
									Uri imageUri = FileProvider.getUriForFile(FacebookSdk.getApplicationContext(), 
											"com.vellavo.brazil.provider", imageFile);
									whatsapp_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									whatsapp_intent.putExtra(Intent.EXTRA_STREAM, imageUri);
									whatsapp_intent.setType("image/*");// 设置分享图片的类型
								} else {
									whatsapp_intent.setType("text/plain");// 分享图片不存在直接分享文本
								}
							} else {
								whatsapp_intent.setType("text/plain");// 没有分享图片直接分享文本
							}
						} catch (Exception e) {
							whatsapp_intent.setType("text/plain");
						}
						// Text is assembled as title, text and URL on separate lines, but only
						// when a URL is present. Title "Hi", text "Join" and URL "u" give
						// "Hi\nJoin\nu", while an empty URL leaves the text alone and drops the
						// title.
						if (strDownloadUrl != null && strDownloadUrl.length() > 0) {
							strSharedText += "\n" + strDownloadUrl;
							if (strTitle != null && strTitle.length() > 0) {
								strSharedText = strTitle + "\n" + strSharedText;
							}
						}

						whatsapp_intent.setAction(Intent.ACTION_SEND);
						whatsapp_intent.putExtra(Intent.EXTRA_TEXT, strSharedText);
						whatsapp_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						mainActivity.startActivity(whatsapp_intent);
					}
				}
			} else if (iType == 10) {
				System.out.println("Messenger  com.facebook.orca");
				if (strTitle.equals("0") && strSharedText.equals("0")) {
					Intent messenger_intent = new Intent("android.intent.action.SEND");
					messenger_intent.setPackage("com.facebook.orca");
					Uri uri = Uri.parse(strDownloadUrl);
					messenger_intent.setAction(Intent.ACTION_VIEW);
					messenger_intent.setData(uri);
					mainActivity.startActivity(messenger_intent);
				} else {
					if (strTitle.equals("html")) {
						Intent messenger_intent = new Intent("android.intent.action.SEND");
						messenger_intent.setPackage("com.facebook.orca");
						messenger_intent.setType("text/plain");
						messenger_intent.setAction(Intent.ACTION_SEND);
						messenger_intent.putExtra(Intent.EXTRA_TEXT, strSharedText + "\n" + strDownloadUrl);
						mainActivity.startActivity(messenger_intent);
					} else {
						Intent messenger_intent = new Intent("android.intent.action.SEND");
						messenger_intent.setPackage("com.facebook.orca");
						messenger_intent.setType("text/plain");
						if (strDownloadUrl != null && strDownloadUrl.length() > 0) {
							strSharedText += "\n" + strDownloadUrl;
							if (strTitle != null && strTitle.length() > 0) {
								strSharedText = strTitle + "\n" + strSharedText;
							}
						}
						messenger_intent.setAction(Intent.ACTION_SEND);
						messenger_intent.putExtra(Intent.EXTRA_TEXT, strSharedText);
						messenger_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						mainActivity.startActivity(messenger_intent);
					}
				}
			} else if (iType == 11) {
				System.out.println("FB gameRequest");
				FacebookSdkLogic.gameRequest(strTitle, strSharedText);
			}

		} catch (ActivityNotFoundException e) {
			System.out.println("GameShare ActivityNotFoundException:" + e.getMessage());
			msg = e.getMessage();

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (iShareType == 9) {
						Toast.makeText(AndroidApi.mainActivity, "Please Install WhatsApp.", Toast.LENGTH_LONG).show();
					} else if (iShareType == 10) {
						Toast.makeText(AndroidApi.mainActivity, "Please Install Facebook Messenger.", Toast.LENGTH_LONG).show();
					}
				}
			});

		} catch (Exception e) {
			System.out.println("GameShare Exception:" + e.getMessage());
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(AndroidApi.mainActivity, "Open exception.", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Shares a saved image with any app through ACTION_SEND, and only when strAppID is "1". A
	 * non-numeric type, width or height throws to the caller, because nothing in this method
	 * catches it.
	 */
	public static void GameImgShare(String strShareType, String strImageName, String strAppID, String strWidth, String strHeight, String strTransParam) {
		strStaticTransParam = strTransParam;
		System.out.println("GameShare " + strShareType + " " + strImageName + " " + strAppID + " " + strTransParam);
		int iType = Integer.valueOf(strShareType);
		iShareType = iType;
		// width and height are only parsed, not used
		Integer.valueOf(strWidth);
		Integer.valueOf(strHeight);
		if (strAppID.equals("1")) {
			System.out.println("GameImgShare 111 " + strAppID + "___" + strImageName);
			File imageFile = new File(strImageName);
			boolean bExists = false;
			// A path that is not an existing regular file ends the call with no message to the
			// user.
			if (imageFile.isFile() && imageFile.exists()) {
				bExists = true;
			}
			if (bExists == false) {
				return;
			}
			System.out.println("GameImgShare 222 " + strAppID + "___" + strImageName);
			Uri imageUri = FileProvider.getUriForFile(mainActivity, "com.vellavo.brazil.provider", imageFile);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
			mainActivity.startActivity(intent);
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
