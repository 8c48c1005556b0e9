/*
 * Binds SmartWifiService with BIND_AUTO_CREATE and keeps the ICall proxy from onServiceConnected
 * in mCall until disconnection or onDestroy. sendMessage forwards only while mCall is set and
 * returns -1 otherwise, which looks the same as a -1 answer from the service. The callback hears
 * of both connect and disconnect. onDestroy unbinds only when bindService reported success.
 */
package com.pritario.smartwifi.smartwifi_googleplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.service.ICall;
import com.pritario.smartwifi.service.SmartWifiService;

/**
 * Binds SmartWifiService and passes messages to it through its ICall binder.
 */
public class ServiceAgent implements LifecycleInterface, ServiceConnection {

	public interface ServiceAgentCallback {
		public void onServiceConnected();

		public void onServiceDisConnected();
	}

	private Context mContext;

	private ServiceAgentCallback mCallback;

	private ICall mCall = null;

	private boolean mbBound = false;

	public ServiceAgent(Context context, ServiceAgentCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	public void bindService() {
		Intent intent = new Intent(mContext, SmartWifiService.class);
		intent.setAction(ICall.class.getName());
		// bindService returns false when the service can't be bound. mbBound then stays false, so
		// onDestroy skips unbindService, which throws for a connection that was never registered.
		mbBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	/** Returns the service's answer, or -1 when it is not connected. */
	public int sendMessage(int msg) {
		if (mCall == null) {
			return -1;
		}
		try {
			return mCall.sendMessage(msg);
		} catch (RemoteException e) {
			MyLog.e(this, MyLog.getMethodName(), "RemoteException");
			return -1;
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// asInterface returns the local object for an in-process binder and a proxy otherwise.
		mCall = ICall.Stub.asInterface(service);
		if (mCallback != null) {
			mCallback.onServiceConnected();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		mCall = null;
		if (mCallback != null) {
			mCallback.onServiceDisConnected();
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		if (mbBound) {
			mContext.unbindService(this);
			mbBound = false;
		}
		// Cleared here as well because unbindService does not trigger onServiceDisconnected.
		mCall = null;
	}
}
