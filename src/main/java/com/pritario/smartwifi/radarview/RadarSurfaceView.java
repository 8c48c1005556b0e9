/*
 * Draws a Wi-Fi radar on a SurfaceView: scanned access points are placed around a centre by
 * channel and signal, animated by a background loop, and picked by touch to connect to, configure
 * or filter them. Wi-Fi, scan, target-AP and smart-connection callbacks set bits in mbfDrawgModes
 * and call startThread(), which starts the doDrawingScanResult loop once the surface exists. The
 * loop repaints through onDraw until no bit is left, and doDrawProperly() paints single frames
 * when no loop runs. processNewScanList() rebuilds the AP lists, which the loop, onDraw and the
 * touch handlers walk while holding mApListSema or mOutApListSema. Touches go to one of three
 * handlers: the smart-connect button, a normal mode that taps or drags a pointer onto an AP, and a
 * select mode that fans out overlapping APs. initialize() must run before the surface is created
 * and before onResume(), since both use the objects it stores.
 */
package com.pritario.smartwifi.radarview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.pritario.common.wifi.SmartConnector;
import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.common.wifi.WifiUtil;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.apstate.ApStateDrawer;
import com.pritario.smartwifi.apstate.ApStateManager;
import com.pritario.smartwifi.comutil.Gutil;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.comutil.Temp;
import com.pritario.smartwifi.menuview.FilteringItem;
import com.pritario.smartwifi.smartwifi_googleplay.GlobalVar;
import com.pritario.smartwifi.smartwifi_googleplay.ImageFactory;
import com.pritario.smartwifi.smartwifi_googleplay.LifecycleInterface;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;
import com.pritario.smartwifi.smartwifi_googleplay.SoundFactory;
import com.pritario.smartwifi.wifidonkeyclient.AwdRequestBean;
import com.pritario.smartwifi.wifidonkeyclient.AwdResponseBean;
import com.pritario.smartwifi.wifidonkeyclient.WifiDonkeyManager;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Registers itself with the surface holder, WifiProcess, ApStateManager, SmartConnector and its
 * profile dialogs through the listed interfaces, and forwards the surface callbacks it receives to
 * the callback given to initialize().
 */
