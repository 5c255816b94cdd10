/*
 * Hosts a Cocos2d-x game activity and links the game's script to Android. Script code calls the
 * static methods, which reach the live instance through _context. Native events go back to the
 * script as JavaScript evaluated through Cocos2dxJavascriptJavaBridge, and each such call is
 * posted to the GL thread. onCreate sets _context right after super.onCreate. For the task-root
 * instance only, it then shows a launcher overlay, reads any share link, registers a local push
 * receiver, checks the network, gathers device identifiers, requests permissions and records the
 * install referrer on first run. Play update info is fetched asynchronously and only acted on once
 * the script has called checkGoogleUpdate.
 */
package com.vellavo.brazil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.vellavo.common.AndroidApi;
import com.vellavo.common.AndroidShare;
import com.vellavo.common.AndroidThirdApi;
import com.vellavo.common.GoogleEventApi;
import com.vellavo.sdk.AppsFlyerApi;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.sample.android.classytaxijava.SubApp;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.CocosHelper;

public class AppActivity extends Cocos2dxActivity {
    /**
     * Assigned only on the task-root path of onCreate.
     */
    public static SubApp subApp ;
	// 脚本是否已请求检查更新
    public static boolean checkUpdated = false;
	private FirebaseAnalytics mFirebaseAnalytics;
	protected Handler handlerVoice = new Handler();
    /**
     * Set true in onResume and false in onPause, so it tracks whether this activity is in the
     * foreground.
     */
    public static boolean isForeground = false;
	private AppUpdateManager appUpdateManager;
    /**
     * Holds the Play update info delivered to the listener in onCreate; it is null until that
     * asynchronous query succeeds, and checkGoogleUpdate returns early while it is null.
     */
    private AppUpdateInfo appUpdateInfo;
	private MessageReceiver mMessageReceiver;

	/**
	 * Request codes given to requestPermissions and matched in onRequestPermissionsResult;
	 * GET_CAMERA covers the three permissions requested together in onCreate.
	 */
	private static final int GET_RECORD_AUDIO = 1;
	private static final int GET_LOCATION_CODE = 2;

	private static final int GET_CAMERA = 3;
	public static final int INSTALL_PACKAGES_REQUEST_CODE = 20190226;
	private static final String LOG_TAG = "AppActivity";

	/**
	 * Points at the latest activity whose onCreate got past super.onCreate. The static bridge
	 * methods dereference it, so those without a null check throw NullPointerException if called
	 * before that point or after finishApp clears it.
	 */
	public static AppActivity _context = null;
	
	/**
	 * Holds the tableId from a launch or new intent until the script takes it.
	 */
	public static String share_access_table_id = "";
	/**
	 * Records that the script is ready, which decides whether parseShareAccessTableId pushes an id
	 * at once or leaves it for resetShareAccessScriptLoaded.
	 */
	public static boolean share_access_script_load = false;

	/**
	 * Non-null while the network dialog is up; checkNet uses it as a guard so only one such dialog
	 * is shown at a time.
	 */
	public static AlertDialog.Builder aDialog;

	/**
	 * Assigned only on the task-root path of onCreate; vibrate uses it without a null check.
	 */
	public static Vibrator myVibrator;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		try {
			// Analytics setup is wrapped so a failure there does not stop the activity from
			// starting.
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			GoogleEventApi.initGoogleEventApi(mFirebaseAnalytics);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!isTaskRoot()) {
			CocosHelper.registerBatteryLevelReceiver(this);
		}
		super.onCreate(savedInstanceState);
		// Must be set before showLauncher and the other static helpers below, which all reach the
		// activity through _context.
		_context = this;

        // The update query runs for every instance, including a non-root one that returns early
        // below. If the script already asked for an update, the listener replays checkGoogleUpdate
        // once the info arrives.
        appUpdateManager = AppUpdateManagerFactory.create(this);

