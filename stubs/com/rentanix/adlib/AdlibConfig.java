// Stand-in for the Adlib ad library's configuration: it keeps the settings and fetches no ads.
package com.rentanix.adlib;

import java.util.HashMap;
import java.util.Map;

public class AdlibConfig {

	private static final AdlibConfig sInstance = new AdlibConfig();

	private final Map<String, String> mPlatforms = new HashMap<String, String>();

	private String mAdlibKey;

	public static AdlibConfig getInstance() {
		return sInstance;
	}

	public void bindPlatform(String name, String className) {
		mPlatforms.put(name, className);
	}

	public void setAdlibKey(String key) {
		mAdlibKey = key;
	}
}
