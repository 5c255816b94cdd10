/*
 * Launches AppActivity under Robolectric as a fresh process would. It clears statics that outlive
 * a test in one sandbox, grants the normal permissions, starts the SDK init providers, then sets
 * up the activity and drains the main looper. Other tests use launch and read the bridge traffic
 * through scripts. The start test prints the view tree, any showing dialog and the scripts sent.
 */
package com.vellavo.brazil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.vellavo.sdk.AppsFlyerApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: AppActivity launched under Robolectric as Android launches it, after the SDKs'
 * init providers. Run with `mvn -q test -Dtest=StartApp`; it prints the scripts sent through the
 * bridge and the views and dialog on screen. The tests launch the app through launch().
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Builds what the launcher sends: ACTION_MAIN, CATEGORY_LAUNCHER, and an explicit component in
	 * the app's package.
	 */
	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.vellavo.brazil", AppActivity.class.getName());
	}

	/** A new process starts with these statics clear; inside one Robolectric sandbox they outlive a test. */
	public static AppActivity launch(Intent intent) {
		AppActivity.launcherView = null;
		AppActivity.aDialog = null;
		AppActivity.checkUpdated = false;
		AppActivity.uids = "";
		ReflectionHelpers.setStaticField(AppActivity.class, "deviceUuid", "");
		AppsFlyerApi.channelFrom = "";
		ReflectionHelpers.setStaticField(AppsFlyerApi.class, "m_jsonAFTrackEvent", null);
		// The private statics are reached by reflection. FacebookSdk's flag and FileProvider's
		// cache are cleared in place rather than replaced.
		ReflectionHelpers.<AtomicBoolean>getStaticField(FacebookSdk.class, "sdkInitialized").set(false);
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// Android grants the manifest's normal permissions at install.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE);
		// These are set up before the activity, so both SDKs are initialized by the time it is
		// created.
		Robolectric.setupContentProvider(FacebookInitProvider.class, "com.vellavo.brazil.FacebookInitProvider");
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.vellavo.brazil.firebaseinitprovider");
		// setup drives create, start, post-create, resume and visible. Idling afterwards runs
		// anything those steps posted.
		AppActivity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	public static AppActivity launch() {
		return launch(launcherIntent());
	}

	/** The scripts that reached the game through the bridge stand-in. */
	public static List<String> scripts() {
		// Reads the log entries under the Cocos2dxJSBridge tag into a new list on each call,
		// oldest first.
		List<String> scripts = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJSBridge")) {
			scripts.add(item.msg);
		}
		return scripts;
	}

	@Test
	public void start() {
		AppActivity activity = launch();
		System.out.println("Views on screen:");
		print(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Prints the title only when a dialog exists and is still showing.
		System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
		System.out.println("Scripts sent through the bridge:");
		for (String script : scripts()) {
			System.out.println("  " + script);
		}
	}

	private static void print(View view, String indent) {
		// Views without an id print only their class, e.g. FrameLayout; others add #entry-name.
		// Each nesting level adds two spaces.
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		System.out.println(indent + view.getClass().getSimpleName() + id);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
