/*
 * Turns each saved Wi-Fi profile in the list into a row of the ap_list_row layout. The title is
 * the profile's SSID without quotes. An icon and a short label (WPA, WEP, EAP, Open or Unknown)
 * are both chosen by the security code that ApState reports for the profile; the icon is looked up
 * by that code in the image factory's mConfigedAps. The summary line is hidden.
 */
package com.pritario.smartwifi.menuview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.smartwifi_googleplay.ImageFactory;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;

public class ProfileMenuAdapter extends ArrayAdapter<WifiConfigurationEx> {

	private Context context;
	/**
	 * The same list handed to ArrayAdapter; getView reads rows from it directly by position.
	 */
	private List<WifiConfigurationEx> items;
	private ImageFactory mImages;
	private LayoutInflater mLayoutInflater;

	public ProfileMenuAdapter(Context context, int textViewResourceId,
			List<WifiConfigurationEx> conflist, ImageFactory images) {
		super(context, textViewResourceId, conflist);
		items = conflist;
		this.context = context;
		mImages = images;
		// Fetched once here so getView does not ask the context for the inflater on every row.
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled row keeps whatever the previous profile set on it until the code below
		// overwrites it.
		if (v == null) {
			LayoutInflater vi = mLayoutInflater;
			v = vi.inflate(R.layout.ap_list_row, null);
		}

		WifiConfigurationEx conf = items.get(position);

		// A null entry returns the row as it is, so a reused row would still show the earlier
		// profile.
		if (conf != null) {
			TextView title = (TextView) v.findViewById(R.id.my_title);

			ImageView securityImage = (ImageView) v
					.findViewById(R.id.security_image);
			TextView securityText = (TextView) v
					.findViewById(android.R.attr.theme);
			TextView summaryText = (TextView) v.findViewById(R.id.my_summary);

			// The same security code picks the icon from mConfigedAps and, below, the label; an
			// open code is shown as "Open", matching the open-profile filter in ProfileMenuView.
			int security = ApState.getWifiConfigurationSecurity(conf.mConf);

			securityImage
					.setImageBitmap(mImages.mConfigedAps.get(ApState
							.getWifiConfigurationSecurity(conf.mConf)));

			// For example SECURITY_ID_WEP gives "WEP", and any code not listed here gives
			// "Unknown".
			switch (security) {
			case ApState.SECURITY_ID_WPA1n2:
				securityText.setText("WPA");
				break;
			case ApState.SECURITY_ID_WEP:
				securityText.setText("WEP");
				break;
			case ApState.SECURITY_ID_EAP:
				securityText.setText("EAP");
				break;
			case ApState.SECURITY_ID_OPEN:
				securityText.setText("Open");
				break;
			default:
				securityText.setText("Unknown");
				break;
			}

			summaryText.setVisibility(View.GONE);

			if (title != null) {
				title.setText(ApState.convertToUnquotedString(conf.mConf.SSID));
			}
			title.setSelected(true);
		}

		return v;
	}

}
