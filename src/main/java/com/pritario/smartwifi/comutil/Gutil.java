/*
 * Scales pixel sizes from a 480-pixel-wide baseline to the screen width, and measures text and
 * decodes bitmap resources at reduced size. The scale rate is a static shared by all callers and
 * is set by the first Gutil constructed; until then px multiplies by -1.0.
 */
package com.pritario.smartwifi.comutil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Display;
import android.view.WindowManager;

public class Gutil {

	private final static float BASE_RESOLUTION = 480.0f;
	/**
	 * Screen width divided by 480; for example a 720-pixel-wide screen gives 1.5, so px(10)
	 * returns 15.
	 */
	private static float RESOLUTION_RATE = -1.0f;
	public Gutil(Context c) {
		// Only the first construction measures the display; later instances reuse the stored rate.
		if (RESOLUTION_RATE < 0) {
			Display disp = ((WindowManager)c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			RESOLUTION_RATE = disp.getWidth()/BASE_RESOLUTION;
		}
		MyLog.e("AAA", "rate", ""+RESOLUTION_RATE, false);
	}
	
	public static float px(float dpi) {
		return RESOLUTION_RATE*dpi;
	}
	public static int px(int dpi) {
		// The product is truncated, not rounded: at rate 1.5, px(3) gives 4.
		return (int)(RESOLUTION_RATE*dpi);
	}
	
	/**
	 * Shrinks the horizontal text scale in steps of 0.05 from 1.0 (1.0, 0.95, 0.90, …) and returns
	 * the first one at which the text fits the width limit.
	 */
	public static float calcTextScaleX( float txtsize, String txt, float wdithlimit, Typeface typeface ) {
		
		float scaleX = 1.0f;
		
		for( ; ; scaleX -= 0.05f ){
			if ( measureTextWidth(txtsize, scaleX, txt, typeface) <= wdithlimit ) {
				break;
			}
		}
		
		return(scaleX);
	}


	public static float measureTextWidth(float txtsize, float scaleX, String text, Typeface typeface) {
		// A new Paint is used for each call, so measurement never depends on the state of a shared
		// Paint.
		Paint p = new Paint();

		if ( typeface != null ) {
			p.setTypeface( typeface );
		}
			
		p.setTextSize(txtsize);
		p.setTextScaleX(scaleX);
		return p.measureText(text);
	}
	
	/**
	 * Reads only the image size from the resource header, without decoding the pixels; any
	 * exception gives (0, 0).
	 */
	public static Point getBitmapWidthHeight(Resources res, int gid) {
		Point wh;
		
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options(); 
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, gid, opt);
			wh = new Point( opt.outWidth, opt.outHeight );
		} catch ( Exception e ) {
			wh = new Point( 0, 0 );
		}
		
		return(wh);
	}
	
	/**
	 * The sample size is the larger of the width and height ratios, so the decoded image is no
	 * larger than needed. For example a 1000x500 image for 200x200 gives ratios 5 and 2 and uses
	 * 5; it is then stretched to exactly w by h.
	 */
	public static Bitmap createMinimizedScaledBitmap(Resources res, int gid, int w, int h, Bitmap.Config rgbconf) {
		Point wh  = getBitmapWidthHeight(res, gid);
		int sample = wh.x / w;
		int sampley= wh.y / h;
		if (sample <= sampley) {
			sample = sampley;
		}
		// A source smaller than the target gives a ratio of 0 through integer division, and the
		// decoder needs at least 1.
		if ( sample == 0 ) {
			sample = 1;
		}
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize= sample;
		opt.inPurgeable = true;
		if ( rgbconf != null ) opt.inPreferredConfig = rgbconf; 
		Bitmap bm = BitmapFactory.decodeResource(res, gid, opt);
		return Bitmap.createScaledBitmap( bm, w, h, false);
	}

	
	/**
	 * Same sampling as above, but returns the decoded bitmap at its reduced size without
	 * stretching it to w by h.
	 */
	public static Bitmap createMinimizedBitmap(Resources res, int gid, int w, int h, Bitmap.Config rgbconf) {
		Point wh  = getBitmapWidthHeight(res, gid);
		int sample = wh.x / w;
		int sampley= wh.y / h;
		if (sample <= sampley) {
			sample = sampley;
		}
		if ( sample == 0 ) {
			sample = 1;
		}
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize= sample;
		opt.inPurgeable = true;
		if ( rgbconf != null ) opt.inPreferredConfig = rgbconf; 
		return BitmapFactory.decodeResource(res, gid, opt);
	}

}
