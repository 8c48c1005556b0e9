/*
 * This activity is the app's main screen. onCreate builds the Wi-Fi process, AP state manager,
 * helper manager, smart connector and the radar, state and menu views, each built with the ones
 * made before it, and lists them in mChildList so that the resume, pause and destroy calls reach
 * them. Four frame layouts take all taps and touches, and the real buttons beneath them only show
 * the pressed, enabled and icon state that setButtonState and the WifiProcess callbacks set.
 * MyHandler runs the delayed work on the main thread: it restores the scan button after a timeout,
 * polls the update check, follows the ad height, and finishes the activity three minutes after the
 * screen turns off unless onResume cancels it first. A shake of the phone turns Wi-Fi on or starts
 * a scan, and usage counters in GlobalVar are read from PritarioAgent on resume and written back
 * on pause.
 */
package com.pritario.smartwifi.smartwifi_googleplay;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.pritario.common.PritarioAgent.PritarioAgent;
import com.pritario.common.UpdateManager.UpNotiDialog;
import com.pritario.common.UpdateManager.UpdateManager;
import com.pritario.common.wifi.SmartConnector;
import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.adlibr.AdManager;
import com.pritario.smartwifi.apstate.ApStateDrawer;
import com.pritario.smartwifi.apstate.ApStateManager;
import com.pritario.smartwifi.comutil.Gutil;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.comutil.MyUtil;
import com.pritario.smartwifi.dialogext.AlertDialogExt;
import com.pritario.smartwifi.license.LicenseManager;
import com.pritario.smartwifi.menuview.MenuViewManager;
import com.pritario.smartwifi.radarview.RadarSurfaceView;
import com.pritario.smartwifi.service.BackgroundReceiver;
import com.pritario.smartwifi.settings.AdvancedSettings;
import com.pritario.smartwifi.stateview.StateView;
import com.pritario.smartwifi.wifidonkeyclient.WifiDonkeyManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.rentanix.adlib.AdlibActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The callbacks are hooked up in different places: the WifiProcess callback is registered in
 * onResume and removed in onPause, the sensor listener is also registered per resume, the
 * ServiceAgent callback is handed to its constructor in onCreate, and the exception listener is
 * registered in onCreate.
 */
