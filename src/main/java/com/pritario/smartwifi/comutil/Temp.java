package com.pritario.smartwifi.comutil;

/**
 * Process-wide debug counters; every change is logged with both totals so thread and task counts
 * can be read together. Updates are not synchronized.
 */
public class Temp {
	private static int ThreadCount = 0;
	private static int TaskCount = 0;
	
	public static void addThread(){
		ThreadCount++;
		MyLog.i("debug", "Thread Count: " + ThreadCount + " / Task Count: " + TaskCount);
	}
	
	public static void removeThread(){
		ThreadCount--;
		MyLog.i("debug", "Thread Count: " + ThreadCount + " / Task Count: " + TaskCount);
	}
	
	public static void addTask(){
		TaskCount++;
		MyLog.i("debug", "Thread Count: " + ThreadCount + " / Task Count: " + TaskCount);
	}
	
	public static void removeTask(){
		TaskCount--;
		MyLog.i("debug", "Thread Count: " + ThreadCount + " / Task Count: " + TaskCount);
	}
}
