package com.pritario.common.wifi;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends an HTTP GET to port 80 of mIp and sorts the answer into one of the HTTP_TEST_* codes,
 * passed out as an Integer.
 */
public class HttpTester extends AsyncTask<Object, Object, Object>{

	private String mIp;
	private String mUrl;
	private int mTimeoutMs;
	
	public static final int HTTP_TEST_OK = 1;
	public static final int HTTP_TEST_FAIL = 2;
	public static final int HTTP_TEST_CAPTIVE_POTAL = 3;
	public static final int HTTP_TEST_TIMOUT = 4;
	
	/**
	 * Test the HTTP connection
	 * @param url	decide following URL to test. 
	 * @param ip 			the ip address of connection target
	 * @param timeoutms 	wait result (period) by ms
	 */
	public void test(String Ip, String url, int timeoutms){
		mIp = Ip;
		mUrl = url;
		mTimeoutMs = timeoutms;
		execute(null, null, null);
	}
	
	/**
	 * Test the HTTP connection, and get the result
	 * (Keep alert... It can block parent process on "timeoutms")
	 * @param url	decide following URL to test. 
	 * @param ip 			the ip address of connection target
	 * @param timeoutms 	wait result (period) by ms
	 * @return Return above descriptions HTTP_TEST_XXX
	 */
	public int testNow(String Ip, String url, int timeoutms){
		mIp = Ip;
		mUrl = url;
		mTimeoutMs = timeoutms;
		execute(null, null, null);
		
		int result = HTTP_TEST_FAIL;
		try {
			// A get() timeout gives HTTP_TEST_TIMOUT. Interrupt or execution failure gives
			// HTTP_TEST_FAIL.
			result = (Integer) get(timeoutms, TimeUnit.MILLISECONDS);
			MyLog.i(this, MyLog.getMethodName(), mIp+" result: "+result);
		} catch (InterruptedException e) {
			MyLog.e(this, MyLog.getMethodName(), mIp+" InterruptedException");
			result = HTTP_TEST_FAIL;
			e.printStackTrace();
		} catch (ExecutionException e) {
			MyLog.e(this, MyLog.getMethodName(), mIp+" ExecutionException");
			result = HTTP_TEST_FAIL;
			e.printStackTrace();
		} catch (TimeoutException e) {
			MyLog.e(this, MyLog.getMethodName(), mIp+" TimeoutException");
			result = HTTP_TEST_TIMOUT;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Test the HTTP connection, and send the result to HttpTestResult #onHttpTestResult()
	 * @param url	decide following URL to test. 
	 * @param ip 			the ip address of connection target
	 * @param timeoutms 	wait result (period) by ms
	 */
	public void testOnThread(String Ip, String url, final int timeoutms, final HttpTestResult callback){
		mIp = Ip;
		mUrl = url;
		mTimeoutMs = timeoutms;
		Thread th = new Thread(){
			@Override
			public void run() {
				// Same blocking pattern as testNow, but on a separate thread. The callback is
				// called on that thread.
				execute(null, null, null);
				
				int result = HTTP_TEST_FAIL;;
				try {
					result = (Integer) get(timeoutms, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					result = HTTP_TEST_FAIL;
					e.printStackTrace();
				} catch (ExecutionException e) {
					result = HTTP_TEST_FAIL;
					e.printStackTrace();
				} catch (TimeoutException e) {
					result = HTTP_TEST_TIMOUT;
					e.printStackTrace();
				}
				callback.onHttpTestResult(result);
			}
		};
		th.start();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		BasicHttpRequest request = new BasicHttpRequest("GET", mUrl);
		// mIp is the connection host and mUrl is the request target sent to it. Both must be set
		// before execute().
		HttpHost host = new HttpHost(mIp, 80);
		AndroidHttpClient Client = AndroidHttpClient.newInstance("Android");
		HttpResponse response = null;
		
		HttpParams httpparams =  Client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpparams, mTimeoutMs);
		HttpConnectionParams.setSoTimeout(httpparams, mTimeoutMs);
		// The connect and read timeouts both use mTimeoutMs, so the inner request can take about
		// as long as the outer get() wait.
		HttpConnectionParams.setSocketBufferSize(httpparams, 1024);
		try {
			response = Client.execute(host, request);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		int result;
		// Any exception from execute leaves response null, which is reported as HTTP_TEST_FAIL
		// rather than as a captive portal.
		if(response == null){
			MyLog.a(this, MyLog.getMethodName(), "fail to report: ", true);
			result = HTTP_TEST_FAIL;
		} else {
			int scode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if(entity == null){
				MyLog.a(this, MyLog.getMethodName(), "entity is null");
				// A response with no body, or with no content stream, counts as a captive portal,
				// not as a failure.
				result = HTTP_TEST_CAPTIVE_POTAL;
			} else {
				String str = "";
				try {
					InputStream is =  entity.getContent();
					if(is == null){
						MyLog.a(this, MyLog.getMethodName(), "content is null");
						Client.close();
						return HTTP_TEST_CAPTIVE_POTAL;
					}
					// Only the first read() of up to 1024 bytes is checked. The buffer is decoded
					// whole, so unread bytes stay as zero chars after the content. A prefix match
					// is still enough.
					byte[] buf = new byte[1024];
					is.read(buf);
					str = new String(buf);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Success needs both status 200 and a body starting with the expected content. A
				// read error leaves str empty, which is classed as a captive portal.
				if(str==null || !str.startsWith(DataFactory.HTTP_TEST_SUCCESS_CONTENT) || scode != 200){
					MyLog.a(this, MyLog.getMethodName(), "it's captive potal: "+str, true);
					result = HTTP_TEST_CAPTIVE_POTAL;
				} else {
					MyLog.a(this, MyLog.getMethodName(), "complete to report: "+str, true);
					result = HTTP_TEST_OK;
				}
			}
		}
		
		// Closing the client also releases the connection that the body was read from.
		Client.close();
		return result;
	}
	
	public interface HttpTestResult{
		public void onHttpTestResult(int isSucess);
	}
}
