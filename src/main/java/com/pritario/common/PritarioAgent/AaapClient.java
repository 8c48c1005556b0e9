/*
 * Sends one request in a custom "AAAP/1.0" protocol to a server on port 9725 through Android's
 * HTTP client. The public overloads wrap an optional text or byte body in an entity and pass it to
 * the private Send, which builds the request, sets timeouts, executes it and closes the client.
 * Host names come from PritarioAgent.mGlobalVar. If the main host cannot be resolved, the extra
 * host is tried, and on success the stored main server is switched. The result is null when the
 * request fails with an I/O or protocol error.
 */
package com.pritario.common.PritarioAgent;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.pritario.smartwifi.comutil.MyLog;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AaapClient {

	public static final int AAAP_MAJOR = 1;
	public static final int AAAP_MINOR = 0;
	public static final String AAAP_NAME = "AAAP";
	/**
	 * Both the main and the extra host are contacted on this same port.
	 */
	public static final int SERVER_PORT = 9725;
	
	static public HttpResponse Send(String method, String content)
	{
		// With a null entity the request has no body, only the method, the target and the protocol
		// version.
		return Send(method, content, null);
	}

	static public HttpResponse Send(String method, String content, byte[] body, String charset) // for binary
	{
		// Used for encrypted packets; the charset string is set as the entity's Content-Encoding
		// value and does not change the bytes.
		HttpEntity entity = new ByteArrayEntity(body);
		((ByteArrayEntity)entity).setContentEncoding(charset);
		return Send(method, content, entity);
	}

	static public HttpResponse Send(String method, String content, String body, String charset) // for text
	{
		HttpResponse response = null;
		// If building the entity throws UnsupportedCharsetException, the error is reported and
		// null is returned without any network call.
		try {
			StringEntity entity = new StringEntity(body, charset);
			response = Send(method, content, entity);
		} catch (UnsupportedCharsetException e) {
			PritarioAgent.onErrorByException("UnsupportedCharsetException", "PritarioAgent", e);
			e.printStackTrace();
		}
		return response;
	}
	
	private static HttpResponse Send(String method, String content, HttpEntity entity)
	{
		Log.e("network", "AaapClient::" + MyLog.getMethodName());
		// The request line uses this version instead of HTTP, e.g. method "CHECK" with content
		// "abc" gives "CHECK abc AAAP/1.0"; content is the request target, not the body.
		ProtocolVersion protover = new ProtocolVersion(AAAP_NAME, AAAP_MAJOR, AAAP_MINOR);
		// A new client is created on each call and closed before returning, so no connection is
		// reused between calls.
		AndroidHttpClient Client = AndroidHttpClient.newInstance("Android");
		HttpResponse response = null;
		
		BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(method, content, protover);
		if (entity != null) {
			request.setEntity(entity);
		}
		HttpParams params = Client.getParams();
       // Set the timeout in milliseconds until a connection is established.
       int timeoutConnection = 10000;
       HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
       // Set the default socket timeout (SO_TIMEOUT)
       // in milliseconds which is the timeout for waiting for data.
       int timeoutSocket = 10000;
       HttpConnectionParams.setSoTimeout(params, timeoutSocket);
       HttpConnectionParams.setSocketBufferSize(params, 10240);

		// Copies the client's params, with the timeouts just set, onto the request.
		request.setParams(params);
		
		TempUtil.i("", TempUtil.getMethodName(), "reporting", true);

		// try first server
		try {
			HttpHost target = new HttpHost(PritarioAgent.mGlobalVar.getMainServer(), SERVER_PORT);
			response = Client.execute(target, request);
		} catch (UnknownHostException e) {
			TempUtil.e("", TempUtil.getMethodName(), "UnknownHostException", true);
			// try second server
			try {
				HttpHost target = new HttpHost(PritarioAgent.mGlobalVar.getExtraServer(), SERVER_PORT);
				response = Client.execute(target, request);
				// Runs only if the second execute returned without throwing.
				PritarioAgent.mGlobalVar.changeMainServer(); // main server changed
			} catch (ClientProtocolException e1) {
				TempUtil.e("", TempUtil.getMethodName(), "ClientProtocolException-2", true);
				e1.printStackTrace();
			} catch (UnknownHostException e1) {
				TempUtil.e("", TempUtil.getMethodName(), "UnknownHostException-2", true);
				e1.printStackTrace();
			} catch (IOException e1) {
				TempUtil.e("", TempUtil.getMethodName(), "IOException-2", true);
				e1.printStackTrace();
			}	
		} catch (ClientProtocolException e) {
			TempUtil.e("", TempUtil.getMethodName(), "ClientProtocolException", true);
			e.printStackTrace();
		} catch (IOException e) {		
			TempUtil.e("", TempUtil.getMethodName(), "IOException", true);
			e.printStackTrace();
		} 
		
		if (response == null) {
			TempUtil.e("", TempUtil.getMethodName(), "fail to report: ", true);
		} else {
			TempUtil.i("", TempUtil.getMethodName(), "complete to report: " + response.getStatusLine().getReasonPhrase(), true);
		}
		// Callers read only the status line and headers, which stay readable after the close.
		Client.close();
		// Null when no attempt succeeded; callers must check for it.
		return response;
	}
}
