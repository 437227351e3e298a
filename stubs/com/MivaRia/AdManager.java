// Stand-in for the ad network: it shows no ad. The screens call it where the network's content
// ads would load; with no ad SDK in the build, their ad space stays empty and hidden.
package com.MivaRia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	/** Would load a content ad into container (may be null); here it hides the empty space. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null)
			container.setVisibility(View.GONE);
	}

	/** Would drop the loaded ads so the next load fetches new ones; no ad is ever loaded here. */
	public static void refresh() {
	}
}
