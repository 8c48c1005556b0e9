/*
 * Builds and holds the shared drawing resources for an access-point view: text and shadow paints,
 * four parallel lists of icon bitmaps, a failure icon and an animated connecting line. The
 * constructor does all the work once, reading bitmaps from the context's resources and sizing
 * everything through Gutil.px. Callers read the public fields directly. ConnectingPath needs
 * makePath before draw, and each draw call moves its dashes along the line.
 */
package com.pritario.smartwifi.smartwifi_googleplay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.PointF;

import com.pritario.smartwifi.comutil.Gutil;

import java.util.ArrayList;
import java.util.List;

/**
 * The three lifecycle callbacks have empty bodies, so the bitmaps and paints live as long as this
 * object.
 */
public class ImageFactory implements LifecycleInterface {
    
    /**
     * Used only in the constructor, to reach the resources that the icons are decoded from.
     */
    private Context         mContext;
    
    public Paint            mSsidPaint;
    public Paint            mClickedSsidPaint;
    /**
     * These static sizes are shared by every instance, and each construction overwrites them with
     * Gutil.px(20), so code that reads them before the first construction sees the raw 20.
     */
    public static int       TEXT_SIZE_SSID = 20;
    public static int       TEXT_SIZE_CLICKED_SSID = 20;
    public Paint            mApShadowPaint;
    public Paint            mHiddenApPaint;
    public Paint            mSelectModeBackgroundPaint;
    public Bitmap           mApFailIndicate;
    public ConnectingPath   mConnectingPath;
    
    /**
     * The four lists are parallel: the constructor adds six icons to each in the same drawable
     * order, wpa1n2, wpa2, wpa1, wep, eap, open, so one index picks the same kind in any list.
     */
    public List<Bitmap>      mConfigedAps                = new ArrayList<Bitmap>();
    public List<Bitmap>      mScanedAps                  = new ArrayList<Bitmap>();
    public List<Bitmap>      mConfigedZoomAps            = new ArrayList<Bitmap>();
    public List<Bitmap>      mScanedZoomAps              = new ArrayList<Bitmap>();

