/*
 * Resizes the first child of the dialog's "webViewFrameLayout" frame so it fits the visible window
 * area as the soft keyboard opens or closes. A global-layout listener re-measures the visible
 * frame on every layout pass. The child's layout height is rewritten only when that measure
 * changes, with topHeight always subtracted to leave room for a fixed top strip.
 */
package com.vellavo.brazil;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.vellavo.common.RTools;

public class AndroidBug5497Workaround {

	/**
	 * The new instance is kept reachable only through the layout listener it registers on the view
	 * tree, so callers need not hold it.
	 */
	public static void assistActivity(Dialog dialog, int topHeight) {
		new AndroidBug5497Workaround(dialog, topHeight);
	}

	private View mChildOfContent;
	private int usableHeightPrevious;
	private FrameLayout.LayoutParams frameLayoutParams;
	private int topHeight;

	private AndroidBug5497Workaround(Dialog dialog, int topHeight) {
		this.topHeight = topHeight;
		FrameLayout content = dialog.findViewById(RTools.getID("webViewFrameLayout"));
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
		frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
	}

	private void possiblyResizeChildOfContent() {
		int usableHeightNow = computeUsableHeight();
		if (usableHeightNow != usableHeightPrevious) {
			int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			// A drop of more than a quarter of the root height counts as the keyboard showing, and
			// the height becomes the visible height minus topHeight. For example, with root 2000,
			// topHeight 100 and visible 1500: usable is 1400, the difference is 600 and above 500,
			// so the height becomes 1400.
			if (heightDifference > (usableHeightSansKeyboard / 4)) {
				// keyboard probably just became visible
				frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
			} else {
				// keyboard probably just became hidden
				frameLayoutParams.height = usableHeightSansKeyboard - topHeight;   //-主界面顶部的高度
			}
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}

	private int computeUsableHeight() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		return r.bottom - r.top - topHeight;  //-主界面顶部的高度
	}
}
