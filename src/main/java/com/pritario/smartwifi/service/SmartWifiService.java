/*
 * Long-running background service that wires up three things in onCreate: a phone-state listener,
 * a receiver that turns system screen on/off events into app-specific broadcasts, and a repeating
 * alarm that sends a REVIVE broadcast to BackgroundReceiver. REVIVE is also broadcast from
 * onDestroy and onUnbind. Clients bind with an intent whose action is the ICall class name and get
 * mBinder. Through mBinder, sendMessage routes the reload codes to the listener created in
 * onCreate. Most other overrides only add logging.
 */
package com.pritario.smartwifi.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;

public class SmartWifiService extends Service
{
    private BroadcastReceiver mReceiver;
    private IntentFilter mIntentFilter;
    private MyPhoneStateListener mPhoneListener = null;
    /**
     * 1000 * 60 * 10 = 600000 ms, the repeat interval given to the alarm.
     */
    public static final int ALARM_REPEAT_INVERVAL = 1000 * 60 * 10; // 10min.
    
    /**
     * Codes accepted by sendMessage on the binder; any other value is ignored.
     */
    public static final int MSG_RELOAD_AUTOONLIST = 100; // msg
    public static final int MSG_RELOAD_PREFERENCE = 101; // msg
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Log enable
        MyLog.setCommonTag("Smart Service");
        // The debug flag picks whether logging is on; verbose level is passed in both cases.
        if (DataFactory.IS_DEBUGMODE) {
            MyLog.SetEnabled(true, true, MyLog.V);
        }else{
            MyLog.SetEnabled(false, false, MyLog.V);
        }
        
        //1. Phone State Listener.
        mPhoneListener = new MyPhoneStateListener(this);
        // Started first; the binder's sendMessage later calls into this same instance.
        mPhoneListener.startListen();
        
