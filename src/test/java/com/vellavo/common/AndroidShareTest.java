/*
 * Drives AndroidShare's static calls after a fresh launch and inspects the intent each one starts.
 * share varies only the type, image, title and text. describe flattens an intent to action,
 * package, MIME type, data and text extra, so one string comparison covers them all.
 * toastWhenMissing checks the failure path when the target app is absent.
 */
package com.vellavo.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.vellavo.brazil.AppActivity;
import com.vellavo.brazil.StartApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidShareTest {
	private AppActivity activity;

	@Before
	public void launch() {
		activity = StartApp.launch();
	}

	private Intent share(String type, String image, String title, String text) {
		AndroidShare.GameShare(type, image, title, text, "https://v.com/d", "", "", "", "", "tp");
		return shadowOf(activity).getNextStartedActivity();
	}

	private String toastWhenMissing(String type) {
		// With activity checking on, startActivity throws when nothing resolves the intent.
		// AndroidShare reports that through a toast posted to the main looper.
		shadowOf(activity.getApplication()).checkActivities(true);
		share(type, "0", "t", "x");
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String describe(Intent intent) {
		return intent.getAction() + " " + intent.getPackage() + " " + intent.getType() + " " + intent.getData() + " "
				+ intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void smsShareUsesTelephonyWhenTheDeviceHasIt() {
		// Type 3 sends an SMS when telephony exists, with text and link joined by a newline in
		// sms_body. Without telephony, the same content goes out as a plain-text ACTION_SEND with
		// no target package.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Intent sms = share("3", "0", "t", "x");
		assertEquals("smsto:", sms.getDataString());
		assertEquals("x\nhttps://v.com/d", sms.getStringExtra("sms_body"));
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		assertEquals(Intent.ACTION_SEND + " null text/plain null x\nhttps://v.com/d", describe(share("3", "0", "t", "x")));
	}

	@Test
	public void whatsAppShare() throws Exception {
		// A title and text of "0" send only the link as a view intent. A title of "html" drops the
		// title and puts the link before the text.
		assertEquals("android.intent.action.VIEW com.whatsapp null https://v.com/d null", describe(share("9", "0", "0", "0")));
		assertEquals(Intent.ACTION_SEND + " com.whatsapp text/plain null https://v.com/d\nx", describe(share("9", "0", "html", "x")));
		File image = new File(AndroidApi.GetSDResPath() + "shot.png");
		new FileOutputStream(image).close();
		Intent withImage = share("9", image.getPath(), "t", "x");
		assertEquals(Intent.ACTION_SEND + " com.whatsapp image/* null t\nx\nhttps://v.com/d", describe(withImage));
		Uri stream = withImage.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.vellavo.brazil.provider/external_files/shot.png", stream.toString());
		assertEquals("text/plain", share("9", image.getPath() + "x", "t", "x").getType());
		assertEquals("Please Install WhatsApp.", toastWhenMissing("9"));
	}

	@Test
	public void messengerShare() {
		assertEquals("android.intent.action.VIEW com.facebook.orca null https://v.com/d null", describe(share("10", "0", "0", "0")));
		// For Messenger, "html" keeps the text before the link, the reverse of WhatsApp's order.
		assertEquals(Intent.ACTION_SEND + " com.facebook.orca text/plain null x\nhttps://v.com/d", describe(share("10", "0", "html", "x")));
		assertEquals(Intent.ACTION_SEND + " com.facebook.orca text/plain null t\nx\nhttps://v.com/d", describe(share("10", "0", "t", "x")));
		assertEquals("Please Install Facebook Messenger.", toastWhenMissing("10"));
	}

	@Test
	public void facebookTypesOpenFacebookDialogsAndOtherTypesToast() {
		// Types 7 and 11 open Facebook dialogs whose METHOD_ARGS action is feed and apprequests.
		// An unknown type shows the "Open exception." toast.
		assertEquals("feed", share("7", "0", "t", "x").getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("action"));
		assertEquals("apprequests", share("11", "0", "t", "x").getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("action"));
		share("abc", "0", "t", "x");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Open exception.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void whatsAppMessageToANumber() {
		// The message is URL-encoded into the text parameter, so á becomes %C3%A1 and the space
		// becomes +.
		AndroidShare.onClickWhatsAppSendMsg("9", "", "", "olá mundo", "", "5511999");
		assertEquals("android.intent.action.VIEW com.whatsapp null https://api.whatsapp.com/send?phone=5511999&text=ol%C3%A1+mundo null",
				describe(shadowOf(activity).getNextStartedActivity()));
		shadowOf(activity.getApplication()).checkActivities(true);
		AndroidShare.onClickWhatsAppSendMsg("9", "", "", "hi", "", "1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gameImgShareSendsAnExistingFile() throws Exception {
		File image = new File(AndroidApi.GetSDResPath() + "shot.png");
		// Sharing a file that does not exist yet starts no send. Once the empty file exists, it is
		// sent through a content URI.
		AndroidShare.GameImgShare("1", image.getPath(), "1", "10", "10", "tp");
		assertNotEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
		new FileOutputStream(image).close();
		AndroidShare.GameImgShare("1", image.getPath(), "1", "10", "10", "tp");
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " null image/* null null", describe(sent));
		assertEquals(Uri.parse("content://com.vellavo.brazil.provider/external_files/shot.png"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		// Masking checks the read-grant flag while ignoring any other flags set.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}
}
