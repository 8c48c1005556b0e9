package com.pritario.smartwifi.smartwifi_googleplay;

/**
 * The parts that MainActivity keeps in its child list; it forwards its own lifecycle to each.
 */
public interface LifecycleInterface {
	/**
	 * Called by MainActivity from its own callback of the same name.
	 */
	public void onResume();

	public void onPause();

	public void onDestroy();
}