        //2. Screen ON and OFF Event Register
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                MyLog.a(this, MyLog.getMethodName(), action);
                if (action.equals(Intent.ACTION_SCREEN_ON))
                {
                    // Re-sent under app-specific action names so other parts of the app can react;
                    // screen on/off broadcasts reach only receivers registered at runtime like
                    // this one.
                    context.sendBroadcast(new Intent("com.pritario.smartwifi.receive.SCREEN_ON"));
                }
                else if (action.equals(Intent.ACTION_SCREEN_OFF))
                {
                    context.sendBroadcast(new Intent("com.pritario.smartwifi.receive.SCREEN_OFF"));
                }
            }
        };
        
        // A registration failure is swallowed, and the service keeps running without screen
        // events.
        try
        {
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mReceiver, mIntentFilter);
        }
        catch (Exception e)
        {
        }
        
        //3. Set up repeating alarm
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent noti = new Intent(SmartWifiService.this, BackgroundReceiver.class);
        noti.setAction("com.pritario.smartwifi.receive.REVIVE");
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, noti, 0);
        // Cancels any alarm already set with an equal PendingIntent (same component, action and
        // request code 0), so running onCreate again does not stack alarms.
        am.cancel(sender); // remove
        
        noti = new Intent(SmartWifiService.this, BackgroundReceiver.class);
        noti.setAction("com.pritario.smartwifi.receive.REVIVE");
        sender = PendingIntent.getBroadcast(this, 0, noti, 0);
        
        // ELAPSED_REALTIME does not wake the device; the first trigger is due now, then every
        // 600000 ms, delivered when the device is next awake.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), ALARM_REPEAT_INVERVAL, sender);

        MyLog.d(this, MyLog.getMethodName(), "onCreate()");
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Guarded because the receiver may never have been registered if onCreate's registration
        // failed.
        try { unregisterReceiver(mReceiver); } catch (Exception e) { }
        
        // Implicit broadcast by action only, unlike the alarm's intent, which names
        // BackgroundReceiver explicitly.
        Intent i = new Intent("com.pritario.smartwifi.receive.REVIVE");
        sendBroadcast(i);
        
        MyLog.i(this, MyLog.getMethodName(), "[" + MyLog.getMethodName() + "]" + " called");
    }
    
    @Override
    public IBinder onBind(Intent t)
    {
        t.getClass().getName();
        
        // Binding succeeds only when the action equals the fully qualified ICall name; for any
        // other action null is returned and the client gets no interface.
        if (ICall.class.getName().equals(t.getAction()))
        {
            MyLog.i(this, MyLog.getMethodName(), ICall.class.getName() + " = " + t.getAction());
            return mBinder;
        }
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        MyLog.i(this, MyLog.getMethodName(), "[" + MyLog.getMethodName() + "]" + " called");
        // Logs, then delegates; the base class's return value sets the restart mode.
        return super.onStartCommand(intent, Service.START_STICKY | flags, startId);
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        MyLog.i(this, MyLog.getMethodName(), "[" + MyLog.getMethodName() + "]" + " called");
        // Every unbind also fires REVIVE; the base onUnbind returns false, so onRebind will not be
        // called.
        Intent i = new Intent("com.pritario.smartwifi.receive.REVIVE");
        sendBroadcast(i);
        return super.onUnbind(intent);
    }
    
    /**
     * This and the three overrides after it wrap Context methods only to log when the service
     * itself calls them.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags)
    {
        MyLog.i(this, MyLog.getMethodName(), "[" + MyLog.getMethodName() + "]" + " called");
        return super.bindService(service, conn, flags);
    }
    
    @Override
    public ComponentName startService(Intent service)
    {
        MyLog.i(this, MyLog.getMethodName(), "[" + MyLog.getMethodName() + "]" + " called");
        return super.startService(service);
    }
    
    @Override
    public boolean stopService(Intent name)
    {
        MyLog.i(this, MyLog.getMethodName(), "[" + MyLog.getMethodName() + "]" + " called");
        return super.stopService(name);
    }
    
    @Override
    public void unbindService(ServiceConnection conn)
    {
        MyLog.i(this, MyLog.getMethodName(), "[" + MyLog.getMethodName() + "]" + " called");
        super.unbindService(conn);
    }
    
    /**
     * Binder methods may run on a binder thread rather than the main thread, so anything they
     * touch is shared with the service's other callbacks.
     */
    private final ICall.Stub mBinder = new ICall.Stub()
    {
        @Override
        public String onService(int msg) throws RemoteException
        {
            String ret = null;
            MyLog.i(this, MyLog.getMethodName(), "[" + MyLog.getMethodName() + "]" + " called");
            switch (msg)
            {
                // Only msg 1 yields a string; every other value returns null.
                case 1:
                    ret = "Hi~";
                    break;
                default:
                    break;
            }
            return ret;
        }
        
        @Override
        public void registerCallback(ICallback cb) throws RemoteException
        {
            MyLog.i(this, MyLog.getMethodName(), "[" + MyLog.getMethodName() + "]" + " called");
            // The callback is only logged, not stored, so nothing is ever called back.
            if (cb != null)
                MyLog.i(this, MyLog.getMethodName(), "register callback");
        }
        
        @Override
        public void unregisterCallback(ICallback cb) throws RemoteException
        {
            MyLog.i(this, MyLog.getMethodName(), "[" + MyLog.getMethodName() + "]" + " called");
            if (cb != null)
                MyLog.i(this, MyLog.getMethodName(), "unregister callback");
        }
        
        @Override
        public int testAdd(int val1, int val2) throws RemoteException
        {
            return 0;
        }
        
        @Override
        public int sendMessage(int msg) throws RemoteException
        {
            // Unknown codes fall through; the result is 0 in every case.
            switch (msg)
            {
                case MSG_RELOAD_AUTOONLIST:
                    // mPhoneListener is set in onCreate, which the framework runs before any
                    // client can bind.
                    mPhoneListener.reloadAutoOnOffList();
                    break;
                case MSG_RELOAD_PREFERENCE:
                    mPhoneListener.reloadPreference();
                    break;
                default:
                    break;
            }
            return 0;
        }
    };
}
