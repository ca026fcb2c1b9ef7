// Stand-in for Google Analytics (Play services): not served by any registry reachable here
// (Google's Maven repository is out of reach); builds a hit from the campaign parameters of a URL.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		private final Map<String, String> mParams = new HashMap<>();

		// Keeps the utm_* and gclid parameters of the URL.
		public AppViewBuilder setCampaignParamsFromUrl(String url) {
			Uri uri = Uri.parse(url);
			if (uri.isHierarchical()) {
				// The keys keep the URL's own names here, unlike the real builder's hit parameter
				// keys.
				for (String name : uri.getQueryParameterNames()) {
					if (name.startsWith("utm_") || name.equals("gclid")) {
						mParams.put(name, uri.getQueryParameter(name));
					}
				}
			}
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(mParams);
		}
	}
}
