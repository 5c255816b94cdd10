/*
 * Tests AppsFlyerApi against a mocked AppsFlyerLib. It covers the init-then-start order at launch,
 * what the conversion listener does with first-launch data, the names and keys of tracked events,
 * how saved events merge into AppsFlyer.cf across launches, and hex encoding. Every test gets a
 * fresh static mock that is closed afterwards.
 */
package com.vellavo.sdk;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.vellavo.brazil.AppActivity;
import com.vellavo.brazil.StartApp;
import com.vellavo.common.AndroidApi;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerApiTest {
	private final AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
	private MockedStatic<AppsFlyerLib> service;

	/**
	 * Mockito allows one static mock per class per thread. Each test opens its own here, and
	 * close() must release it or the next test's mockStatic fails.
	 */
	@Before
	public void answerAsAppsFlyer() {
		service = mockStatic(AppsFlyerLib.class);
		service.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
	}

	@After
	public void close() {
		service.close();
	}

	/**
	 * A plain verify means exactly one logEvent with that name; zero calls or two calls fail here
	 * before any map is returned.
	 */
	private Map<String, Object> logged(String event) {
		ArgumentCaptor<Map<String, Object>> values = ArgumentCaptor.forClass(Map.class);
		verify(appsFlyer).logEvent(any(Context.class), eq(event), values.capture());
		return values.getValue();
	}

	@Test
	public void iniStartsAndTheConversionListenerLogsFirstOpen() throws Exception {
		Activity activity = StartApp.launch();
		ArgumentCaptor<AppsFlyerConversionListener> listener = ArgumentCaptor.forClass(AppsFlyerConversionListener.class);
		InOrder order = inOrder(appsFlyer);
		// init must come before start; the captured listener is driven by hand below.
		order.verify(appsFlyer).init(eq(AppsFlyerApi.AF_DEV_KEY), listener.capture(), any());
		order.verify(appsFlyer).start(activity.getApplication());
		// This value becomes the "mac" key of first_open.
		AppActivity.uids = "ad-id";
		Map<String, Object> data = new HashMap<>();
		data.put("is_first_launch", false);
		listener.getValue().onConversionDataSuccess(data);
		// A false first-launch flag logs no event but still stores the data, as JSON, as the
		// channel.
		verify(appsFlyer, never()).logEvent(any(Context.class), anyString(), anyMap());
		assertEquals(new JSONObject(data).toString(), AppActivity.getChannel());
		// The string "TRUE" counts as a first launch just as Boolean true does, which gives two
		// first_open events in all.
		data.put("is_first_launch", "TRUE");
		listener.getValue().onConversionDataSuccess(data);
		// TreeMap sorts the keys so the printed map is stable.
		assertEquals("{af_date_a=first, mac=ad-id}", new java.util.TreeMap<>(logged("first_open")).toString());
		data.put("is_first_launch", true);
		listener.getValue().onConversionDataSuccess(data);
		verify(appsFlyer, times(2)).logEvent(any(Context.class), eq("first_open"), anyMap());
		assertEquals(new JSONObject(data).toString(), AppActivity.getChannel());
	}

	@Test
	public void trackEventsLogTheirNamesAndKeys() {
		StartApp.launch();
		AppsFlyerApi.trackSecondDeposite("u", "10", "m");
		AppsFlyerApi.trackClickGame("m", "slots");
		AppsFlyerApi.trackRegisterAccount("u", "m", "fb");
		AppsFlyerApi.trackLoginGame("u", "m");
		AppsFlyerApi.trackPlayGame("u", "m");
		AppsFlyerApi.trackEffectiveAccount("u", "m");
		// amount stays the string that was passed in, and currency is BRL.
		assertEquals("{amount=10, currency=BRL, mac=m, user_id=u}", new java.util.TreeMap<>(logged("second_deposite")).toString());
		assertEquals("{game_name=slots, mac=m}", new java.util.TreeMap<>(logged("click_game")).toString());
		assertEquals("{from=fb, mac=m, user_id=u}", new java.util.TreeMap<>(logged("register_account")).toString());
		for (String event : new String[] {"login_game", "play_game", "effective_account"}) {
			assertEquals("{mac=m, user_id=u}", new java.util.TreeMap<>(logged(event)).toString());
		}
	}

	@Test
	public void cacheFileKeepsTheKeysFoundAtLaunch() throws Exception {
		StartApp.launch();
		File cache = new File(AndroidApi.GetSDResPath() + "AppsFlyer.cf");
		AppsFlyerApi.SaveAppsFlyerTrackEvent("a", "1");
		assertEquals("{\"a\":\"1\"}", new String(Files.readAllBytes(cache.toPath()), "UTF-8"));
		// Relaunching reads the saved file back, so the second save keeps "a" beside "b". Both
		// sides go through JSONObject, so key order does not matter.
		StartApp.launch();
		AppsFlyerApi.SaveAppsFlyerTrackEvent("b", "2");
		assertEquals(new JSONObject("{\"a\":\"1\",\"b\":\"2\"}").toString(), new JSONObject(new String(Files.readAllBytes(cache.toPath()), "UTF-8")).toString());
	}

	@Test
	public void getHexString() {
		// Output is uppercase with two digits per byte, and a leading zero is kept. 0xB3 is
		// negative as a byte but still prints B3. No bytes give an empty string.
		assertEquals("0AB3", AppsFlyerApi.GetHexString(new byte[] {0x0A, (byte) 0xB3}));
		assertEquals("", AppsFlyerApi.GetHexString(new byte[0]));
	}
}
