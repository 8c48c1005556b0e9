// Stand-in for the Adlib ad library's ad view container: an empty frame that shows no ads.
package com.rentanix.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdlibAdViewContainer extends FrameLayout {

	public AdlibAdViewContainer(Context context) {
		super(context);
	}

	public AdlibAdViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
