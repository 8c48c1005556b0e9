/*
 * Sends one string as raw bytes over a fresh TCP connection to a fixed host and port, opening one
 * connection per message. It returns true only if lookup, connect, write, flush and close all
 * succeed. The lookup and connect block, so it belongs off the UI thread.
 */
package com.pritario.smartwifi.service;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class debugNetLog {

	public static boolean sendMessage(String msg) {
		
		MyLog.e("debugNetLog", "sending message ["+msg+"]");
		boolean bResult = false;
		try {
			Socket socket = new Socket();
			
			SocketAddress socketAddress;
			InetAddress inetAddress = InetAddress.getByName("logserver.example");
			socketAddress = new InetSocketAddress(inetAddress, 9997);

			socket.connect(socketAddress);
			
			OutputStream out = socket.getOutputStream();

			// Encoded with the platform default charset, which is UTF-8 on Android.
			byte[] data = msg.getBytes();
			out.write(data, 0, data.length);
			out.flush();
			socket.close();
			bResult = true;
		} catch (UnknownHostException e) {
			MyLog.e("debugNetLog","UnknownHostException",e);
			e.printStackTrace();
		} catch (IOException e) {
			MyLog.e("debugNetLog","IOException",e);
			e.printStackTrace();
		}
		// Failures are only logged and reported through the false return value; there is no retry.
		if(!bResult){
			MyLog.e("debugNetLog", "cannot send message =================");
		}
		return bResult;
	}
}