	// 查询商店中的更新信息
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            this.appUpdateInfo = appUpdateInfo;
	    if(checkUpdated) checkGoogleUpdate();
        });

		// Everything after this point runs only when this activity is the root of its task.
		if (!isTaskRoot()) {
			return;
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		showLauncher();
		// The static fields outlive an instance, so they are cleared before parsing to keep an id
		// from an earlier instance from being replayed.
		share_access_table_id = "";
		share_access_script_load = false;
		parseShareAccessTableId(null);
		registerMessageReceiver();
		checkNet();
		getUIDs();
		subApp = new SubApp(this);

		// On Android 6.0 and later, camera, storage and microphone access are requested in one
		// call under GET_CAMERA.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(
					this,
					new String[]{ Manifest.permission.CAMERA,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.RECORD_AUDIO },
					GET_CAMERA	);
		}
		myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		AndroidApi.IniAndroidApi(this);
		AndroidThirdApi.IniAndroidVac(this);
		AndroidShare.IniAndroidShare(this);
		// isFirstStart flips its stored flag on the first call, so the referrer is fetched once
		// for the app's data; if that fetch fails, later launches do not retry it.
		if (isFirstStart()) {
			try {
				final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
				referrerClient.startConnection(new InstallReferrerStateListener() {
					@Override
					public void onInstallReferrerSetupFinished(int responseCode) {
						switch (responseCode) {
							case InstallReferrerClient.InstallReferrerResponse.OK:
								try {
									ReferrerDetails response = referrerClient.getInstallReferrer();
									referrerClient.endConnection();
									final String referrerUrl = response.getInstallReferrer();
									// The referrer string goes into the installReferrer
									// preferences file under the same key, where
									// getmInstallReferrer reads it later.
									SharedPreferences sharedPreferences = getSharedPreferences("installReferrer", 0);
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("installReferrer", referrerUrl);
									editor.apply();
									Log.e("InstallReferrer", "installReferrer:" + referrerUrl);
									// The utm_source checks only log a label and change nothing
									// that is stored; anything unmatched is also logged as other.
									if (referrerUrl.contains("utm_source=facebook")) {
										Log.e("InstallReferrer", "facebook");
									} else if (referrerUrl.contains("utm_source=google")) {
										Log.e("InstallReferrer", "google");
									} else if (referrerUrl.contains("utm_source=appsflyer")) {
										Log.e("InstallReferrer", "appsflyer");
									} else if (referrerUrl.contains("utm_source=adwords")) {
										Log.e("InstallReferrer", "adwords");
									} else if (referrerUrl.contains("utm_source=instagram")) {
										Log.e("InstallReferrer", "instagram");
									} else if (referrerUrl.contains("utm_source=twitter")) {
										Log.e("InstallReferrer", "twitter");
									} else if (referrerUrl.contains("utm_source=linkedin")) {
										Log.e("InstallReferrer", "linkedin");
									} else if (referrerUrl.contains("utm_source=whatsapp")) {
										Log.e("InstallReferrer", "whatsapp");
									} else if (referrerUrl.contains("utm_source=wechat")) {
										Log.e("InstallReferrer", "wechat");
									} else if (referrerUrl.contains("utm_source=qq")) {
										Log.e("InstallReferrer", "qq");
									} else if (referrerUrl.contains("utm_source=weibo")) {
										Log.e("InstallReferrer", "weibo");
									} else if (referrerUrl.contains("utm_source=other")) {
										Log.e("InstallReferrer", "other");
									}  else {
										Log.e("InstallReferrer", "other");
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								referrerClient.endConnection();
								break;
							// When the referrer service is unsupported or unavailable, nothing is
							// stored, so getmInstallReferrer returns an empty string.
							case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
								break;
							case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
								break;
							default:
								break;
						}
					}

					@Override
					public void onInstallReferrerServiceDisconnected() {

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns true only on the first call for this app's data. The default is true, and the flag
	 * is written false with commit, which writes synchronously, before returning.
	 */
	private boolean isFirstStart(){
		SharedPreferences sharedPreferences = getSharedPreferences("isFirstStart", 0);
		boolean isFirstStart = sharedPreferences.getBoolean("isFirstStart", true);
		if(isFirstStart){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("isFirstStart",false);
            editor.commit();
		}
		return isFirstStart;
	}

	/**
	 * Both fields are filled by getUIDs on a background thread and stay empty until it finishes;
	 * getMac joins them.
	 */
	private static String deviceUuid = "";
	public static String uids = "";
	/**
	 * Runs on the AsyncTask executor because fetching the advertising ID blocks. Both identifiers
	 * share one try block, so if the advertising ID lookup throws, deviceUuid is not computed
	 * either. A null or empty advertising ID leaves uids unchanged.
	 */
	void getUIDs() {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {

				try {
					String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(AppActivity.this).getId();
					Log.i(LOG_TAG, "MAC UIDMY: " + advertisingId);
					if(advertisingId != null && advertisingId.length() > 0){
						uids = advertisingId;
					}

					// 由设备信息生成伪设备标识
					String m_szDevIDShort = "50" +
							Build.BOARD.length() % 10 +
							Build.BRAND.length() % 10 +
							Build.DEVICE.length() % 10 +
							Build.DISPLAY.length() % 10 +
							Build.HOST.length() % 10 +
							Build.ID.length() % 10 +
							Build.MANUFACTURER.length() % 10 +
							Build.MODEL.length() % 10 +
							Build.PRODUCT.length() % 10 +
							Build.TAGS.length() % 10 +
							Build.TYPE.length() % 10 +
							Build.USER.length() % 10 ;
					// The string built above is "50" followed by twelve digits, each the length of
					// one Build field modulo 10. For example, a BOARD of length 7 and a BRAND of
					// length 12 give digits 7 and 2, so the string starts 5072.
					String radioVersion = Build.getRadioVersion();

					// The digit string's hash fills the high 64 bits and the radio version's hash
					// fills the low 64 bits. If the radio version is null, hashCode throws, the
					// exception is caught, and deviceUuid stays empty.
					deviceUuid = new UUID(m_szDevIDShort.hashCode(), radioVersion.hashCode()).toString();
				}catch(Exception exception) {
					exception.printStackTrace();
				}
			}
		});
	}

	/**
	 * Joins the advertising ID and the derived UUID with a comma; before getUIDs finishes, or if
	 * it failed, either side can be empty, down to just a single comma.
	 */
	public static String getMac()
	{
		return uids + "," + deviceUuid;
	}

	/**
	 * Sets the flag before the null check so that a call made before update info arrives is
	 * replayed by the listener in onCreate. The script is told to drop its hot-update cache before
	 * the immediate update flow starts. The result comes back in onActivityResult under
	 * UPDATE_REQUEST_CODE.
	 */
	public static void checkGoogleUpdate() {
		checkUpdated = true;
		if(_context.appUpdateInfo == null)
		{
			return;
		}
		Log.d(LOG_TAG,"_context.appUpdateInfo.updateAvailability() --------------"+ _context.appUpdateInfo.updateAvailability());
		// Only UPDATE_AVAILABLE starts the flow here; an update already in progress is resumed
		// from onResume instead.
		if (_context.appUpdateInfo.updateAvailability()
				== UpdateAvailability.UPDATE_AVAILABLE) {
			try {
				_context.runOnGLThread(new Runnable(){
					@Override
					public void run() {
						Cocos2dxJavascriptJavaBridge.evalString("window.removeHotCatch()");
					}
				});
				_context.appUpdateManager.startUpdateFlowForResult(_context.appUpdateInfo,
						AppUpdateType.IMMEDIATE,
						_context,
						UPDATE_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}
    /**
     * Matched in onActivityResult to log the outcome of the immediate update flow.
     */
    private static final int UPDATE_REQUEST_CODE = 999;
    /**
     * longvib is the duration in milliseconds handed to Vibrator.vibrate.
     */
    public static void vibrate(int longvib){
		Log.d("TEST", "vibrate: invoked long: " + longvib);
        myVibrator.vibrate(longvib);
    }

    public static String getMarket(){
		try{
			// Reads the integer meta-data marketStr. A missing key yields "0" because
			// Bundle.getInt defaults to 0, while a missing meta-data bundle throws inside the try
			// and yields an empty string.
			return String.valueOf(_context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("marketStr"));
		}catch (Exception e){
			e.printStackTrace();
		}
		return "";
	}

	private static String mInstallReferrer = "";

	/**
	 * Reads the value saved by the install-referrer callback in onCreate; until that callback has
	 * stored one, the result is an empty string.
	 */
	public static String getmInstallReferrer(){
		SharedPreferences sharedPreferences = _context.getSharedPreferences("installReferrer", 0);
		return sharedPreferences.getString("installReferrer", "");
	}

	public static String getChannel() {
		Log.d(LOG_TAG,"getChannel: invoked " + AppsFlyerApi.channelFrom);
		// Debuggable builds, detected through FLAG_DEBUGGABLE, return a fixed JSON string marked
		// Non-organic; other builds return AppsFlyerApi.channelFrom as is.
		boolean isDebug = (_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (isDebug) {
			Log.d(LOG_TAG,"-------------------------------------------------------------------------");
			Log.d(LOG_TAG,"-------------------------------------------------------------------------");
			Log.d(LOG_TAG,"-------------------------------------------------------------------------");
			Log.d(LOG_TAG,"-------------------------------------------------------------------------");
			Log.d(LOG_TAG,"-----------------------------------这是测试包-----------------------------");
			Log.d(LOG_TAG,"-------------------------------------------------------------------------");
			Log.d(LOG_TAG,"-------------------------------------------------------------------------");
			Log.d(LOG_TAG,"-------------------------------------------------------------------------");
			Log.d(LOG_TAG,"-------------------------------------------------------------------------");
			// 调试包返回固定的测试渠道
			return "{\"af_status\":\"Non-organic\",\"af_message\":\"TEST\",\"is_first_launch\":false}";
		}
		return AppsFlyerApi.channelFrom;
	}

	private void showNetDisconnectDialog() {
		// Pressing OK clears aDialog first so the checkNet call below is not blocked by its own
		// guard. If the network is back, the script is told through onNetPrepared; otherwise a
		// fresh dialog is shown.
		aDialog = new AlertDialog.Builder(this).setTitle("Prompt")
				.setMessage("Network connection is abnormal, please check your network…")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						aDialog = null;
						if(isNetworkAlive()) {
							AppActivity._context.runOnGLThread(new Runnable() {
								public void run() {
									Cocos2dxJavascriptJavaBridge.evalString("window.onNetPrepared()");
								}
							});
						}
						else {
							checkNet();
						}
					}
				});
		// Not cancelable, so the dialog can only be left through OK, which keeps the retry loop
		// going.
		aDialog.setCancelable(false);
		aDialog.show();
	}

	/**
	 * Counts only a connected active network; with no active network the result is false.
	 */
	private boolean isNetworkAlive() {
		ConnectivityManager cm = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo niInfo = cm.getActiveNetworkInfo();
		return niInfo != null && niInfo.isConnected();
	}

	/**
	 * Shows the dialog only when none is already up and the network is down.
	 */
	private void checkNet() {
		if(aDialog != null) return;
		if(isNetworkAlive()) return;
		showNetDisconnectDialog();
	}
	/**
	 * Posts to the UI thread, where the dialog has to be shown, so callers on other threads can
	 * use it.
	 */
	public static void nativeCheckNet() {
		_context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_context.checkNet();
			}
		});
	}

	/**
	 * Holds the launcher overlay while it is attached, and null means none is shown; it is read
	 * and written only inside UI-thread runnables.
	 */
	public static View launcherView = null;

	public static void showLauncher() {
		Log.d("LAUNCHER", "SHOW");
		_context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check keeps repeated calls from stacking a second overlay.
				if(launcherView == null) {
					launcherView = LayoutInflater.from(_context).inflate(R.layout.luancher, null);
					// Added over the game view with addContentView, centered at its natural size.
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					_context.addContentView(launcherView, lp);
				}
			}
		});
	}

	public static void hideLauncher() {
		Log.d("LAUNCHER", "HIDE");
		_context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(launcherView != null){
					// A 200 ms fade to fully transparent; fillAfter keeps the view invisible until
					// it is removed.
					AlphaAnimation animation = new AlphaAnimation(1.0f,0.0f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					launcherView.startAnimation(animation);

				}
			}
		});

		// Waits the same 200 ms on a background thread, then detaches the view on the UI thread;
		// an interrupted sleep removes it at once. The null checks let hideLauncher run twice
		// without removing a view that is already gone.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
					_context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(launcherView != null){
								((ViewGroup) launcherView.getParent()).removeView(launcherView);
								launcherView = null;
							}
						}
					});
				}catch(InterruptedException exception){
					_context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(launcherView != null){
								((ViewGroup) launcherView.getParent()).removeView(launcherView);
								launcherView = null;
							}
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Hides the launcher, then asks Firebase Dynamic Links for a link carried by the intent that
	 * launched the activity; only the link's path is passed to AndroidApi.nativeCallBackDymatic.
	 */
	public static void removeLanch(int i) {
		hideLauncher();
		try {
			FirebaseDynamicLinks.getInstance().getDynamicLink(_context.getIntent())
					.addOnSuccessListener(_context, new OnSuccessListener<PendingDynamicLinkData>() {
						@Override
						public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
							if (pendingDynamicLinkData != null) {
								Uri deepLink = pendingDynamicLinkData.getLink();
								Log.i("deepLink:", String.valueOf(deepLink));
								Log.i("deepLink path:", deepLink.getPath());
								AndroidApi.nativeCallBackDymatic(deepLink.getPath());
							}else{
								System.out.println("deeplink is  null");
							}
						}
					})
					.addOnFailureListener(_context, new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							Log.w("deepLink fail:", "getDynamicLink:onFailure", e);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	// 转义后再拼入脚本的字符串字面量
	private static String escapeJsString(String value) {
		// Backslashes are doubled first; otherwise the backslashes added for quotes and newlines
		// would be doubled again. For input a"b the result is a\"b, and a newline becomes a
		// backslash followed by n. A null input returns null, which string concatenation turns
		// into the text null.
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * intent is null when called from onCreate, where the launching intent is used, and
	 * onNewIntent passes the new one. A missing data Uri or a blank tableId leaves the stored id
	 * untouched. For a Uri whose query holds tableId=42, the stored id becomes 42.
	 */
	private void parseShareAccessTableId(Intent intent) {
		if(intent == null) intent = getIntent();
		Uri url = intent.getData();
		if(url == null) return;
		System.out.println("parseTableId:"+url.toString());
		String tableid = url.getQueryParameter("tableId");
		if(tableid == null || tableid.trim().equals("")) return;
		share_access_table_id = tableid;
		// Until the script reports it is loaded, the id is only stored, and
		// resetShareAccessScriptLoaded delivers it later.
		if(share_access_script_load) {
			_context.runOnGLThread(new Runnable() {
				public void run() {
					Cocos2dxJavascriptJavaBridge.evalString("window.AppUtil.onShareAccessTableId(\""+escapeJsString(share_access_table_id)+"\")");
				
				}
			});
		}
	}

	/**
	 * Lets the script replace or clear the stored id; ignored while no activity exists.
	 */
	public static void resetShareAccessTableId(String id) {
		if(_context != null) {
			share_access_table_id = id;
		}
	}
	/**
	 * Marks the script as ready and delivers the current id right away, which is an empty string
	 * when no link was opened.
	 */
	public static void resetShareAccessScriptLoaded() {
		if(_context!=null){
			share_access_script_load = true;
			_context.runOnGLThread(new Runnable() {
				public void run() {
					Cocos2dxJavascriptJavaBridge.evalString("window.AppUtil.onShareAccessTableId(\""+escapeJsString(share_access_table_id)+"\")");

				}
			});
		}
	}

	/**
	 * Both speech callbacks hand the string to the script's AppSpeech object on the GL thread.
	 */
	public static void onSpeechPlayCompleted(final String str) {
		_context.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("window.AppSpeech.onPlayCompleted(\""+str+"\")");
			}
		});
	}

	public static void onSpeechRecordCompleted(final String str) {
		_context.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("window.AppSpeech.onRecordCompleted(\""+str+"\")");
			}
		});
	}
	/**
	 * Returns 0 when recording can proceed, meaning the microphone permission is granted or the
	 * platform is older than Android 6.0. Returns -1 when there is no activity or the permission
	 * has just been requested; the user's answer arrives later in onRequestPermissionsResult.
	 */
	public static int startRecord(){
    	if(_context == null) return -1;
		if(!_context.shouldCheckPermissions())return 0;
		if (PackageManager.PERMISSION_GRANTED != ActivityCompat
				.checkSelfPermission(_context,
						Manifest.permission.RECORD_AUDIO)) {
			// 申请麦克风权限
			_context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ActivityCompat.requestPermissions(_context, new String[] {
							Manifest.permission.RECORD_AUDIO }, GET_RECORD_AUDIO);
				}});
			return -1;
		}
		return 0;
	}
	/**
	 * Opens the URL in whichever app handles ACTION_VIEW; does nothing while no activity exists.
	 */
	public static void openUrl(String url){
		if (_context != null){

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			_context.startActivity(intent);
    	}
    }
    /**
     * str is parsed as a duration in milliseconds; a non-numeric value makes Long.valueOf throw
     * NumberFormatException to the caller.
     */
    public static void shakePhone(final String str){
		if(_context != null){
			Vibrator vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
			if(null != vibrator){
				vibrator.vibrate(Long.valueOf(str));
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent (KeyEvent event) {
		// The back key is consumed on both down and up, so the platform never handles it. Only the
		// up event calls the script, so one press gives one exitAction call.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_UP){
				showExitDialog();
			}
			return true;
		}else{
			return  super.dispatchKeyEvent(event);
		}
	}

	private void showExitDialog() {
		_context.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("window.exitAction()");
			}
		});
	}
	
	/**
	 * Clears _context before ending the process, so static helpers that check it do nothing in
	 * between.
	 */
	public static void finishApp() {
		if(_context != null) {
			_context.finish();
			_context = null;
			System.exit(0);
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// Requests an RGB565 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        isForeground = true;

		// Checks that an update is not stalled.
		appUpdateManager.getAppUpdateInfo()
				.addOnSuccessListener(appUpdateInfo -> {
					// An immediate update left in progress is resumed with the same request code,
					// but only once the script has asked for updates.
					if(checkUpdated) {
						if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
							try {
								appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
										AppUpdateType.IMMEDIATE,
										this,
										UPDATE_REQUEST_CODE);
							} catch (IntentSender.SendIntentException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	@Override
	protected void onPause() {
        isForeground=false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// aDialog is static, so it must be cleared here; otherwise a reference surviving this
		// activity would block checkNet in the next instance.
		aDialog = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the update request code is handled here; every result is also forwarded to the
		// helper classes below.
		if (requestCode == UPDATE_REQUEST_CODE) {
			if (resultCode != RESULT_OK) {
				System.err.println("Update flow failed! Result code: " + resultCode);
			}else{
				System.out.println("Update flow success");
			}
		}
		AndroidThirdApi.onActivityResult(requestCode, resultCode, data);
		AndroidShare.onActivityResult(requestCode, resultCode, data);
		// Request code 6 is not forwarded to AndroidApi.
		if(requestCode != 6)AndroidApi.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A link opened while the activity is running updates the stored table id and pushes it if
		// the script is loaded.
		parseShareAccessTableId(intent);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Same return convention as startRecord: 0 when both location permissions are granted or no
	 * runtime check is needed, -1 otherwise, with the request posted on the UI thread.
	 */
	public static int updateGpsDetail() {
		if(_context == null) return -1;
		if(!_context.shouldCheckPermissions())return 0;
		// 动态权限申请
		if (PackageManager.PERMISSION_GRANTED != ActivityCompat
				.checkSelfPermission(_context,
						Manifest.permission.ACCESS_FINE_LOCATION)
				|| PackageManager.PERMISSION_GRANTED != ActivityCompat
						.checkSelfPermission(_context,
								Manifest.permission.ACCESS_COARSE_LOCATION)) {
			_context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 申请定位权限
					ActivityCompat.requestPermissions(_context, new String[] {
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION },
							GET_LOCATION_CODE);
				}});
			
		} else {
			return 0;
		}
		return -1;
	}

	// 复制文字到剪切板里面
	public static void setPasteBoard(final String str) {
		// Runs on the UI thread; str becomes a plain-text clip with no label.
		_context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) _context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(null, str);
				clipboard.setPrimaryClip(clip);
			}
		});
	}

	// 清空剪切板
	public static void clearPasteBoard() {
		// Replaces the clip with an empty plain-text one instead of removing it.
		_context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard=(ClipboardManager)_context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip=ClipData.newPlainText(null,"");
				clipboard.setPrimaryClip(clip);
			}
		});
	}

	// 从剪切板获取，结果异步回调给脚本
	public static String getPasteBoard() {
		// The return value is always an empty string; the text reaches the script later through
		// AppPaste.onGetPasteBoard. An empty clipboard, or a first item without text, produces no
		// callback at all.
		_context.runOnUiThread(new Runnable() {
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) _context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = clipboard.getPrimaryClip();
				if (clip != null && clip.getItemCount() > 0) {
					CharSequence text = clip.getItemAt(0).getText();
					if (text == null) return;
					final String value = text.toString();
					_context.runOnGLThread(new Runnable() {
						public void run() {
							Cocos2dxJavascriptJavaBridge.evalString("window.AppPaste.onGetPasteBoard(\""+escapeJsString(value)+"\")");
						}
					});
				}
			}
		});
		return "";
	}
	/**
	 * True on Android 6.0 and later, where dangerous permissions are granted at run time.
	 */
	public boolean shouldCheckPermissions(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return true;
		}else {
			return false;
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case GET_LOCATION_CODE:
			// Index 1 relies on the location request asking for two permissions; an empty result,
			// as when the request is cancelled, short-circuits before any index is read.
			if (grantResults.length <= 0
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED
					|| grantResults[1] != PackageManager.PERMISSION_GRANTED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(
						this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| !ActivityCompat.shouldShowRequestPermissionRationale(
								AppActivity.this,
								Manifest.permission.ACCESS_COARSE_LOCATION)) {
					AppActivity._context.runOnUiThread(new Runnable() {
						public void run() {

						}
					});
				}
			}
			break;
		case GET_RECORD_AUDIO:
			if (grantResults.length <= 0
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				// 权限拒绝
				if (!ActivityCompat.shouldShowRequestPermissionRationale(
						AppActivity.this, Manifest.permission.RECORD_AUDIO)) {
					AppActivity._context.runOnUiThread(new Runnable() {
						public void run() {

						}
					});
				}
			}
			break;
		case GET_CAMERA:
			// Only the first two results, camera and storage, are checked; the microphone result
			// is not examined here.
			if (grantResults.length <= 0
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED
					|| grantResults[1] != PackageManager.PERMISSION_GRANTED) {
				// 权限拒绝
				if(!ActivityCompat.shouldShowRequestPermissionRationale(AppActivity.this,Manifest.permission.CAMERA)){
					AppActivity._context.runOnUiThread(new Runnable() {
						public void run() {

						}
					});
				}else if(!ActivityCompat.shouldShowRequestPermissionRationale(AppActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					AppActivity._context.runOnUiThread(new Runnable() {
						public void run() {

						}
					});
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns versionCode as a decimal string, or "0" if the lookup fails or no activity exists.
	 */
	public static String getNativeVersion() {
		try {
			PackageInfo info = _context.getPackageManager().getPackageInfo(
					_context.getPackageName(), 0);
			return Integer.toString(info.versionCode);
		} catch (Exception e) {
			return "0";
		}
	}


	//推送内容打印
	public void registerMessageReceiver() {
		// Registered through LocalBroadcastManager, so only broadcasts sent inside this process
		// with MESSAGE_RECEIVED_ACTION arrive here.
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
	}

	/**
	 * Turns each matching broadcast into a line of the form "message : text" plus a newline and
	 * hands it to setCustomMsg; any exception is swallowed. For a message extra of hi, the script
	 * receives message : hi with the newline escaped.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
					String message = intent.getStringExtra(KEY_MESSAGE);
					StringBuilder showMsg = new StringBuilder();
					showMsg.append(KEY_MESSAGE + " : " + message + "\n");
					setCustomMsg(showMsg.toString());
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A sender's action string must match this exactly for the filter to deliver the broadcast.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.vellavo.brazil.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	/**
	 * Logs the text, then forwards it escaped to the script's AppPush handler on the GL thread.
	 */
	private void setCustomMsg(final String msg){
		Log.e("js", msg);
		_context.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("window.AppPush.onPushDidReceiveNotificationResponseDetail(\""+escapeJsString(msg)+"\")");
			}
		});
	}

	public static void sendTelegramMsg(String telNum) {
		Intent link = null;
		boolean isAppInstalled = isAppAvailable(_context, "org.telegram.messenger");
		if (isAppInstalled) {
			link = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + telNum));
			_context.startActivity(link);
		} else {
			Uri uri = Uri.parse("http://telegram.me/" + telNum);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			_context.startActivity(intent);
		}

	}
	public static void sendEmailMsg(String mailTo) {
		// ACTION_SENDTO with a mailto Uri is answered by apps that handle mailto links.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setData(Uri.parse("mailto:" + mailTo));
		_context.startActivity(intent);
	}

	/**
	 * getPackageInfo throws when the package is not installed, and that is turned into false.
	 */
	public static boolean isAppAvailable(Context context, String appPackageName) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * 1 requests landscape, 2 portrait and 3 the user's preferred orientation; any other value
	 * leaves the orientation unchanged.
	 */
	public static void setOrientation(int orientation){
		if(orientation == 1){
			_context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(orientation == 2){
			_context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if(orientation == 3){
			_context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}
}
