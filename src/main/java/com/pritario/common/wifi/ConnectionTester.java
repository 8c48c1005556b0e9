package com.pritario.common.wifi;

import android.os.AsyncTask;

import com.pritario.smartwifi.comutil.MyLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a TCP connect to port 80 of mIp as an AsyncTask; the result passed out is a Boolean. An
 * AsyncTask runs only once, so each instance can be tested only once.
 */
public class ConnectionTester extends AsyncTask<Object, Object, Object>{

	private String mIp;
	private int mTimeoutMs;
	
	/**
	 * Test the network connection
	 * @param ip 			the ip address of connection target
	 * @param timeoutms 	wait result (period) by ms
	 */
	public void test(String Ip, int timeoutms){
		mIp = Ip;
		mTimeoutMs = timeoutms;
		execute(null, null, null);
	}
	
	/**
	 * Test the network connection, and get the result
	 * (Keep alert... It can block parent process on "timeoutms")
	 * @param ip 			the ip address of connection target
	 * @param timeoutms 	wait result (period) by ms
	 * @return true if can connect successfully
	 */
	public boolean testNow(String Ip, int timeoutms){
		mIp = Ip;
		mTimeoutMs = timeoutms;
		// get() waits up to timeoutms on the calling thread, so the caller blocks for up to that
		// long. A timeout, interrupt or failure all give false.
		execute(null, null, null);
		
		boolean result = false;
		try {
			result = (Boolean) get(timeoutms, TimeUnit.MILLISECONDS);
			MyLog.i(this, MyLog.getMethodName(), mIp+" result: "+result);
		} catch (InterruptedException e) {
			MyLog.e(this, MyLog.getMethodName(), mIp+" InterruptedException");
			result = false;
			e.printStackTrace();
		} catch (ExecutionException e) {
			MyLog.e(this, MyLog.getMethodName(), mIp+" ExecutionException");
			result = false;
			e.printStackTrace();
		} catch (TimeoutException e) {
			MyLog.e(this, MyLog.getMethodName(), mIp+" TimeoutException");
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Test the network connection on a new thread, and send the result to ConnectionTestResult #onConnectionTestResult()
	 * @param ip 			the ip address of connection target
	 * @param timeoutms 	wait result (period) by ms
	 * @param callback		receiver of the result
	 */
	public void testOnThread(String Ip, final int timeoutms, final ConnectionTestResult callback){
		mIp = Ip;
		mTimeoutMs = timeoutms;
		Thread th = new Thread(){
			@Override
			public void run() {
				// execute() is called from this worker thread, not the main thread. get() then
				// blocks only this worker, and the callback runs on it too.
				execute(null, null, null);
				
				boolean result = false;;
				try {
					result = (Boolean) get(timeoutms, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					result = false;
					e.printStackTrace();
				} catch (ExecutionException e) {
					result = false;
					e.printStackTrace();
				} catch (TimeoutException e) {
					result = false;
					e.printStackTrace();
				}
				callback.onConnectionTestResult(result);
			}
		};
		th.start();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		boolean result = false;;
		MyLog.d(this, MyLog.getMethodName(), "no message", false);
		try {
			Socket socket = new Socket();
	        // Name resolution is done here on the background thread. An unresolvable name ends in
	        // UnknownHostException and gives false.
	        InetAddress target_addr = InetAddress.getByName(mIp);
	        SocketAddress socketAddress = new InetSocketAddress(target_addr, 80);
	        // The same mTimeoutMs bounds both the connect wait and any read, so a dead host fails
	        // after about mTimeoutMs.
	        socket.setSoTimeout(mTimeoutMs);
        	// A connect that completes counts as success. No data is sent or read before the
        	// socket is closed.
        	socket.connect(socketAddress, mTimeoutMs);
        	socket.close();
			result = true;
		} catch (UnknownHostException e1) {
			MyLog.e("AAA", "UnknownHostException", e1);
			result = false;
			e1.printStackTrace();
		} catch (IOException e1) {
			MyLog.e("AAA", "IOException", e1);
			result = false;
			e1.printStackTrace();
		}
		return result;
	}
	
	public interface ConnectionTestResult{
		public void onConnectionTestResult(boolean isSucess);
	}
}
