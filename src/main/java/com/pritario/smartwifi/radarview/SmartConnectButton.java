/*
 * Draws a round connect button at a fixed centre on a canvas, picking one of three preloaded
 * bitmaps and drawing a caption chosen by a text id. The owner sets its state through setText,
 * setPressed and setEnabled, then calls doDraw for each frame and contains for hit testing,
 * because the class handles no touch events itself.
 */
package com.pritario.smartwifi.radarview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pritario.smartwifi.comutil.Gutil;
import com.pritario.smartwifi.smartwifi_googleplay.R;

public class SmartConnectButton {
	public static final int TEXT_SMART_CONNECT = 1;
	public static final int TEXT_DISCONNECT = 2;
	public static final int TEXT_CANCEL = 3;
	public static final int TEXT_DISCONNECTING = 4;
	private Bitmap mSmartBtn;
	private Bitmap mSmartBtnTouch;
	private Bitmap mSmartBtnDisable;
	private Rect mSmartBtnRect;
	private boolean mbPressed = false;
	/**
	 * Starts false, so the disabled bitmap is drawn until setEnabled(true) is called.
	 */
	private boolean mbEnabled = false;
	private Paint mTextPaint = new Paint();
	/**
	 * Holds one of the TEXT_ ids. It starts at 0, which matches no case, so no caption is drawn
	 * until setText is called.
	 */
	private int midText;

	public SmartConnectButton(Context context){
		final Resources res = context.getResources();
		mSmartBtn = Gutil.createMinimizedScaledBitmap(res, R.drawable.auto_connect,
				Gutil.px(88), Gutil.px(88), Bitmap.Config.ARGB_4444);
		mSmartBtnTouch = Gutil.createMinimizedScaledBitmap(res, R.drawable.auto_connect_touch,
				Gutil.px(88), Gutil.px(88), Bitmap.Config.ARGB_4444);
		mSmartBtnDisable = Gutil.createMinimizedScaledBitmap(res, R.drawable.auto_connect_disable,
				Gutil.px(88), Gutil.px(88), Bitmap.Config.ARGB_4444);
		
		// The rect is centred on px(240) on both axes; if the scaled bitmap is 176 pixels square,
		// hw and hh are 88 and the rect runs from px(240)-88 to px(240)+88.
		int hw = mSmartBtn.getWidth()/2;
		int hh = mSmartBtn.getHeight()/2;
		
		mSmartBtnRect = new Rect(Gutil.px(240)-hw, Gutil.px(240)-hh, 
				Gutil.px(240)+hw, Gutil.px(240)+hh);
		
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextSize(Gutil.px(14));

		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setShadowLayer(Gutil.px(2), Gutil.px(4), Gutil.px(4), Color.GRAY);		
	}
	
	public void setText(int textid){
		midText = textid;
	}

	public void setPressed(boolean pressed){
		mbPressed = pressed;
	}
	
	public void setEnabled(boolean enabled){
		mbEnabled = enabled;
	}
	
	public boolean getEnabled(){
		return mbEnabled;
	}
	
	public void doDraw(Canvas c){
		Bitmap b;
		if(mbPressed){
			b = mSmartBtnTouch;
		}
		else{
			b = mSmartBtn;
		}
		// The disabled bitmap overrides the pressed one, so pressing a disabled button shows no
		// change.
		if(mbEnabled == false){
			b = mSmartBtnDisable;
		}
		c.drawBitmap(b, mSmartBtnRect.left, mSmartBtnRect.top, null);
		// Two-line captions sit at px(235) and px(255), straddling the centre, while single-line
		// captions sit at px(245).
		switch(midText){
		case TEXT_SMART_CONNECT:
			c.drawText("Smart", Gutil.px(240), Gutil.px(235), mTextPaint);
			c.drawText("Connect", Gutil.px(240), Gutil.px(255), mTextPaint);
			break;
		case TEXT_DISCONNECT:
			c.drawText("Disconnect", Gutil.px(240), Gutil.px(245), mTextPaint);
			break;
		case TEXT_DISCONNECTING:
			c.drawText("Disconnect", Gutil.px(240), Gutil.px(235), mTextPaint);
			c.drawText("ing...", Gutil.px(240), Gutil.px(255), mTextPaint);
			break;
		case TEXT_CANCEL:
			c.drawText("Cancel", Gutil.px(240), Gutil.px(245), mTextPaint);
			break;
		}		
	}
	
	/**
	 * Hit testing uses the same rect as the bitmap, so the whole square counts as a hit, including
	 * its corners.
	 */
	public boolean contains(int x, int y){
		return mSmartBtnRect.contains(x, y);
	}

}
