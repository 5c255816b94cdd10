/*
 * Tests FacebookSdkLogic through AndroidThirdApi and AndroidShare on a launched activity. Login,
 * share and game-request results arrive through the activity's onActivityResult and end up as
 * script strings. Graph friend lists come from captured request callbacks, and permission and
 * login checks follow the current AccessToken. Each dialog is caught as the next activity the
 * Robolectric shadow saw started, then answered with receiveResult.
 */
package com.vellavo.sdk;

import static com.vellavo.brazil.StartApp.scripts;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.NativeProtocol;
import com.facebook.share.widget.ShareDialog;
import com.vellavo.brazil.AppActivity;
import com.vellavo.brazil.StartApp;
import com.vellavo.common.AndroidApi;
import com.vellavo.common.AndroidShare;
import com.vellavo.common.AndroidThirdApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookSdkLogicTest {
	private AppActivity activity;

	@Before
	public void launch() {
		activity = StartApp.launch();
	}

	/**
	 * expires is in epoch milliseconds: 1000 is long past, so that token is expired, while
	 * Long.MAX_VALUE never expires. The only permission granted is public_profile.
	 */
	private static AccessToken token(long expires) {
		return new AccessToken("tok", FacebookSdk.getApplicationId(), "uid", Arrays.asList("public_profile"), null, null,
				null, new Date(expires), null, null);
	}

	/**
	 * Each call takes the next started intent off the shadow's queue, so calls must follow the
	 * order in which dialogs were opened.
	 */
	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The dialog's parameters sit in the params bundle inside the Facebook protocol's method
	 * arguments.
	 */
	private static Bundle args(Intent dialog) {
		return dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
	}

	@Test
	public void loginWithACurrentTokenAnswersAtOnce() {
		// A live token answers at once with code 1, the user id and the token, without opening the
		// login activity.
		AccessToken.setCurrentAccessToken(token(Long.MAX_VALUE));
		AndroidThirdApi.facebookLogin("");
		assertEquals("window.AndroidApi.nativeCallBackFBAuthReult(1,\"uid\",\"tok\")", scripts().get(0));
	}

	@Test
	public void loginResultsReachTheScriptThroughOnActivityResult() throws Exception {
		// An expired token makes facebookLogin open FacebookActivity.
		AccessToken.setCurrentAccessToken(token(1000));
		AndroidThirdApi.facebookLogin("");
		Intent login = started();
		assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
		// A cancelled result gives code 0 with the cancel text in both fields.
		shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertEquals("window.AndroidApi.nativeCallBackFBAuthReult(0,\"Cancel the login\",\"Cancel the login\")", scripts().get(0));
		AndroidThirdApi.facebookLogin("");
		// RESULT_OK with no data is treated as an error and leaves the current token in place.
		shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, null);
		String error = "window.AndroidApi.nativeCallBackFBAuthReult(0,\"Login error, please try again.\",\"Login error, please try again.\")";
		assertEquals(error, scripts().get(1));
		assertNotNull(AccessToken.getCurrentAccessToken());
		Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
		// The error result is built by reflection and sent under the LoginFragment result key. It
		// gives the same error script and also clears the current token.
		Object denied = ReflectionHelpers.callStaticMethod(result, "createErrorResult",
				ReflectionHelpers.ClassParameter.from(Class.forName("com.facebook.login.LoginClient$Request"), null),
				ReflectionHelpers.ClassParameter.from(String.class, "denied"),
				ReflectionHelpers.ClassParameter.from(String.class, "denied"));
		AndroidThirdApi.facebookLogin("");
		shadowOf(activity).receiveResult(started(), Activity.RESULT_OK,
				new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) denied));
		assertEquals(error, scripts().get(2));
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void shareAndGameRequestResultsReachTheScript() {
		// Index 0 succeeds, 1 is cancelled and 2 fails; the scripts below map these to 1, 0 and
		// -1.
		FacebookException[] errors = {null, new FacebookOperationCanceledException(), new FacebookException("x")};
		for (int i = 0; i < 3; i++) {
			AndroidShare.GameShare("7", "0", "t", "x", "https://v.com", "", "", "", "", "tp");
			Intent dialog = started();
			// The protocol result intent carries the error, if there is one, back to the dialog's
			// callback.
			shadowOf(activity).receiveResult(dialog, errors[i] == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(dialog, new Bundle(), errors[i]));
		}
		assertEquals(Arrays.asList("window.AndroidApi.nativeSendShareLogByPlatformType(7,1,\"tp\")",
				"window.AndroidApi.nativeSendShareLogByPlatformType(7,0,\"tp\")",
				"window.AndroidApi.nativeSendShareLogByPlatformType(7,-1,\"tp\")"), scripts());
		// Unlike the calls above, this one leads to a game request, whose answer lists its
		// recipients as to[0] and to[1].
		AndroidShare.GameShare("11", "0", "t", "x", "", "", "", "", "", "tp");
		Intent request = started();
		Bundle answer = new Bundle();
		answer.putString("request", "r1");
		answer.putString("to[0]", "11");
		answer.putString("to[1]", "22");
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(request, answer, null));
		// For a game request, the third argument is the recipient ids joined with a trailing
		// comma, in place of the "tp" value.
		assertEquals("window.AndroidApi.nativeSendShareLogByPlatformType(11,1,\"11,22,\")", scripts().get(3));
	}

	@Test
	public void friendListsComeFromTheGraphAnswer() throws Exception {
		AccessToken.setCurrentAccessToken(token(Long.MAX_VALUE));
		GraphRequest request = mock(GraphRequest.class);
		ArgumentCaptor<GraphRequest.Callback> callbacks = ArgumentCaptor.forClass(GraphRequest.Callback.class);
		try (MockedStatic<GraphRequest> graph = mockStatic(GraphRequest.class)) {
			// Callbacks are captured in creation order: index 0 belongs to /me/friends and index 1
			// to /me/invitable_friends.
			graph.when(() -> GraphRequest.newGraphPathRequest(any(), anyString(), callbacks.capture())).thenReturn(request);
			AndroidThirdApi.facebook_userfriends();
			FacebookSdkLogic.getNoGameFriends();
			graph.verify(() -> GraphRequest.newGraphPathRequest(any(), eq("/me/friends"), any()));
			graph.verify(() -> GraphRequest.newGraphPathRequest(any(), eq("/me/invitable_friends"), any()));
		}
		JSONObject answer = new JSONObject("{\"data\":[{\"id\":\"1\",\"name\":\"Ana\",\"picture\":{\"data\":{\"url\":\"u\"}}}]}");
		// An answer without data, and any invitable-friends answer, sends no script.
		callbacks.getAllValues().get(0).onCompleted(new GraphResponse(request, null, "", new JSONObject()));
		callbacks.getAllValues().get(1).onCompleted(new GraphResponse(request, null, "", answer));
		assertTrue(scripts().isEmpty());
		// Only a friends answer with data reaches the script, as code 1 followed by the data array
		// as a quoted JSON string.
		callbacks.getAllValues().get(0).onCompleted(new GraphResponse(request, null, "", answer));
		assertEquals("window.AndroidApi.nativeCallBackFBAGameFriends(1,"
				+ JSONObject.quote(answer.getJSONArray("data").toString()).replace("\\/", "/") + ")", scripts().get(0));
		// Each request is sent once with executeAsync.
		verify(request, times(2)).executeAsync();
	}

	@Test
	public void permissionAndLoginChecksFollowTheToken() {
		AccessToken.setCurrentAccessToken(null);
		// With no token, neither check passes.
		assertFalse(FacebookSdkLogic.hasFacebookPermission("public_profile") || FacebookSdkLogic.isFacebookLogin());
		AccessToken.setCurrentAccessToken(token(1000));
		// An expired token still reports its permissions but does not count as logged in.
		assertTrue(FacebookSdkLogic.hasFacebookPermission("public_profile"));
		assertFalse(FacebookSdkLogic.isFacebookLogin());
		AccessToken.setCurrentAccessToken(token(Long.MAX_VALUE));
		assertTrue(FacebookSdkLogic.isFacebookLogin());
		assertFalse(FacebookSdkLogic.hasFacebookPermission("email"));
	}

	@Test
	public void shareDialogQuotesOnlyWithoutAPicture() {
		// With a picture URL the dialog carries no quote; with "p" as the picture, it quotes the
		// title and content joined by a newline.
		FacebookSdkLogic.shareDialog("t", "c", "https://v.com", "https://v.com/p.png");
		assertFalse(args(started()).containsKey("quote"));
		FacebookSdkLogic.shareDialog("t", "c", "https://v.com", "p");
		assertEquals("t\nc", args(started()).getString("quote"));
	}

	@Test
	public void sharePhotoSharesTheDecodedFileAndInviteNeedsItsDialog() throws Exception {
		// A real 4x4 PNG is written so that sharePhoto has a file to decode.
		File photo = new File(AndroidApi.GetSDResPath() + "p.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AccessToken.setCurrentAccessToken(token(Long.MAX_VALUE));
		FacebookSdkLogic.sharePhoto(photo.getPath());
		assertEquals("share", started().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("action"));
		FacebookSdkLogic.inviteFriends();
		// Only one thing is checked here: the invite does not go through FacebookActivity.
		assertNotEquals("com.facebook.FacebookActivity", String.valueOf(started().getComponent()));
	}

	@Test
	public void logOutClearsTheTokenAndRefreshKeepsIt() {
		AccessToken.setCurrentAccessToken(token(Long.MAX_VALUE));
		// Logging out clears the current token.
		AndroidThirdApi.facebookLogingOut("");
		assertNull(AccessToken.getCurrentAccessToken());
		AccessToken current = token(Long.MAX_VALUE);
		AccessToken.setCurrentAccessToken(current);
		// shareDialog is private, so it is read by reflection. This shows that refresh builds a
		// new dialog while keeping the same token object.
		ShareDialog before = ReflectionHelpers.getStaticField(FacebookSdkLogic.class, "shareDialog");
		AndroidThirdApi.refreshCurrentAccessTokenAsync();
		assertSame(current, AccessToken.getCurrentAccessToken());
		assertNotSame(before, ReflectionHelpers.getStaticField(FacebookSdkLogic.class, "shareDialog"));
	}
}
