/*
 * Checks under Robolectric that AndroidBug5497Workaround, attached to a dialog, sizes the child of
 * webViewFrameLayout to the window's visible frame minus the given offset. The child reports its
 * visible height from the visibleHeight field, so the test changes that field and dispatches a
 * global layout by hand. Half the root height gives root/2 − 20, and the full root height gives
 * root − 20.
 */
package com.vellavo.brazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBug5497WorkaroundTest {
	private int visibleHeight;

	@Test
	public void childHeightFollowsTheVisibleFrame() {
		AppActivity activity = StartApp.launch();
		Dialog dialog = new Dialog(activity);
		FrameLayout frame = new FrameLayout(activity);
		frame.setId(R.id.webViewFrameLayout);
		View child = new View(activity) {
			@Override
			public void getWindowVisibleDisplayFrame(Rect outRect) {
				outRect.set(0, 0, 100, visibleHeight);
			}
		};
		frame.addView(child, new FrameLayout.LayoutParams(100, 100));
		dialog.setContentView(frame);
		dialog.show();
		// Idling lets the dialog lay out, so the root view has a real height before the workaround
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		int root = child.getRootView().getHeight();
		assertTrue(root > 100);
		AndroidBug5497Workaround.assistActivity(dialog, 20);
		visibleHeight = root / 2;
		child.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(root / 2 - 20, child.getLayoutParams().height);
		visibleHeight = root;
		child.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(root - 20, child.getLayoutParams().height);
	}
}
