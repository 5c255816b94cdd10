/*
 * Wraps the Facebook Android SDK for the game's native layer, covering login, friend queries, game
 * requests, app invites and link or photo sharing, and reports outcomes through AndroidApi native
 * callbacks. All state lives in static fields shared by every method: the dialogs built by
 * initFacebookSdk, the CallbackManager built by setFacebookRegCallback, and a cached access token.
 * initFacebookSdk must run before setFacebookRegCallback, because the second registers callbacks
 * on the dialogs the first creates. The host activity must pass its results into onActivityResult
 * so the manager can route them to the login, share and game request callbacks.
 */
package com.vellavo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.vellavo.brazil.AppActivity;
import com.vellavo.common.AndroidApi;
import com.vellavo.common.AndroidShare;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookSdkLogic {

    /**
     * Stays null until setFacebookRegCallback runs, and onActivityResult drops results while it is
     * null.
     */
    private static CallbackManager callbackManager;
    /**
     * Both shareDialog and sharePhoto show content through this instance, so their results reach
     * the share callback registered on it.
     */
    private static ShareDialog shareDialog;
    private static GameRequestDialog gameRequestDialog;

    private static final String TAG = FacebookSdkLogic.class.getSimpleName() + " ";


    /**
     * Cached token, set on login success and resynced in the friend queries against the SDK's
     * current token before each request.
     */
    private static AccessToken accessToken;

    /**
     * Read permissions that loginFacebook requests when no unexpired current token exists.
     */
    private static final String[] PERMISSION = new String[]{
            "public_profile",
            "gaming_user_picture",
    };

    public static void initFacebookSdk(Activity context) {
        // Each call replaces both dialogs, so callbacks registered on earlier instances no longer
        // receive results from dialogs shown afterwards.
        shareDialog = new ShareDialog(context);
        gameRequestDialog = new GameRequestDialog(context);

        // 启用自动应用事件日志记录
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        // 设定用户广告标识符（AAID）收集的状态（开或关），默认此值为启用状态。
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        // 启用自动初始化并立即完成初始化
        FacebookSdk.setAutoInitEnabled(true);
        // The flags above are set first so that full initialization runs with them already in
        // place.
        FacebookSdk.fullyInitialize();
        // 初始化广告跟踪资料收集：
        AppEventsLogger.activateApp(context.getApplication());

    }

    /**
     * Creates a fresh manager on each call and registers the login, share and game request
     * callbacks on it, so one manager routes all three kinds of results; shareDialog and
     * gameRequestDialog must already exist.
     */
    public static void setFacebookRegCallback() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Stored in the static field so that getGameFriends and getNoGameFriends
                        // can use it.
                        accessToken = loginResult.getAccessToken();
                        System.out.println("loginResult.getAccessToken() onSuccess token length:"
                                + loginResult.getAccessToken().getToken().length());
                        Profile.fetchProfileForCurrentAccessToken();
                        String userId = accessToken.getUserId();
                        String token = accessToken.getToken();
                        System.out.println("login onSuccess! userId=" + userId + ",token length=" + token.length());
                        for (String per : loginResult.getRecentlyGrantedPermissions()) {
                            System.out.println("facebook 被授予的权限是::" + per);
                        }
                        downloadFacebookPicture(userId);
                        // Status 1 carries the user ID and token; the cancel and error paths send
                        // status 0 with the same message in both string slots.
                        AndroidApi.nativeCallBackFBAuthReult(1, userId, token);//传到界面
                    }

                    @Override
                    public void onCancel() {
                        System.out.println("login onCancel!");
                        AndroidApi.nativeCallBackFBAuthReult(0, "Cancel the login", "Cancel the login");
                        System.out.println("login end!");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        System.out.println("login onError! exception=" + exception.toString());
                        // Logging out clears the SDK's current token, so the reuse check in
                        // loginFacebook finds nothing and starts a fresh login next time.
                        if (exception instanceof FacebookAuthorizationException) {
                            LoginManager.getInstance().logOut();
                        }
                        AndroidApi.nativeCallBackFBAuthReult(0, "Login error, please try again.", "Login error, please try again.");
                    }
                });
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                System.out.println("share onSuccess!");
                // Share status codes are 1 for success, 0 for cancel and -1 for error. The share
                // type and pass-through parameter are read from AndroidShare's static fields at
                // the moment the callback fires.
                AndroidApi.nativeSendShareLogByPlatformType(AndroidShare.iShareType, 1, AndroidShare.strStaticTransParam);
            }

            @Override
            public void onCancel() {
                System.out.println("share onCancel!");
                AndroidApi.nativeSendShareLogByPlatformType(AndroidShare.iShareType, 0, AndroidShare.strStaticTransParam);

            }

            @Override
            public void onError(FacebookException error) {
                System.out.println("share onError! error=" + error.toString());
                AndroidApi.nativeSendShareLogByPlatformType(AndroidShare.iShareType, -1, AndroidShare.strStaticTransParam);

            }
        });
        gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                //获取邀请的请求的 ID(字符串)。
                String reqid = result.getRequestId();
                Log.d(TAG, "FacebookSdk RequestId:" + reqid);

                //获取FB的List string(UID)。
                List<String> listid = result.getRequestRecipients();
                // Each recipient ID is followed by a comma, so ["11","22"] becomes "11,22," with
                // the trailing comma kept, and an empty list gives "".
                String friendidall = "";
                for (int i = 0; i < listid.size(); i++) {
                    Log.d(TAG, "FacebookSdk Invite fb id:" + listid.get(i));
                    friendidall = friendidall + listid.get(i) + ",";
                }

                Log.d(TAG, "FacebookSdk FriendIDAll:" + friendidall);

                // The joined recipient IDs take the place of strStaticTransParam as the third
                // argument, with status 1.
                AndroidApi.nativeSendShareLogByPlatformType(AndroidShare.iShareType, 1, friendidall);
            }

            // Unlike sharing, a cancelled or failed game request sends nothing to the native
            // layer.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
    }

    /**
     * Must be called from the host activity's result handler; the manager decides which registered
     * callback the result belongs to.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public static void loginFacebook() {
        System.out.println("loginFacebook");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Reuses a live token instead of opening the login flow and reports success through the
        // same native callback as onSuccess. The local variable shadows the static field, which is
        // left as it was.
        if (accessToken != null && !accessToken.isExpired()) {

            String userId = accessToken.getUserId();
            String token = accessToken.getToken();
            System.out.println("login onSuccess! userId=" + userId + ",token length=" + token.length());
            downloadFacebookPicture(userId);
            AndroidApi.nativeCallBackFBAuthReult(1, userId, token);//传到界面
            return;
        }
        LoginManager loginManager = LoginManager.getInstance();
        // These two calls set the audience and behavior back to the manager's current values.
        loginManager.setDefaultAudience(loginManager.getDefaultAudience());
        loginManager.setLoginBehavior(loginManager.getLoginBehavior());
        // The outcome arrives later through onActivityResult and the login callback registered in
        // setFacebookRegCallback.
        loginManager.logInWithReadPermissions(AndroidApi.mainActivity, Arrays.asList(PERMISSION));
        System.out.println("loginFacebook end");
    }

    /**
     * Starts the async refresh of the current token. It then reinitializes with
     * AppActivity._context, which recreates the dialogs, so setFacebookRegCallback has to run
     * again before share or game request results are delivered.
     */
    public static void refreshCurrentAccessTokenAsync() {
        System.out.println("refreshCurrentAccessTokenAsync");
        // The refresh is asynchronous, and initFacebookSdk runs without waiting for it to finish.
        AccessToken.refreshCurrentAccessTokenAsync();
        initFacebookSdk(AppActivity._context);
    }

    public static void logOutFacebook() {
        System.out.println("logOutFacebook");
        // After this, isFacebookLogin returns false and loginFacebook opens the login flow again;
        // the static accessToken field is not cleared here.
        LoginManager.getInstance().logOut();
    }

    /**
     * Checks only whether the named permission was granted; unlike isFacebookLogin, it does not
     * check expiry.
     */
    public static boolean hasFacebookPermission(String strPermission) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null) && accessToken.getPermissions().contains(strPermission);
    }

    public static boolean isFacebookLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null) && !accessToken.isExpired();
    }

    public static void getGameFriends() {
        GraphRequest request = null;
        //Facebook游戏邀请好友列表
        try {
            // Compares references, not contents, so the field is replaced whenever the SDK holds a
            // different instance, including null.
            if (accessToken != AccessToken.getCurrentAccessToken()) {
                accessToken = AccessToken.getCurrentAccessToken();
                System.out.println("current getCurrentAccessToken->" + accessToken);
            }
            // The request is built first, and its fields parameter is attached below, just before
            // executeAsync.
            request = GraphRequest.newGraphPathRequest(
                    accessToken,
                    "/me/friends",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            Log.d(TAG, "getGameFriends() onCompleted!");
                            //首先通过返回结果 GraphResponse 得到 JSONObject
                            JSONObject jsonResult = response.getJSONObject();
                            JSONArray data = null;
                            JSONObject page = null;
                            //判断 json 是否为空，避免报空指针异常
                            if (jsonResult != null) {
                                //通过得到的 jsonobject 再获得用户 data
                                data = jsonResult.optJSONArray("data");
                                //判断用户 data 是否为空
                            }
                            if (data != null) {
                                //开始读取 data 数据
                                for (int i = 0; i < data.length(); i++) {
                                    // The loop reads each friend's id, name and picture URL, but
                                    // passes on only the log of the array size.
                                    Log.d(TAG, "getGameFriends() data size=" + data.length());
                                    JSONObject friendJson = data.optJSONObject(i);
                                    String friendId = friendJson.optString("id");
                                    String friendName = friendJson.optString("name");
                                    JSONObject picture = friendJson.optJSONObject("picture");
                                    JSONObject pictureData = picture.optJSONObject("data");
                                    String fpicture = pictureData.optString("url");
                                }
                                Log.d(TAG, "getGameFriends() data=" + data.toString());
                                // The whole data array goes to the native layer as one JSON string
                                // with status 1; when data is absent, no callback is made.
                                AndroidApi.nativeCallBackFBAGameFriends(1, data.toString());//传到界面
                            } else {
                                Log.d(TAG, "getGameFriends() data=null");
                            }

                            // The paging object is only logged, so only the first page of friends
                            // reaches the native layer.
                            if (jsonResult != null) {
                                //获得 paging page
                                page = jsonResult.optJSONObject("paging");
                            }

                            if (page != null) {
                                Log.d(TAG, "getGameFriends() paging=" + page.toString());
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle parameters = new Bundle();
        // Requests id, name and a 128-pixel-wide picture, which matches the id, name and
        // picture.data.url that the callbacks read.
        parameters.putString("fields", "id,name,picture.width(128)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public static void getNoGameFriends() {
        // Same reference check as in getGameFriends, so the request uses the SDK's current token.
        if (accessToken != AccessToken.getCurrentAccessToken()) {
            accessToken = AccessToken.getCurrentAccessToken();
            System.out.println("current getCurrentAccessToken->" + accessToken);
        }
//非游戏好友GraphRequest
        GraphRequest request = GraphRequest.newGraphPathRequest(
                accessToken,
                "/me/invitable_friends",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG, "getNoGameFriends() onCompleted!");
                        //首先通过返回结果 GraphResponse 得到 JSONObject
                        JSONObject jsonResult = response.getJSONObject();
                        JSONArray data = null;
                        JSONObject page = null;
                        //判断 json 是否为空，避免报空指针异常
                        if (jsonResult != null) {
                            //通过得到的 jsonobject 再获得用户 data
                            data = jsonResult.optJSONArray("data");
                            //判断用户 data 是否为空
                        }
                        if (data != null) {
                            //开始读取 data 数据
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject friendJson = data.optJSONObject(i);
                                String friendId = friendJson.optString("id");
                                String friendName = friendJson.optString("name");
                                JSONObject picture = friendJson.optJSONObject("picture");
                                JSONObject pictureData = picture.optJSONObject("data");
                                String fpicture = pictureData.optString("url");
                                // Results for this path are only logged by name and are never sent
                                // to the native layer.
                                Log.d(TAG, "getNoGameFriends() data=" + friendName);
                            }
                        }

                        if (jsonResult != null) {
                            //获得 paging page
                            page = jsonResult.optJSONObject("paging");
                        }

                        if (page != null) {
                            Log.d(TAG, "getNoGameFriends() paging=" + page.toString());
                        }
                    }
                }
        );

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture.width(128)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The APP_NON_USERS filter limits the recipients offered to friends who do not use the app.
     * The outcome comes back through the game request callback, which sends the joined recipient
     * IDs.
     */
    public static void gameRequest(String title, String message) {
        Log.d(TAG, "gameRequest() title=" + title + ",message=" + message);
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setTitle(title)
                .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                .build();
        gameRequestDialog.show(content);
    }

    public static void inviteFriends() {
        Log.d(TAG, "inviteFriends");
        // Returns without any native callback when the invite dialog cannot be shown.
        if (!AppInviteDialog.canShow()) {
            Log.d(TAG, "inviteFriends return");
            return;
        }
        AppInviteContent content = new AppInviteContent.Builder()
                .setApplinkUrl("http://developers.facebook.com/android")
                .build();
        // Uses the static show on mainActivity rather than a registered dialog, so no callback in
        // this class receives the invite's result.
        AppInviteDialog.show(AndroidApi.mainActivity, content);
    }

    public static void shareDialog(String strTitle, String strContent, String strUrl, String strPicture) {
        Log.d(TAG, "shareDialog() title = " + strTitle + "content=" + strContent + "contentUrl=" + strUrl + "imageUrl=" + strPicture);
        // When link sharing is unavailable, this returns without reporting a share status.
        if (!ShareDialog.canShow(ShareLinkContent.class)) {
            Log.d(TAG, "shareDialog() canShow = false");
            return;
        }

        Log.d(TAG, "shareDialog() 2222222");
        // A picture string longer than four characters, such as "a.png" (5), selects the image URL
        // variant. A null, empty or shorter value instead uses a quote built as title, newline,
        // content.
        if (strPicture != null && strPicture.length() > 4) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(strTitle)
                    .setContentDescription(strContent)
                    .setContentUrl(Uri.parse(strUrl))
                    .setImageUrl(Uri.parse(strPicture))
                    .build();
            shareDialog.show(content);
        } else {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(strTitle)
                    .setContentDescription(strContent)
                    .setContentUrl(Uri.parse(strUrl))
                    .setQuote(strTitle + "\n" + strContent)
                    .build();
            shareDialog.show(content);
        }
    }

    public static void sharePhoto(String imgPath) {
        Log.d(TAG, "sharePhoto()");
        if (!ShareDialog.canShow(SharePhotoContent.class)) {
            Log.d(TAG, "sharePhoto() Unable to share, please install facebook.");
            return;
        }
        Log.d(TAG, "sharePhoto() imgPath=" + imgPath);
        try {
            // The path is turned into a file URI and read through mainActivity's content resolver,
            // and the stream closes before the dialog opens.
            File captureFile = new File(imgPath);
            Bitmap bitmap;
            try (InputStream in = AndroidApi.mainActivity.getContentResolver().openInputStream(Uri.fromFile(captureFile))) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            //使用共享的图片创建一个SharePhoto对象。
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build();
            //使用photo（s）创建一个SharePhotoContent对象。
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            //分享内容
            shareDialog.show(content);
        } catch (Exception e) {
            // Failures such as an unreadable path are logged only, and no share status is sent.
            Log.d(TAG, "sharePhoto() Exception=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Called with the user ID on both login success paths, just before the native auth callback.
     */
    public static void downloadFacebookPicture(final String userId) {
    }
}
