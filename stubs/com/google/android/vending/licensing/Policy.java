// Stand-in for the Google Play licensing library's Policy: only the reasons the app reads.
package com.google.android.vending.licensing;

public interface Policy {
	/**
	 * The library's codes are 0x0100, 0x0231 and 0x0123, not these.
	 */
	int LICENSED = 0;
	int NOT_LICENSED = 2;
	int RETRY = 1;
}
