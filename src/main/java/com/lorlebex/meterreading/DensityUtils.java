/*
 * Converts between density-independent pixels and screen pixels by scaling with the display
 * density from the view's resources.
 */
package com.lorlebex.meterreading;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Density-related helper methods.
 */
final class DensityUtils {
	/**
	 * Multiplies by density, so 2 dp at density 3.0 gives 6 px.
	 */
	static float dpToPx(View view, float dp) {
		Resources resources = view.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * metrics.density;
	}
	static float pxToDp(View view, float px) {
		Resources resources = view.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / metrics.density;
	}

	static int dpToRoundedPx(View view, int dp) {
		// Adding 0.5 before the truncating cast rounds non-negative results to the nearest pixel:
		// 7 dp at density 1.5 gives 10.5, then 11.
		return (int)(dpToPx(view, dp) + 0.5f);
	}
}
