/*
 * Binds each AutoOnItem to an autoon_list_row view and reuses a recycled row when one is passed
 * in. A row shows the SSID and then either the BSSID or, in debug mode, the cell count followed by
 * each cell's first ID. The auto-on and auto-off markers are set only for items whose flags are
 * enabled.
 */
package com.pritario.smartwifi.menuview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;

public class AutoOnMenuAdapter extends ArrayAdapter<AutoOnItem>{
	private List<AutoOnItem> items;
	
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	

	public AutoOnMenuAdapter(Context context, int textViewResourceId,  List<AutoOnItem> conflist)
	{
		super(context,textViewResourceId, conflist);
		// Keeps the same list that was handed to the base adapter, so position indexes match the
		// adapter's count.
		items = conflist;
		mContext=context;
		mLayoutInflater= (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		View v = view;
		if (v == null) {
			// A row is inflated only when no recycled view is passed in.
			v = mLayoutInflater.inflate(R.layout.autoon_list_row, null);
		}
		AutoOnItem item = items.get(position);
		if (item != null) {
			TextView title = (TextView) v.findViewById(R.id.my_title);
			TextView summary = (TextView) v.findViewById(R.id.my_summary);
			title.setText(item.getSsid());
			title.setSelected(true);
			
			if(DataFactory.IS_DEBUGMODE){
				String str;
				if(item.getCellList() == null) str = "0";
				else{
					// For example, cells with first IDs 5012 and 7003 show as "2 / 5012 / 7003".
					str = ""+item.getCellList().size();
					for(AutoOnItem.CellIds ids: item.getCellList()){
						str += (" / " + ids.mIdOne);
					}
				}
				summary.setText(str);
			}else{
				summary.setText(item.getBssid());
			}
			summary.setSelected(true);
			
			// The marker image and label are written only when the flag is on.
			if(item.getEnableOn()){
				ImageView imgautoon = (ImageView) v.findViewById(R.id.autoon_image);
				TextView txtautoon =  (TextView) v.findViewById(android.R.attr.label);
				imgautoon.setImageResource(R.drawable.on);
				txtautoon.setText(mContext.getString(R.string.auto_on));
			}
			if(item.getEnableOff()){
				ImageView imgautooff = (ImageView) v.findViewById(R.id.autooff_image);
				TextView txtautooff =   (TextView) v.findViewById(android.R.attr.icon);
				imgautooff.setImageResource(R.drawable.off);
				txtautooff.setText(mContext.getString(R.string.auto_off));
			}
		}
		return v;
	}
}
