package com.pritario.smartwifi.service;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/* **********************************************************************
 * MyLog.java
 * FUNCTION DESCRIPTION: 
 * 기능별 로그 출력을 편리하게 할 수 있게 하기 위한 유틸리티 클래스 
 *
 * (1)formatting logs
 * (2)log, timelog
 * (3)SetEnabled: set enable/level
 * ********************************************************************** */
public final class MyLog {
	///<STATIC-CONSTANTS>
	// log levels
	public static int V = Log.VERBOSE;
	public static int D = Log.DEBUG;
	public static int I = Log.INFO;
	public static int W = Log.WARN;
	public static int E = Log.ERROR;
	public static int A = Log.ASSERT;
	///</STATIC-CONSTANTS>
	
	///<STATIC-VAR>
	// 하나의 Tag를 사용하는 경우 사용 할 Common tag
	private static String mComTag = "no tag";
	//log 출력 enable
	private static boolean mbPrint = true; 
	//method name in log 
	private static boolean mbMName = true;
	// timelog
	private static long mPeriod = 0;
	//출력할 로그 level, 출력 할 로그에 대한 레벨이 이것 이상인 것만 출력한다. 
	private static int mLogLevel = V;
	///</STATIC-VAR>

	///<PUBLIC>
	/** setCommonTag
	 *  
	 * @param commonTag 로그 출력시 사용할 tag, 이클래스를 사용하는 메소드에서 set할것 
	 */
	public static void setCommonTag(String commonTag) {
		mComTag = commonTag;
	}
	
	/** SetEnabled
	 * 
	 * @param enablePrint log 출력 enable flag
	 * @param enableMethodName true : method name in log
	 * @param logLevel Verbose,Debug,Info,Warn,Error,Assert
	 */
	public static void SetEnabled(boolean enablePrint, boolean enableMethodName, int logLevel) {
		mbPrint = enablePrint;
		mbMName = enableMethodName;
		mLogLevel = logLevel;
	}
	
	/**
	 * 로그를 남긴 메소드의 이름을 출력하고자 할때 사용하는 유틸 메소드 via exception
	 * @return 메소드네임 
	 */
	public static String getMethodName(){
		String mname = "";
		// Looking up the method name costs a thrown exception and a stack walk, so it is skipped
		// when method names are disabled; callers then get an empty string.
		if(mbMName == true){
			try{
				throw new Exception("getMethodName");
			}catch(Exception e){
				// Frame 0 is getMethodName itself, so index 1 is the method that called it.
				mname = e.getStackTrace()[1].getMethodName();
			}
		}
		return mname;
	}
	
