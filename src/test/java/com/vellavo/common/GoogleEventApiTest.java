/*
 * Checks that each GoogleEventApi call sends one FirebaseAnalytics event with the expected name
 * and parameters. It uses the analytics instance obtained while the app launched under a static
 * mock. Bundles are compared as flat, sorted text, so key order doesn't matter.
 */
package com.vellavo.common;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellavo.brazil.StartApp;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleEventApiTest {

	/**
	 * Sorting the keys gives stable text. A nested Bundle prints in braces, and a Bundle array
	 * prints in brackets with only its first element, e.g. items=[{item_id=i1 item_name=item}].
	 */
	private static String keys(Bundle bundle) {
		StringBuilder text = new StringBuilder();
		for (String key : new java.util.TreeSet<>(bundle.keySet())) {
			Object value = bundle.get(key);
			text.append(key).append('=').append(value instanceof Bundle ? "{" + keys((Bundle) value) + "}"
					: value instanceof Bundle[] ? "[{" + keys(((Bundle[]) value)[0]) + "}]" : value).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void eventsGoToTheAnalyticsThatOnCreateObtained() {
		FirebaseAnalytics analytics = mock(FirebaseAnalytics.class);
		// The static mock closes after launch, so the later calls can reach this analytics only if
		// the instance was kept at launch time.
		try (MockedStatic<FirebaseAnalytics> google = mockStatic(FirebaseAnalytics.class)) {
			google.when(() -> FirebaseAnalytics.getInstance(any())).thenReturn(analytics);
			StartApp.launch();
		}
		GoogleEventApi.googleEventLogin("fb", "u1");
		GoogleEventApi.googleEventSignUp("fb", "u1");
		GoogleEventApi.googleEventSelectContent("game", "i1", "u1");
		GoogleEventApi.googleEventSelectItem("l1", "list", "i1", "item", "u1");
		GoogleEventApi.googleEventShare("game", "wa", "i1", "u1");
		ArgumentCaptor<String> names = ArgumentCaptor.forClass(String.class);
		ArgumentCaptor<Bundle> bundles = ArgumentCaptor.forClass(Bundle.class);
		// Each call gives one logEvent, captured in call order.
		verify(analytics, times(5)).logEvent(names.capture(), bundles.capture());
		assertEquals(Arrays.asList("login", "sign_up", "select_content", "select_item", "share"), names.getAllValues());
		List<Bundle> sent = bundles.getAllValues();
		assertEquals("method=fb user_id=u1", keys(sent.get(0)));
		assertEquals("method=fb user_id=u1", keys(sent.get(1)));
		assertEquals("content_type=game item_id=i1 user_id=u1", keys(sent.get(2)));
		assertEquals("item_list_id=l1 item_list_name=list items=[{item_id=i1 item_name=item}] user_id=u1", keys(sent.get(3)));
		assertEquals("content_type=game item_id=i1 method=wa user_id=u1", keys(sent.get(4)));
	}
}
