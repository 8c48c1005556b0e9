/*
 * ArrayAdapter that puts each FilteringItem's mSsid into the my_title TextView of the row layout
 * passed as resource. It reuses convertView when the list offers one.
 */
package com.pritario.smartwifi.menuview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;

/**
 * Rows for the AP filtering list; each row shows the filtered SSID.
 */
public class FilteringMenuAdapter extends ArrayAdapter<FilteringItem> {

	private int mResource;

	private LayoutInflater mLayoutInflater;

	public FilteringMenuAdapter(Context context, int resource, List<FilteringItem> items) {
		super(context, resource, items);
		mResource = resource;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// With a null parent, the layout's root layout params are not applied. Recycled rows
			// skip this inflation.
			v = mLayoutInflater.inflate(mResource, null);
		}
		// getItem may give null; such a row shows an empty title instead of failing.
		FilteringItem item = getItem(position);
		((TextView) v.findViewById(R.id.my_title)).setText(item != null ? item.mSsid : "");
		return v;
	}
}
