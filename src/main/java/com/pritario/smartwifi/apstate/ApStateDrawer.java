/*
 * Adds radar-style drawing to an access point. The bearing comes from the channel (14 slots round
 * 360 degrees, about 25.7 degrees each), and the distance from the centre comes from signal
 * strength, so stronger signals sit nearer the middle. initialize places the point on an outer
 * ring and setPosition sets a target; each movePostions call then steps a fiftieth of the way
 * there and fades out-of-range points. The draw methods paint the image and SSID at the current
 * position, and a select mode redraws points magnified around a touch point with its own hit-test
 * position. All instances share bitmaps and paints from a static ImageFactory.
 */
package com.pritario.smartwifi.apstate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.wifi.ScanResult;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.smartwifi.comutil.Gutil;
import com.pritario.smartwifi.radarview.MyMath;
import com.pritario.smartwifi.smartwifi_googleplay.ImageFactory;

public class ApStateDrawer extends ApState {
	private PointF mImagePos = new PointF();	// mCurPosはAP画像の中心が基準／mImagePosは左上が基準
	private PointF mZoomImagePos = new PointF();	// 選択モード用
	private RectF mImageRect = new RectF();
	/**
	 * Static and set only by the ImageFactory constructor, which must run before any instance is
	 * built with the no-argument constructor or newInstance.
	 */
	private static ImageFactory mImages;
	public static final int MOVE_COUNT = 50;
	/**
	 * Frames left in the current move. It starts full, so until setPosition runs, movePostions
	 * steps by the zero mMoveUnit.
	 */
	private int mMoveCount = 50;
	private PointF mMoveUnit = new PointF();
	private PointF mCurPos;
	public float mLength;
	private Bitmap mApImage;
	private Bitmap mApFailIndicate;
	private Bitmap mApZoomImage;
	/**
	 * Written by drawSelectedApImage, so the select-mode hit tests reflect the last draw.
	 */
	private PointF mZoomApCurPos = new PointF();	// 選択モードApのタッチ判定用
	private Paint mApPaint = new Paint();
	
	public boolean mbClicked = false;		// 強調表示（単押しされた状態）
	public boolean mbSelected = false;		// 選択モード
	
	/**
	 * Select-mode magnification: offsets from the touch point are multiplied by this.
	 */
	private float SELCETED_AP_DISTANCE = 7f;
	
	/**
	 * midSecurity is still 0 here, so these are the images for id 0 until setScanResult picks
	 * those for the real security id.
	 */
	public ApStateDrawer() {
		mApImage = mImages.mScanedAps.get(midSecurity);
		mApZoomImage = mImages.mScanedZoomAps.get(midSecurity);
		mApFailIndicate = mImages.mApFailIndicate;
	}
	
	public ApStateDrawer(ImageFactory images) {
		mImages = images;
	}
	
	@Override
	public ApState newInstance() {
		return new  ApStateDrawer();
	}
	
	@Override
	public void initialize(ScanResult scaned) {
		super.initialize(scaned);
		// 360 / 14 ≈ 25.7142 degrees per channel, plus half a slot; for example channel 6 gives 5
		// × 25.7142 + 12.8571 ≈ 141.43 degrees. Radius 250 around (240, 240) puts new points on
		// the outer edge before setPosition pulls them inward.
		float angle = 25.7142f * (mChannel - 1) + 12.8571f;
		PointF point = MyMath.getCoordinates(250f, angle);
		point.x = Gutil.px(240 + point.x);
		point.y = Gutil.px(240 + point.y);
		positons(point);
	}
	
	@Override
	public void setScanResult(ScanResult scaned) {
		super.setScanResult(scaned);
		float dratelevel = scaned.level;
		// Clamping to −90..−30 dBm bounds the radius to 69..207 before Gutil.px. For example −60
		// gives 138, and −100 is treated as −90.
		dratelevel = dratelevel > -30 ? -30 : dratelevel;
		dratelevel = dratelevel < -90 ? -90 : dratelevel;
		mLength = Gutil.px(Math.abs(dratelevel * 2.3f));
		// Configured networks use a separate image set; both sets are keyed by security id.
		mApImage = mConfig != null ? mImages.mConfigedAps.get(midSecurity) : mImages.mScanedAps.get(midSecurity);
		mApZoomImage = mConfig != null ? mImages.mConfigedZoomAps.get(midSecurity) : mImages.mScanedZoomAps.get(midSecurity);
	}

