/*
 * Exercises AppActivity under Robolectric through StartApp.launch, checking what each static entry
 * point does to the activity, to system services and to the script bridge. Most assertions read
 * the scripts sent, in order, from StartApp.scripts, or read the shadows of the activity, package
 * manager, vibrator, clipboard and dialogs. Play services and the update API are replaced by
 * Mockito static mocks or FakeAppUpdateManager inside try-with-resources, so each mock ends with
 * its test. AppActivity keeps state in statics, so every test depends on launch clearing them
 * first.
 */
package com.vellavo.brazil;

import static com.vellavo.brazil.StartApp.launch;
import static com.vellavo.brazil.StartApp.launcherIntent;
import static com.vellavo.brazil.StartApp.scripts;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.vellavo.common.AndroidApi;
import com.vellavo.sdk.AppsFlyerApi;

import java.util.concurrent.Executor;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs every task queued on the paused main looper, so posted callbacks and dialogs take
	 * effect before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchSetsUpTheTaskRootInstance() {
		AppActivity activity = launch();
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Masking with the same flags ignores any other window flags the activity sets.
		assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
		assertSame(activity, AppActivity.launcherView.getContext());
		assertTrue(AppActivity.launcherView.isAttachedToWindow());
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertSame(activity, AndroidApi.mainActivity);
		assertSame(activity, AppsFlyerApi.m_MainContext);
		assertNotNull(AppActivity.subApp);
		// The preference defaults to true here, so reading false proves that launch wrote it.
		assertFalse(activity.getSharedPreferences("isFirstStart", 0).getBoolean("isFirstStart", true));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void secondInstanceThatIsNotTaskRootTakesTheShortPath() {
		AppActivity first = launch();
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launcherIntent());
		// Marking the activity as not the task root before setup sends it down the short path. It
		// still becomes _context and registers the battery receiver, while launcherView and
		// AndroidApi keep pointing to the first activity.
		shadowOf(controller.get()).setIsTaskRoot(false);
		AppActivity second = controller.setup().get();
		assertSame(second, AppActivity._context);
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		assertSame(first, AppActivity.launcherView.getContext());
		assertSame(first, AndroidApi.mainActivity);
	}

	@Test
	public void shareAccessTableIdReachesTheScript() {
		// The table id from the launch data is held back; nothing reaches the script until
		// resetShareAccessScriptLoaded reports that the script is loaded.
		launch(launcherIntent().setData(Uri.parse("vellavo://open?tableId=42")));
		assertTrue(scripts().isEmpty());
		AppActivity.resetShareAccessScriptLoaded();
		assertEquals("window.AppUtil.onShareAccessTableId(\"42\")", scripts().get(0));
		// Once the script is loaded, each new intent with a tableId is sent at once. A blank id
		// (%20 decodes to a space) is ignored and leaves the stored id at 43.
		AppActivity._context.onNewIntent(new Intent().setData(Uri.parse("vellavo://open?tableId=43")));
		assertEquals("window.AppUtil.onShareAccessTableId(\"43\")", scripts().get(1));
		AppActivity._context.onNewIntent(new Intent().setData(Uri.parse("vellavo://open?tableId=%20")));
		assertEquals(2, scripts().size());
		assertEquals("43", AppActivity.share_access_table_id);
		AppActivity.resetShareAccessTableId("7");
		assertEquals("7", AppActivity.share_access_table_id);
	}

	@Test
	public void installReferrerIsStoredOnTheFirstLaunchOnly() {
		ComponentName store = new ComponentName("com.android.vending",
				"com.google.android.finsky.externalreferrer.GetInstallReferrerService");
		PackageInfo vending = new PackageInfo();
		vending.packageName = store.getPackageName();
		vending.versionCode = 80837300;
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.installPackage(vending);
		packages.addServiceIfNotPresent(store);
		packages.addIntentFilterForService(store,
				new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
		// The fake store service answers the referrer request through the interface's method c,
		// returning a bundle with the install_referrer string.
		shadowOf(app).setComponentNameAndServiceForBindService(store, new IGetInstallReferrerService.Stub() {
			@Override
			public Bundle c(Bundle request) {
				Bundle answer = new Bundle();
				answer.putString("install_referrer", "utm_source=google");
				return answer;
			}
		});
		// With the first-start flag already false, the referrer is never fetched and stays empty.
		// Clearing the preferences makes the next launch a first start, which stores the referrer.
		app.getSharedPreferences("isFirstStart", 0).edit().putBoolean("isFirstStart", false).commit();
		launch();
		assertEquals("", AppActivity.getmInstallReferrer());
		app.getSharedPreferences("isFirstStart", 0).edit().clear().commit();
		launch();
		assertEquals("utm_source=google", AppActivity.getmInstallReferrer());
	}

	@Test
	public void getMacJoinsAdvertisingIdAndDeviceUuid() throws Exception {
		// A direct executor runs AsyncTask work inline, so getMac is ready as soon as launch
		// returns. The finally block puts the serial executor back for later tests.
		ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor",
				ReflectionHelpers.ClassParameter.from(Executor.class, (Executor) Runnable::run));
		try (MockedStatic<AdvertisingIdClient> playServices = mockStatic(AdvertisingIdClient.class)) {
			playServices.when(() -> AdvertisingIdClient.getAdvertisingIdInfo(any()))
					.thenReturn(new AdvertisingIdClient.Info("ad-id", false));
			// With a radio version set, the UUID part is a 36-character hex-and-dash id. With
			// none, that part is empty. When Play services throw, the ad-id part is empty too,
			// which leaves just the comma.
			ShadowBuild.setRadioVersion("radio-1");
			launch();
			assertTrue(AppActivity.getMac(), AppActivity.getMac().matches("ad-id,[0-9a-f-]{36}"));
			ShadowBuild.setRadioVersion(null);
			launch();
			assertEquals("ad-id,", AppActivity.getMac());
			playServices.when(() -> AdvertisingIdClient.getAdvertisingIdInfo(any()))
					.thenThrow(new GooglePlayServicesNotAvailableException(1));
			launch();
			assertEquals(",", AppActivity.getMac());
		} finally {
			ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor",
					ReflectionHelpers.ClassParameter.from(Executor.class, AsyncTask.SERIAL_EXECUTOR));
		}
	}

	@Test
	public void inAppUpdateStartsTheImmediateFlow() {
		FakeAppUpdateManager store = new FakeAppUpdateManager(app);
		store.setUpdateAvailable(19);
		AppUpdateInfo info = store.getAppUpdateInfo().getResult();
		TaskCompletionSource<AppUpdateInfo> pending = new TaskCompletionSource<>();
		FakeAppUpdateManager manager = spy(store);
		// The spy's first getAppUpdateInfo call returns a task that is still pending, and later
		// calls reach the real fake. This shows that no flow starts until the info arrives.
		doReturn(pending.getTask()).doCallRealMethod().when(manager).getAppUpdateInfo();
		try (MockedStatic<AppUpdateManagerFactory> factory = mockStatic(AppUpdateManagerFactory.class)) {
			factory.when(() -> AppUpdateManagerFactory.create(any())).thenReturn(manager);
			launch();
			AppActivity.checkGoogleUpdate();
			assertFalse(manager.isImmediateFlowVisible());
			// Completing the task and idling delivers the info: the script receives removeHotCatch
			// and the immediate flow becomes visible.
			pending.setResult(info);
			idle();
			assertEquals("window.removeHotCatch()", scripts().get(0));
			assertTrue(manager.isImmediateFlowVisible());
		}
	}

	@Test
	public void onResumeResumesAnUpdateInProgressOnlyAfterTheScriptAsked() {
		// spy keeps the fake's behaviour while letting verify count the startUpdateFlowForResult
		// calls.
		FakeAppUpdateManager store = spy(new FakeAppUpdateManager(app));
		store.setUpdateAvailable(19);
		try (MockedStatic<AppUpdateManagerFactory> factory = mockStatic(AppUpdateManagerFactory.class)) {
			factory.when(() -> AppUpdateManagerFactory.create(any())).thenReturn(store);
			ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launcherIntent());
			controller.setup();
			AppActivity.checkGoogleUpdate();
			// Accepting the update and starting the download leaves an update in progress.
			// checkGoogleUpdate has already started the flow once.
			store.userAcceptsUpdate();
			store.downloadStarts();
			AppActivity.checkUpdated = false;
			controller.pause().resume();
			idle();
			// A count still at one shows that resuming with checkUpdated false added no call.
			// After checkUpdated is set to true, the next resume restarts the flow and the count
			// becomes two.
			verify(store, times(1)).startUpdateFlowForResult(any(), anyInt(), any(Activity.class), anyInt());
			AppActivity.checkUpdated = true;
			controller.pause().resume();
			idle();
			verify(store, times(2)).startUpdateFlowForResult(any(), anyInt(), any(Activity.class), anyInt());
		}
	}

	@Test
	public void noUpdateDoesNothing() {
		// A fresh FakeAppUpdateManager reports no update, so checkGoogleUpdate sends no script and
		// shows no flow.
		FakeAppUpdateManager store = new FakeAppUpdateManager(app);
		try (MockedStatic<AppUpdateManagerFactory> factory = mockStatic(AppUpdateManagerFactory.class)) {
			factory.when(() -> AppUpdateManagerFactory.create(any())).thenReturn(store);
			launch();
			AppActivity.checkGoogleUpdate();
			assertTrue(scripts().isEmpty());
			assertFalse(store.isImmediateFlowVisible());
		}
	}

	@Test
	public void vibrateAndShakePhone() {
		launch();
		// vibrate takes milliseconds as an int, while shakePhone parses them from a string, so
		// non-numeric text throws NumberFormatException to the caller.
		AppActivity.vibrate(300);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		AppActivity.shakePhone("250");
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
		assertThrows(NumberFormatException.class, () -> AppActivity.shakePhone("abc"));
	}

	@Test
	public void marketNativeVersionAndChannel() {
		launch();
		assertEquals("1", AppActivity.getMarket());
		assertEquals("18", AppActivity.getNativeVersion());
		AppsFlyerApi.channelFrom = "{\"media_source\":\"x\"}";
		assertEquals("{\"media_source\":\"x\"}", AppActivity.getChannel());
		// Once the app is flagged debuggable, getChannel returns a fixed non-organic JSON instead
		// of channelFrom.
		AppActivity._context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertEquals("{\"af_status\":\"Non-organic\",\"af_message\":\"TEST\",\"is_first_launch\":false}",
				AppActivity.getChannel());
	}

	@Test
	public void nativeCheckNetShowsAnUncancellableDialogWhileOffline() throws Exception {
		launch();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// While a network is active, no dialog appears.
		AppActivity.nativeCheckNet();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// The check is called from a separate thread, and its dialog appears only after the main
		// looper runs what it posted.
		Thread glThread = new Thread(AppActivity::nativeCheckNet);
		glThread.start();
		glThread.join();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network connection is abnormal, please check your network…", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		// Pressing the button while still offline replaces the dialog with a new one. Pressing it
		// once online sends onNetPrepared instead.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());
		shadowOf(cm).setActiveNetworkInfo(online);
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("window.onNetPrepared()", scripts().get(0));
	}

	@Test
	public void launcherIsShownOnceAndRemovedWithTheDynamicLink() throws Exception {
		Intent intent = launcherIntent();
		// Dynamic link data is serialized into the intent extra that the link library reads, so
		// the activity finds a deep link at start.
		SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, "https://vellavo.com/path", 0, 0,
				null, null), intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
		AppActivity activity = launch(intent);
		AppActivity.showLauncher();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// showLauncher adds the launcher as a second child of the content view.
		assertEquals(2, content.getChildCount());
		AppActivity.removeLanch(0);
		// Removal finishes asynchronously, so the loop polls up to 200 times, 5 ms apart (about
		// one second), idling each time until launcherView is cleared.
		for (int i = 0; i < 200 && AppActivity.launcherView != null; i++) {
			Thread.sleep(5);
			idle();
		}
		assertNull(AppActivity.launcherView);
		assertEquals(1, content.getChildCount());
		// Only the link's path, not the whole URL, reaches nativeCallBackDymatic.
		assertTrue(scripts().contains("window.AndroidApi.nativeCallBackDymatic(\"/path\")"));
	}

	@Test
	public void speechCallbacksReachTheScript() {
		launch();
		// Each speech callback forwards its argument as a quoted string to window.AppSpeech, in
		// call order.
		AppActivity.onSpeechPlayCompleted("p");
		AppActivity.onSpeechRecordCompleted("r");
		assertEquals("window.AppSpeech.onPlayCompleted(\"p\")", scripts().get(0));
		assertEquals("window.AppSpeech.onRecordCompleted(\"r\")", scripts().get(1));
	}

	@Test
	public void recordAndGpsRequestMissingPermissions() {
		AppActivity activity = launch();
		// Without the permissions, both calls return -1 and request exactly the permissions they
		// lack. Once those are granted, they return 0.
		assertEquals(-1, AppActivity.startRecord());
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(-1, AppActivity.updateGpsDetail());
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		assertEquals(0, AppActivity.startRecord());
		assertEquals(0, AppActivity.updateGpsDetail());
	}

	@Test
	public void linksStartTheirIntents() {
		AppActivity activity = launch();
		// openUrl starts ACTION_VIEW with the URL exactly as given.
		AppActivity.openUrl("https://vellavo.com");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://vellavo.com", started.getDataString());
		// Telegram messages go to the web address while the app is missing, and to the tg: scheme
		// once its package is installed.
		assertFalse(AppActivity.isAppAvailable(activity, "org.telegram.messenger"));
		AppActivity.sendTelegramMsg("vellavo");
		assertEquals("http://telegram.me/vellavo", shadowOf(activity).getNextStartedActivity().getDataString());
		PackageInfo telegram = new PackageInfo();
		telegram.packageName = "org.telegram.messenger";
		shadowOf(app.getPackageManager()).installPackage(telegram);
		assertTrue(AppActivity.isAppAvailable(activity, "org.telegram.messenger"));
		AppActivity.sendTelegramMsg("vellavo");
		assertEquals("tg://resolve?domain=vellavo", shadowOf(activity).getNextStartedActivity().getDataString());
		AppActivity.sendEmailMsg("a@b.c");
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, started.getAction());
		assertEquals("mailto:a@b.c", started.getDataString());
	}

	@Test
	public void backKeyAsksTheScriptToExit() {
		AppActivity activity = launch();
		// The back key is consumed on both down and up, but only the up event sends exitAction.
		// Other keys send nothing.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(scripts().isEmpty());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals("window.exitAction()", scripts().get(0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals(1, scripts().size());
	}

	@Test
	public void clipboardSetGetAndClear() {
		launch();
		// The clipboard text reaches the script JSON-escaped, so the quote and the newline come
		// back as \" and \n.
		AppActivity.setPasteBoard("a\"b\n");
		AppActivity.getPasteBoard();
		assertEquals("window.AppPaste.onGetPasteBoard(\"a\\\"b\\n\")", scripts().get(0));
		AppActivity.clearPasteBoard();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void pushBroadcastReachesTheScript() {
		launch();
		// After the looper idles, a local broadcast carrying the message extra reaches the script,
		// prefixed with "message : " and ending in a newline.
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(AppActivity.MESSAGE_RECEIVED_ACTION).putExtra(AppActivity.KEY_MESSAGE, "hi"));
		idle();
		assertEquals("window.AppPush.onPushDidReceiveNotificationResponseDetail(\"message : hi\\n\")", scripts().get(0));
	}

	@Test
	public void setOrientation() {
		AppActivity activity = launch();
		// Codes 1 and 4 both map to landscape, 2 maps to portrait, and 3 maps to the user's chosen
		// orientation.
		AppActivity.setOrientation(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		AppActivity.setOrientation(4);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		AppActivity.setOrientation(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		AppActivity.setOrientation(3);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
	}

	@Test
	public void glViewIsRgb565WithDepthAndStencil() {
		// The chooser's fields are private, so reflection reads them. The expected config is 5-6-5
		// RGB with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		Cocos2dxGLSurfaceView view = launch().onCreateView();
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		int[] expected = {5, 6, 5, 0, 16, 8};
		String[] fields = {"mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize"};
		for (int i = 0; i < fields.length; i++) {
			assertEquals(fields[i], expected[i], (int) ReflectionHelpers.getField(chooser, fields[i]));
		}
	}
}
