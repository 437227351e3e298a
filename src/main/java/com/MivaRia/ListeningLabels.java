/*
 * Returns the label resource id declared for the application, and resolves any string id to text
 * through the context's resources.
 */
package com.MivaRia;

import android.content.Context;

/**
 * The label shared as "listening to …" when no track is known: the application's label.
 */
public final class ListeningLabels {

	/** The string id of the application label. */
	public static int getDefaultLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int labelId) {
		return context.getString(labelId);
	}
}