public class MainActivity extends AdlibActivity implements
		View.OnClickListener, WifiProcess.WifiEventCallback, SmartConnector.SmartConnectionEvent,
		SensorEventListener, View.OnTouchListener, ServiceAgent.ServiceAgentCallback,
		SurfaceHolder.Callback, PritarioAgent.UncaughtExceptionListener {

	/**********************************************************************************
	 * 
	 * Variable definition
	 * 
	 **********************************************************************************/

	private static final int APP_NOTIFICATION_ID = 4098;

	/**
	 * This is 180000 ms, or three minutes. It is the delay between a screen-off broadcast and
	 * MESSAGE_FINISH_ACTIVITY, which releases the wake lock and finishes the activity.
	 */
	private static final int TIME_FINISH_AFTER_SCREEN_OFF = 180000;

	/**
	 * These menu item ids are passed to menu.add and matched in onOptionsItemSelected. The menu
	 * shows its items in the order they are added (about, like, translation, share, settings), not
	 * in id order.
	 */
	private static final int ID_MENU_ABOUT = 1;

	private static final int ID_MENU_TRANSLATION = 3;

	private static final int ID_MENU_APPSHARE = 4;

	private static final int ID_MENU_OPTION = 5;

	private static final int ID_MENU_LIKE = 2;

	/**
	 * This request code is used for AdvancedSettings and checked in onActivityResult.
	 */
	private final static int REQUESTCODE_SETTING = 1;

	/**
	 * MyHandler restores the normal scan icon when it gets this message, which is sent one second
	 * after a scan times out.
	 */
	private final static int MESSAGE_AFTER_SCAN_TIMEOUT = 1;

	/**
	 * This message polls the UpdateManager every 500 ms until its check completes.
	 */
	private final static int MESSAGE_CHECK_UPDATE = 3;

	/**
	 * While the activity is resumed and ads are on, this message runs once a second so the menu
	 * padding follows the ad height.
	 */
	private final static int MESSAGE_FIT_MENU_HEIGHT = 4;

	/**
	 * This message is queued by the screen-off receiver. onResume removes it, and if it is still
	 * pending when its time comes, the activity finishes.
	 */
	private final static int MESSAGE_FINISH_ACTIVITY = 99;

	// Variables
	private PreferenceAgent mPref;

	private RadarSurfaceView mRadarView;

	private StateView mStateView;

	private MenuViewManager mMenuView;

	private ApStateManager mApStateMgr;

	private SmartConnector mSmartConnect;

	private WifiProcess mWifiProc;

	private EstimatePopupAgent mEstimatePopupAgent;

	private ImageFactory mImages;

	private SoundFactory mSounds;

	private ServiceAgent mService;

	private WifiDonkeyManager mWifiDonkey;

	private LicenseManager mLicensing;

	private SensorManager mSensorManager = null;

	/**
	 * The order of this list matters. onResume walks it from the front and onPause and onDestroy
	 * walk it from the back, so mService is resumed first and paused and destroyed last.
	 */
	private ArrayList<LifecycleInterface> mChildList;

	/**
	 * Handler's no-argument constructor binds it to the Looper of the thread that creates the
	 * activity, so every message below runs on the UI thread.
	 */
	private Handler mHandler = new MyHandler();

	private UpdateManager mUpNotiMgr;

	// Main button
	private Button mOnBtn;

	private Button mScanBtn;

	private Button mMuteBtn;

	private Button mShowApBtn;

	/**
	 * These frame layouts lie over the real buttons and receive the clicks and touches. The real
	 * buttons are set non-clickable in onCreate and only show the pressed and enabled look.
	 */
	private FrameLayout mOnFakeBtn;

	private FrameLayout mScanFakeBtn;

	private FrameLayout mMuteFakeBtn;

	private FrameLayout mShowApFakeBtn;

	/**
	 * These icon views hold the state drawable for each button, such as on, off, oning, searching
	 * or sound_off.
	 */
	private ImageView mOnIcon;

	private ImageView mScanIcon;

	private ImageView mMuteIcon;

	private ImageView mShowApIcon;

	/**
	 * The remove-ads button is made visible and clickable only when initAd turns ads on.
	 */
	private Button mBtnRemoveAd;

	/**
	 * This partial wake lock is taken on screen off so the CPU keeps running until the finish
	 * message is handled. It is released in onResume, by the next screen-off event, or by the
	 * finish handler.
	 */
	private PowerManager.WakeLock mWakeLock;

	private BroadcastReceiver mScreenOffReceiver;

	private Vibrator mVibator;

	private AdManager mAdUtil;

	private LogWindow mLogSlider;

	/**
	 * This holds the onCreate start time. On the first surfaceChanged after a new install, the
	 * time since then is sent as "elapsed-newinst".
	 */
	private long mRunElapsedTime = 0;

	/**
	 * This holds the onCreate start time, which is the base for the "[ ms ]" timing log lines.
	 */
	private long mTmpTime = 0;

	/**
	 * This is the time of the last scan started by a shake, where 0 means none yet. A shake scan
	 * runs only if more than 500 ms have passed since the previous one.
	 */
	private long mLastSensorChanged = 0;

	/**
	 * This flag is set on ACTION_DOWN over a fake button, so the padding shift is undone exactly
	 * once by either ACTION_UP or a move outside the button.
	 */
	boolean mValidTouched = false;

	/**
	 * This is compared with the speed value in onSensorChanged, |Δy| / Δt(ms) * 10000. A jump of
	 * 10 in y over 110 ms gives about 909, which counts as a shake.
	 */
	private final static int SHAKE_THRESHOLD = 900;

	/**
	 * This is the time of the last accelerometer sample that was used. It starts at 0, so the
	 * first event is always sampled, and because lastY also starts at 0, that first speed comes
	 * out tiny.
	 */
	private long lastTime;

	private float lastX = 0;

	private float lastY = 0;

	private float lastZ = 0;

	/**
	 * On a new install this is set to false and stored, and onResume logs it while the new-install
	 * flag is still set.
	 */
	private static boolean mbPing;

	/**
	 * These statics are replaced on every onCreate.
	 */
	private static DataFactory _mDataFactory;

	private static Gutil _mGutil;

	/**
	 * The handler handles four message codes. The update and fit cases remove their own pending
	 * copies first, so at most one poll loop of each kind runs at a time.
	 */
	private class MyHandler extends Handler {
		// The ad height seen by the last fitting pass, kept between messages.
		private int oldheight = 0;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// This restores the enabled search icon one second after onWifiScanStateChanged showed
			// the timeout icon.
			case MESSAGE_AFTER_SCAN_TIMEOUT:
				setButtonState(mScanBtn, true, R.drawable.search);
				break;
			case MESSAGE_CHECK_UPDATE:
				// If the check has not finished, the handler polls again in 500 ms. If the check
				// finishes with no update, polling stops and no dialog is shown.
				removeMessages(MESSAGE_CHECK_UPDATE);
				if (mUpNotiMgr.isCheckComplete()) {
					if (mUpNotiMgr.isUpdateAvailable()) {
						UpNotiDialog dlg = new UpNotiDialog(MainActivity.this,
								mUpNotiMgr);
						dlg.show();
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								// For a forced update, dismissing the dialog in any way finishes
								// the activity.
								if (mUpNotiMgr.getUpNotiBean().mbUpdateForce)
									finish();
							}
						});
					}
				} else {
					sendEmptyMessageDelayed(MESSAGE_CHECK_UPDATE, 500);
				}
				break;
			case MESSAGE_FINISH_ACTIVITY:
				MyLog.e("AAA", "MESSAGE_FINISH_ACTIVITY");
				removeMessages(MESSAGE_FINISH_ACTIVITY);
				// Any exception from release is swallowed, for example when no lock was ever
				// created or it is no longer held, so that finish still runs.
				try {
					mWakeLock.release();
				} catch (Exception e) {
				}
				MyLog.e("AAA", "finish!");
				finish();
				break;
			case MESSAGE_FIT_MENU_HEIGHT:
				removeMessages(MESSAGE_FIT_MENU_HEIGHT);
				if (!isFinishing()) {
					int height = mAdUtil.getAdLayoutRealHeight();
					// Padding changes only when a nonzero height was already recorded and the new
					// one differs. For example, with an old height of 75 and a new one of 100, the
					// padding becomes 100. The first pass only records the height.
					if (oldheight > 0 && height > 0 && oldheight != height) {
						mMenuView.setBottomPadding(height);
					}
					oldheight = height;

					sendEmptyMessageDelayed(0, 1000);
				}
				// The loop reposts itself every second until onPause removes the message.
				sendEmptyMessageDelayed(MESSAGE_FIT_MENU_HEIGHT, 1000);
				break;
			}
		}
	}

	/**
	 * The surface becomes ready only after layout, so the root view height read here is real and
	 * is used to size the menu. If Wi-Fi is off and auto-on is set in the preferences, Wi-Fi is
	 * turned on first, along with a toast.
	 */
	public void surfaceCreated(SurfaceHolder holder) {

		MyLog.d(this, "", "surfaceCreated");

		if (!mWifiProc.isWifiEnabled() && mPref.getAutoWifiOn()) {

			Toast.makeText(this, getString(R.string.auto_wifi_on_message),
					Toast.LENGTH_LONG).show();
			mWifiProc.setWifiEnabled(true);
		}

		MyLog.e(this, MyLog.getMethodName(), "[ "
				+ (System.currentTimeMillis() - mTmpTime) + " ]");

		FrameLayout rootview = (FrameLayout) findViewById(R.id.root_view);
		mMenuView.changeMenuViewHeight(rootview.getHeight());

		MyLog.e(this, MyLog.getMethodName(), DataFactory.SCREEN_WIDTH + " / "
				+ DataFactory.SCREEN_HEIGHT + " / " + rootview.getHeight());
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		MyLog.d(this, "", "surfaceChanged");

		MyLog.e(this, MyLog.getMethodName(), "[ "
				+ (System.currentTimeMillis() - mTmpTime) + " ]");

		// The new-install flag is cleared only here. Because of that, the checks of getNewInstall
		// in onCreate (the notification and the consent dialog) and in onResume (the ping log) all
		// still see true on the first run.
		if (mPref.getNewInstall()) {
			final Handler showOptionMenuTimer = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (isFinishing() == false) {
						openOptionsMenu();
					}

					super.handleMessage(msg);
				}
			};

			// On a new install the options menu opens after 2.5 s, unless the activity is
			// finishing by then.
			showOptionMenuTimer.sendEmptyMessageDelayed(0, 2500);

			PritarioAgent.setVariable("elapsed-newinst", ""
					+ (System.currentTimeMillis() - mRunElapsedTime));

			// Clearing the flag here makes this block run only once. Any later surfaceChanged
			// skips it.
			mPref.setNewInstall(false);

		}

		checkRemoveOldPackage();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		MyLog.d(this, "", "surfaceDestroyed");
	}

	/**********************************************************************************
	 * 
	 * onCreate()
	 * 
	 **********************************************************************************/

	public void onCreate(Bundle savedInstanceState) {

		// Both timestamps are taken first, so the timing logs and "elapsed-newinst" include the
		// whole of onCreate.
		mTmpTime = System.currentTimeMillis();

		mRunElapsedTime = System.currentTimeMillis();

		MyLog.setCommonTag("Smart WiFi");
		MyLog.d(this, "", "onCreate", true);

		_mDataFactory = new DataFactory(MainActivity.this);

		MyLog.d(this, MyLog.getMethodName(), "DataFactory", true);

		mPref = new PreferenceAgent(this);
		// The run count goes up by one on each onCreate, including when the activity is created
		// again after finishing.
		mPref.setRunCount(mPref.getRunCount() + 1);

		MyLog.d(this, MyLog.getMethodName(), "PreferenceAgent", true);

		_mGutil = new Gutil(MainActivity.this);
		// The app language is applied before setContentView and before the string lookups that
		// follow.
		MyUtil.setLocale(this, mPref.getAppLanguageCode());

		// without title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (DataFactory.ALLOW_LOG) {
			MyLog.SetEnabled(true, true, MyLog.V);
		} else {
			MyLog.SetEnabled(false, false, MyLog.V);
		}

		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature, above, to be called before setContentView adds
		// the content.
		setContentView(R.layout.main);

		MyLog.d(this, MyLog.getMethodName(), "setContentView", true);

		mAdUtil = new AdManager(MainActivity.this);

		PritarioAgent.onCreateAgent(MainActivity.this, "smartwifi_googleplay",
				"Smart WiFi", DataFactory.APP_VERSION_STRING, "smartwifi",
				"googleplay", DataFactory.ALLOW_LOG);

		// The activity registers itself for uncaught exceptions, and its onUncaughtException does
		// nothing.
		PritarioAgent.registerUncaughtExceptionListener(this);

		MyLog.d(this, MyLog.getMethodName(), "PritarioAgent onCreate()", true);

		// This is the first-run setup. It stores the app version, shows a notification and cancels
		// it at once, and stores false for ping availability.
		if (mPref.getNewInstall()) {
			mPref.setAppVersion(DataFactory.APP_VERSION_STRING);

			NotificationManager Notifier = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			PendingIntent intentback = PendingIntent.getActivity(
					MainActivity.this, 0, new Intent(MainActivity.this,
							MainActivity.class), 0);
			Notification Noti = new Notification(R.drawable.small_icon,
					getString(R.string.please_wait_while_verifying),
					System.currentTimeMillis());

			Noti.setLatestEventInfo(MainActivity.this, "Smart WiFi", ".",
					intentback);
			Notifier.notify(APP_NOTIFICATION_ID, Noti);
			Notifier.cancel(APP_NOTIFICATION_ID);

			mbPing = false;
			mPref.setAvailPing(mbPing);
		}

		MyLog.d(this, MyLog.getMethodName(), "Notification", true);

		mSounds = new SoundFactory(this);

		MyLog.d(this, MyLog.getMethodName(), "SoundFactory", true);

		// Load images
		mImages = new ImageFactory(this);

		MyLog.d(this, MyLog.getMethodName(), "ImageFactory", true);

		// Initialize WiFi Process and it's agent
		mWifiProc = new WifiProcess(MainActivity.this, mPref, mLogSlider);

		MyLog.d(this, MyLog.getMethodName(), "WifiProcess", true);

		// Each component is built from the ones made before it (WifiProcess, then ApStateManager,
		// WifiDonkeyManager and SmartConnector, then the views). Changing this order would pass in
		// fields that are still null.
		mApStateMgr = new ApStateManager(this, mWifiProc, mPref,
				new ApStateDrawer(mImages));

		MyLog.d(this, MyLog.getMethodName(), "ApStateManager", true);

		mWifiDonkey = new WifiDonkeyManager(this, mPref, mWifiProc, mApStateMgr);

		MyLog.d(this, MyLog.getMethodName(), "WifiDonkeyManager", true);

		// Initialize Smart Connection manager
		mSmartConnect = new SmartConnector(this, mWifiProc, mApStateMgr, mPref,
				mWifiDonkey);

		MyLog.d(this, MyLog.getMethodName(), "SmartConnector", true);

		mRadarView = (RadarSurfaceView) findViewById(R.id.RadarView);
		mRadarView.initialize(this, mWifiProc, mApStateMgr, mImages, mPref,
				mSmartConnect, this, mWifiDonkey, mSounds);

		MyLog.d(this, MyLog.getMethodName(), "RadarSurfaceView", true);

		mStateView = (StateView) findViewById(R.id.StateView);
		mStateView.initialize(this, mWifiProc, mApStateMgr, mSounds);

		MyLog.d(this, MyLog.getMethodName(), "StateView", true);

		mUpNotiMgr = new UpdateManager(this, mPref);

		// On a new install the location consent dialog is shown and the update check is skipped.
		// Agree turns WifiDonkey on, while not agree and any other dismissal, such as the back
		// key, turn it off, and each choice is logged.
		if (mPref.getNewInstall()) {
			AlertDialogExt dialog = new AlertDialogExt(MainActivity.this);
			dialog.setButtons(getString(R.string.agree),
					getString(R.string.not_agree), null,
					new AlertDialogExt.OnDismissListenerExt() {
						public void onDismissExt(DialogInterface dialog,
								int button) {
							switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								mWifiDonkey.enableWifiDonkey(true);
								PritarioAgent.logEvent("newinst", "loc_notice",
										"agree");
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								mWifiDonkey.enableWifiDonkey(false);
								PritarioAgent.logEvent("newinst", "loc_notice",
										"notagree");
								break;
							default:
								PritarioAgent.logEvent("newinst", "loc_notice",
										"backkey");
								mWifiDonkey.enableWifiDonkey(false);
								break;
							}
						}
					});
			dialog.setTitle(getString(R.string.notification_collecting_location_title));
			dialog.setMessage(getString(R.string.notification_collecting_location_message));
			dialog.show();
		} else {
			// The update check runs on its own thread, and MESSAGE_CHECK_UPDATE starts polling for
			// its result one second later.
			mUpNotiMgr.checkUpdateViaThread(null);
			mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_UPDATE, 1000);
			MyLog.d(this, MyLog.getMethodName(), "UpdateManager", true);
		}

		mService = new ServiceAgent(this, this);
		// The service is bound here, and the ServiceAgent then goes into mChildList to receive the
		// lifecycle calls.
		mService.bindService();

		// Set Menu View
		mMenuView = (MenuViewManager) findViewById(R.id.menuview);
		mMenuView.initialize(this, mPref, mWifiProc, mImages, mSounds, mService);

		MyLog.d(this, MyLog.getMethodName(), "MenuViewManager", true);

		MyLog.d(this, MyLog.getMethodName(), "AdManager", true);

		mLicensing = new LicenseManager(MainActivity.this,
				"googleplay", mPref);

		// Set Buttons
		mOnBtn = (Button) findViewById(R.id.onoff_button);
		mScanBtn = (Button) findViewById(R.id.scan_button);
		mMuteBtn = (Button) findViewById(R.id.mute_button);
		mShowApBtn = (Button) findViewById(R.id.show_ap_button);

		// The real buttons never take input themselves. Their fake layouts below handle clicks and
		// touches.
		mOnBtn.setClickable(false);
		mScanBtn.setClickable(false);
		mMuteBtn.setClickable(false);
		mShowApBtn.setClickable(false);

		mOnFakeBtn = (FrameLayout) findViewById(R.id.onoff_fake_button);
		mScanFakeBtn = (FrameLayout) findViewById(R.id.scan_fake_button);
		mMuteFakeBtn = (FrameLayout) findViewById(R.id.mute_fake_button);
		mShowApFakeBtn = (FrameLayout) findViewById(R.id.show_ap_fake_button);

		mOnIcon = (ImageView) findViewById(R.id.onoff_icon);
		mScanIcon = (ImageView) findViewById(R.id.scan_icon);
		mMuteIcon = (ImageView) findViewById(R.id.mute_icon);
		mShowApIcon = (ImageView) findViewById(R.id.show_ap_icon);

		mOnFakeBtn.setOnClickListener(this);
		mScanFakeBtn.setOnClickListener(this);
		mMuteFakeBtn.setOnClickListener(this);
		mShowApFakeBtn.setOnClickListener(this);
		// Each fake button also gets the touch listener. onTouch always returns false, so the
		// click listener still receives the tap.
		mOnFakeBtn.setOnTouchListener(this);
		mScanFakeBtn.setOnTouchListener(this);
		mMuteFakeBtn.setOnTouchListener(this);
		mShowApFakeBtn.setOnTouchListener(this);

		mBtnRemoveAd = (Button) findViewById(R.id.removead);
		mBtnRemoveAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				UpdateManager.launchFullversionPageWithPopup(MainActivity.this);
			}
		});

		MyLog.d(this, MyLog.getMethodName(), "set Buttons", true);

		// Set Child
		mChildList = new ArrayList<LifecycleInterface>();
		// This add order is the order onResume uses and the reverse of the order onPause and
		// onDestroy use.
		mChildList.add(mService);
		mChildList.add(mImages);
		mChildList.add(mSounds);
		mChildList.add(mPref);
		mChildList.add(mApStateMgr);
		mChildList.add(mRadarView);
		mChildList.add(mStateView);
		mChildList.add(mMenuView);
		mChildList.add(mSmartConnect);
		mChildList.add(mWifiProc);
		mChildList.add(mWifiDonkey);
		mChildList.add(mLicensing);

		// Start Estimate Popup Agent
		mEstimatePopupAgent = new EstimatePopupAgent(MainActivity.this, mPref);

		MyLog.d(this, MyLog.getMethodName(), "EstimatePopupAgent", true);

		// The sensor manager is fetched only on a real device. On a virtual device it stays null,
		// so the shake listener is never registered.
		if (!MyUtil.isVirtualDevice(this)) {

			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

			MyLog.d(this, MyLog.getMethodName(), "SensorManager", true);
		}

		// This needs the buttons, icons, mPref, mSounds and mWifiProc assigned above. It sets the
		// starting icons and enabled states.
		refreshButtonState();

		MyLog.d(this, MyLog.getMethodName(), "refreshButtonState()", true);

		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(Intent.ACTION_SCREEN_OFF);

		// On each screen off, the receiver takes a new partial wake lock and queues the finish
		// message, which onResume cancels if the user comes back within three minutes.
		mScreenOffReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					MyLog.e(this, MyLog.getMethodName(), "SCREEN_OFF");

					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

					// A new wake lock object is created on every screen-off event, so a lock
					// still held from an earlier one is released first.
					if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
					mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"Smart WiFi");

					try {
						mWakeLock.acquire();
					} catch (Exception e) {
						MyLog.a(this, MyLog.getMethodName(),
								"wake lock fail");
					}

					// Several screen-off events can queue several finish messages. onResume's
					// removeMessages clears all of them, and the first one handled removes the
					// rest.
					mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_ACTIVITY,
							TIME_FINISH_AFTER_SCREEN_OFF);
				}
			}
		};

		// The receiver stays registered for the activity's whole lifetime and is unregistered in
		// onDestroy.
		registerReceiver(mScreenOffReceiver, intentfilter);

		MyLog.d(this, MyLog.getMethodName(), "IntentFilter", true);

		// initAd uses mMenuView and mBtnRemoveAd, so it must run after both are assigned.
		initAd();

		MyLog.d(this, MyLog.getMethodName(), "initAd", true);

		checkLicense();

		MyLog.e(this, MyLog.getMethodName(), "[ "
				+ (System.currentTimeMillis() - mTmpTime) + " ]");
	}

	public void checkLicense() {
		if (!"googleplay".equals("googleplay")
				&& !DataFactory.IS_DEBUGMODE) {
			mLicensing.checkLicense();
			MyLog.d(this, MyLog.getMethodName(), "checkLicense", true);
		}
	}

	/**
	 * Ads are used only when the screen is taller than 320, so a height of 480 gets ads and 320
	 * does not. With ads, the menu is padded by the ad layout height and the remove-ads button is
	 * shown. Without them, the ad background is collapsed to zero height.
	 */
	public void initAd() {
		// If not enough screen size, do not use AD
		if (DataFactory.SCREEN_HEIGHT > 320) {
			mAdUtil.initAds();
			int height = mAdUtil.getAdLayoutRealHeight();
			mMenuView.setBottomPadding(height);
			mBtnRemoveAd.setVisibility(View.VISIBLE);
			mBtnRemoveAd.setClickable(true);
			setAdsContainer(R.id.ads);
		}
		else{
			FrameLayout adbacklayout=(FrameLayout)findViewById(R.id.ad_back);
			ViewGroup.LayoutParams param=adbacklayout.getLayoutParams();
			param.height=0;
			adbacklayout.setLayoutParams(param);
		}
	}

	/**********************************************************************************
	 * 
	 * Activity Lifecycle
	 * 
	 **********************************************************************************/

	public void onUncaughtException(Throwable ex) {
	}

	/**
	 * onResume cancels any pending screen-off finish, starts the ad-height loop, turns off the
	 * background receiver, and resumes the children in list order. It then registers the shake and
	 * Wi-Fi callbacks, starts the agent session and loads the counters.
	 */
	protected void onResume() {

		MyLog.d(this, MyLog.getMethodName(), "onResume", true);

		// This cancels a pending finish queued by the screen-off receiver, and releases the wake
		// lock that the finish would have released.
		mHandler.removeMessages(MESSAGE_FINISH_ACTIVITY);
		if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();

		// This uses the same height test as initAd, so the fit loop runs only when ads were set
		// up.
		if (DataFactory.SCREEN_HEIGHT > 320) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_FIT_MENU_HEIGHT, 1000);
		}

		// The background receiver is off while the activity is in front, and onPause turns it back
		// on.
		BackgroundReceiver.enableBackgroundReceiver(this, false);

		MyLog.d(this, MyLog.getMethodName(), "enableBackgroundReceiver", true);

		// Clearing this makes sure that a press interrupted by a pause cannot make a later
		// ACTION_UP undo a padding shift that was never applied.
		mValidTouched = false;

		if (mChildList != null) {
			for (LifecycleInterface child : mChildList) {
				child.onResume();
				MyLog.d(this, MyLog.getMethodName(), ""
						+ child.getClass().getSimpleName(), true);
			}
		}

		if (!MyUtil.isVirtualDevice(this) && mSensorManager != null) {
			Sensor AccSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(this, AccSensor,
					SensorManager.SENSOR_DELAY_UI);
			MyLog.d(this, MyLog.getMethodName(), "mSensorManager", true);
		}

		mWifiProc.registerCallback(MainActivity.this);

		PritarioAgent.onStartSession();

		MyLog.d(this, MyLog.getMethodName(), "PritarioAgent.onStartSession",
				true);

		// These counters are loaded from PritarioAgent on resume. onPause writes back only the ones
		// above 0.
		GlobalVar.mFilteringCount = PritarioAgent.getIntVariable("filtering", 0);
		GlobalVar.mStaticIpSetCount = PritarioAgent.getIntVariable(
				"staticipset", 0);
		GlobalVar.mInternetButtonCount = PritarioAgent.getIntVariable(
				"internetbtn", 0);
		GlobalVar.mApSharingCount = PritarioAgent.getIntVariable("apshare", 0);
		GlobalVar.mSmartConnectButtonCount = PritarioAgent.getIntVariable("scbtn", 0);
		GlobalVar.mApDirectClickCount = PritarioAgent.getIntVariable("apdirclk", 0);
		GlobalVar.mApTargetClickCount = PritarioAgent.getIntVariable("aptarclk", 0);
		GlobalVar.mSecurityApNewConnectCount = PritarioAgent.getIntVariable("secuconnect", 0);
		GlobalVar.mSmartConnectTimeoutCount = PritarioAgent.getIntVariable("sctimeout", 0);
		GlobalVar.mSharedConnectButtonCount = PritarioAgent.getIntVariable("shareconnbtn", 0);

		// This is logged only while the new-install flag is still true, which is before the first
		// surfaceChanged clears it.
		if (mPref.getNewInstall()) {
			PritarioAgent.logEvent("newinst", "ping", "" + mbPing);
		}

		MyLog.e(this, MyLog.getMethodName(), "end of onResume [ "
				+ (System.currentTimeMillis() - mTmpTime) + " ]");

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// EasyTracker's activityStart here pairs with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Children are paused in reverse list order, after the sensor listener is removed and before
	 * the Wi-Fi callback is removed.
	 */
	protected void onPause() {

		MyLog.d(this, MyLog.getMethodName(), "onPause", true);

		if (!MyUtil.isVirtualDevice(this) && (mSensorManager != null)) {
			mSensorManager.unregisterListener(MainActivity.this);
		}

		if (mChildList != null) {
			for (int i = mChildList.size() - 1; i >= 0; i--) {
				mChildList.get(i).onPause();
				MyLog.d(this, MyLog.getMethodName(), ""
						+ mChildList.get(i).getClass().getSimpleName(), true);
			}
		}

		mWifiProc.unregisterCallback(MainActivity.this);

		MyLog.d(this, MyLog.getMethodName(),
				"mWifiProc.unregisterCallback", true);

		BackgroundReceiver.enableBackgroundReceiver(this, true);
		// Removing this message ends the once-a-second ad-height loop that onResume started.
		mHandler.removeMessages(MESSAGE_FIT_MENU_HEIGHT);

		// Only counters above 0 are written back, so a counter that is 0 never overwrites the
		// stored value. For example, a counter loaded as 5 and bumped to 7 is written as 7.
		if (GlobalVar.mFilteringCount > 0) {
			PritarioAgent.setVariable("filtering", GlobalVar.mFilteringCount);
		}

		if (GlobalVar.mStaticIpSetCount > 0) {
			PritarioAgent.setVariable("staticipset", GlobalVar.mStaticIpSetCount);
		}

		if (GlobalVar.mInternetButtonCount > 0) {
			PritarioAgent
					.setVariable("internetbtn", GlobalVar.mInternetButtonCount);
		}

		if (GlobalVar.mApSharingCount > 0) {
			PritarioAgent.setVariable("apshare", GlobalVar.mApSharingCount);
		}

		if (GlobalVar.mSmartConnectButtonCount > 0) {
			PritarioAgent.setVariable("scbtn", GlobalVar.mSmartConnectButtonCount);
		}
		
		if (GlobalVar.mApDirectClickCount > 0) {
			PritarioAgent.setVariable("apdirclk", GlobalVar.mApDirectClickCount);
		}
		
		if (GlobalVar.mApTargetClickCount > 0) {
			PritarioAgent.setVariable("aptarclk", GlobalVar.mApTargetClickCount);
		}
		
		if (GlobalVar.mSharedConnectButtonCount > 0) {
			PritarioAgent.setVariable("shareconnbtn", GlobalVar.mSharedConnectButtonCount);
		}
		
		if (GlobalVar.mSecurityApNewConnectCount > 0) {
			PritarioAgent.setVariable("secuconnect", GlobalVar.mSecurityApNewConnectCount);
		}
		
		if (GlobalVar.mSmartConnectTimeoutCount > 0) {
			PritarioAgent.setVariable("sctimeout", GlobalVar.mSmartConnectTimeoutCount);
		}
		
		MyLog.d(this, MyLog.getMethodName(), "setVariable", true);

		// This ends the agent session that onStartSession began in onResume.
		PritarioAgent.onEndSession();

		MyLog.d(this, MyLog.getMethodName(), "onEndSession", true);

		super.onPause();
	}

	protected void onDestroy() {
		MyLog.d(this, MyLog.getMethodName(), "onDestroy", true);

		if (mChildList != null) {
			// Children are destroyed in reverse order, so mService, the first one added, is torn
			// down last. The screen-off receiver is then unregistered, which matches its
			// registration in onCreate.
			for (int i = mChildList.size() - 1; i >= 0; i--) {
				mChildList.get(i).onDestroy();
			}
		}

		unregisterReceiver(mScreenOffReceiver);

		super.onDestroy();
	}

	public void onServiceConnected() {
	}

	public void onServiceDisConnected() {
	}

	/**********************************************************************************
	 * 
	 * Options
	 * 
	 **********************************************************************************/

	/** Option menu creation */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, ID_MENU_ABOUT, Menu.NONE, R.string.optionmenu_about)
				.setIcon(android.R.drawable.ic_menu_info_details);

		// facebook like button
		Bitmap bm = Gutil
				.createMinimizedScaledBitmap(getResources(),
						R.drawable.ic_facebook_like, Gutil.px(56),
						Gutil.px(56), Bitmap.Config.ARGB_4444);
		// The like icon is a resource bitmap scaled to Gutil.px(56) on each side in ARGB_4444.
		menu.add(Menu.NONE, ID_MENU_LIKE, Menu.NONE, R.string.give_start_like)
				.setIcon(new BitmapDrawable(bm));
		menu.add(Menu.NONE, ID_MENU_TRANSLATION, Menu.NONE,
				R.string.optionmenu_translation).setIcon(
				android.R.drawable.ic_menu_sort_alphabetically);
		menu.add(Menu.NONE, ID_MENU_APPSHARE, Menu.NONE,
				R.string.optionmenu_share_app).setIcon(
				android.R.drawable.ic_menu_share);
		menu.add(Menu.NONE, ID_MENU_OPTION, Menu.NONE,
				R.string.optionmenu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);

		// Returning true makes the menu show.
		return true;
	}

	/** Option Menu click listener */
	public boolean onOptionsItemSelected(MenuItem item) {
		// The method returns true for the five ids it knows and false for anything else.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case ID_MENU_ABOUT:
			AboutDialog AboutDlg = new AboutDialog(this);
			AboutDlg.show();
			return true;
		case ID_MENU_LIKE:
			String URL = "http://www.facebook.example/pages/like-page";
			Intent facebookintent = new Intent(Intent.ACTION_VIEW);
			facebookintent.setData(Uri.parse(URL));
			PritarioAgent.logEvent("optmenu", "like", "click");
			startActivity(facebookintent);
			return true;
		case ID_MENU_TRANSLATION:
			AlertDialogExt dialog = new AlertDialogExt(MainActivity.this);
			dialog.setTitle(R.string.translation_support);
			// Each supported language code becomes a line of the form " - <name>", where the name
			// comes from Locale.getDisplayLanguage in the default locale. For example, with an
			// English default, "ko" becomes "Korean".
			String[] fromLanguageCodes = getResources().getStringArray(
					R.array.support_languagecode);
			String fromLanguages = "";
			for (String len : fromLanguageCodes) {
				Locale loc = new Locale(len);
				fromLanguages += " - " + loc.getDisplayLanguage() + "\n";
			}
			dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			String msg = getString(R.string.translation_support_comment1);
			msg += "\n";
			msg += fromLanguages;
			msg += "\n";
			msg += getString(R.string.translation_support_comment2);
			msg += "\n";
			dialog.setMessage(msg);
			dialog.setButtons(getString(R.string.support),
					getString(R.string.report_wrong_word),
					getString(R.string.cancel), new AlertDialogExt.OnDismissListenerExt() {
						@Override
						public void onDismissExt(DialogInterface dialog,
								int button) {
							// Support opens an email chooser with a prefilled subject and body.
							// The target language is the display name of
							// DataFactory.LANGUAGE_CODE, or "?" when that code is null. Report
							// opens the wrong-word dialog, and cancel does nothing.
							if (button == DialogInterface.BUTTON_POSITIVE) {
								Toast.makeText(
										MainActivity.this,
										MainActivity.this
												.getString(R.string.thank_support),
										Toast.LENGTH_LONG).show();
								String destlang = "?";
								if (DataFactory.LANGUAGE_CODE != null) {
									Locale loc = new Locale(
											DataFactory.LANGUAGE_CODE);
									destlang = loc.getDisplayLanguage();
								}
								String msg = MainActivity.this
										.getString(R.string.what_source_language);
								msg += "\n";
								msg += "-> "
										+ MainActivity.this
												.getString(R.string.this_language);
								msg += "\n\n";
								msg += MainActivity.this
										.getString(R.string.whar_destination_language);
								msg += "\n";
								msg += "-> " + destlang;
								msg += "\n\n";
								msg += MainActivity.this
										.getString(R.string.is_above_correct);
								msg += "\n\n";
								msg += "*. "
										+ MainActivity.this
												.getString(R.string.thank_support);
								msg += "\n";
								Intent intent = new Intent(
										Intent.ACTION_SEND);
								intent.setType("plain/text");
								intent.putExtra(
										android.content.Intent.EXTRA_EMAIL,
										new String[] { "translation@mail.example" });
								intent.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										MainActivity.this
												.getString(R.string.translation_support));
								intent.putExtra(
										android.content.Intent.EXTRA_TEXT, msg);
								PritarioAgent.logEvent("estimate",
										"translation_support", "click");
								MainActivity.this
										.startActivity(Intent
												.createChooser(
														intent,
														MainActivity.this
																.getString(R.string.translation_support)));
								Toast.makeText(
										MainActivity.this,
										MainActivity.this
												.getString(R.string.thank_support),
										Toast.LENGTH_LONG).show();
							} else if (button == DialogInterface.BUTTON_NEGATIVE) {
								WrongWordReportDialog wrongdialog = new WrongWordReportDialog(
										MainActivity.this);
								wrongdialog.show();
							}
						}
					});
			dialog.show();
			return true;
		case ID_MENU_APPSHARE:
			Intent MessageIntent = new Intent(android.content.Intent.ACTION_SEND);
			MessageIntent.setType("text/plain");
			if ("googleplay".equals("tstore")) {
				MessageIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.app_share_message_tstore));
			} else {
				MessageIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.app_share_message));
			}
			PritarioAgent.logEvent("optmenu", "appshare", "click");
			startActivity(MessageIntent);
			return true;

		case ID_MENU_OPTION:
			// The settings activity gets its objects through this static initialize call before it
			// starts. Its result comes back in onActivityResult under REQUESTCODE_SETTING.
			AdvancedSettings.initialize(mPref, mWifiDonkey, mService);
			Intent intent = new Intent(this, AdvancedSettings.class);
			startActivityForResult(intent, REQUESTCODE_SETTING);
			return true;
		}

		return false;
	}

	/**
	 * RESULT_OK saves all preferences. RESULT_RESTART asks the background receiver to restart in
	 * 700 and then finishes this activity. Any other result is ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		MyLog.a(this, MyLog.getMethodName(), "result:" + resultCode, false);

		// Apply update configurations
		switch (requestCode) {
		case REQUESTCODE_SETTING: {
			if (resultCode == RESULT_OK) {
				mPref.saveAllPreferences();
			} else if (resultCode == AdvancedSettings.RESULT_RESTART) {
				BackgroundReceiver.requestToRestart(700);
				finish();
			}
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**********************************************************************************
	 * 
	 * Button click
	 * 
	 **********************************************************************************/

	public void refreshButtonState() {
		// This reuses the Wi-Fi state callback for the on button. The last two calls then enable
		// it again and set its on or off icon from isWifiEnabled, replacing what the callback set.
		onWifiStateChanged(mWifiProc.getWifiState());

		if (mPref.getMute()) {
			mMuteIcon.setBackgroundResource(R.drawable.sound_off);
		} else {
			mMuteIcon.setBackgroundResource(R.drawable.sound_on);
		}

		mSounds.mute(mPref.getMute());

		// Show modes 0, 1 and 2 map to the saved, all and none icons. Any other value leaves the
		// icon as it was.
		switch (mPref.getApShowMode()) {
		case 0:
			mShowApIcon.setBackgroundResource(R.drawable.show_saved_ap);
			break;
		case 1:
			mShowApIcon.setBackgroundResource(R.drawable.show_all_ap);
			break;
		case 2:
			mShowApIcon.setBackgroundResource(R.drawable.show_no_ap);
			break;
		}

		boolean enabled = mWifiProc.isWifiEnabled();
		setButtonState(mOnBtn, true, enabled ? R.drawable.on : R.drawable.off);
		// The scan button is enabled only when Wi-Fi is enabled.
		setButtonState(mScanBtn, enabled, R.drawable.search);
	}

	/**
	 * Clicks are routed by which fake layout was tapped. The real buttons never reach this method.
	 */
	public void onClick(View v) {
		if (v == mOnFakeBtn) {
			// In airplane mode, ask to turn it off before enabling WiFi
			if (mWifiProc.isAirplaneModeOn() && !mWifiProc.isWifiEnabled()) {
				AlertDialogExt dlg = new AlertDialogExt(MainActivity.this);
				dlg.setMessage(getString(R.string.q_airplane_remove));
				dlg.setButtons(getString(R.string.yes), getString(R.string.no),
						null, new AlertDialogExt.OnDismissListenerExt() {
							public void onDismissExt(
									DialogInterface dialog, int button) {
								switch (button) {
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.cancel();
									break;
								case DialogInterface.BUTTON_POSITIVE:
									dialog.dismiss();

									// Airplane mode is turned off before Wi-Fi is enabled. The
									// resulting state changes come back through
									// onWifiStateChanged.
									mWifiProc.setAirplaneModeOn(false);
									mWifiProc.setWifiEnabled(true);
									break;
								}
							}
						});
				dlg.show();
			} else {
				// The toggle only starts the change. The button's transition icon and enabled
				// state follow from onWifiStateChanged.
				mWifiProc.toggleWifi();
			}
		} else if (v == mMuteFakeBtn) {
			// The mute call flips the sound state, and the preference and icon are both taken from
			// the result, so the two stay in step.
			mSounds.mute();
			mPref.setMute(mSounds.isMute());
			if (mSounds.isMute()) {
				mMuteIcon.setBackgroundResource(R.drawable.sound_off);
			} else {
				mMuteIcon.setBackgroundResource(R.drawable.sound_on);
			}

			PritarioAgent.setVariable("mute", mSounds.isMute());
		} else if (v == mScanFakeBtn) {
			// Scan progress comes back through onWifiScanStateChanged, which sets the scan button.
			mWifiProc.attemptScan(false);
		} else if (v == mShowApFakeBtn) {
			// The show mode cycles 0, then 1, then 2, then back to 0. For example, 2 + 1 = 3 wraps
			// to 0, which shows the saved-AP icon again.
			int mode = mPref.getApShowMode() + 1;

			if (mode >= 3) {
				mode = 0;
			}

			switch (mode) {
			case 0:
				mShowApIcon.setBackgroundResource(R.drawable.show_saved_ap);
				break;
			case 1:
				mShowApIcon.setBackgroundResource(R.drawable.show_all_ap);
				break;
			case 2:
				mShowApIcon.setBackgroundResource(R.drawable.show_no_ap);
				break;
			default:
				break;
			}

			mPref.setApShowMode(mode);
			// The radar is redrawn so the new show mode takes effect at once.
			mRadarView.redraw();
		}
	}

	/**********************************************************************************
	 * 
	 * Callbacks for WifiProcess
	 * 
	 **********************************************************************************/

	public void onSmartConnectionStateChanged(int state) {

	}

	/** On WiFi enabled or disabled */
	public void onWifiStateChanged(int wifistate) {
		// While Wi-Fi is enabling or disabling, the on/off button is disabled with a transition
		// icon. Once it is enabled or disabled, the button is enabled again.
		switch (wifistate) {
		case WifiProcess.ENABLING:
			setButtonState(mOnBtn, false, R.drawable.oning);
			break;
		case WifiProcess.ENABLED:
			setButtonState(mOnBtn, true, R.drawable.on);
			break;
		case WifiProcess.DISABLING:
			setButtonState(mOnBtn, false, R.drawable.offing);
			break;
		case WifiProcess.DISABLED:
			setButtonState(mOnBtn, true, R.drawable.off);
			break;
		// CONFIRMED only flushes the agent's network queue and leaves the on button as it is.
		case WifiProcess.CONFIRMED:
			PritarioAgent.flushNetwork();
			break;
		}
	}

	public void onNetworkIdsChanged(List<WifiConfigurationEx> configList) {
	}

	/**
	 * On Wireless scan event triggered
	 */
	public void onWifiScanStateChanged(int scanState) {
		switch (scanState) {
		case WifiProcess.SCANNING:
			setButtonState(mScanBtn, false, R.drawable.searching);
			break;
		// There is no break here, so this case falls through to SCAN_ALLOWED. The button is
		// re-enabled with the normal search icon after the result sound plays.
		case WifiProcess.SCAN_RESULT_AVAILABLE:
			mSounds.playScanResult();

		case WifiProcess.SCAN_ALLOWED:
			setButtonState(mScanBtn, true, R.drawable.search);
			break;

		// A timeout shows the disabled timeout icon, and MESSAGE_AFTER_SCAN_TIMEOUT re-enables the
		// normal icon one second later.
		case WifiProcess.SCAN_TIMEOUT: {
			setButtonState(mScanBtn, false, R.drawable.searching_timeout);
			mHandler.sendEmptyMessageDelayed(MESSAGE_AFTER_SCAN_TIMEOUT, 1000);
			break;
		}
		// Both of these states disable the scan button but keep the normal search icon.
		case WifiProcess.SCAN_NOT_ALLOWED:
		case WifiProcess.SCAN_CANCELED:
			setButtonState(mScanBtn, false, R.drawable.search);
			break;
		}
	}

	@Override
	public void onSignalChanged(int rssi) {
	}

	public void onFilteringListChanged() {
	}

	/**********************************************************************************
	 * 
	 * Callbacks for SensorManager
	 * 
	 **********************************************************************************/

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			long currentTime = System.currentTimeMillis();
			long gabOfTime = (currentTime - lastTime);

			// Samples closer than 100 ms to the last used one are dropped. Only the y axis is
			// tested: Δy of 10 over 110 ms gives about 909 and counts as a shake, while Δy of 5
			// gives about 455 and does not.
			if (gabOfTime > 100) {
				lastTime = currentTime;

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				float speed = Math.abs(y - lastY) / gabOfTime * 10000;

				if (speed > SHAKE_THRESHOLD) {

					MyLog.i(this, MyLog.getMethodName(), "Shake!!");

					mVibator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					mVibator.vibrate(50);

					// If Wi-Fi is off, a shake turns it on. If it is already on, the shake starts
					// a scan, but not within 500 ms of the previous shake scan.
					if (!mWifiProc.isWifiEnabled()) {
						mWifiProc.setWifiEnabled(true);
						Toast.makeText(this, getString(R.string.shake_enabling_wifi), Toast.LENGTH_SHORT).show();
					} else {
						if (mLastSensorChanged == 0
								|| currentTime - mLastSensorChanged > 500) {
							mWifiProc.attemptScan(false);
							Toast.makeText(this, getString(R.string.shake_scanning_ap),
									Toast.LENGTH_SHORT).show();
							mLastSensorChanged = currentTime;
						}
					}
				}

				// The last values are updated only on sampled events, so the next Δy is measured
				// against the previous sample and not the previous raw event.
				lastX = event.values[0];
				lastY = event.values[1];
				lastZ = event.values[2];
			}
		}
	}

	/**********************************************************************************
	 * 
	 * Button state
	 * 
	 **********************************************************************************/

	public boolean onTouch(View v, MotionEvent event) {

		// A new zero rect is made on each call. Each fake button gets a 2-pixel padding shift
		// toward its own corners, which is added on press and taken off again on release.
		Rect padding = new Rect(0, 0, 0, 0);
		Rect btnRect = new Rect();

		// The global visible rect and getRawX and getRawY both use screen coordinates, so a move
		// can be tested against the button's on-screen area.
		v.getGlobalVisibleRect(btnRect);

		Button button;

		if (v == mOnFakeBtn) {
			button = mOnBtn;

			padding.bottom = 2;
			padding.left = 2;

		} else if (v == mShowApFakeBtn) {
			button = mShowApBtn;

			padding.top = 2;
			padding.right = 2;
		} else if (v == mMuteFakeBtn) {
			button = mMuteBtn;

			padding.top = 2;
			padding.left = 2;
		} else if (v == mScanFakeBtn) {
			button = mScanBtn;

			padding.bottom = 2;
			padding.right = 2;
		} else {
			// Touches on any other view are not handled, and the method returns false.
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mValidTouched = true;
			padding.left += v.getPaddingLeft();
			padding.right += v.getPaddingRight();
			padding.top += v.getPaddingTop();
			padding.bottom += v.getPaddingBottom();
			// For example, with the on button padded 10 on every side, a press makes the left and
			// bottom padding 12, and the release brings them back to 10.
			v.setPadding(padding.left, padding.top, padding.right,
					padding.bottom);
			button.setPressed(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// A move that stays inside the button does nothing. A move outside falls through to
			// ACTION_UP and ends the press early.
			if (btnRect.contains((int) event.getRawX(), (int) event.getRawY()))
				break;
		case MotionEvent.ACTION_UP:
			if (mValidTouched == false)
				break;
			// At this point padding holds only the offsets for this button, so subtracting them
			// from the view's current padding gives back the padding it had before the press.
			padding.left = v.getPaddingLeft() - padding.left;
			padding.right = v.getPaddingRight() - padding.right;
			padding.top = v.getPaddingTop() - padding.top;
			padding.bottom = v.getPaddingBottom() - padding.bottom;
			v.setPadding(padding.left, padding.top, padding.right,
					padding.bottom);
			button.setPressed(false);
			mValidTouched = false;
			break;
		default:
			return false;
		}
		// The method always returns false, so the view's click handling still runs and onClick
		// gets the tap.
		return false;
	}

	/**
	 * The real button and its fake layout are always enabled or disabled together. An imageid of
	 * -1 keeps the current icon, and a button that matches none of the four only has its own
	 * enabled state set.
	 */
	private void setButtonState(Button button, boolean enabled, int imageid) {
		button.setEnabled(enabled);

		if (button == mOnBtn) {
			mOnFakeBtn.setEnabled(enabled);
			if (imageid != -1) {
				mOnIcon.setBackgroundResource(imageid);
			}
		} else if (button == mShowApBtn) {
			mShowApFakeBtn.setEnabled(enabled);
			if (imageid != -1) {
				mShowApIcon.setBackgroundResource(imageid);
			}
		} else if (button == mMuteBtn) {
			mMuteFakeBtn.setEnabled(enabled);
			if (imageid != -1) {
				mMuteIcon.setBackgroundResource(imageid);
			}
		} else if (button == mScanBtn) {
			mScanFakeBtn.setEnabled(enabled);
			if (imageid != -1) {
				mScanIcon.setBackgroundResource(imageid);
			}
		}
	}

	/**********************************************************************************
	 * 
	 * Input events
	 * 
	 **********************************************************************************/

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		// Back first collapses an open menu, then leaves radar selection mode. Both paths return
		// false without calling super, so the activity's default back handling does not run for
		// that press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mMenuView.isMenuExpanded()) {
				mMenuView.collapseMenu();
				return handled;
			} else if (mRadarView.isSelectionMode()) {
				mRadarView.escapeSelectionMode();
				return handled;
			}
		}

		handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	public void checkRemoveOldPackage() {
		String oldpname = null;

		if ("googleplay".equals("tstore")) {
			if ("smartwifi_googleplay".equals("smartwifi_tstore")) {
				oldpname = "com.pritario.smartwifi.smartwifi_tstore";
			} else if ("smartwifi_googleplay"
					.equals("smartwifipro_tstore")) {
				oldpname = "com.pritario.smartwifi.smartwifipro_tstore";
			}

			if (oldpname != null && MyUtil.isPackageInstalled(this, oldpname)) {
				AlertDialogExt dialog = new AlertDialogExt(MainActivity.this);

				final Uri packageURI = Uri.parse("package:" + oldpname);

				// The estimate popup is turned off before the uninstall prompt is shown.
				mEstimatePopupAgent.disableEstimatePopup(true);

				dialog.setTitle(R.string.remove_oldversion_dialog_title);
				dialog.setMessage(getString(R.string.remove_oldversion_dialog_message));
				dialog.setButtons(
						getString(R.string.remove_oldversion_dialog_button1),
						null, null, new AlertDialogExt.OnDismissListenerExt() {
							public void onDismissExt(DialogInterface dialog,
									int button) {
								// Only the positive button opens the system uninstall screen for
								// the old package. Any other dismissal leaves that package
								// installed.
								if (button == DialogInterface.BUTTON_POSITIVE) {
									Intent uninstallIntent = new Intent(
											Intent.ACTION_DELETE, packageURI);
									MainActivity.this
											.startActivity(uninstallIntent);
								}
							}
						});

				dialog.show();
			}
		}
	}
}