	@Override
	public void setOutOfRange() {
		super.setOutOfRange();
		// 276 lies beyond the 207 maximum of an in-range point, so lost access points drift
		// outward.
		mLength = Gutil.px(Math.abs(-276f));
		mApImage = mConfig != null ? mImages.mConfigedAps.get(midSecurity) : mImages.mScanedAps.get(midSecurity);
		mApZoomImage = mConfig != null ? mImages.mConfigedZoomAps.get(midSecurity) : mImages.mScanedZoomAps.get(midSecurity);
	}
	
	
	@Override
	public void setConfiguration(WifiConfigurationEx conf) {
		super.setConfiguration(conf);
		mApImage = conf != null ? mImages.mConfigedAps.get(midSecurity) : mImages.mScanedAps.get(midSecurity);
		mApZoomImage = mConfig != null ? mImages.mConfigedZoomAps.get(midSecurity) : mImages.mScanedZoomAps.get(midSecurity);
	}

	/**
	 * Starts a new 50-frame move from mCurPos toward the point at mLength on this channel's
	 * bearing. angletilt replaces the half-slot offset used by initialize. mCurPos must already be
	 * set by initialize or positons.
	 */
	public void setPosition(float angletilt) {
		float angle = 25.7142f * (mChannel - 1) + angletilt;
		PointF target = MyMath.getCoordinates(mLength, angle);
		target.x += (float) Gutil.px(240);
		target.y += (float) Gutil.px(240);
		mMoveCount = MOVE_COUNT;
		mMoveUnit.x = (target.x - mCurPos.x) / MOVE_COUNT;
		mMoveUnit.y = (target.y - mCurPos.y) / MOVE_COUNT;
	}
	
	/**
	 * Keeps the centre point and derives the image's top-left corner and touch rectangle from it
	 * using the current image sizes.
	 */
	public void positons(PointF pos) {
		mCurPos = pos;
		mImagePos.x = mCurPos.x - mApImage.getWidth() / 2; 
		mImagePos.y = mCurPos.y - mApImage.getHeight() / 2;
		mImageRect.left = mImagePos.x;
		mImageRect.top = mImagePos.y;
		mImageRect.right = mImagePos.x + mApImage.getWidth();
		mImageRect.bottom = mImagePos.y + mApImage.getHeight();
		
		// ズーム用位置計算
		mZoomImagePos.x = mCurPos.x - mApZoomImage.getWidth() / 2; 
		mZoomImagePos.y = mCurPos.y - mApZoomImage.getHeight() / 2;		
	}
	
	public PointF getCurrentPosition() {
		return mCurPos;
	}
	
	public boolean isContain(float x, float y) {
		return mImageRect.contains(x, y);
	}
	
	/**
	 * The rectangle grows by half of widerange on each side, so its width and height each grow by
	 * widerange in total.
	 */
	public boolean isContain(float x, float y, float widerange) {
		RectF rect = new RectF();
		float inc = widerange / 2f;
		rect.set(mImageRect.left - inc, mImageRect.top - inc, mImageRect.right + inc, mImageRect.bottom + inc);
		return rect.contains(x, y);
	}
	
	public void setClicked(boolean click) {
		mbClicked = click;
	}
	
	public void setSelected(boolean select) {
		mbSelected = select;
	}
	
	public float getDistanceFrom(float x, float y) {
		return (float)Math.sqrt((mCurPos.x - x) * (mCurPos.x - x) + (mCurPos.y - y) * (mCurPos.y - y));
	}
	
	/////////////////////////////////////////////////////////
	// 選択モード用Ap位置計算
	//
	public boolean isContainInSelectMode(float x, float y) {
		int wRadius = mApZoomImage.getWidth() / 2;
		int hRadius = mApZoomImage.getHeight() / 2;
		RectF rect = new RectF(mZoomApCurPos.x - wRadius, mZoomApCurPos.y - hRadius,
				mZoomApCurPos.x + wRadius, mZoomApCurPos.y + hRadius);
		return rect.contains(x, y);
	}
	
	public float getDistanceFromInSelectMode(float x, float y) {
		return (float)Math.sqrt((mZoomApCurPos.x - x) * (mZoomApCurPos.x - x) + (mZoomApCurPos.y - y) * (mZoomApCurPos.y - y));
	}
	
