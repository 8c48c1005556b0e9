// Replacement for Android's android.net.http.AndroidHttpClient, which API 35 no longer has:
// an HttpClient over Apache httpclient 4.5, with the user agent, timeouts and (no) redirect
// handling that Android gave it.
package android.net.http;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	private AndroidHttpClient() {
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		// Android's pools connections across threads; this keeps DefaultHttpClient's
		// single-connection manager.
		AndroidHttpClient client = new AndroidHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, userAgent);
		return client;
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
