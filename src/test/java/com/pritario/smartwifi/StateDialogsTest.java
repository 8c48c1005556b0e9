/*
 * Checks the two dialogs StateView opens from its state lights while connected to HomeNet at -52
 * dBm. The connect light shows the connection details, and the obtain-IP light opens the static-IP
 * dialog. A bad address keeps that dialog open; loading the current address and confirming closes
 * it and writes the static-IP system settings.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.stateview.ConnectionInfoDialog;
import com.pritario.smartwifi.stateview.IpSettingDialog;
import com.pritario.smartwifi.stateview.StateView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The dialogs StateView opens for the connect and obtain-IP lights. */
@RunWith(RobolectricTestRunner.class)
public class StateDialogsTest {

	@After
	public void tearDown() {
		Device.closeDialogs();
	}

	@Test
	public void connectionInfoAndStaticIpSetting() throws Exception {
		MainActivity activity = MainActivityStartTest.start().get();
		Device.dialog().dismiss();
		Device.connect("HomeNet", "00:11:22:33:44:01", 0, -52, 0xc0a80105);
		Device.run(200);
		StateView state = (StateView) activity.findViewById(R.id.StateView);

		// onClick is called directly with the light's view, as a real click would.
		state.onClick(activity.findViewById(R.id.state_conntect));
		Dialog info = Device.dialog();
		assertTrue(info instanceof ConnectionInfoDialog);
		assertTrue(Device.texts(info.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
				"SSID: \"HomeNet\"", "BSSID: 00:11:22:33:44:01", "RSSI: -52", "IP: 192.168.1.5")));
		info.dismiss();

		state.onClick(activity.findViewById(R.id.state_obtainip));
		IpSettingDialog ip = (IpSettingDialog) Device.dialog();
		// A static flag reports whether the dialog is showing; it turns false once OK succeeds.
		assertTrue(IpSettingDialog.isStaticShowing());
		((CheckBox) ip.findViewById(R.id.use_static_ip)).setChecked(true);
		((EditText) ip.findViewById(R.id.ip_address)).setText("192.168.1.300");
		ip.findViewById(R.id.button_ok).performClick();
		assertEquals(activity.getString(R.string.invalid_ip_format), ShadowToast.getTextOfLatestToast());
		assertTrue("a bad address keeps the dialog open", ip.isShowing());

		ip.findViewById(R.id.button_load_current_ip).performClick();
		assertEquals("192.168.1.5", ((EditText) ip.findViewById(R.id.ip_address)).getText().toString());
		ip.findViewById(R.id.button_ok).performClick();
		// The write is waited for before the settings are read.
		Device.run(1200);
		assertFalse(IpSettingDialog.isStaticShowing());
		assertEquals(1, Settings.System.getInt(activity.getContentResolver(), "wifi_use_static_ip", 0));
		assertEquals("192.168.1.5", Settings.System.getString(activity.getContentResolver(), "wifi_static_ip"));
		assertEquals("192.168.1.1", Settings.System.getString(activity.getContentResolver(), "wifi_static_gateway"));
	}
}
