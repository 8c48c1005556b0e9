/*
 * Help page of the menu: the constructor sets its drawables, background and title, and prepare and
 * clear only set or reset mbPrepared, with nothing else to build or release.
 */
package com.pritario.smartwifi.menuview;

import android.content.Context;
import android.util.AttributeSet;

import com.pritario.smartwifi.smartwifi_googleplay.R;

public class HelpMenuView extends AbstractMenuView{
	private Context mContext;
	public HelpMenuView(Context context) {
		super(context);
	}
	public HelpMenuView(Context context, AttributeSet attrs) {
		// Only this constructor assigns mContext and the page resources.
		super(context, attrs);
		
		mContext = context;
		
		ID_PREV_BUTTON = R.drawable.menu_1_previous_selector;
		ID_NEXT_BUTTON = R.drawable.menu_1_next_selector;
		ID_TITLE_BUTTON = R.drawable.menu_1_title_selector;
		ID_BACKGROUND_COLOR = R.color.color_transparent;
		TITLE = context.getString(R.string.help);
	}
	@Override
	public void clear() {
		if(mbPrepared){
			mbPrepared = false;
		}
	}
	@Override
	public void prepare() {
		if(!mbPrepared){
			mbPrepared = true;
		}
	}
}
