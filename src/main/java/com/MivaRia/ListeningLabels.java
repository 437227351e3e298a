package com.MivaRia;

import android.content.Context;

/**
 * The label shared as "listening to …" when no track is known: the application's label.
 */
public final class ListeningLabels {

	private ListeningLabels() {
	}

	/** The string id of the application label, or 0 when the label is not a string resource. */
	public static int getDefaultLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of labelId; for 0 or -1, the application label. Never null. */
	public static String getLabel(Context context, int labelId) {
		if (labelId > 0)
			return context.getString(labelId);
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