public class RadarSurfaceView extends SurfaceView implements SurfaceHolder.Callback, WifiProcess.WifiEventCallback, LifecycleInterface,
DialogInterface.OnDismissListener, ApStateManager.WifiTagetApCallback, SmartConnector.SmartConnectionEvent
{
	private Context mContext;
	private WifiProcess mWifiProc;
	private ApStateManager mApMan;
	private PreferenceAgent mPref; 
	private SmartConnector mSmartConnector;
	private WifiDonkeyManager mWifiDonkey;
	private ImageFactory	mImages;
	/**
	 * Target frames per second; the loop's time budget per frame is 1000 / 50 = 20 ms in integer
	 * division.
	 */
	private int FRAME_RATE = 50;
	private SoundFactory	mSound;

	
	/**
	 * Message codes handled by MyHandler: a loop start requested before the surface existed, and a
	 * repaint posted after a scan stops.
	 */
	private static final int	MESSAGE_START_THREAD	= 1;
	private static final int	MESSAGE_DELAYED_DRAW	= 2;
	private int		debug_RunningThread	= 0;
	/**
	 * Bit indexes in mbfDrawgModes. DRAWMODE_NONE sets no bit, so startThread(DRAWMODE_NONE) only
	 * starts a loop for bits that are already set. COUNT_DRAWMODE is only the initial BitSet size.
	 */
	private static int DRAWMODE_SCANNING  = 0;
	private static int DRAWMODE_SCANED 	  = 1;
	private static int DRAWMODE_MOVING_AP = 2;
	private static int DRAWMODE_CONNECTING= 3;
	private static int DRAWMODE_NONE = 9;
	private static int COUNT_DRAWMODE = 10;
	/**
	 * The loop thread started last; stopThread() joins it and drops the reference.
	 */
	private Thread 	mDrawThread = null;
	int mMovingApCount;
	
    /**
     * Four horizontal strips each, drawn top to bottom; the constructor requests background strips
     * 448 wide and 108 + 116 + 116 + 108 = 448 high in total.
     */
    private Bitmap[] mBackground = new Bitmap[4];
    private Bitmap[] mGlass = new Bitmap[4];
    private Bitmap mPointer;
    private SmartConnectButton mSmartConnectBtn;
	/**
	 * Ring paints for the finished scan and the running scan; the loop changes their alpha every
	 * frame.
	 */
	Paint	mScanedPaint	= new Paint();
	Paint	mScanningPaint	= new Paint();
	
	/**
	 * All in-range APs, replaced as a whole by processNewScanList() and by the disable states;
	 * walked only while mApListSema is held.
	 */
	private List<ApStateDrawer> mApList = new ArrayList<ApStateDrawer>();
	private List<ApStateDrawer> mOutRangedApList = new ArrayList<ApStateDrawer>();
	/**
	 * One list per channel 1 to 14, at index channel - 1, built together with mApList. It stays
	 * null until the first scan list is processed, which onSignalChanged() checks.
	 */
	private List<ApStateDrawer>[] mApChList = null;
	
	/**
	 * Binary semaphores used as locks around the two AP lists; a thread interrupted while waiting
	 * skips that list for the current call.
	 */
	private Semaphore mApListSema = new Semaphore(1);
	private Semaphore mOutApListSema = new Semaphore(1);
	/**
	 * One bit per DRAWMODE value. The loop keeps running while any bit is set, and stopThread()
	 * clears them all to end it.
	 */
	private BitSet mbfDrawgModes = new BitSet(COUNT_DRAWMODE);
	private SurfaceHolder	mHolder;
	private Handler	mMyHandler;
	
	/**
	 * Set by surfaceCreated(); until then startThread() only records the request in mbAfterDraw
	 * and doDrawProperly() paints nothing.
	 */
	private boolean mbCreatedSurface = false;
	private boolean mbAfterDraw = false;
	/**
	 * True from the moment startThread() creates a loop until that loop ends or stopThread() runs;
	 * doDrawProperly() leaves painting to the loop while it is set.
	 */
	private boolean mbDrawing = false;
	/**
	 * Asks for one repaint when the loop ends. The loop overwrites it after every frame with
	 * whether that frame skipped drawing, so it is only read at loop end.
	 */
	private boolean mbDoDrawAfterThread = false;
	
	
	/**
	 * Animation loop run on the thread created by startThread(). Each pass paints a frame through
	 * onDraw or, when behind schedule, only advances AP positions, then steps the ring, pulse,
	 * move and connect animations whose bits are set.
	 */
	private Runnable doDrawingScanResult = new Runnable() 
	{
		public void run() 
		{
			// Only one loop may run at a time. startThread() checks and sets mbDrawing under its
			// lock before it creates the thread.
			Temp.addThread();
			
            debug_RunningThread++;
            
            // Expanding ring shown after a scan: radius starts at 60 and grows by 2, alpha starts
            // at 180 and falls by 2 per frame.
            float radius = 60;
            int alpha = 180;
            
            int alpha2 = 10;	// start alpha at 10
            boolean increase = true;	// start "rise" at true
            // This counter is the field that startThread() resets, so a new move request restarts
            // it. A DRAWMODE_MOVING_AP pass clears its bit after 52 frames (mc runs from 0 to 51).
            mMovingApCount = 0;
            mScanedPaint.setAlpha(0);
            mScanningPaint.setAlpha(0);
            
            boolean bDraw = true;
            Canvas c = null;
            
            // tot accumulates how far the loop runs behind its 20 ms budget; it goes down by 20
            // after every frame, also below zero.
            long tot = 0;
            long	ts;
            
            // If there are no modes, don't run and just exit
            while (!mbfDrawgModes.isEmpty()) 
            {				
            	ts = System.currentTimeMillis();
                try 
                {
                	c=null;
                	
                	if (bDraw == false)	// Skip drawing
                	{
            			// A skipped frame still advances every AP once, as drawAps() does on a
            			// painted frame, so the motion keeps its pace while nothing is painted.
            			try {
                			// mApList is rebuilt under mApListSema, so it is walked while holding it.
                			mApListSema.acquire();
                			for (ApStateDrawer ap : mApList) 
                				ap.movePostions();
                			mApListSema.release();

							mOutApListSema.acquire();
	                		if (mOutRangedApList != null)
		                		for (ApStateDrawer ap : mOutRangedApList) 
		                			ap.movePostions();
							mOutApListSema.release();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                	}
            		else
                	{
                		c = mHolder.lockCanvas(null);
	                	// if c is null, this is a bad time to do the animation, so we exit
	                	if (c == null)
	                	{
	                		// The mode bits stay set here, so the next startThread() call finds
	                		// mbDrawing false and starts a new loop that resumes them.
	                		debug_RunningThread--;
	                		mbDrawing = false;
	                		Temp.removeThread();
	                		return;
	                	}	
                	}
                	
                	
                    // Same lock as doDrawProperly(), so a loop frame and a single repaint never
                    // run onDraw at the same time.
                    synchronized (mHolder) 
                    {
                    	if (bDraw == true) 	// We won't do this if we want to skip drawing
                    		onDraw(c);		// Call the global onDraw function

                    
                    	// Trace: from radius 60 the ring needs (230 - 60) / 2 = 85 frames to reach
                    	// 230, by which time alpha has fallen to 180 - 170 = 10, and the bit is
                    	// cleared. alpha2 is reset so the next scan pulse starts dim.
                    	if (mbfDrawgModes.get(DRAWMODE_SCANED) == true) 
                    	{     
                    		alpha2 = 10;
                    		if (radius >= 230)
    	                	{
                        		mbfDrawgModes.clear(DRAWMODE_SCANED);
    	                	}
                    		else
    	                	{                    	
    	                		mScanedPaint.setAlpha(alpha);
    	                		if (bDraw) // Don't draw if we already skipped drawing (they'll show up)
    	                			c.drawCircle(Gutil.px(240), Gutil.px(240), Gutil.px(radius), mScanedPaint);
    	                		radius += 2;
    	                		alpha -= 2; 
    	                	}
                    	}
                    	
                    	// While scanning, the ring values are reset every frame, so the expanding
                    	// ring starts at radius 60 once this bit is cleared. The pulse alpha goes
                    	// 10, 17, ... 157, 164 and back down to 10 in steps of 7, on a ring 195
                    	// wide at radius 140.
                    	if (mbfDrawgModes.get(DRAWMODE_SCANNING) == true) 
                    	{                    		
                    		radius = 60;
                    		alpha = 180;
                    		mScanningPaint.setAlpha(alpha2); 
                    		if (bDraw) // Don't draw if we already skipped drawing (they'll show up)
                        		c.drawCircle(Gutil.px(240), Gutil.px(240), Gutil.px(140), mScanningPaint);
                    		
                    		// If alpha2 is 160, we start to "fall" to lower alphas
                    		if (alpha2 >= 160)
                    			increase = false;
                    		else if (alpha2 <= 10)	// If alpha2 get's low enough
                    			increase = true;	// We start to "rise" again
                    		
                    		// Check if we increase or decrease and increment/decrement by 7
                    		if (increase == true)
        					{
                    			alpha2 += 7;
        					}
        					else
        					{
        						alpha2 -= 7;
        					}

                    	}
                    	
            			if (mbfDrawgModes.get(DRAWMODE_MOVING_AP) == true) 
                		{
            				int mc = mMovingApCount;
            				mMovingApCount++;
                			if (mc > 50) 
                			{
                				mbfDrawgModes.clear(DRAWMODE_MOVING_AP);
                				mMovingApCount = 0;
                			}
                		}
            			
            			// The connecting mode has no frame limit; it ends when the manager has no
            			// target AP, or when a Wi-Fi state callback clears the bit.
            			if (mbfDrawgModes.get(DRAWMODE_CONNECTING) == true) 
                		{
                			if (mApMan.getTargetAp() == null)
                			{
                				mbfDrawgModes.clear(DRAWMODE_CONNECTING);
                			}
                		}
            			
			        }
		          } 
                  finally 
	                  {
		                // do this in a finally so that if an exception is thrown
		                // during the above, we don't leave the Surface in an
		                // inconsistent state
	                	if (bDraw == true)
	                		if (c != null) 
	                			mHolder.unlockCanvasAndPost(c);
	                  }
 
                
                // Worked example: a 50 ms frame makes tot 50 - 20 = 30, above 20, so the next
                // frame is skipped; if that one takes 2 ms, tot becomes 30 + 2 - 20 = 12 and
                // drawing resumes. No sleep follows a frame, so fast frames push tot below zero.
                ts = System.currentTimeMillis() - ts;
                
                tot += ts;
                tot -= (1000 / FRAME_RATE);
                
                if (tot > (1000 / FRAME_RATE))
					bDraw = false;	// Skip drawing if frame rate is too low
				else
					bDraw = true;	// Draw otherwise
                
                // After a skipped frame the screen shows an older frame, so if the loop ends now
                // it finishes with one full repaint.
                mbDoDrawAfterThread = (!bDraw);
            }
            
            // Cleared before the check below, so that startThread() can create the new loop
            // instead of seeing this one as still running.
            mbDrawing = false;
            // A mode requested after the loop found none is played by a new loop.
            if (!mbfDrawgModes.isEmpty()) startThread(DRAWMODE_NONE);
            debug_RunningThread--;
            if (mbDoDrawAfterThread)
            	doDrawProperly();
            
            Temp.removeThread();            
        }
	};

    /*
     * Essential constructors for layout of XML
     */
    public RadarSurfaceView(Context context) 
    {
        super(context);
        MyLog.d(this, MyLog.getMethodName(), "@");
    }

    /**
     * Paints, the select range, the button, the holder callback and all bitmaps are set up in this
     * constructor.
     */
    @SuppressLint("NewApi")
	public RadarSurfaceView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        new Gutil(context); // initialize static variables
        
        mScanedPaint.setColor(Color.WHITE);
        mScanedPaint.setStyle(Paint.Style.STROKE);
        // The scanned ring is 40 wide; the scanning ring below is 195 wide around radius 140, so
        // it covers radii from 42.5 to 237.5.
        mScanedPaint.setStrokeWidth(Gutil.px(40));
        
        mScanningPaint.setColor(Color.WHITE);
        mScanningPaint.setStyle(Paint.Style.STROKE);
        mScanningPaint.setStrokeWidth(Gutil.px(195));


        // Extra tolerance that taps pass to isContain(); drags and select mode test without it.
        mSelectRange = Gutil.px(20);
        mSmartConnectBtn = new SmartConnectButton(context); 
        mSmartConnectBtn.setText(SmartConnectButton.TEXT_SMART_CONNECT);
        
        mbfDrawgModes.clear(); // clear all bits 
        mHolder = getHolder();
        mHolder.addCallback(this);
        
        // making background image(s)
        Resources res = getResources();
        mBackground[0] = Gutil.createMinimizedScaledBitmap(res,
        		R.drawable.radar_bg_1, Gutil.px(448), Gutil.px(108), Bitmap.Config.ARGB_8888);
        mBackground[1] = Gutil.createMinimizedScaledBitmap(res,
        		R.drawable.radar_bg_2, Gutil.px(448), Gutil.px(116), Bitmap.Config.ARGB_8888);
        mBackground[2] = Gutil.createMinimizedScaledBitmap(res,
        		R.drawable.radar_bg_3, Gutil.px(448), Gutil.px(116), Bitmap.Config.ARGB_8888);
        mBackground[3] = Gutil.createMinimizedScaledBitmap(res,
        		R.drawable.radar_bg_4, Gutil.px(448), Gutil.px(108), Bitmap.Config.ARGB_8888);
        mGlass[0] = Gutil.createMinimizedScaledBitmap(res,
        		R.drawable.radar_glass_1, Gutil.px(459), Gutil.px(108), Bitmap.Config.ARGB_8888);
        mGlass[1] = Gutil.createMinimizedScaledBitmap(res,
        		R.drawable.radar_glass_2, Gutil.px(459), Gutil.px(120), Bitmap.Config.ARGB_8888);
        mGlass[2] = Gutil.createMinimizedScaledBitmap(res,
                R.drawable.radar_glass_3, Gutil.px(459), Gutil.px(120), Bitmap.Config.ARGB_8888);
        mGlass[3] = Gutil.createMinimizedScaledBitmap(res,
        		R.drawable.radar_glass_4, Gutil.px(459), Gutil.px(108), Bitmap.Config.ARGB_8888);
        // Pointer drawn centred on mTouchPoint during a drag.
        mPointer = Gutil.createMinimizedScaledBitmap(res, R.drawable.target,
				Gutil.px(46), Gutil.px(46), Bitmap.Config.ARGB_4444);

        MyLog.d(this, MyLog.getMethodName(),"@@",true);
    }

    public RadarSurfaceView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        MyLog.d(this, MyLog.getMethodName(),"@@@");
    }
    
	/**
	 * Stores the collaborators used everywhere else. It must be called before onResume() and
	 * before the surface is created; coupleCallback receives every surface callback after this
	 * view has handled it.
	 */
	public void initialize(Context context, WifiProcess wifiProc, ApStateManager apman, 
			ImageFactory images, PreferenceAgent pref, SmartConnector smart, 
			SurfaceHolder.Callback coupleCallback,
			WifiDonkeyManager wifidonkey, SoundFactory sound) 
	{
		mContext = context;
		mWifiProc = wifiProc;
		mApMan = apman;
		mPref = pref;
		mImages = images;
		mSmartConnector = smart;
		mOneCallback = coupleCallback;
		mWifiDonkey = wifidonkey;
		mSound = sound;
	}

	/**
	 * Only stops surface callbacks; the loop is ended by onPause() or surfaceDestroyed(), not
	 * here.
	 */
	public void onDestroy() 
    {
		mHolder.removeCallback(this);
	}
	
    /**
     * Drops any pending share candidate and subscribes to AP and Wi-Fi events; onPause()
     * unsubscribes both and stops the loop.
     */
    public void onResume() 
    {
        mTargetAp = null;
        
        mApMan.registerCallback(this);
        mWifiProc.registerCallback(this);
    }
    
    public void onPause() 
    {
        mApMan.unregisterCallback(this);
        mWifiProc.unregisterCallback(this);
        stopThread();
    }

    /**
     * Builds the AP lists from the current scan before marking the surface ready.
     * processNewScanList() runs while mbCreatedSurface is still false, so its startThread() calls
     * only set mbAfterDraw; the message sent below then starts the loop from the handler.
     */
    public void surfaceCreated(SurfaceHolder holder) 
    {
    	MyLog.d(this, MyLog.getMethodName(), "surfaceCreated", true);
        
        if (mWifiProc.isWifiEnabled()) 
			processNewScanList(mWifiProc.getScanResults());
        
        mbCreatedSurface = true;
        // The handler binds to the Looper of the thread running this callback, so later MyHandler
        // messages run on that thread.
        mMyHandler = new MyHandler(); 
        
        if (mbAfterDraw) 
        {
            mbAfterDraw = false;
            mMyHandler.sendEmptyMessage(MESSAGE_START_THREAD);
        }
        
        // A static first frame without APs; the loop or a later repaint adds them.
        Canvas c = null;
        try 
        {
            c = mHolder.lockCanvas(null);
	        if (c != null)
	        {
	        	MyLog.d(this, MyLog.getMethodName(), "!!!", true);
		        drawBackground(c);
		        drawSmartConnectButton(c);
		        drawGlass(c);
	        }
        }
        finally 
        {
            if (c != null) 
            	mHolder.unlockCanvasAndPost(c);
        }
        
		mOneCallback.surfaceCreated(holder);
        
    	MyLog.d(this, MyLog.getMethodName(), "end of surfaceCreated", true);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
		MyLog.d(this, MyLog.getMethodName(), "  ", true);

		mOneCallback.surfaceChanged(holder, format, width, height);

    	MyLog.d(this, MyLog.getMethodName(), "end of surfaceChanged", true);
    }

    /**
     * stopThread() waits until the loop has ended, so the loop no longer locks the canvas when the
     * callback is forwarded.
     */
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        mbAfterDraw = false;
        stopThread();
        
		mOneCallback.surfaceDestroyed(holder);
    }
    
    /**
     * Sets the mode's bit and starts the loop if none runs; a loop already running picks up the
     * new bit on its next pass. Before the surface exists, only mbAfterDraw is set and
     * surfaceCreated() starts the loop later. The object lock makes the check and set of mbDrawing
     * one step, so two callers cannot start two loops.
     */
    private void startThread(int mode) 
    {
    	synchronized (this) 
    	{
	    	if (mode != DRAWMODE_NONE)
	    		mbfDrawgModes.set(mode); 
	    	
	    	if (mode == DRAWMODE_MOVING_AP)
	    		mMovingApCount = 0;
	        
	        if (mbCreatedSurface) 
	        {
	        	if (mbDrawing == false) 
	        	{
			        mbDrawing = true;
			        mDrawThread = new Thread(null, doDrawingScanResult, "Background");
			        mDrawThread.start();
	    		}
	    	} 
	        else 
	        {
	    		mbAfterDraw = true;
			}
    	}
    }

    /**
     * Clearing the bits makes the loop's while condition fail after its current pass, and join()
     * then blocks the caller until that pass and the loop's exit steps are done.
     */
    private void stopThread() 
    {
   		try {
   			mbfDrawgModes.clear();
			mbDrawing = false;
   			if (mDrawThread != null)
	   			{
				if (mDrawThread.isAlive())
					mDrawThread.join();
	   			mDrawThread = null;
	   			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Where the drag pointer is drawn and the point the select mode fans APs around; set on drag
	 * moves and on release.
	 */
	private PointF mTouchPoint = new PointF();
	/**
	 * MOVE events counted since the last DOWN; from the 10th on, the gesture is a drag.
	 */
	private int mTouchMoveCount;
	private boolean mbTouchMove;
	/**
	 * True from a DOWN on the enabled button until the next UP, so MOVE and UP of that gesture go
	 * to the button handler.
	 */
	private boolean mbSmartConnectTouched;
	/**
	 * Set when a tap hits more than one AP; the following touches choose among the APs marked
	 * selected.
	 */
	private boolean mbApSelectMode;
	private float mSelectRange;
	private PointF mTouchDownPos = new PointF();
	private ProfilePasswordDialog mProfileDlg;
	/**
	 * Receives every surface callback after this view has handled it.
	 */
	private SurfaceHolder.Callback mOneCallback;
	/**
	 * Password and AP of a newly added WPA or WEP network, kept until CONFIRMED offers them for
	 * sharing; mAwdMessageHandler clears the AP after any share result.
	 */
	private String mTargetApPassword = "";
	private ApState mTargetAp = null;
	
    /**
     * Select mode is tested first, so an AP choice in progress takes the touch even over the
     * button. Returning true keeps the rest of the gesture coming to this view.
     */
    public boolean onTouchEvent(MotionEvent event) 
    {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        
        if (mbApSelectMode) 
        {
			processTouchEventInSelectMode(action, x, y);
		} 
        else if (mbSmartConnectTouched) 
        {
			processSmartConnectButtonTouch(action, x, y);
		} 
        else 
        {
			processTouchEventInNoneSelectMode(action, x, y);
		}

        return true;
    }
    
    /**
     * Entered from the normal handler on a DOWN inside the button; later MOVE and UP arrive here
     * directly while mbSmartConnectTouched is set. MOVE only updates the pressed look, and an UP
     * outside the button just releases it.
     */
    public void processSmartConnectButtonTouch(int action, float x, float y) 
    {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (mSmartConnectBtn.getEnabled() == false)
				return;
			mbSmartConnectTouched = true;
			mSmartConnectBtn.setPressed(true);
			break;
		case MotionEvent.ACTION_UP:
			// The touch ends even when the button was disabled meanwhile.
			mbSmartConnectTouched = false;
			mSmartConnectBtn.setPressed(false);
			if (mSmartConnectBtn.getEnabled() == false)
				return;
			if (mSmartConnectBtn.contains((int) x, (int) y)) 
			{
				// While a smart connection runs, the same button cancels it.
				// Otherwise, with no current or pending connection, it starts one. Anything else
				// disconnects, and the button stays disabled until a Wi-Fi state callback enables
				// it again.
				if (mSmartConnector.getState() == SmartConnector.STATE_RUNNUNG) 
					mSmartConnector.cancel();
				else if (mWifiProc.isConnected() == false && mWifiProc.isConnecting() == false) 
				{
					GlobalVar.mSmartConnectButtonCount++;
					mSmartConnector.start(true, this);
				} 
				else 
				{
					mSmartConnectBtn.setEnabled(false);
					mSmartConnectBtn.setText(SmartConnectButton.TEXT_DISCONNECTING);
					mWifiProc.disconnectEx();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mSmartConnectBtn.getEnabled() == false)
				return;
			if (mSmartConnectBtn.contains((int) x, (int) y)) 
			{
				mSmartConnectBtn.setPressed(true);
			} 
			else 
			{
				mSmartConnectBtn.setPressed(false);
			}
			break;
		}

		doDrawProperly();
	}
    
    /**
     * Every event, DOWN and MOVE included, highlights the nearest selected AP under the finger
     * using the fanned-out geometry; UP picks that AP. An UP over no AP leaves select mode without
     * a choice.
     */
    public void processTouchEventInSelectMode(int action, float x, float y) 
    {
        switch(action) 
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
        	float mindist = Float.MAX_VALUE;
        	float dist = 0;
        	ApStateDrawer selap = null;
        	
			try 
			{
	        	mApListSema.acquire();
	        	for (ApStateDrawer ap : mApList) 
	        	{
	        		ap.setClicked(false);
		        	if (ap.mbSelected == true) 
		        	{
		            	if (ap.isContainInSelectMode(x, y)) 
		            	{
		            		// The nearest hit wins.
		            		dist = ap.getDistanceFromInSelectMode(x, y);
		            		if (dist < mindist) 
		            		{
				            	mindist = dist;
				            	selap = ap;
		            		}
		            	}
					}
	        	}
	        	mApListSema.release();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
        	
        	if (selap != null) 
    		{
            	selap.setClicked(true);
    		}
        	
        	if (action == MotionEvent.ACTION_UP) 
        	{
        		if (selap != null) 
        		{
        			selap.setClicked(false);
                	onSelectAp(selap);
        		}
        		mbApSelectMode = false;
	        }
        	
        	doDrawProperly();
        	break;
        }
    }
    
    /**
     * A tap selects the APs within mSelectRange of the finger; a drag moves a pointer drawn 100
     * pixels above the finger and drops it on the nearest AP that contains the pointer.
     */
    public void processTouchEventInNoneSelectMode(int action, float x, float y) 
    {
    	switch(action) 
        {
        case MotionEvent.ACTION_DOWN:
        	// A DOWN inside the button hands the whole gesture to the button handler.
        	if (mSmartConnectBtn.contains((int) x, (int) y)) 
        	{
        		processSmartConnectButtonTouch(action, x, y);
			} 
        	else 
        	{
	        	mTouchMoveCount = 0;
	        	mbTouchMove = false;
	        	Rect a = new Rect();
	        	a.contains((int)x, (int)y);
	        	
				try {
					mApListSema.acquire();
		        	for (ApStateDrawer ap : mApList) 
		        	{
		        		ap.setClicked(ap.isContain(x, y, mSelectRange));
		        	}
		        	mApListSema.release();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        	
	        	doDrawProperly();
        	}
        	break;
        case MotionEvent.ACTION_UP:
        	int clickedcount = 0;
			// After a drag, the pointer and not the finger picks the AP, so the same 100 pixel
			// shift as in MOVE applies. mbTouchMove is still true during onSelectAp(), which makes
			// it open the profile dialog.
			if (mbTouchMove)
				y -= 100;
			
			mTouchPoint.x = x;
			mTouchPoint.y = y;

			if (mbTouchMove) 
			{
				ApStateDrawer selap = selectOneAp(x, y);
				if (selap != null) 
				{
					selap.setClicked(false);
					onSelectAp(selap);
				}
			} 
			else 
			{
				// A tap marks each AP within range as selected and the others as not. With two or
				// more hits select mode starts and fans them out around mTouchPoint, here the tap
				// point; with exactly one, that AP is chosen at once; with none, nothing happens.
				ApStateDrawer selap = null;
				try {
					mApListSema.acquire();
					for (ApStateDrawer ap : mApList) 
					{
						boolean bClick = ap.isContain(x, y, mSelectRange);
						ap.setClicked(false);
						ap.setSelected(bClick);
						if (bClick) 
						{
							selap = ap;
							clickedcount++;
						}
					}
					mApListSema.release();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (clickedcount > 1) 
					mbApSelectMode = true;
				else if (selap != null) 
				{
					onSelectAp(selap);
					selap.setClicked(false);
				}
			}
			mbTouchMove = false;

			doDrawProperly();
        	break;
        case MotionEvent.ACTION_MOVE:
        	// Example: DOWN followed by nine MOVE events only highlights APs under the finger; the
        	// tenth MOVE turns the gesture into a drag, which lasts until UP.
        	mTouchMoveCount++;
			if (mTouchMoveCount >= 10) 
			{
				// The shift is in raw pixels, not Gutil.px units.
				y -= 100;

				mTouchPoint.x = x;
				mTouchPoint.y = y;

				mbTouchMove = true;
				ApStateDrawer selap = selectOneAp(x, y);
				if (selap != null) 
				{
					selap.setClicked(true);
				}
			} 
			else 
			{
				try {
					mApListSema.acquire();
					for (ApStateDrawer ap : mApList) 
					{
						ap.setClicked(ap.isContain(x, y, mSelectRange));
					}
					mApListSema.release();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			doDrawProperly();
        	break;
        }
    }
    
    /**
     * Clears every AP's clicked flag, then returns the closest AP whose own area contains the
     * point, without the tap tolerance. Returns null when none does or the wait is interrupted.
     */
    private ApStateDrawer selectOneAp(float x, float y) 
    {
    	float mindist = Float.MAX_VALUE;
    	float dist = 0;
    	ApStateDrawer selap = null;
    	try 
    	{
        	mApListSema.acquire();
        	    	
        	for (ApStateDrawer ap : mApList) 
        	{
        		ap.setClicked(false);
	        	if (ap.isContain(x, y) == true) 
	        	{
	        		dist = ap.getDistanceFrom(x, y);
	        		if (dist < mindist) 
	        		{
		            	mindist = dist;
		            	selap = ap;
	        		}
	        	}
        	}
        	mApListSema.release();
        	return selap;
        	
    	} 
    	catch (InterruptedException e) 
    	{
			e.printStackTrace();
		}
    	
    	return selap;
	}
    
    /**
     * An AP dropped by dragging always opens the profile dialog. A tap connects directly if a
     * configuration exists, or auto-adds the network if it is open and the auto-open
     * preference is set. Otherwise the dialog opens. Only one dialog is shown at a time.
     */
    private void onSelectAp(ApState ap) 
    {
        if (mbTouchMove) 
        {
    		if (ProfilePasswordDialog.isStaticShowing ()==false) 
        	{
	            mProfileDlg = new ProfilePasswordDialog(mContext, mWifiProc, ap, mPref,mSmartConnector,mWifiDonkey);
	            mProfileDlg.setOnDismissListener(this);
	            mProfileDlg.show();     
	            GlobalVar.mApTargetClickCount ++;
        	}
        }
        else if (ap.mConfig != null)
		{
			// We already have a saved Wi-Fi
			if (mApMan.getTargetAp() != null // is there a last AP?
					&& mApMan.getTargetAp().equals(ap) // and is it the same AP?
					&& mWifiProc.isConnected() == true) // of which are connected?
			{
				Toast.makeText(mContext,
						ap.mScan.SSID + mContext.getString(R.string.b_aleady_connected),
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				mApMan.connect(ap,true);
			}
			GlobalVar.mApDirectClickCount ++;
        }
        else if (mPref.getAutoOpenAp() && ap.getSecurityId() == ApState.SECURITY_ID_OPEN)
        {
        	// We don't have a saved Wi-Fi, so we save and add this connection
            WifiConfigurationEx config = 
                WifiProcess.createWifiConfigurationEx(mContext, 
                        WifiUtil.getDefaultOpenNetwork(ap.mScan.SSID));
			// The id returned by addNetwork is stored in the configuration before it is attached
			// to the AP, enabled and saved.
			config.mConf.networkId = mWifiProc.addNetwork(config);
			ap.setConfiguration(config);
			mWifiProc.enableNetwork(config.mConf.networkId, false);
			mWifiProc.saveConfiguration();
			mApMan.connect(ap,false);
			GlobalVar.mApDirectClickCount ++;
        }
        else 
        {
    		if (ProfilePasswordDialog.isStaticShowing ()==false) 
        	{
	            mProfileDlg = new ProfilePasswordDialog(mContext, mWifiProc, ap, mPref,mSmartConnector,mWifiDonkey);
	            mProfileDlg.setOnDismissListener(this);
	            mProfileDlg.show();
	            GlobalVar.mApDirectClickCount ++;
        	}
        }
    }

    /**
     * Acts only for the dialog this view opened last; mProfileDlg is cleared at the end, so a
     * second dismiss of the same dialog does nothing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) 
    {
        if (dialog == mProfileDlg) 
        {
        	
        	switch (mProfileDlg.mState) 
        	{
        		case ProfilePasswordDialog.STATE_OK:
        			// A new profile is added and an existing one updated; in both cases the
        			// returned id is attached to the AP, enabled, saved and connected below.
        			if (mProfileDlg.mbAddNetwork) 
        			{
	        			mProfileDlg.mProfile.mConf.networkId = mWifiProc.addNetwork(mProfileDlg.mProfile);
	        			int secu = mProfileDlg.mAp.getSecurityId();
	        			// For a newly added WPA or WEP network, the AP and its password are kept.
	        			// When CONFIRMED arrives for that AP, they are offered for sharing,
	        			// provided the share preference is on.
	        			if ((secu == ApState.SECURITY_ID_WEP)
	        					|| (secu == ApState.SECURITY_ID_WPA1)
	        					|| (secu == ApState.SECURITY_ID_WPA2)
	        					|| (secu == ApState.SECURITY_ID_WPA1n2)) {
	        				mTargetApPassword = new String(mProfileDlg.mPassword);
	        				mTargetAp = mProfileDlg.mAp;
	        			}
        			}
        			else 
        			{
        				mProfileDlg.mProfile.mConf.networkId = mWifiProc.updateNetwork(mProfileDlg.mProfile);
        				// An updated profile is not offered for sharing, so any earlier candidate
        				// is dropped.
        				mTargetApPassword = null;
        				mTargetAp = null;
        			}
        			mProfileDlg.mAp.setConfiguration(mProfileDlg.mProfile);
    				mWifiProc.enableNetwork(mProfileDlg.mProfile.mConf.networkId, false);
    				mWifiProc.saveConfiguration();
    				mApMan.connect(mProfileDlg.mAp,false);
        			break;
        		case ProfilePasswordDialog.STATE_FILTER:
        			// Each saved configuration whose SSID equals the AP's SSID in quotes is
        			// removed before the SSID is added to the filter list and the change saved.
        			List<WifiConfigurationEx> conflist = mWifiProc.getConfiguredNetworks();
        			for (WifiConfigurationEx conf : conflist) 
        			{
        				if (conf.mConf.SSID.equals(ApState.convertToQuotedString(mProfileDlg.mAp.mScan.SSID))) {
        					mWifiProc.removeNetwork(conf.mConf.networkId);        					
        				}
        			}
        			mWifiProc.addFilterItem(new FilteringItem(mProfileDlg.mAp.mScan.SSID),true);
        			mWifiProc.saveConfiguration();
        			break;
        		default:
        			break;
        	}
        	
        	mProfileDlg = null;
        }
    }

    /**
     * Paints one frame on the calling thread unless the loop is running, in which case the loop's
     * own frames show the change. When no canvas is available, the flag asks a loop that ends
     * later to repaint.
     */
    protected void doDrawProperly() 
    {
    	if (mbCreatedSurface == false)
    		return;
    	
        if (mbDrawing == false) 
        {
            Canvas c = null;
            try 
            {
            	c = mHolder.lockCanvas(null);
            	synchronized (mHolder) 
            	{
	                if (c == null) 
	                {
	                	mbDoDrawAfterThread = true;
	                	return;
	                }
	                else
	                  	mbDoDrawAfterThread = false;
	                
	                // Call the global onDraw function
	                onDraw(c);
	
            	}
            } 
            finally 
            {
                if (c != null) 
                	mHolder.unlockCanvasAndPost(c);
            }
        }
        else
        {
        	mbDoDrawAfterThread = true;
        }
    }
    
    /**
     * Layer order matters: the target AP is drawn again over the others, the select-mode overlay
     * dims everything painted before it, and the glass strips cover everything.
     */
    @Override
    protected final void onDraw(Canvas c) 
    {
        if (c != null) 
        {
            drawBackground(c);
            drawAps(c);
            drawConnectionPath(c);
            drawTargetAp(c);
            drawSmartConnectButton(c);
            drawTouchPointer(c);
            drawSelectApMode(c);
            drawGlass(c);
        }
    }

   
    /**
     * Strips are stacked from the top offset, each placed directly below the previous one by its
     * own bitmap height.
     */
    protected void drawBackground(Canvas c) 
    {
    	int y = Gutil.px(11);
    	
        for (int i = 0; i < 4; i++) 
        {
        	c.drawBitmap(mBackground[i], Gutil.px(17), y, null);
        	y += mBackground[i].getHeight();
        }
    }

    /**
     * Glass strips stack the same way, with requested heights 108 + 120 + 120 + 108 = 456, from a
     * slightly higher and wider start than the background.
     */
    protected void drawGlass(Canvas c) 
    {
    	int y = Gutil.px(7);
    	
        for (int i = 0; i < 4; i++) 
        {
        	c.drawBitmap(mGlass[i], Gutil.px(10), y, null);
        	y += mGlass[i].getHeight();
        }
    }
    
    protected void drawSmartConnectButton(Canvas c) 
    {
        mSmartConnectBtn.doDraw(c);
    }

    // called in onDraw, so doesn't call lock canvas
    protected void drawAps(Canvas c) 
    {
    	int showmode = mPref.getApShowMode();
    	try 
		{
        	mApListSema.acquire();
        	if (mApList != null) 
            {
        		
	    		for (ApStateDrawer ap : mApList) 
	            {
	    			ap.movePostions();
	    			ap.drawApShadow(c);
	            }
        		for (ApStateDrawer ap : mApList) 
	            {
		            ap.drawApImage(c);
	            }

	        	// Labels are hidden in select mode. Show mode 1 labels every AP, mode 0 the APs
	        	// with a saved configuration, and a clicked AP is labelled in any mode.
	        	if (mbApSelectMode == false)
                    for (ApStateDrawer ap : mApList) 
                	{
                		boolean dssid = false;
                		
                		if (showmode == 1)
                			dssid = true;
                		else if (ap.mConfig != null && showmode == 0)
                			dssid = true;
                		else if (ap.mbClicked == true)
                			dssid = true;
                		
                		if (dssid == true)
                			ap.drawSsid(c);
                	}
            }
        	mApListSema.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	try 
		{
        	mOutApListSema.acquire();
        	// Out-of-range APs are moved and drawn without shadow or label.
        	if (mOutRangedApList != null) 
        		for (ApStateDrawer ap : mOutRangedApList) 
                {
    				ap.movePostions();
    	            ap.drawApImage(c);
                }
        	mOutApListSema.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The cast requires every AP the manager returns to be an ApStateDrawer, as
     * processNewScanList() also assumes.
     */
    protected void drawTargetAp(Canvas c)
    {
    	ApStateDrawer ap = (ApStateDrawer)mApMan.getTargetAp();
    	if (ap != null) 
    	{
	        ap.drawApShadow(c);
	        ap.drawApImage(c);
	        ap.drawSsid(c);
		}
    }
    
    /**
     * The path runs from the radar centre at (240, 240) in px units to the target's current,
     * possibly still moving, position; style 0 is used when connected and 1 otherwise.
     */
    protected void drawConnectionPath(Canvas c) 
    {
        ApStateDrawer ap = (ApStateDrawer)mApMan.getTargetAp();
        if (ap != null)
		{
            mImages.mConnectingPath.makePath(new PointF(Gutil.px(240), Gutil.px(240)),
                    ap.getCurrentPosition());
            if (mWifiProc.isConnected()) 
            {
                mImages.mConnectingPath.draw(c, 0);
            } 
            else 
            {
                mImages.mConnectingPath.draw(c, 1);
            }

		}
    }
    
    private int debugDrawCount = 0;
    
    /**
     * Counts APs per channel and prints each count in the middle of its channel's slot, 12.8571
     * being half of 25.7142. mChannel must lie in 1 to 14 here, since it indexes apnum directly.
     */
    protected void drawDebugInfo(Canvas c) 
    {
        int[] apnum = new int[14];
        if (mApList != null) 
        {
            for (ApStateDrawer ap : mApList) 
            {
                apnum[ap.mChannel - 1] ++;
            }
        }
        
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(Gutil.px(15));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setShadowLayer(Gutil.px(2), Gutil.px(2), Gutil.px(2),
                Color.BLACK);
        for (int i = 0; i < 14; i++) 
        {
            PointF point =
                    MyMath.getCoordinates(58.F, 25.7142f * (float)i + 12.8571f);
            c.drawText("" + apnum[i], 
                    Gutil.px(point.x + 240f),
                    Gutil.px(point.y + 240f + 6f - 2f), paint);
        }
        
        c.drawText((debugDrawCount++) + " / " + mbfDrawgModes.toString(), Gutil.px(100), Gutil.px(100), paint);
    }
    
    protected void drawTouchPointer(Canvas c) 
    {
        if (mbTouchMove) 
        {
            c.drawBitmap(mPointer, mTouchPoint.x - mPointer.getWidth() / 2,
                    mTouchPoint.y - mPointer.getHeight() / 2, null);
        }
    }
    
    /**
     * Dims the whole view, then draws each selected AP with its shadow and label at positions
     * derived from mTouchPoint.
     */
    protected void drawSelectApMode(Canvas c) 
    {
        if (mbApSelectMode) 
        {
        	// Background for select Ap mode
            c.drawRect(new Rect(0, 0, getWidth(), getHeight()), mImages.mSelectModeBackgroundPaint);
            
            try 
            {
	        	mApListSema.acquire();
	        	for (ApStateDrawer ap : mApList) 
	        	{
		        	if (ap.mbSelected == true) 
		        	{
			            ap.drawSelectedApShadow(c, mTouchPoint.x, mTouchPoint.y);
			            ap.drawSelectedApImage(c, mTouchPoint.x, mTouchPoint.y);
			            ap.drawSelectedApSsid(c, mTouchPoint.x, mTouchPoint.y);
					}
	        	}
	        	mApListSema.release();
			}
            catch (InterruptedException e) 
            {
				e.printStackTrace();
			}
        }
    }
    
    public void redraw() 
    {
        doDrawProperly();
    }

    /**
     * Saved network ids changed, which can change which APs count as configured and get labels, so
     * the radar is repainted.
     */
    @Override
    public void onNetworkIdsChanged(List<WifiConfigurationEx> configList) 
    {
        doDrawProperly();
    }
    
    // The animation follows the Wi-Fi scan events.
    // startThread() may be called while a drawing thread is already running; it does not start a second one then.
    @Override
    public void onWifiScanStateChanged(int scanState) 
    {
    	// SCANNING drops the finished ring and starts the pulse. A timeout or cancel only clears
    	// the pulse bit, so the loop ends once no other bit is set, and the repaint 100 ms later
    	// paints a frame without the pulse.
    	switch (scanState) 
    	{
        case WifiProcess.SCANNING:
            mbfDrawgModes.clear(DRAWMODE_SCANED);
            startThread(DRAWMODE_SCANNING);
            break;
        case WifiProcess.SCAN_RESULT_AVAILABLE:
            processNewScanList(mWifiProc.getScanResults());
            break;
        case WifiProcess.SCAN_TIMEOUT:
        case WifiProcess.SCAN_CANCELED:
            mbfDrawgModes.clear(DRAWMODE_SCANNING);
            if (mMyHandler != null) // mMyHandler is null until the surface is created
			{
				mMyHandler.sendEmptyMessageDelayed(MESSAGE_DELAYED_DRAW, 100);
			}
            break;
        default:
            break;
    	}
    }
    
    @Override
    public void onFilteringListChanged() 
    {
		processNewScanList(mWifiProc.getScanResults());
	}

    // Rebuilds the AP lists from the ApStateManager and spreads the APs of each channel
    private void processNewScanList(List<ScanResult> scanList) 
    {
        List<ApState> apStateList = mApMan.getApStateList();
        
    	try 
    	{
        	mApListSema.acquire();
            // New list objects are built under the semaphore, so a reader holding it sees either
            // the old lists or the complete new ones.
            mApList = new ArrayList<ApStateDrawer>();            
            mApChList = new List[14];
            for (int i = 0; i < 14; i++) 
            {
                mApChList[i] = new ArrayList<ApStateDrawer>();
            }
            
            for (ApState ap : apStateList) 
            {
                mApList.add((ApStateDrawer) ap);
                
                // APs with other channel numbers stay in mApList with their previous position but
                // are not spread.
                if (ap.mChannel <= 14 && ap.mChannel >= 1) 
                {
                    mApChList[ap.mChannel - 1].add((ApStateDrawer) ap);
                }
            }
            mApListSema.release();
		} 
    	catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
        
        int c = 0;
        int lastlevel = 0;
        int index = 0;
        float de;
        
        
    	// Rearrange the channels, so they don't overlap
        
        for (int ch = 0; ch < 14; ch++) 
        {
        	c = 0;
            lastlevel = 0;
            index = 0;
            for (int q = 0; q < mApChList[ch].size(); q++) 
            {
            	ApStateDrawer ap = mApChList[ch].get(q);
            	
                if (lastlevel == 0) 
                {
                    lastlevel = (int) ap.mLength;
                    index = q;
                    ap.setPosition(25.714285f / 2);
                } 
                else 
                {
                    if (Math.abs(Math.abs(lastlevel) - Math.abs(ap.mLength)) < 10) 
                    	c++;
                    else 
                    {
                    	// Example with a group of three: c is 2 and becomes 3, de = 25.714285 / 4;
                    	// starting at index the three APs get 3de, 2de and de, about 19.29, 12.86
                    	// and 6.43.
                    	if (c > 0) 
                        {
                            c = c + 1;
                            de = 25.714285f / (c + 1);
                            while (c-- != 0) 
                            {
                                ApStateDrawer tmpap = mApChList[ch].get(index++);
                                tmpap.setPosition((c + 1) * de);
                            }
                            c = 0;
                        }
                    	
                        ap.setPosition(25.714285f / 2);
                        lastlevel = (int) ap.mLength;
                        index = q;
                    }
                }
            }
            
            // A group still open at the end of the channel is spread the same way.
            if (c > 0) 
            {
                c = c + 1;
                de = 25.714285f / (c + 1);
                while (c-- != 0) 
                {
                    ApStateDrawer tmpap = mApChList[ch].get(index++);
                    tmpap.setPosition((c + 1) * de);
                }
            }
        }
        
    	// Out-of-range APs all get the middle position of their channel
        List<ApState> outaplist = mApMan.getOutRangedApStateList();
		mOutRangedApList  = new ArrayList<ApStateDrawer>();
		
		try 
		{
			mOutApListSema.acquire();
			
			if (outaplist != null) 
			{
				for (ApState tmpap : outaplist) 
				{
					ApStateDrawer ap = (ApStateDrawer) tmpap;
					mOutRangedApList.add(ap);
					ap.setPosition(25.714285f / 2);
				}
			}
			mOutApListSema.release();
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
        // When the surface exists, the first call starts the loop if needed and the second only
        // adds its bit, since mbDrawing is already set by then.
        mbfDrawgModes.clear(DRAWMODE_SCANNING);
        startThread(DRAWMODE_MOVING_AP);
        startThread(DRAWMODE_SCANED);
    }

    
    /**
     * Re-spreads only the target AP's channel with the same grouping as processNewScanList(), but
     * compares raw scan levels instead of mLength, then replays the move frames.
     */
    @Override
    public void onSignalChanged(int rssi) 
    {
    	ApStateDrawer destap = (ApStateDrawer)mApMan.getTargetAp();
		// mApChList only holds channels 1 to 14
		if (destap != null && mApChList != null && destap.mChannel >= 1 && destap.mChannel <= 14)
		{
        int c = 0;
        int lastlevel = 0;
        int index = 0;
        float de;
        
        // Rearrange the target AP's channel, so the APs don't overlap
        int ch = destap.mChannel - 1;
        for (int q = 0; q < mApChList[ch].size(); q++) 
        {
        	ApStateDrawer ap = mApChList[ch].get(q);
        	
            if (lastlevel == 0) 
            {
                lastlevel = ap.mScan.level;
                index = q;
                ap.setPosition(25.714285f / 2);
            } 
            else 
            {
                if (Math.abs(Math.abs(lastlevel) - Math.abs(ap.mScan.level)) < 10) 
                    c++;
                else 
                {
                	if (c > 0) 
                    {
                        c = c + 1;
                        de = 25.714285f / (c + 1);
                        while (c-- != 0) 
                        {
                            ApStateDrawer tmpap = mApChList[ch].get(index++);
                            tmpap.setPosition((c + 1) * de);
                        }
                        c = 0;
                    }
                	
                    ap.setPosition(25.714285f / 2);
                    lastlevel = ap.mScan.level;
                    index = q;
                }
            }
        }
        
        if (c > 0) 
        {
            c = c + 1;
            de = 25.714285f / (c + 1);
            while (c-- != 0) 
            {
                ApStateDrawer tmpap = mApChList[ch].get(index++);
                tmpap.setPosition((c + 1) * de);
            }
        }
		}
        
        // Runs even when there is no target AP or channel list, restarting the move frames.
        startThread(DRAWMODE_MOVING_AP);
    }

    /**
     * The first switch sets the button's label and enabled state; the second updates the radar's
     * lists and animation bits. Every state ends with a repaint.
     */
    @Override
    public void onWifiStateChanged(int wifiState) 
    {
        switch (wifiState) 
        {
        case WifiProcess.ENABLED:
            mSmartConnectBtn.setEnabled(true);
            if (mWifiProc.isConnected()) 
            {
                mSmartConnectBtn.setText(SmartConnectButton.TEXT_DISCONNECT);
            } 
            else 
            {
                mSmartConnectBtn.setText(SmartConnectButton.TEXT_SMART_CONNECT);
            }
            break;
        case WifiProcess.DISABLING:
            mSmartConnectBtn.setText(SmartConnectButton.TEXT_SMART_CONNECT);
            mSmartConnectBtn.setEnabled(false);
            break;
        case WifiProcess.DISABLED:
            mSmartConnectBtn.setText(SmartConnectButton.TEXT_SMART_CONNECT);
            mSmartConnectBtn.setEnabled(false);
            break;
        case WifiProcess.AUTHENTICATING:
        case WifiProcess.AUTHENTICATED:
        case WifiProcess.OBTAINNING_IP:
        case WifiProcess.CONNECTED:
        case WifiProcess.TRY_TO_CONNECT:
            mSmartConnectBtn.setEnabled(true);
            // While a smart connection runs, the Cancel label set by
            // onSmartConnectionStateChanged() is kept.
            if (mSmartConnector.getState() != SmartConnector.STATE_RUNNUNG) 
            {
                mSmartConnectBtn.setEnabled(true);
                mSmartConnectBtn.setText(SmartConnectButton.TEXT_DISCONNECT);
            }
            break;
        case WifiProcess.DISCONNECTED:
            mSmartConnectBtn.setEnabled(true);
            if (mSmartConnector.getState() != SmartConnector.STATE_RUNNUNG) 
            {
                mSmartConnectBtn.setEnabled(true);
                mSmartConnectBtn.setText(SmartConnectButton.TEXT_SMART_CONNECT);
            }
            break;
        }
        
        switch (wifiState) 
        {
        case WifiProcess.DISABLING:
            // The in-range list is emptied and every bit cleared, then the move frames play so the
            // out-of-range APs settle at their channel middles.
            mbfDrawgModes.clear(DRAWMODE_CONNECTING);
            
            try 
            {
	        	mApListSema.acquire();	            	
	            mApList = new ArrayList<ApStateDrawer>();
	            mApListSema.release();
			} 
            catch (InterruptedException e) 
            {
				e.printStackTrace();
			}
            
            List<ApState> outaplist = mApMan.getOutRangedApStateList();
			if (outaplist != null) 
			{
				try 
				{
					mOutApListSema.acquire();
					// The list is rebuilt, as processNewScanList() does, so a repeated state adds
					// no duplicates.
					mOutRangedApList.clear();

					for (ApState tmpap : outaplist) 
					{
						ApStateDrawer ap = (ApStateDrawer) tmpap;
						mOutRangedApList.add(ap);
						ap.setPosition(25.714285f / 2);
					}
					mOutApListSema.release();
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			
            mbfDrawgModes.clear();
            startThread(DRAWMODE_MOVING_AP);
            break;
        case WifiProcess.DISABLED:
            // DISABLED empties the in-range list without playing any animation.
            mbfDrawgModes.clear(DRAWMODE_CONNECTING);
            try 
            {
	        	mApListSema.acquire();	            	
	            mApList = new ArrayList<ApStateDrawer>();
	            mApListSema.release();
			} 
            catch (InterruptedException e) 
            {
				e.printStackTrace();
			}
            break;
        case WifiProcess.AUTHENTICATING:
        case WifiProcess.AUTHENTICATED:
        case WifiProcess.OBTAINNING_IP:
            // Each connecting step sets the connecting bit again, also while a loop already runs.
            startThread(DRAWMODE_CONNECTING);
            break;
        case WifiProcess.CONNECTED:
            mbfDrawgModes.clear(DRAWMODE_CONNECTING);
            doDrawProperly();
            break;
        case WifiProcess.DISCONNECTED:
            mbfDrawgModes.clear(DRAWMODE_CONNECTING);
            doDrawProperly();
            break;
        case WifiProcess.CONFIRMING:
        case WifiProcess.CONFIRM_TIMEOUT:
        case WifiProcess.CONFIRM_CONNECTION:
            mbfDrawgModes.clear(DRAWMODE_CONNECTING);
            break;
        case WifiProcess.CONFIRMED:
            mbfDrawgModes.clear(DRAWMODE_CONNECTING);
            // Sharing needs the AP kept by onDismiss() to be the very object the manager now
            // targets, a kept password and the share preference on. The response status is handed
            // to mAwdMessageHandler, which shows the toast; a null response is sent as -1.
            if (mTargetAp != null && mTargetApPassword != null
                    && mApMan.getTargetAp() == mTargetAp
                    && mPref.getShareAp() == true) 
            {
            	MyLog.a(this, com.pritario.smartwifi.service.MyLog.getMethodName(), 
            			"radar");
            	
                AwdRequestBean request = mWifiDonkey.getAwdRequestBean();
                request.makeProvideMethod(mTargetAp,mTargetApPassword,
                		false, System.currentTimeMillis());
                mWifiDonkey.sendViaAsyncTask(request, 
                		new WifiDonkeyManager.ReponseEvent() 
                		{
							@Override
							public void onReceiveResponse(AwdResponseBean response) 
							{
								mAwdMessageHandler.sendEmptyMessage(
										response == null? -1:response.mIdStatus);	// return error if response == null
							}
						});
            }
            
            break;
        case WifiProcess.CONFIRM_CAPTIVE_PORTAL:
            mbfDrawgModes.clear(DRAWMODE_CONNECTING);
            if (mTargetAp != null && mTargetApPassword != null
                    && mApMan.getTargetAp() == mTargetAp
                    && mPref.getShareAp() == true) 
            {
                // A captive portal sends no request; -1 is posted to the same handler, which also
                // clears mTargetAp.
                mAwdMessageHandler.sendEmptyMessage(-1);
            }
            break;
        }
        
        doDrawProperly();
    }

	/**
	 * Handles the share result by status code: SC_OK means shared and SC_ALEADY_EXIST means
	 * already shared.
	 * Every other code shows the failure toast. Any result clears mTargetAp, so a later connection
	 * does not share again.
	 */
	private Handler mAwdMessageHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	switch (msg.what) 
            {
	            case AwdResponseBean.SC_OK:
	            	Toast.makeText(mContext, 
	            			mContext.getString(R.string.shared_ap), 
	            			Toast.LENGTH_LONG).show();            	
	            	// Runs before mTargetAp is cleared below, so the shared AP is still passed.
	            	mWifiDonkey.shared(mTargetAp);
	            	break;
	            case AwdResponseBean.SC_ALEADY_EXIST:
	            	Toast.makeText(mContext,
	            			mContext.getString(R.string.aleady_shared_ap), 
	            			Toast.LENGTH_LONG).show();
	            	break;
	            default:
	            	Toast.makeText(mContext, 
	            			mContext.getString(R.string.fail_to_share_ap), 
	            			Toast.LENGTH_LONG).show();
	            	break;
	        }
        	mTargetAp = null;
        }
    };


    /**
     * A cleared target needs only one repaint; a new target plays the connecting animation until
     * the manager has no target again.
     */
    @Override
    public void onTargetApChanged(ApState targetAp) 
    {
        if (targetAp == null) 
        	doDrawProperly();
        else 
        	startThread(DRAWMODE_CONNECTING);
    }

    /**
     * Sets the button label for each smart-connection state; after a stop, the label follows
     * whether Wi-Fi is connected or connecting.
     */
    @Override
    public void onSmartConnectionStateChanged(int state) 
    {
        switch (state) 
        {
        case SmartConnector.STATE_RUNNUNG:
            mSmartConnectBtn.setEnabled(true);
            mSmartConnectBtn.setText(SmartConnectButton.TEXT_CANCEL);
            break;
        case SmartConnector.STATE_STOPPED:
            mSmartConnectBtn.setEnabled(true);
            if (mWifiProc.isConnected() || mWifiProc.isConnecting()) 
            {
                mSmartConnectBtn.setText(SmartConnectButton.TEXT_DISCONNECT);
            } 
            else 
            {
                mSmartConnectBtn.setText(SmartConnectButton.TEXT_SMART_CONNECT);
            }
            break;
        case SmartConnector.STATE_COMPLETED:
            mSmartConnectBtn.setEnabled(true);
            mSmartConnectBtn.setText(SmartConnectButton.TEXT_DISCONNECT);
            break;
        case SmartConnector.STATE_FAILED:
            mSmartConnectBtn.setEnabled(true);
            mSmartConnectBtn.setText(SmartConnectButton.TEXT_SMART_CONNECT);
            break;
        }
        
        doDrawProperly();
    }
    
    /**
     * Created in surfaceCreated(), so its messages run on the thread of that callback.
     */
    private class MyHandler extends Handler 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
            case MESSAGE_START_THREAD:
                startThread(DRAWMODE_NONE);
                break;
            case MESSAGE_DELAYED_DRAW:
	            doDrawProperly();
	            break;
            }
        }
    }

	/**
	 * Leaves select mode without choosing an AP; the selected flags stay set until the next tap
	 * replaces them.
	 */
	public void escapeSelectionMode() 
	{
		mbApSelectMode = false;
		doDrawProperly();
	}

	public boolean isSelectionMode() 
	{
		return mbApSelectMode;
	}
}
