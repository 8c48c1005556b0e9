/*
 * Keeps process-wide counts of threads and tasks that callers raise and lower with paired add and
 * remove calls; each change logs both counts under the "debug" tag, and neither count is held at
 * zero or above.
 */
package com.pritario.smartwifi.comutil;

public class Temp {
	private static int mThreadCount = 0;
	private static int mTaskCount = 0;
	
	public static void addThread(){
		mThreadCount++;
		MyLog.i("debug", "Thread Count: " + mThreadCount + " / Task Count: " + mTaskCount);
	}
	
	public static void removeThread(){
		mThreadCount--;
		MyLog.i("debug", "Thread Count: " + mThreadCount + " / Task Count: " + mTaskCount);
	}
	
	public static void addTask(){
		mTaskCount++;
		MyLog.i("debug", "Thread Count: " + mThreadCount + " / Task Count: " + mTaskCount);
	}
	
	public static void removeTask(){
		mTaskCount--;
		MyLog.i("debug", "Thread Count: " + mThreadCount + " / Task Count: " + mTaskCount);
	}
}
