/*
 * Each test first calls open, which builds a GSM phone in cell 4711 with a chosen SIM state and
 * routes bindService to a directly created service. It then launches MainActivity and steps past
 * its first dialog to the Auto On/Off page, kept in mActivity. Tests then connect to an AP, add or
 * edit items through the item dialog, and check the add button, the rows, the stored list and the
 * service's reaction to cell changes.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.menuview.AutoOnItem;
import com.pritario.smartwifi.menuview.AutoOnItemDialog;
import com.pritario.smartwifi.service.BackgroundReceiver;
import com.pritario.smartwifi.service.ICall;
import com.pritario.smartwifi.service.SmartWifiService;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The Auto On/Off page of the sliding menu, and the service acting on the items it makes. */
@RunWith(RobolectricTestRunner.class)
public class AutoOnPageTest {

	private static final String HOME = "00:11:22:33:44:01";

	private MainActivity mActivity;

	/** A GSM phone in cell 4711, its SIM in the given state, the service bound, the page shown. */
	private void open(int simState) {
		// Each test is a new process: the receiver keeps its first context in statics.
		ReflectionHelpers.setStaticField(BackgroundReceiver.class, "mbCreated", false);
		Device.prepare();
		TelephonyManager tel = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tel).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tel).setSimState(simState);
		// The cell is set before the service and activity are created; moveTo also runs the looper
		// for 200 ms.
		Device.moveTo(4711, 12);
		SmartWifiService service = Robolectric.buildService(SmartWifiService.class).create().get();
		Intent bind = new Intent(Device.app(), SmartWifiService.class).setAction(ICall.class.getName());
		// A bindService with this intent is answered with the created service's component and
		// binder.
		shadowOf(Device.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(Device.app(), SmartWifiService.class), service.onBind(bind));
		mActivity = MainActivityStartTest.launch().get();
		// Device.dialog returns null when no dialog is showing, so open needs a dialog to be open
		// right after launch.
		Device.dialog().dismiss();
		mActivity.findViewById(R.id.nextbutton).performClick();
	}

	@After
	public void tearDown() {
		// Dismisses every dialog still showing, so none is carried into the next test.
		Device.closeDialogs();
	}

	private Button addButton() {
		return (Button) mActivity.findViewById(R.id.add_item);
	}

	private ListView list() {
		return Device.list(mActivity, R.id.autoap_list);
	}

	private void ok() {
		Device.dialog().findViewById(R.id.button_ok).performClick();
		// Runs the looper 200 ms after OK, before the test checks the page and storage.
		Device.run(200);
	}

	@Test
	public void thePageAddsTheConnectedApWithItsCellAndTheServiceTurnsWifiOnThere() throws Exception {
		open(TelephonyManager.SIM_STATE_READY);
		assertEquals(mActivity.getString(R.string.auto_onoff),
				((Button) mActivity.findViewById(R.id.menutitle)).getText().toString());
		assertEquals(mActivity.getString(R.string.connect_ap_first), addButton().getText().toString());
		// Before any connection the add button is disabled and asks for one.
		assertFalse(addButton().isEnabled());

		Device.connect("HomeNet", HOME, Device.save("HomeNet", true), -50, 0xc0a80105);
		Device.run(200);
		assertTrue(addButton().getText().toString().contains("HomeNet"));
		addButton().performClick();
		Device.run(100);
		assertTrue(Device.dialog() instanceof AutoOnItemDialog);
		ok();
		// Once the connected AP is in the list, the button reports it as already added and stays
		// disabled.
		assertEquals(mActivity.getString(R.string.aleady_same_ap), addButton().getText().toString());
		assertFalse(addButton().isEnabled());
		// getView with no recycled view builds the first row fresh, so its label can be read
		// without scrolling.
		View row = list().getAdapter().getView(0, null, list());
		assertEquals(mActivity.getString(R.string.auto_on),
				((TextView) row.findViewById(android.R.attr.label)).getText().toString());

		// The phone goes away with Wi-Fi off, and comes back to the AP's cell.
		Device.networkState(android.net.NetworkInfo.DetailedState.DISCONNECTED, HOME);
		// Wi-Fi is switched off directly, so the check below shows the service turned it back on
		// after the moves.
		Device.wifi().setWifiEnabled(false);
		Device.moveTo(815, 12);
		// Leaving for cell 815 and returning makes 4711 a fresh arrival, which the bound service
		// is expected to answer by enabling Wi-Fi.
		Device.moveTo(4711, 12);
		assertTrue(Device.wifi().isWifiEnabled());
		NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// The test takes the last entry of the shadow's list as the newest notification; its
		// ticker must name HomeNet.
		assertTrue(String.valueOf(shown.get(shown.size() - 1).tickerText).contains("HomeNet"));
	}

	@Test
	public void aRowKeepsItsChangesAndIsRemovedOnlyAfterAsking() throws Exception {
		open(TelephonyManager.SIM_STATE_READY);
		Device.connect("HomeNet", HOME, Device.save("HomeNet", true), -50, 0xc0a80105);
		Device.run(200);
		addButton().performClick();
		Device.run(100);
		ok();

		Device.clickRow(list(), 0);
		((CheckBox) Device.dialog().findViewById(R.id.chk_auto_off)).setChecked(false);
		ok();
		// The stored list is read back to prove the change was saved and not only shown.
		AutoOnItem saved = WifiProcess.loadAutoOnList(Device.app()).get(0);
		assertFalse(saved.getEnableOff());
		// One cell: 4711, where the phone was when the item was added.
		assertEquals(1, saved.getCellList().size());

		Device.clickRow(list(), 0);
		Dialog row = Device.dialog();
		row.findViewById(R.id.button_remove).performClick();
		Device.run(100);
		((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.run(100);
		// Declining the confirmation keeps the row, and the row dialog stays usable for the second
		// removal below.
		assertEquals(1, list().getAdapter().getCount());
		row.findViewById(R.id.button_remove).performClick();
		Device.run(100);
		((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(200);
		assertEquals(0, list().getAdapter().getCount());
		assertTrue(WifiProcess.loadAutoOnList(Device.app()).isEmpty());
	}

	@Test
	public void addAfterTheLinkDroppedUnseenAsksToConnectFirst() throws Exception {
		open(TelephonyManager.SIM_STATE_READY);
		Device.connect("HomeNet", HOME, Device.save("HomeNet", true), -50, 0xc0a80105);
		Device.run(200);
		// The connection info is cleared without a broadcast, so the page still offers the button
		// and the click itself must find no connection.
		shadowOf(Device.wifi()).setConnectionInfo(org.robolectric.shadows.ShadowWifiInfo.newInstance());
		addButton().performClick();
		Device.run(100);
		assertEquals(mActivity.getString(R.string.connect_ap_first),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(Device.dialog() == null || !Device.dialog().isShowing());
	}

	@Test
	public void withoutAUsableSimThePageAddsNothing() {
		// An absent SIM is enough to block adding, even though the cell is known.
		open(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals(mActivity.getString(R.string.not_run_without_usim), addButton().getText().toString());
		assertFalse(addButton().isEnabled());
	}
}
