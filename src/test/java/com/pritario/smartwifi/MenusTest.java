/*
 * Sets up two saved networks, CafeFree and Office, with Office given a static address, and starts
 * the app with its start dialog dismissed. It then works the sliding menu through its page
 * buttons, title touches, the Back key and its dialogs. Page titles are read from the menutitle
 * button, saved profiles straight from the WifiManager, and filter state from the app's
 * WifiProcess. Device.closeDialogs runs after each test.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.menuview.FilteringItem;
import com.pritario.smartwifi.menuview.FilteringItemDialog;
import com.pritario.smartwifi.menuview.MenuViewManager;
import com.pritario.smartwifi.menuview.ProfileInfoDialog;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The sliding menu and its Help, AP Filtering and Profile pages. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	private MenuViewManager mMenu;
	private WifiProcess mWifi;

	@Before
	public void setUp() throws Exception {
		Device.wifi().setWifiEnabled(true);
		// Saved in this order, so Office is index 1 of the configured networks, here and in the
		// later checks.
		Device.save("CafeFree", false);
		Device.save("Office", true);
		WifiConfiguration office = Device.wifi().getConfiguredNetworks().get(1);
		android.net.StaticIpConfiguration ip = new android.net.StaticIpConfiguration();
		ip.ipAddress = new android.net.LinkAddress(java.net.InetAddress.getByName("10.1.16.5"), 20);
		office.setStaticIpConfiguration(ip);
		Device.wifi().updateNetwork(office);
		mController = MainActivityStartTest.start();
		mActivity = mController.get();
		Device.dialog().dismiss();
		mMenu = (MenuViewManager) mActivity.findViewById(R.id.menuview);
		mWifi = Fields.get(mActivity, "mWifiProc");
	}

	@After
	public void tearDown() {
		Device.closeDialogs();
	}

	private String title() {
		return ((Button) mActivity.findViewById(R.id.menutitle)).getText().toString();
	}

	private List<String> savedSsids() {
		List<String> out = new ArrayList<String>();
		for (WifiConfiguration c : Device.wifi().getConfiguredNetworks()) {
			out.add(c.SSID);
		}
		return out;
	}

	/**
	 * Clicks the given button on the current alert dialog and lets the app handle it.
	 */
	private void answer(int button) {
		((AlertDialog) Device.dialog()).getButton(button).performClick();
		Device.run(100);
	}

	@Test
	public void prevAndNextCycleThePagesAndTheLastOneIsKept() throws Exception {
		assertEquals("Help", title());
		// Next from Help reaches Auto On/Off, and two steps back reach AP Filtering, which
		// therefore sits just before Help. On pause, the page kept is id 1.
		mActivity.findViewById(R.id.nextbutton).performClick();
		assertEquals("Auto On/Off", title());
		mActivity.findViewById(R.id.prevbutton).performClick();
		mActivity.findViewById(R.id.prevbutton).performClick();
		assertEquals("AP Filtering", title());
		mController.pause();
		PreferenceAgent pref = Fields.get(mActivity, "mPref");
		assertEquals(1, pref.getLastMenuId());
	}

	@Test
	public void theMenuMakesRoomForTheAdWhenItsHeightChanges() throws Exception {
		View ads = mActivity.findViewById(R.id.ads);
		// Two height changes, with time after each. The padding must follow the last one, 90.
		ads.layout(0, 0, ads.getWidth(), 60);
		Device.run(1100);
		ads.layout(0, 0, ads.getWidth(), 90);
		Device.run(1100);
		assertEquals(90, (int) Fields.<Integer>get(mMenu, "mBottomPadding"));
	}

	@Test
	public void aTapOnTheTitleExpandsAndBackCollapses() {
		View title = mActivity.findViewById(R.id.menutitle);
		// A down and an up at the same point make a tap.
		title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Device.run(500);
		assertTrue(mMenu.isMenuExpanded());
		// Sent straight to the activity's key handler rather than through a window.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Device.run(500);
		assertFalse(mMenu.isMenuExpanded());
	}

	@Test
	public void filteringPageAddsAnSsidRemovesItsProfilesAndDeletesAnItem() throws Exception {
		PreferenceAgent pref = Fields.get(mActivity, "mPref");
		// One step back from Help is AP Filtering.
		mActivity.findViewById(R.id.prevbutton).performClick();
		assertFalse("Add follows the filtering preference, off by default",
				mActivity.findViewById(R.id.add_item).isEnabled());

		pref.setApFilteringEnabled(true);
		// The page is left and entered again after the preference changes, so the Add button can
		// follow it.
		mActivity.findViewById(R.id.nextbutton).performClick();
		mActivity.findViewById(R.id.prevbutton).performClick();
		mActivity.findViewById(R.id.add_item).performClick();
		Device.run(100);
		Dialog add = Device.dialog();
		assertTrue(add instanceof FilteringItemDialog);
		((EditText) add.findViewById(R.id.edit_ssid)).setText("CafeFree");
		add.findViewById(R.id.button_ok).performClick();
		Device.run(100);
		answer(DialogInterface.BUTTON_POSITIVE); // remove the saved profile of that SSID
		assertTrue(mWifi.isFiltered(new FilteringItem("CafeFree")));
		// Saved SSIDs carry quotes, as WifiConfiguration stores them. Only Office is left.
		assertEquals("[\"Office\"]", savedSsids().toString());

		ListView list = Device.list(mActivity, R.id.filtering_list);
		assertEquals(1, list.getAdapter().getCount());
		// Tapping the only row and confirming deletes the item, so CafeFree is no longer filtered.
		Device.clickRow(list, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(mWifi.isFiltered(new FilteringItem("CafeFree")));
	}

	@Test
	public void profilePageRemovesOpenProfilesAfterAsking() {
		// Two steps back from Help open the profile page, which lists both saved networks.
		mActivity.findViewById(R.id.prevbutton).performClick();
		mActivity.findViewById(R.id.prevbutton).performClick();
		assertEquals(2, Device.list(mActivity, R.id.profile_list).getAdapter().getCount());
		mActivity.findViewById(R.id.remove_open_aps).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[\"Office\"]", savedSsids().toString());
	}

	@Test
	public void profileInfoPutsBackABadAddressSavesAGoodOneAndDeletesANetwork() throws Exception {
		mActivity.findViewById(R.id.prevbutton).performClick();
		mActivity.findViewById(R.id.prevbutton).performClick();
		ListView list = Device.list(mActivity, R.id.profile_list);
		// Row 1 is Office, the network with the static address.
		Device.clickRow(list, 1);
		ProfileInfoDialog info = (ProfileInfoDialog) Device.dialog();
		assertNotNull(info);
		EditText ip = (EditText) info.findViewById(R.id.profile_ip_address);
		String before = ip.getText().toString();
		// Focus in, type an invalid address, focus out: the field goes back to the text it held
		// when it got focus.
		info.onFocusChange(ip, true);
		ip.setText("192.168.300");
		info.onFocusChange(ip, false);
		assertEquals(before, ip.getText().toString());
		info.cancel();
		Device.run(100);

		// Opened again after the cancel, with the new dialog read from Device.dialog.
		Device.clickRow(Device.list(mActivity, R.id.profile_list), 1);
		info = (ProfileInfoDialog) Device.dialog();
		assertEquals("255.255.240.0", ((EditText) info.findViewById(R.id.profile_netmask)).getText().toString());
		ip = (EditText) info.findViewById(R.id.profile_ip_address);
		info.onFocusChange(ip, true);
		// Once the address field has focus, the button acts as OK and is enabled. With no edit it
		// deletes, as the last step shows.
		assertTrue("an edit can be saved", info.findViewById(R.id.button_delete_or_ok).isEnabled());
		ip.setText("10.1.16.9");
		info.onFocusChange(ip, false);
		info.findViewById(R.id.button_delete_or_ok).performClick();
		Device.run(100);
		assertEquals("10.1.16.9", Device.wifi().getConfiguredNetworks().get(1).getStaticIpConfiguration()
				.ipAddress.getAddress().getHostAddress());

		Device.clickRow(Device.list(mActivity, R.id.profile_list), 1);
		Device.dialog().findViewById(R.id.button_delete_or_ok).performClick();
		Device.run(100);
		// Deleting Office leaves only CafeFree.
		assertEquals("[\"CafeFree\"]", savedSsids().toString());
	}
}
