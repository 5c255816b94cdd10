/*
 * Robolectric tests that call AndroidThirdApi's static entry points after StartApp.launch() and
 * check three outputs: AppsFlyer events on a mocked instance, the restart intent the activity
 * starts, and the script strings that StartApp.scripts() gathers in the order they were sent. In
 * the payment test, handler messages run only when the main looper is idled.
 */
package com.vellavo.common;

import static com.vellavo.brazil.StartApp.scripts;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.vellavo.brazil.AppActivity;
import com.vellavo.brazil.StartApp;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidThirdApiTest {

	@Test
	public void sdkThirdApiCommandLogsEventsAndRestarts() {
		AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
		AppActivity activity;
		// AppsFlyerLib.getInstance returns the mock only while this block is open, so the launch
		// and both commands must run inside it.
		try (MockedStatic<AppsFlyerLib> service = mockStatic(AppsFlyerLib.class)) {
			service.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
			activity = StartApp.launch();
			AndroidThirdApi.sdkThirdApiCommand("af_event", "{\"event_name\":\"x\",\"amount\":10}");
			// The JSON is cut short; the times(1) check below shows that it logs nothing and
			// throws nothing out of the call.
			AndroidThirdApi.sdkThirdApiCommand("af_event", "{\"event_name\":");
		}
		// The amount reaches logEvent as the integer 10, not as a string.
		verify(appsFlyer).logEvent(activity, "x", Collections.singletonMap("amount", 10));
		verify(appsFlyer, times(1)).logEvent(any(Context.class), anyString(), anyMap());
		AndroidThirdApi.sdkThirdApiCommand("restart_app", "");
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.CATEGORY_LAUNCHER, restart.getCategories().iterator().next());
		// The mask keeps only the two flags under test, so other flags on the intent don't matter.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void paymentGlueAnswersTheScriptAndResetsThePayType() {
		StartApp.launch();
		// Double quotes inside the message come out backslash-escaped in the script.
		AndroidThirdApi.CallBackVacResult(1, "order", "why \"not\"", 5);
		AndroidThirdApi.CallBackGooglePayResult("o", "d", "s");
		assertEquals("window.AndroidApi.nativeCallBackVacResult(1,\"order\",\"why \\\"not\\\"\",5)", scripts().get(0));
		assertEquals("window.AndroidApi.nativeCallBackGoogleVacData(\"o\",\"d\",\"s\")", scripts().get(1));
		AndroidThirdApi.googleVac("o", "p");
		// A fail message after googleVac answers with result 2, order "null", the fixed cancel
		// text and amount 0.
		AndroidThirdApi.handlerMsg.sendEmptyMessage(AndroidThirdApi.CALL_VAC_FAIL);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("window.AndroidApi.nativeCallBackVacResult(2,\"null\",\"支付已取\",0)", scripts().get(2));
		AndroidThirdApi.googleVac("o", "p");
		// closeGoogleVac resets the pay type, so the same fail message adds no script and the
		// count stays at 3.
		AndroidThirdApi.closeGoogleVac("done");
		AndroidThirdApi.handlerMsg.sendEmptyMessage(AndroidThirdApi.CALL_VAC_FAIL);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, scripts().size());
		// The looper is not idled, so the pay message is still queued.
		AndroidThirdApi.sdkPay("code", "user", "extra", "type", "9.90", "pointed");
		assertTrue(AndroidThirdApi.handlerMsg.hasMessages(AndroidThirdApi.THIRD_SDK_PAY_MSG));
	}
}
