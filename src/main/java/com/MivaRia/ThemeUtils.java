/*
 * Looks up theme attributes through obtainStyledAttributes, with a fallback value when the theme
 * leaves an attribute unset.
 */
package com.MivaRia;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils {

	/** The colour a theme attribute holds, or 0 (transparent) when the theme does not set it. */
	public static int resolveColor(Context context, int attrResId) {
		return getColor(context, attrResId, 0);
	}

	/** The resource a theme attribute points to, or 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, int attrResId) {
		// The array has to be recycled after the single read, and it is released before the id is
		// returned.
		TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	public static Context resolveTheme(Context context, int themeResId) {
		// Wraps the context instead of changing it, so lookups through the returned context use
		// themeResId while the given context keeps its own theme.
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of the theme of themed. */
	public static int getPrimaryColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of the theme of themed, or primaryColor when it sets none. */
	public static int getSecondaryColor(Context themed, int primaryColor) {
		// Lets a theme without a secondary colour reuse the primary one instead of falling back to
		// transparent.
		return getColor(themed, android.R.attr.textColorSecondary, primaryColor);
	}

	private static int getColor(Context context, int attrResId, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
