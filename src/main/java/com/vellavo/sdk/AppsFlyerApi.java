/*
 * Wraps the AppsFlyer SDK. Ini stores the activity, loads a saved JSON object from disk, registers
 * a conversion listener and starts the SDK. After that, each track method builds a key/value map
 * and logs one named event with the stored activity as context. The conversion callback sends a
 * first_open event when the attribution data reports a first launch, and keeps the whole
 * attribution map as JSON text in channelFrom. A small JSON object is kept in memory and mirrored
 * to AppsFlyer.cf under AndroidApi.GetSDResPath(). The file is read once at start-up and rewritten
 * in full on every save. Ini must run before the track methods, since they all read m_MainContext.
 */
package com.vellavo.sdk;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.vellavo.brazil.AppActivity;
import com.vellavo.common.AndroidApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerApi
{
    private static final String AF_LOG_TAG = "AppsFlyer";
    /**
     * Empty until conversion data arrives, then the JSON text of the whole attribution map; each
     * successful callback overwrites it.
     */
    public static String channelFrom = "";
    /**
     * Set by Ini. While it is null, the methods that call getApplicationContext() on it throw,
     * their catch blocks log the error, and no event is sent.
     */
    public static Activity m_MainContext = null;

    /**
     * In-memory copy of the AppsFlyer.cf contents. It stays null until the file is loaded or the
     * first save creates it.
     */
    private static JSONObject m_jsonAFTrackEvent = null;

    public static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Lookup for hex digits: index 0 to 15 gives the uppercase digit for one nibble in
     * GetHexString.
     */
    private static final String HEX_TABLES = "0123456789ABCDEF";

    /**
     * Parameter keys and event names placed into the event maps passed to logEvent.
     */
    public static final String USER_ID = "user_id";
    public static final String MAC = "mac";
    public static final String REGISTER_ACCOUNT = "register_account";
    public static final String LOGIN_GAME = "login_game";
    public static final String CLICK_GAME = "click_game";
    public static final String PLAY_GAME = "play_game";
    public static final String EFFECTIVE_ACCOUNT = "effective_account";
    public static final String FIRST_DEPOSITE = "first_deposite";
    public static final String SECOND_DEPOSITE = "second_deposite";
    public static final String AMOUNT = "amount";
    public static final String RECHARGE_ID = "recharge_id";
    public static final String CURRENCY = "currency";
    public static final String FIRST_OPEN = "first_open";
    public static final String GAME_NAME = "game_name";

    /**
     * Order matters: the activity and saved JSON are in place before init and start, so later
     * callbacks and track calls can use them. Any exception during setup is logged and swallowed;
     * if it comes before start, the SDK is not started.
     */
    public static void Ini(Activity activity)
    {
        Log.d(AF_LOG_TAG,"AppsFlyerApi Ini--------------------------------");
        try {
            m_MainContext = activity;
            getAppsFlyerTrackEvent();
            AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> map) {
                    Log.d(AF_LOG_TAG,"onConversionDataSuccess: " + map);
                    if (map != null)
                    {
                        // Only the is_first_launch key triggers any action; every other attribute
                        // is just logged.
                        for (String attrName : map.keySet())
                        {
                            Log.d(AF_LOG_TAG,"attribute: " + attrName + " = " + map.get(attrName));
                            if (Objects.equals(attrName, "is_first_launch"))
                            {
                                String str_first = "";
                                // The value goes through toString and parseBoolean, which is true
                                // only for the text "true" in any letter case, so any other value
                                // counts as not first.
                                boolean is_first = Boolean.parseBoolean(map.get(attrName).toString());
                                if(is_first)
                                {
                                    str_first = "first";
                                }
                                else
                                {
                                    str_first = "notfirst";
                                }
                                Log.d(AF_LOG_TAG,"attribute: " + attrName + " = " + str_first);
                                // Only on a first launch is first_open sent, with AppActivity.uids
                                // as the mac value and "first" as the date value.
                                if (is_first) {
                                    Log.d(AF_LOG_TAG,"attribute: " + attrName + " = " + str_first);
                                    trackFirstOpen(AppActivity.uids,str_first);
                                }
                            }
                        }
                        // After the loop the whole map is serialized, so channelFrom holds every
                        // attribute and not just is_first_launch.
                        JSONObject jsonObject = new JSONObject(map);
                        String jsonString = jsonObject.toString();
                        Log.d(AF_LOG_TAG,"jsonString: " + jsonString);
                        channelFrom = jsonString;
                    }
                }

                @Override
                public void onConversionDataFail(String s) {
                    Log.d(AF_LOG_TAG,"onConversionDataFail: " + s);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                    // Logging only; nothing from app-open attribution is stored.
                    for (String attrName : map.keySet()) {
                        String attr = map.get(attrName);
                        Log.d(AF_LOG_TAG,"onAppOpenAttribution: " + attrName + " = " + attr);
                    }
                }

                @Override
                public void onAttributionFailure(String s) {
                    Log.d(AF_LOG_TAG,"error onAttributionFailure: " + s);
                }
            };
            // init registers the key and listener first; start then begins tracking for the
            // Application object.
            AppsFlyerLib.getInstance().init(AF_DEV_KEY,conversionDataListener,activity.getApplicationContext());
            AppsFlyerLib.getInstance().start(activity.getApplication());
        }
        catch (Exception e)
        {
            Log.d(AF_LOG_TAG, "Ini Exception: " + e.getMessage());
        }
    }

    /**
     * Expects JSON object text. The "event_name" entry becomes the event name and every other
     * entry becomes a parameter with its raw JSON value. For example,
     * {"event_name":"play_game","amount":10} logs play_game with {amount=10}. Without an
     * event_name key the name stays "". Malformed JSON prints a stack trace and logs nothing.
     * Unlike most track methods, it passes the activity itself as context.
     */
    public static void trackAllEvent(String event_json)
    {
        Log.d(AF_LOG_TAG, "trackAllEvent: " + event_json);
        try {
            JSONObject jsonObject = new JSONObject(event_json);
            Iterator<String> keys = jsonObject.keys();
            Map<String, Object> eventValue = new HashMap<>();
            String event_name = "";
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                if (key.equals("event_name"))
                {
                    event_name = value.toString();
                }
                else
                {
                    eventValue.put(key, value);
                }
            }
            Log.d(AF_LOG_TAG, "trackAllEvent event_name: " + event_name);
            Log.d(AF_LOG_TAG, "trackAllEvent eventValue: " + eventValue);
            AppsFlyerLib.getInstance().logEvent(m_MainContext,event_name, eventValue);
        }
        catch (JSONException err) {
            err.printStackTrace();
        }
        catch(Exception e)
        {
            Log.d(AF_LOG_TAG, "trackAllEvent Exception: " + e.getMessage());
        }
    }

    /**
     * The date parameter receives "first" from the conversion callback and is stored under
     * af_date_a beside the mac value.
     */
    private static void trackFirstOpen(String mac , String date)
    {
        try{
            Log.d(AF_LOG_TAG, "trackFirstOpen: " + mac + " " + date);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(MAC, mac);
            eventValue.put("af_date_a", date);
            AppsFlyerLib.getInstance().logEvent(m_MainContext,FIRST_OPEN, eventValue);
        }catch(Exception e){
            Log.d(AF_LOG_TAG, "trackFirstOpen Exception: " + e.getMessage());
        }
    }

    /**
     * The amount is passed through as text and the currency is fixed to BRL; the event context is
     * the activity itself.
     */
    private static void trackFirstDeposite(String userId, String price, String mac)
    {
        try{
            Log.d(AF_LOG_TAG, "trackFirstDeposite: " + userId + " " + price + " " + mac);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, userId);
            eventValue.put(AMOUNT, price);
            eventValue.put(CURRENCY, "BRL");
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext,FIRST_DEPOSITE, eventValue);
        }catch(Exception e){
            Log.d(AF_LOG_TAG, "trackFirstDeposite Exception: " + e.getMessage());
        }
    }

    /**
     * Same parameters as the first deposit, but logged as second_deposite with the application
     * context.
     */
    public static void trackSecondDeposite(String userId, String price, String mac)
    {
        try{
            Log.d(AF_LOG_TAG, "trackGameRecharge userId: " + userId + " Price: " + price);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, userId);
            eventValue.put(AMOUNT, price);
            eventValue.put(CURRENCY, "BRL");
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), SECOND_DEPOSITE, eventValue);
        }catch(Exception e){
            Log.d(AF_LOG_TAG, "trackGameRecharge Exception: " + e.getMessage());
        }
    }

    /**
     * Sends click_game with the mac and the game name as parameters.
     */
    public static void trackClickGame(String mac,String game_name)
    {
        try{
            Log.d(AF_LOG_TAG, "trackClickGame mac: " + mac);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(MAC, mac);
            eventValue.put(GAME_NAME, game_name);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), CLICK_GAME, eventValue);
        }
        catch(Exception e){
            Log.d(AF_LOG_TAG, "trackClickGame Exception: " + e.getMessage());
        }
    }

    /**
     * source_from is stored under the literal key "from" rather than one of the class constants.
     */
    public static void trackRegisterAccount(String userId, String mac, String source_from)
    {
        try{
            Log.d(AF_LOG_TAG, "trackRegisterAccount userId: " + userId + " mac: " + mac + " source_from: " + source_from);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, userId);
            eventValue.put(MAC, mac);
            eventValue.put("from", source_from);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), REGISTER_ACCOUNT, eventValue);
        }catch(Exception e){
            Log.d(AF_LOG_TAG, "trackRegisterAccount Exception: " + e.getMessage());
        }
    }

    public static void trackLoginGame(String userId, String mac)
    {
        try{
            Log.d(AF_LOG_TAG, "trackLoginGame userId: " + userId);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, userId);
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), LOGIN_GAME, eventValue);
        }catch(Exception e){
            Log.d(AF_LOG_TAG, "trackLoginGame Exception: " + e.getMessage());
        }
    }

    public static void trackPlayGame(String userId, String mac)
    {
        try{
            Log.d(AF_LOG_TAG, "trackPlayGame userId: " + userId);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, userId);
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), PLAY_GAME, eventValue);
        }catch(Exception e){
            Log.d(AF_LOG_TAG, "trackPlayGame Exception: " + e.getMessage());
        }
    }

    public static void trackEffectiveAccount(String userId, String mac)
    {
        try{
            Log.d(AF_LOG_TAG, "trackEffectiveAccount userId: " + userId);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, userId);
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), EFFECTIVE_ACCOUNT, eventValue);
        }catch(Exception e){
            Log.d(AF_LOG_TAG, "trackEffectiveAccount Exception: " + e.getMessage());
        }
    }

    /**
     * Reads the whole file into one buffer sized by available() and parses it as UTF-8 JSON. A
     * missing file leaves m_jsonAFTrackEvent as it was, and so does a parse failure, since the
     * assignment comes last and the exception is only logged.
     */
    public static void getAppsFlyerTrackEvent()
    {
        try {
            File f = new File(AndroidApi.GetSDResPath() + "AppsFlyer.cf");
            if (f.exists()) {
                FileInputStream in = new FileInputStream(f);
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                in.close();
                String jsonText = new String(buffer, "UTF-8");
                Log.d(AF_LOG_TAG, "getAppsFlyerTrackEvent Success " + jsonText);
                m_jsonAFTrackEvent = new JSONObject(jsonText);
            }
        }
        catch(Exception e)
        {
            Log.d(AF_LOG_TAG, "getAppsFlyerTrackEvent Exception: " + e.getMessage());
        }
    }

    /**
     * Deletes and recreates the file, then writes the full object. Putting an existing key
     * replaces its value: saving ("a","1") and then ("a","2") leaves {"a":"2"}. If nothing was
     * loaded at start-up, a fresh object is created, so the file then holds only the keys saved
     * since.
     */
    public static void SaveAppsFlyerTrackEvent(String key,String val)
    {
        try {
            File f = new File(AndroidApi.GetSDResPath() + "AppsFlyer.cf");
            if (f.exists())
            {
                f.delete();
            }
            f.createNewFile();
            if(m_jsonAFTrackEvent == null)
            {
                m_jsonAFTrackEvent = new JSONObject();
            }
            m_jsonAFTrackEvent.put(key,val);

            // The stream opens in non-append mode, so the file always holds exactly one JSON
            // object.
            try (FileOutputStream out = new FileOutputStream(f,false)) {
                out.write(m_jsonAFTrackEvent.toString().getBytes("UTF-8"));
            }
            Log.d(AF_LOG_TAG, "SaveAppsFlyerTrackEvent Success " + m_jsonAFTrackEvent.toString());
        }
        catch(Exception e)
        {
            Log.d(AF_LOG_TAG, "SaveAppsFlyerTrackEvent Exception: " + e.getMessage());
        }
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. For example, {0x0A,
     * (byte)0xF0} gives "0AF0" and an empty array gives "".
     */
    public static String GetHexString(byte[] raw) {
        final int N = raw.length;
        final StringBuilder hex = new StringBuilder(2 * N);
        for (int i = 0; i < N; ++i) {
            final byte b = raw[i];
            // Masking before the shift keeps the index in 0 to 15 even for negative bytes: -1
            // becomes 0xFF and yields "FF".
            hex.append(HEX_TABLES.charAt((b & 0xF0) >> 4)).append(
                    HEX_TABLES.charAt((b & 0x0F) >> 0));
        }
        Log.d(AF_LOG_TAG, "GetHexString hex: " + hex.toString());
        return hex.toString();
    }

    public static boolean checkAppsFlyerTrackEvent(String event,String time)
    {
        return false;
    }
}
