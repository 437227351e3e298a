package com.MivaRia;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour a theme attribute holds, or 0 (transparent) when the theme does not set it. */
	public static int resolveColor(Context context, int attrResId) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The resource a theme attribute points to, or 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, int attrResId) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	public static Context resolveTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of the theme of themed. */
	public static int getPrimaryColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of the theme of themed, or primaryColor when it sets none. */
	public static int getSecondaryColor(Context themed, int primaryColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		try {
			return a.getColor(0, primaryColor);
		} finally {
			a.recycle();
		}
	}
}
