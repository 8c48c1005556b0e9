/*
 * Static entry point of the agent. onCreateAgent must run first: it builds BaseInfo and loads or
 * creates GlobalVariables. onStartSession must run before the other calls: its first call, or the
 * first call after a finalize, creates the session, handler, report processor and country setter,
 * loads the saved session, device-info and list files, and may start a report. onEndSession posts
 * delayed saves and a delayed finalize; an onStartSession arriving before the finalize cancels it
 * and continues the same session. The logging calls forward to the current session and are ignored
 * when there is no session.
 */
package com.pritario.common.PritarioAgent;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class PritarioAgent	
{
	/** SINGLETON : Constants	 
	 * */
	private final static int MESSAGE_FINALIZE_SESSION = 0xA;
	private final static int MESSAGE_SAVE_SESSION_LIST = 0x14;
	private final static int MESSAGE_SAVE_DEVINFOS = 0x1E;
	

	/** SINGLETON : Declares
	 * */
	private static Context mContext; // Context Object
	
	private static AaapProcessor mAaapProc;
	static CountrySetter mCountrySetter;
	
	private static BaseInfo mBaseInfo;
	static DeviceInfo mDevInfo;

	/**
	 * mSessionList holds the stored sessions plus the current one; mSessionListToSend is a shallow
	 * copy taken before the current session is added, and it is what the report processor
	 * receives.
	 */
	private static ArrayList<SessionInfo> mSessionList;
	private static ArrayList<SessionInfo> mSessionListToSend;
	static MyList mMyList;
	static GlobalVariables mGlobalVar;


	private static Handler mHandler;
	/**
	 * True until onStartSession sets up a session; the finalize message sets it back to true so
	 * the next start creates a fresh session.
	 */
	private static boolean mbFirst = true;
	/**
	 * Once set, logEvent, setVariable and onError calls are dropped; ad counts and purchases are
	 * still handled. Nothing in this class clears it.
	 */
	private static boolean mbExceedSessionSize = false;
	static SessionInfo mSession = null;	
	
	public static byte[] getSName = { 8, 23, 25, 27, 35, 44, 3, 5, 10, 17, 30, 31, 3, 4, 23, 29 };
	static byte[] getFName = { 1, 9, 14, 16, 21, 29, 9, 12, 13, 15, 37, 38, 14, 25, 29, 32 };
	
	/**
	 * Null until registerUncaughtExceptionListener stores a listener.
	 */
	static UncaughtExceptionListener mUserUncaught = null;

	/** Wifi Connected Receiver
	 * */
	private static IntentFilter mWifiIntentFilter = new IntentFilter();
	private static WifiStateReceiver mWifiReceiver = new WifiStateReceiver();

	/** METHOD : onCreateAgent
	 * */
	public static void onCreateAgent(Context context, String appid, String appname, String appversion, String appgroupid, String appmarketeid, boolean bprintlog)
	{
		// The context stored here is also the lock object used by useNetwork.
		mContext = context;

		mBaseInfo = new BaseInfo(context, appid, appname, appversion, appgroupid, appmarketeid);

		TempUtil.setCommonTag("PritarioAgent");
		if (bprintlog)
		{
			TempUtil.SetEnabled(true, true, TempUtil.V);
		} else {
			TempUtil.SetEnabled(false, false, TempUtil.V);
		}
		
		/**
		 * Load Global Variables
		 *  - Info: Deserialized file
		 * */
		if(!FileUtil.checkFile(mContext, ".appsteragent_globalvar.dat"))
		{
			mGlobalVar = new GlobalVariables();	
		}
		else
			mGlobalVar = FileUtil.loadGlobalVarFile(mContext);
		TempUtil.v(null, TempUtil.getMethodName(), "GlobalVariables is created or loaded", true);
		
	}
	
	
	/** METHOD : onStartSession
	 * */
	public static void onStartSession() {
		if(mbFirst) {
			TempUtil.v(null, TempUtil.getMethodName(), "++++++++++++++++++++++++++++++++++++++++++++++++++++", true);

			
			/**
			 * Register Uncaught Exception Handler 
			 * */
			UncaughtExceptionProcessor ex = new UncaughtExceptionProcessor();
			// Replaces the default uncaught-exception handler for every thread in the process.
			Thread.setDefaultUncaughtExceptionHandler( ex );

			
			/**
			 *  Start Session
			 * */
			TempUtil.v(null, TempUtil.getMethodName(), "start new Session", false);
			
			//NEW - Start New Session
			mSession = new SessionInfo();
			
			/**
			 *  Create Handler for Deserialized Files - Session, Info, MyList
			 * */
			mHandler = new MyHandler();
			mHandler.removeMessages(MESSAGE_FINALIZE_SESSION);
			mHandler.removeMessages(MESSAGE_SAVE_SESSION_LIST);
			
			mAaapProc = new AaapProcessor(mContext);
			mCountrySetter = new CountrySetter(mContext);
			mCountrySetter.listenCountry();
			
			TempUtil.v(null, TempUtil.getMethodName(), "objects is created", true);
			
			/**
			 * Load Deserialized Files
			 *  - Session : Deserialized file
			 * */
			if(!FileUtil.checkFile(mContext, ".appsteragent_session.dat"))
			{
				mSessionList = new ArrayList<SessionInfo>();
			}
			else
				mSessionList = FileUtil.loadSessionListFile(mContext);
			TempUtil.v(null, TempUtil.getMethodName(), "SessionList is created or loaded", true);
			// The copy is taken before the current session is added, so the live session is never
			// part of this report. For example, 3 saved sessions give a 3-item copy and a 4-item
			// mSessionList, logged as "Session count:3 + 1".
			mSessionListToSend = (ArrayList<SessionInfo>)mSessionList.clone();

			mSessionList.add(mSession);
			TempUtil.w(null, TempUtil.getMethodName(), "Session count:"+mSessionListToSend.size()+" + 1", true);

			/**
			 * Load Deserialized Files
			 *  - Info: Deserialized file
			 * */
			if(!FileUtil.checkFile(mContext, ".appsteragent_info.dat"))
			{
				mDevInfo = new DeviceInfo(null);
			}
			else
				mDevInfo = FileUtil.loadInfoFile(mContext);
			TempUtil.v(null, TempUtil.getMethodName(), "DeviceInfo is created or loaded", true);
			
			/**
			 * Load Deserialized Files
			 * - MyList
			 * */
			if(!FileUtil.checkFile(mContext, ".appsteragent_mylist.dat"))
			{
				mMyList = new MyList(mContext);
			}
			else
			{
				mMyList = FileUtil.loadMyListFile(mContext);
			}
			TempUtil.v(null, TempUtil.getMethodName(), "MyList is created or loaded", true);

			mbFirst = false;

			/**
			 * check whether starting reporting processor
			 * */
			TempUtil.e(null, TempUtil.getMethodName(), "Report Conditions: "
												+mDevInfo.isNewInstall()+" / "
												+mGlobalVar.isSessionFileSizeExceeded(mContext)+" / "
												+mGlobalVar.isMaxTimeToReportSession()+" / "
												+mGlobalVar.isMaxTimeToReportUpdate()+" / "
												+mGlobalVar.isMaxTimeToReportMyList(), false);
			// Any single condition starts a report, but the upload only runs when a network is
			// available; the size check below runs with or without a network.
			if (mDevInfo.isNewInstall()
					|| mGlobalVar.isSessionFileSizeExceeded(mContext)
					|| mGlobalVar.isMaxTimeToReportSession()
					|| mGlobalVar.isMaxTimeToReportUpdate()
					|| mGlobalVar.isMaxTimeToReportMyList()
				)
			{
				if( NetworkUtil.isAvailNetwork(mContext) )
				{
					useNetwork(true);
				}
				
				if (mGlobalVar.isSessionFileSizeExceeded(mContext))
				{
					// The event is logged before the flag is set; once mbExceedSessionSize is
					// true, logEvent would drop it.
					PritarioAgent.logEvent("PritarioAgent", "session", "exceeded");

					mbExceedSessionSize = true;
				}
			}
			
			mWifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			// A receiver left from an earlier session is taken off first, so it is never registered twice.
			try { mContext.unregisterReceiver(mWifiReceiver); } catch (Exception e) { }
			try
			{
				// Registration failures are swallowed, so the session still starts without Wi-Fi
				// state updates.
				mContext.registerReceiver(mWifiReceiver, mWifiIntentFilter);
			} catch (Exception e) { }
			TempUtil.v(null, TempUtil.getMethodName(), "end of onStartSession", true);
		}
		else
		{
			// Resuming within the finalize delay cancels the pending finalize and session-list
			// save; a pending MESSAGE_SAVE_DEVINFOS is left queued.
			mHandler.removeMessages(MESSAGE_FINALIZE_SESSION);
			mHandler.removeMessages(MESSAGE_SAVE_SESSION_LIST);
			TempUtil.v(null, TempUtil.getMethodName(), "continue Session", true);
		}
	}

	// licensing 
	public static void setLicensing(boolean blicensed)
	{
		mGlobalVar.setLicenseId(blicensed);
	}

	
	/** METHOD : onEndSession
	 * */
	public static void onEndSession()
	{
		// Needs a prior onStartSession, since mSession and mHandler are used directly and a null
		// value throws NullPointerException. The session list and info files are saved after 2
		// seconds, and the session is finalized after GlobalVariables.mSesContinue milliseconds
		// unless a new start cancels it.
		TempUtil.v( "PritarioAgent", "end Session" );
		
		mSession.setEndTime();
		
		mHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_SESSION_LIST, 2 * 1000); // 1sec * 2;
		mHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_DEVINFOS, 2 * 1000); // 1sec * 2;
		mHandler.sendEmptyMessageDelayed(MESSAGE_FINALIZE_SESSION, GlobalVariables.mSesContinue);
	}
	
	
	/**
	 * Writes the session list right away on the calling thread instead of through the delayed
	 * handler messages; mbFirst is not reset.
	 */
	public static void onEndSessionForced()
	{

		TempUtil.v( "PritarioAgent", "end Session by UcaughtException" );
		
		mSession.setEndTime();
		
		FileUtil.saveSessionListFile(mContext, mSessionList);

		TempUtil.v( "PritarioAgent", "finalize Session!!" );
		TempUtil.v( "PritarioAgent", "----------------------------------------------------" );
	}

	
	public static interface UncaughtExceptionListener
	{
		public void onUncaughtException(Throwable uncaught);
	}
	
	public static void registerUncaughtExceptionListener(UncaughtExceptionListener exceptionlistener)
	{
		mUserUncaught = exceptionlistener;
	}
	
	public static void setMemberInfo(String memberid, int age, char sex)
	{		
	}

	public static void logEvent(String name, String paramname, String paramvalue)
	{
		// Dropped when no session has started or the saved session size was found exceeded at
		// start.
		if (!mbExceedSessionSize && mSession != null)
		{
			mSession.logEvent(name, paramname, paramvalue);
		}
	}

	public static void setVariable(String name, String value)
	{
		if (!mbExceedSessionSize && mSession != null)
		{
			// The last argument is a type code, and the value is always stored as text: string 5,
			// int 1, long 2, float 3, double 4, boolean 6. For example, setVariable("level", 3)
			// stores "3" with code 1.
			mSession.setVariable(name, value, 5 );
		}
	}

	public static void setVariable(String name, int value)
	{
		if (!mbExceedSessionSize && mSession != null)
		{
			mSession.setVariable(name, "" + value, 1 );
		}
	}

	public static void setVariable(String name, long value)
	{
		if (!mbExceedSessionSize && mSession != null)
		{
			mSession.setVariable(name, "" + value, 2 );
		}
	}

	public static void setVariable(String name, float value)
	{
		if (!mbExceedSessionSize && mSession != null)
		{
			mSession.setVariable(name, "" + value, 3 );
		}
	}

	public static void setVariable(String name, double value)
	{
		if (!mbExceedSessionSize && mSession != null)
		{
			mSession.setVariable(name, "" + value, 4 );
		}
	}

	public static void setVariable(String name, boolean value)
	{
		if (!mbExceedSessionSize && mSession != null)
		{
			mSession.setVariable(name, "" + value, 6 );
		}
	}

	/**
	 * Returns defaultvalue when no session has started.
	 */
	public static int getIntVariable(String name, int defaultvalue)
	{
		if (mSession != null)
		{
			return mSession.getIntVariable(name, defaultvalue);
		}
		return defaultvalue;
	}

	/**
	 * @param name event name  
	 * @param pos code location
	 * @param detailpos detail code location
	 * @param msg detail message
	 * @param endsession not used
	 */
	public static void onError(String name, String pos, String detailpos, String msg, boolean endsession)
	{
		if (!mbExceedSessionSize && mSession != null)
		{
			mSession.onError(name, pos, detailpos, msg);
		}
	}

	public static void onErrorByException(String name, String msg, Throwable ex)
	{
		if (!mbExceedSessionSize && mSession != null)
		{
			mSession.onErrorByException(name, msg, ex);
		}
	}

	public static void addAdProvider(String providername, int requestperiod)
	{
		// Ad counters check only for a session, so they are still recorded after the session size
		// is exceeded.
		if (mSession != null)
		{
			mSession.addAdProvider(providername, requestperiod); 
		}
	}

	public static void countRequestAd(String providername)
	{
		if (mSession != null)
		{
			mSession.countRequestAd(providername);
		}
	}

	public static void countFailToReceiveAd(String providername)
	{
		if (mSession != null)
		{
			mSession.countFailToReceiveAd(providername);
		}
	}

	public static void countSuccessToReceiveAd(String Providername)
	{
		if (mSession != null)
		{
			mSession.countSuccessToReceiveAd(Providername);
		}
	}

	public static void countAdClicked(String Providername)
	{
		if (mSession != null)
		{
			mSession.countAdClicked(Providername);
		}
	}

	public static void notifyInAppPurchase(String id, String storeid, float price, String currency, String billingcompanyid)
	{
		// The purchase goes straight to the report processor with the device info and is not
		// recorded in the session.
		if (mSession != null)
		{
			mAaapProc.processNotifyIap(mDevInfo, id, storeid, price, currency, billingcompanyid);
		}
	}
	
    /**
     * If there are remains result of reporting , it will be flushed.
     */
 	public static void flushNetwork()
 	{
 		// Requires onStartSession to have created the report processor first.
 		useNetwork(true);
 	}

	private static void useNetwork(boolean freenetwork)
	{
		// serializes concurrent calls to the report processor
		synchronized(mContext){
			// Calls are serialized on the context object, so only one processAaap call runs at a
			// time.
			TempUtil.v("", TempUtil.getMethodName(), "check report", true);
			mAaapProc.processAaap(mDevInfo, mSessionListToSend, mMyList, freenetwork);	
		}	
	}

	/** Handler Class
	 *  - Operations[ Session, Info, MyList ] are applied to Files
	 * */
	private static class MyHandler extends Handler {
		/**
		 * Runs on the looper of the thread that called onStartSession, since the Handler is
		 * created there with no looper argument.
		 */
		@Override
        public void handleMessage(Message msg)
        {
			switch(msg.what)
			{
				case MESSAGE_FINALIZE_SESSION:
					mHandler.removeMessages(MESSAGE_FINALIZE_SESSION);
		            TempUtil.v( "PritarioAgent", "finalize Session!!" );
		            TempUtil.v( "PritarioAgent", "----------------------------------------------------" );
		            
					// The next onStartSession will build a new session and reload the saved files.
					mbFirst = true;
					
					break;
					
				case MESSAGE_SAVE_SESSION_LIST: 
					// The saved list includes the live session, which was added at start.
					FileUtil.saveSessionListFile(mContext, mSessionList);
					TempUtil.v(null, TempUtil.getMethodName(), ".appsteragent_session.datis saved", false);

					break;
					
				case MESSAGE_SAVE_DEVINFOS:
					// Info and list files are written only when they do not exist yet; existing
					// files are not overwritten here.
					if(!FileUtil.checkFile(mContext, ".appsteragent_info.dat"))
					{
						FileUtil.saveInfoFile(mContext, mDevInfo);
						TempUtil.v(null, TempUtil.getMethodName(), ".appsteragent_info.datis saved", false);
					}
					if(!FileUtil.checkFile(mContext, ".appsteragent_mylist.dat"))
					{
						FileUtil.saveMyListFile(mContext, mMyList);
						TempUtil.v(null, TempUtil.getMethodName(), ".appsteragent_mylist.datis saved", false);
					}
					break;
			}
        }
    };
	
    
    /**
     * Leaves only the live session in the stored list; mSessionListToSend is not changed here.
     */
    static void onCompleteSessionListSended()
    {
    	mSessionList.clear();
    	mSessionList.add(mSession);
    }
}
