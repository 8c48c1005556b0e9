/*
 * Menu page that only sets its drawables, background color and title from resources in the
 * two-argument constructor. prepare returns at once when the inherited mbPrepared flag is set, and
 * clear resets that flag.
 */
package com.pritario.smartwifi.EXPIRED;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.pritario.smartwifi.menuview.AbstractMenuView;
import com.pritario.smartwifi.smartwifi_googleplay.R;

public class FavoriteApMenuView extends AbstractMenuView {

	private Activity mContext;
	
	public FavoriteApMenuView(Context context) {
		super(context);
	}

	public FavoriteApMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ID_PREV_BUTTON = R.drawable.menu_4_previous_selector;
		ID_NEXT_BUTTON = R.drawable.menu_4_next_selector;
		ID_TITLE_BUTTON = R.drawable.menu_4_title_selector;
		ID_BACKGROUND_COLOR = R.color.color_transparent;
		
		TITLE = context.getString(R.string.favorite_ap);
	}
	
	@Override
	public void clear() {
		// Resetting the flag lets the next prepare run past its early return.
		if (mbPrepared) {
			
			mbPrepared = false;
		}
	}

	@Override
	public void prepare() {
		if (mbPrepared) {
			return;
		}
		
	}

}
