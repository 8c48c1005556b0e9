/*
 * Sends notice requests over HTTP to one of two fixed servers and wraps each reply so its headers
 * can be read as notice fields. A caller builds a request with an inner NotiRequest, passes it to
 * Send, and hands the HttpResponse to getNotiResponse. The notice text travels in response
 * headers, not in the body. Which server is tried first comes from a static index loaded from the
 * preference agent. When the first host cannot be resolved, Send tries the other host and, on
 * success, swaps and stores the index so later calls start there.
 */
package com.pritario.smartwifi.menuview;

import android.util.Log;

import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NoticeClient
{
    /**
     * Every request line carries this protocol name with version 1.0 (major 1, minor 0) in place
     * of the usual HTTP/1.1.
     */
    public static final String ANOTIP_NAME = "ANOTIP";
    public static final int ANOTIP_MAJOR = 1;
    public static final int ANOTIP_MINOR = 0;
    
    private static final String SERVER_ADDRESS_A = "notice-a.example";
    private static final String SERVER_ADDRESS_B = "notice-b.example";
    public static final int SERVER_PORT = 9735;
    /**
     * Both timeouts are in milliseconds, 10 seconds each.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 10*1000;
    
    private static String mServer0 = SERVER_ADDRESS_A;
    private static String mServer1 = SERVER_ADDRESS_B;
    /**
     * Static, so every NoticeClient instance shares it, and each new instance reloads it from
     * preferences. 0 selects mServer0 as main; any other value selects mServer1.
     */
    private static int mMainServerId = 0;
    
    /**
     * Shared by all instances and by NotiRequest, which builds its requests with this version.
     */
    protected static ProtocolVersion protover = new ProtocolVersion(ANOTIP_NAME, ANOTIP_MAJOR, ANOTIP_MINOR);
    public static ProtocolVersion getProtocolVersion() 
    {
        return protover;
    }
    
    private PreferenceAgent mPref = null;
    /**
     * pref must be non-null, because it is dereferenced here and again in changeMainServer.
     */
    public NoticeClient(PreferenceAgent pref)
    {
        mPref = pref;
        mMainServerId = mPref.getMainAnotiServerId();
    }
    
    /**
     * getMainServer and getExtraServer always return opposite servers. With index 0, main is
     * mServer0 and extra is mServer1. With index 1, or any other nonzero value, the two are
     * swapped.
     */
    public String getMainServer()
    {
        return (mMainServerId == 0 ? mServer0 : mServer1);
    }
    
    public String getExtraServer()
    {
        return (mMainServerId == 0 ? mServer1 : mServer0);
    }
    
    /**
     * Any nonzero index maps back to 0; for example, 5 becomes 0. The new index is stored so the
     * next client starts from the same server.
     */
    public void changeMainServer()
    {
        mMainServerId = (mMainServerId == 0 ? 1 : 0);
        mPref.setMainAnotiServerId(mMainServerId);
    }
    
    /**
     * Passes a null entity, so the request goes out with no body.
     */
    public HttpResponse Send(String method, String url, ProtocolVersion protover)
    {
        return Send(method, url, null, protover);
    }
    
    /**
     * contentencoding becomes the entity's Content-Encoding header value; it is not a charset for
     * the bytes.
     */
    public HttpResponse Send(String method, String url, byte[] binarycontent, String contentencoding, ProtocolVersion protover)
    {
        HttpEntity content = new ByteArrayEntity(binarycontent);
        ((ByteArrayEntity)content).setContentEncoding(contentencoding);
        return Send(method, url, content, protover);
    }
    
    /**
     * content is encoded with the charset named by contentencoding. If that charset is
     * unsupported, nothing is sent and null is returned.
     */
    public HttpResponse Send(String method, String url, String content, String contentencoding, ProtocolVersion protover)
    {
        HttpEntity entity;
        HttpResponse result = null;
        try
        {
            entity = new StringEntity(content, contentencoding);
            result = Send(method, url, entity, protover);
        }
        catch (UnsupportedCharsetException e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Always builds an entity-enclosing request, so any method name can carry a body or not. url
     * is only the request target; the host is chosen later in Send(HttpRequest).
     */
    private HttpResponse Send(String method, String url, HttpEntity content, ProtocolVersion protover)
    {
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(method, url, protover);
        if (content != null)
        {
            request.setEntity(content);
        }
        return Send((HttpRequest)request);
    }
    
    /**
     * Each call creates a new DefaultHttpClient and shuts it down before returning. Caught
     * protocol and I/O failures are not rethrown; they leave the result null.
     */
    public HttpResponse Send(HttpRequest request)
    {
    	Log.e("network","NoticeClient:"+MyLog.getMethodName());
    	HttpResponse response = null;
        
        // create client
        HttpClient Client = new DefaultHttpClient();
        
        // parameters
        HttpParams httpParameters = Client.getParams();
        // Connection and read timeouts are both 10 s, and the socket buffer is 10 × 1024 = 10240
        // bytes.
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 1024 * 10);
    
        // Copies the client's parameters onto the request, so the request is sent with these
        // timeouts.
        request.setParams(httpParameters);
        
        try
        {
            // The host is read from the current index at call time, and the request target is only
            // a path, so this is the server that gets contacted.
            HttpHost target = new HttpHost(getMainServer(), SERVER_PORT);
            response = Client.execute(target, request);
        }
        catch (UnknownHostException e2)
        {
        	// Only a failed name lookup leads to the fallback. Timeouts and refused connections
        	// land in the IOException branch below and are not retried. Because
        	// UnknownHostException is an IOException, Java requires it to be caught before that
        	// branch.
        	e2.printStackTrace();
        	MyLog.e(this, MyLog.getMethodName(), "UnknownHostException + (" + getMainServer() + ":" + SERVER_PORT + ")", true);
        	
        	// fall back to the other server
        	try
			{
	            HttpHost target = new HttpHost(getExtraServer(), SERVER_PORT);
	            response = Client.execute(target, request);
	            // The swap happens only after the other server returns a response. execute returns
	            // a response for any status code, so even an error status makes that server the
	            // new main.
	            changeMainServer();
			}
			catch (org.apache.http.client.ClientProtocolException e)
			{
				MyLog.e(this, MyLog.getMethodName(), "ClientProtocolException-2", true);
				e.printStackTrace();
			}
			catch (UnknownHostException e)
			{
				MyLog.e(this, MyLog.getMethodName(), "UnknownHostException-2 + (" + getExtraServer() + ":" + SERVER_PORT + ")", true);
				e.printStackTrace();
			}
			catch (IOException e)
			{
				MyLog.e(this, MyLog.getMethodName(), "IOException-2", true);
				e.printStackTrace();
			}
        }
        catch (org.apache.http.client.ClientProtocolException e1)
        {
        	MyLog.e(this, MyLog.getMethodName(), "ClientProtocolException", true);
            e1.printStackTrace();
        }
        catch (IOException e1)
        {
        	MyLog.e(this, MyLog.getMethodName(), "IOException", true);
            e1.printStackTrace();
        }
        // response is still null if both servers failed, or if a protocol or I/O error ended the
        // first attempt.
        if (response==null)
        {
        	MyLog.e(this, MyLog.getMethodName(), "fail to report: ", true);
        }
        else {
        	MyLog.i(this, MyLog.getMethodName(), "complete to report: " + response.getStatusLine().getReasonPhrase(), true);
        }
        // Callers read only the status line and headers, which stay readable after the shutdown.
        Client.getConnectionManager().shutdown();
        return response;
    }
    
    /**
     * NotiRequest is an inner class so it can use the shared protover for its request line.
     */
    public class NotiRequest
    {
    	/**
    	 * This string is sent as the HTTP method of the request.
    	 */
    	private static final String METHODNAME_LASTNOTICE = "LASTNOTICE";
        public NotiRequest()
        {
        	
        }
        
        /**
         * lastnotiid is sent only in the LastNoticeId header. The request target is the app id
         * string.
         */
        public HttpRequest makeLastNoticeRequest(int lastnotiid)
    	{
        	String msg = "lastnoticeid: "+lastnotiid;
        	msg += "\n";
        	return getHttpRequest(METHODNAME_LASTNOTICE, "smartwifi_googleplay", lastnotiid);
    	}
        
        /**
         * BasicHttpRequest carries no body, so every value goes in headers. For example,
         * lastnotiid 12 gives "LastNoticeId: 12", and DevTime is the device clock in epoch
         * milliseconds as a decimal string.
         */
        private HttpRequest getHttpRequest(String method, String target, int lastnotiid)
        {
        	HttpRequest req = new BasicHttpRequest(method, target, protover);
        	req.addHeader("AppId", "smartwifi_googleplay");
        	req.addHeader("AppVersion", DataFactory.APP_VERSION_STRING);
        	req.addHeader("MarketId", "googleplay");
        	req.addHeader("Manufacturer", DataFactory.MANUFACTURER);
        	req.addHeader("Model", DataFactory.MODEL_NAME);
        	req.addHeader("Platform", "android");
        	req.addHeader("PlatformVersion", DataFactory.PLATFORM_VERSION);
        	req.addHeader("LocaleLanguage", DataFactory.LANGUAGE_CODE);
        	req.addHeader("NetworkCode", DataFactory.NETWORK_CODE);
        	req.addHeader("NetworkCountry", DataFactory.NETWORK_COUNTRY_CODE);
        	req.addHeader("DevTime", ""+System.currentTimeMillis());
        	req.addHeader("LastNoticeId", ""+lastnotiid);
            return req;
        }
        

    }
    
    public NotiRequest getNotiRequest()
    {
    	return new NotiRequest();
    }
    
    /**
     * response may be null. The wrapper then reports status 0, and its getters return null, -1 or
     * false.
     */
    public NotiResponse getNotiResponse(HttpResponse response)
    {
    	return new NotiResponse(response);
    }
    
    /**
     * Each getter reads one header with getLastHeader, so if a header is repeated, the last copy
     * wins. Text values pass through URLDecoder.decode, which turns "%20" and "+" into spaces; for
     * example, "Hi%20there+now" becomes "Hi there now".
     */
    public class NotiResponse
    {
    	public static final int SC_OK = 200;
    	public static final int SC_NO_CONTENT = 204;
    	
    	/**
    	 * Holds the HTTP status code of the wrapped response, or 0 when there was none.
    	 */
    	public int mIdStatus = 0;
    	
        private HttpResponse mResponse = null;
        public NotiResponse(HttpResponse response)
        {
        	if (response!=null)
        	{
        		mResponse = response;
        		StatusLine rep = response.getStatusLine();
        		mIdStatus = rep.getStatusCode();
        	}
        }
        
        public String getTitle()
        {
        	String title = null;
        	
        	if (mResponse!=null)
        	{
        		Header header = mResponse.getLastHeader("Title");
        		if (header!=null) 
        		{
        			title = URLDecoder.decode(header.getValue());
        		}
        	}
        	return title;
        }
        
        public String getMessage()
        {
        	String message = null;
        	
        	if (mResponse!=null)
        	{
        		Header header = mResponse.getLastHeader("Message");
        		if (header!=null)
        		{
        			message = URLDecoder.decode(header.getValue());
        		}
        	}
        	return message;
        }
        
        /**
         * Returns -1 when the response is null, the header is missing, or its value is not an
         * integer; for example, "12a" gives -1.
         */
        public int getNoticeId()
        {
        	int id = -1;
        	
        	if (mResponse!=null)
        	{
        		Header header = mResponse.getLastHeader("NoticeId");
        		if (header!=null)
        		{
        			try
        			{
            			id = Integer.parseInt(header.getValue());
        			}
        			catch (Exception e)
        			{
        				
        			}
        		}
        	}
        	return id;
        }
        
        /**
         * True whenever a ButtonLinkType header exists, even with an empty value. It is true
         * exactly when getButtonLinkType returns non-null.
         */
        public boolean hasButton()
        {
        	boolean button = false;
        	if (mResponse!=null)
        	{
        		Header header = mResponse.getLastHeader("ButtonLinkType");
        		if (header!=null) button = true;
        	}
        	return button;
        }
        
        public String getButtonLinkType()
        {
        	String type = null;
        	
        	if (mResponse!=null)
        	{
        		Header header = mResponse.getLastHeader("ButtonLinkType");
        		if (header!=null)
        		{
        			type = URLDecoder.decode(header.getValue());
        		}
        	}
        	return type;
        }

        public String getButtonText()
        {
        	String text = null;
        	
        	if (mResponse!=null)
        	{
        		Header header = mResponse.getLastHeader("ButtonText");
        		if (header!=null)
        		{
        			text = URLDecoder.decode(header.getValue());
        		}
        	}
        	return text;
        }
        
        public String getButtonLinkContent()
        {
        	String content = null;
        	
        	if (mResponse!=null)
        	{
        		Header header = mResponse.getLastHeader("ButtonLinkContent");
        		if (header!=null)
        		{
        			content = URLDecoder.decode(header.getValue());
        		}
        	}
        	return content;
        }
    }
}