	/** logging related with level and tracefunc
	 * v : verbose 
	 * d : debug
	 * i : info
	 * w : warn
	 * e : error
	 * a : assert
	 * 
	 * 출력할 메시지중 format을 사용할 경우 미리 formatting해서 넣을것 
	 */
	public static void v(String bag, String msg){
		// A message prints only when printing is on and its level is at or above mLogLevel; e.g.
		// with mLogLevel set to W, the v, d and i calls are dropped while w, e and a still print.
		if(mbPrint == true && (mLogLevel <= MyLog.V)){
			Log.v(bag,msg);
		}
	}
	public static void d(String bag, String msg){
		if(mbPrint == true && (mLogLevel <= MyLog.D)){
			Log.d(bag,msg);
		}
	}
	public static void i(String bag, String msg){
		if(mbPrint == true && (mLogLevel <= MyLog.I)){
			Log.i(bag,msg);
		}
	}
	public static void w(String bag, String msg){
		if(mbPrint == true && (mLogLevel <= MyLog.W)){
			Log.w(bag,msg);
		}
	}
	public static void e(String bag, String msg){
		if(mbPrint == true && (mLogLevel <= MyLog.E)){
			Log.e(bag,msg);
		}
	}
	public static void e(String bag, String msg, Throwable tr){
		if(mbPrint == true && (mLogLevel <= MyLog.E)){
			Log.e(bag,msg,tr);
		}
	}
	public static void a(String bag, String msg){
		if(mbPrint == true && (mLogLevel <= MyLog.A)){
			Log.println(Log.ASSERT,bag,msg);
		}
	}
	/**
	 * These overloads take no tag per call and always use the common tag, with the caller's class
	 * name and where-text put in front of the message.
	 */
	public static void v(Object who, String where, String what){
		if(mbPrint == true && (mLogLevel <= MyLog.V)){
			Log.v(mComTag,getFullLog(who,where,what,false));
		}
	}
	public static void d(Object who, String where, String what){
		if(mbPrint == true && (mLogLevel <= MyLog.D)){
			Log.d(mComTag,getFullLog(who,where,what,false));
		}
	}
	public static void i(Object who, String where, String what){
		if(mbPrint == true && (mLogLevel <= MyLog.I)){
			Log.i(mComTag,getFullLog(who,where,what,false));
		}
	}
	public static void w(Object who, String where, String what){
		if(mbPrint == true && (mLogLevel <= MyLog.W)){
			Log.w(mComTag,getFullLog(who,where,what,false));
		}
	}
	public static void e(Object who, String where, String what){
		if(mbPrint == true && (mLogLevel <= MyLog.E)){
			Log.e(mComTag,getFullLog(who,where,what,false));
		}
	}
	public static void a(Object who, String where, String what){
		if(mbPrint == true && (mLogLevel <= MyLog.A)){
			Log.println(Log.ASSERT,mComTag,getFullLog(who,where,what,false));
		}
	}
	/**
	 * With bCheckPeriod true, the time elapsed since the previous timed log call is appended to
	 * the message.
	 */
	public static void v(Object who, String where, String what, boolean bCheckPeriod){
		if(mbPrint == true && (mLogLevel <= MyLog.V)){
			Log.v(mComTag,getFullLog(who,where,what,bCheckPeriod));
		}
	}
	public static void d(Object who, String where, String what, boolean bCheckPeriod){
		if(mbPrint == true && (mLogLevel <= MyLog.D)){
			Log.d(mComTag,getFullLog(who,where,what,bCheckPeriod));
		}
	}
	public static void i(Object who, String where, String what, boolean bCheckPeriod){
		if(mbPrint == true && (mLogLevel <= MyLog.I)){
			Log.i(mComTag,getFullLog(who,where,what,bCheckPeriod));
		}
	}
	public static void w(Object who, String where, String what, boolean bCheckPeriod){
		if(mbPrint == true && (mLogLevel <= MyLog.W)){
			Log.w(mComTag,getFullLog(who,where,what,bCheckPeriod));
		}
	}
	public static void e(Object who, String where, String what, boolean bCheckPeriod){
		if(mbPrint == true && (mLogLevel <= MyLog.E)){
			Log.e(mComTag,getFullLog(who,where,what,bCheckPeriod));
		}
	}
	public static void a(Object who, String where, String what, boolean bCheckPeriod){
		if(mbPrint == true && (mLogLevel <= MyLog.A)){
			Log.println(Log.ASSERT,mComTag,getFullLog(who,where,what,bCheckPeriod));
		}
	}

	/**
	 * who must not be null; its simple class name is cut to the part before any '@', '$' or '{'.
	 */
	private static String getFullLog(Object who, String where, String what, boolean bCheckPeriod){
		String cname = who.getClass().getSimpleName();
		int start = cname.lastIndexOf(".")+1;
		int end = cname.lastIndexOf("@");
		int end1 = cname.lastIndexOf("$");
		int end2 = cname.lastIndexOf("{");
		
		// The earliest of these markers becomes the end, but only when it sits at an index above
		// 0; with no '@' (end -1), the earliest marker is taken.
		if (end1 > 0) {
			if (end < 0 || end >= end1) {
				end = end1;
			}
		}
		if (end2 > 0) {
			if (end < 0 || end >= end2) {
				end = end2;
			}
		}

		if (start < 0) {
			start = 0;
		}
		// If no usable end marker was found, the whole name is kept; e.g. "Foo" gives end -1, so
		// end becomes 3.
		if (end <= start) {
			end = cname.length();
		}

		// Anonymous classes have an empty simple name, which is replaced with "no name".
		if (cname.length() == 0) {
			cname = "no name";
		} else {
			cname = cname.substring(start, end);
		}
		
		//if need to check the period...
		String period = new String();
		if(bCheckPeriod == true){
			long now = System.currentTimeMillis();
			// The first timed call has no earlier timestamp, so it reports an elapsed time of 0.
			if(mPeriod == 0){
				mPeriod = now;
			}
			// mPeriod is shared by all timed calls, so the elapsed time is measured from whichever
			// timed call ran last, not per caller; e.g. calls at 1000 and 1250 ms show 250.
			period = String.format("[Elapsed:%4d]",now-mPeriod);
			mPeriod = now;
		}
		return "[" + cname + ":" + where + "] "+ what+" "+period;
	}
	
	public static void toast(Context context, String msg, boolean bLongTime){
		Toast.makeText(context, msg, bLongTime? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