	public void movePostions() {
		// The post-decrement gives exactly MOVE_COUNT steps after setPosition, ending on the
		// target.
		if (mMoveCount-- > 0) {
			positons(new PointF(mCurPos.x + mMoveUnit.x, mCurPos.y + mMoveUnit.y));
		}
		if (mbOut) {
			// Out-of-range points lose 5 alpha per call, going from 255 to 0 in 51 calls; a point
			// back in range returns to full alpha at once.
			int alpha = mApPaint.getAlpha();
			alpha -= 5;
			alpha = alpha > 0 ? alpha : 0;
			mApPaint.setAlpha(alpha);
		} else {
			mApPaint.setAlpha(0x0ff);
		}
	}
	
	public void drawApImage(Canvas c) {
		int exx = 0;
		int exy = 0;
		if (mbClicked) {
			exy = exx = Gutil.px(4);
		}
		// Hidden access points use the shared hidden paint, so the fade in mApPaint does not apply
		// to them. The 4 px clicked offset moves the image and the failure overlay together.
		c.drawBitmap(mApImage, mImagePos.x + exx, mImagePos.y + exy, mbHidden ? mImages.mHiddenApPaint : mApPaint);
		if (mFailCount > 0) {
			c.drawBitmap(mApFailIndicate, mImagePos.x + exx, mImagePos.y + exy, null);
		}
	}
	
	public void drawSsid(Canvas c) {
		int exx = 0;
		int exy = 0;
		Paint paint = mImages.mSsidPaint;
		// The paints are shared through mImages, so text size and underline are set on every draw
		// rather than kept per access point.
		mImages.mSsidPaint.setTextSize(ImageFactory.TEXT_SIZE_SSID);
		if (mbClicked || mbTargetAp) {
			exx = Gutil.px(4);
			exy = Gutil.px(8);
			paint = mImages.mClickedSsidPaint;
			mImages.mClickedSsidPaint.setTextSize(ImageFactory.TEXT_SIZE_CLICKED_SSID);
		}
		paint.setUnderlineText(mbAdhoc);
		int posdelta = Gutil.px(-10);
		String displaySsid = mScan.SSID;
		// Names over 18 characters are cut to 15 plus "...", giving 18 characters.
		if (displaySsid.length() > 18) {
			displaySsid = mScan.SSID.substring(0, 15) + "..."; 
		}
		
		c.drawText(displaySsid, mCurPos.x + exx, mCurPos.y + exy + 6f - 2f + posdelta, paint);
	}
	
	public void drawApShadow(Canvas c) {
	}
	
	public void drawSelectedApImage(Canvas c, float x, float y) {
		int exx = 0;
		int exy = 0;
		if (mbClicked) {
			exx = exy = Gutil.px(12);
		}
		// The stored centre excludes the clicked offset, so select-mode hit tests use the
		// unshifted spot.
		PointF p = calcSelectedApPosition(x, y);
		mZoomApCurPos = p;
		c.drawBitmap(mApZoomImage, p.x - mApZoomImage.getWidth() / 2 + exx , p.y - mApZoomImage.getHeight() / 2 + exy, mbHidden ? mImages.mHiddenApPaint : null);
	}
	
	public void drawSelectedApSsid(Canvas c, float x, float y) {
		int exx = 0;
		int exy = 0;
		Paint paint = mImages.mSsidPaint;
		mImages.mSsidPaint.setTextSize(ImageFactory.TEXT_SIZE_SSID * 2);
		if (mbClicked) {
			exx = 12;
			exy = Gutil.px(22);
			paint = mImages.mClickedSsidPaint;
			mImages.mClickedSsidPaint.setTextSize(ImageFactory.TEXT_SIZE_CLICKED_SSID * 2);
		}
		paint.setUnderlineText(mbAdhoc);
		PointF p = calcSelectedApPosition(x, y);
		c.drawText(mScan.SSID, p.x + exx, p.y + exy , paint);
	}
	
	public void drawSelectedApShadow(Canvas c, float x, float y) {
	}

	private PointF calcSelectedApPosition(float x, float y) {
		// Offsets from the touch point are scaled by 7 and recentred on (240, 240) in px; for
		// example, an access point 10 px right of x lands 70 px right of the centre.
		float dex = (mCurPos.x - x) * SELCETED_AP_DISTANCE + Gutil.px(240);
		float dey = (mCurPos.y - y) * SELCETED_AP_DISTANCE + Gutil.px(240);
		return new PointF(dex, dey);
	}
	
	public Bitmap getApBitmap() {
		return mApImage;
	}
}