    public ImageFactory(Context context) {
        mContext = context;
        mSsidPaint = new Paint();
        mClickedSsidPaint = new Paint();
        mApShadowPaint = new Paint();
        mHiddenApPaint = new Paint();
        mSelectModeBackgroundPaint = new Paint();
        mConnectingPath = new ConnectingPath();
        // The sizes are set here, before the paints below read them, so the paints get the
        // Gutil.px values rather than the defaults of 20.
        TEXT_SIZE_SSID = Gutil.px(20);
        TEXT_SIZE_CLICKED_SSID = Gutil.px(20);
        
        mSsidPaint.setColor(Color.BLACK);
        mSsidPaint.setTextSize(TEXT_SIZE_SSID);
        mSsidPaint.setAntiAlias(true);
        mSsidPaint.setTextAlign(Align.CENTER);
        
        mClickedSsidPaint.setColor(Color.WHITE);
        mClickedSsidPaint.setTextSize(TEXT_SIZE_CLICKED_SSID);
        mClickedSsidPaint.setAntiAlias(true);
        mClickedSsidPaint.setTextAlign(Align.CENTER);
        // Blur and offset both come from Gutil.px(2), so a black shadow sits down and to the right
        // of the white text.
        mClickedSsidPaint.setShadowLayer(Gutil.px(2), Gutil.px(2), Gutil.px(2), Color.BLACK);
        
        mApShadowPaint.setColor(Color.GRAY);
        // 160 of 255 makes the gray shadow about 63 percent opaque.
        mApShadowPaint.setAlpha(160);
        mApShadowPaint.setAntiAlias(true);
        
        // No color is set, so only the 96-of-255 alpha (about 38 percent) sets this paint apart,
        // which suits drawing bitmaps faded.
        mHiddenApPaint.setAlpha(96);
        mHiddenApPaint.setAntiAlias(true);
        
        mSelectModeBackgroundPaint.setAlpha(128);
        mSelectModeBackgroundPaint.setAntiAlias(true);
        
        // These lists start empty, so after the adds below each one holds exactly six bitmaps,
        // indices 0 to 5.
        mConfigedAps = new ArrayList<Bitmap>();
        mScanedAps = new ArrayList<Bitmap>();
        mConfigedZoomAps = new ArrayList<Bitmap>();
        mScanedZoomAps = new ArrayList<Bitmap>();
        
        Resources resource = mContext.getResources();
        // Icons in the small lists are sized to Gutil.px(32) on each side, and the zoom lists use
        // Gutil.px(74). ARGB_4444 stores 16 bits per pixel, half the memory of ARGB_8888.
        mConfigedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_wpa1n2_border, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        mConfigedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_wpa2_border, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        mConfigedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_wpa1_border, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        mConfigedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_wep_border, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        mConfigedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_eap_border, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        mConfigedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_open_border, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        
        mScanedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_wpa1n2, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        mScanedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_wpa2, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        mScanedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_wpa1, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        mScanedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_wep, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        mScanedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_eap, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        mScanedAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_open, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444));
        
        mConfigedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_wpa1n2_border, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        mConfigedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_wpa2_border, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        mConfigedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_wpa1_border, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        mConfigedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_wep_border, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        mConfigedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_eap_border, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        mConfigedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_open_border, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        
        mScanedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_wpa1n2, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        mScanedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_wpa2, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        mScanedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_wpa1, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        mScanedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_wep, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        mScanedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_eap, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        mScanedZoomAps.add(Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_zoom_open, Gutil.px(74), Gutil.px(74), Bitmap.Config.ARGB_4444));
        
        // Sized like the small icons, so it fits the same 32-unit square.
        mApFailIndicate = Gutil.createMinimizedScaledBitmap(resource, R.drawable.ap_fail, Gutil.px(32), Gutil.px(32), Bitmap.Config.ARGB_4444);
    }

    @Override
    public void onResume() {
        
    }

    @Override
    public void onPause() {
        
    }

    @Override
    public void onDestroy() {
        
    }
    
    /**
     * Inner class, so each instance is tied to its ImageFactory. mPath stays null until makePath
     * runs, and until then draw does nothing.
     */
    public class ConnectingPath {
        
        private PathEffect      mEffect;
        private float           mPhase;
        public Path            mPath;
        public Paint            mPaint;
        
        public ConnectingPath() {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(Gutil.px(6));
            // This placeholder effect is never applied, because draw replaces it before setting it
            // on the paint.
            mEffect = new PathEffect();
        }
        
        /**
         * Builds a single straight segment and replaces any earlier path, so calling it again
         * moves the line. The PointF values are read here, and later changes to them are not seen.
         */
        public void makePath(PointF from, PointF to) {
            Path path = new Path();
            path.moveTo(from.x, from.y);
            path.lineTo(to.x, to.y);
            mPath= path;
        }
        
        /**
         * Each call rebuilds the effect from the current phase and then lowers the phase by step,
         * so calling it every frame slides the stamps along the line. For example, with step 2 the
         * phase goes 0, -2, -4, and each frame is drawn at the phase from before the subtraction.
         * A null canvas or a path never made skips the whole call, phase change included.
         */
        public void draw(Canvas canvas, int step) {
            if ((null != canvas) && (null != mPath)) {
                // The stamp advance of 8 equals the 8-unit length of the shape from makePathDash,
                // so stamps meet end to end. ROTATE turns each stamp to the line's direction, and
                // the inner CornerPathEffect rounds any corners with radius 10 before the stamps
                // are placed.
                mEffect = new ComposePathEffect(new PathDashPathEffect(makePathDash(), 8.0F, mPhase,
                        PathDashPathEffect.Style.ROTATE), new CornerPathEffect(10.0F));
                mPhase -= step;
                mPaint.setPathEffect(mEffect);
                mPaint.setColor(Color.YELLOW);
                canvas.drawPath(mPath, mPaint);
            }
        }
        
        /**
         * Outline runs from x 0 to 8 and y -3 to 3, notched at (3,0) and pointed at (8,0), so each
         * stamp forms a chevron aimed along the path. Its sizes are raw units, not passed through
         * Gutil.px, unlike the stroke width.
         */
        private Path makePathDash() {
            Path p = new Path();
            p.moveTo(3, 0);
            p.lineTo(0, -3);
            p.lineTo(6, -3);
            p.lineTo(8, 0);
            p.lineTo(6, 3);
            p.lineTo(0, 3);
            return p;
        }
    }

}
