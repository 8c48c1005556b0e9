/*
 * Static logging wrapper around android.util.Log, with one global on/off switch, a minimum level
 * and a common tag. Every print method checks the switch and the level first. The object-based
 * variants build a "[Class:method] message" line in getFullLog, optionally adding the milliseconds
 * since the previous timed call, and log it under the common tag. Settings are static, so a change
 * affects all callers at once.
 */
package com.pritario.smartwifi.comutil;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

//########################################################################
//MyLog Class . 
//All-public methods are using Android.util.Log class, 
//and this class manage more log tag . 
//########################################################################
public final class MyLog {
    /**
     * Aliases of the android.util.Log priorities, which rise from VERBOSE to ASSERT, so a larger
     * value means a more severe message.
     */
    public static int V = Log.VERBOSE;
    public static int D = Log.DEBUG;
    public static int I = Log.INFO;
    public static int W = Log.WARN;
    public static int E = Log.ERROR;
    public static int A = Log.ASSERT;

    //common tag will be used when LOG Tag is not assigned.
    private static String mComTag = "no tag";

    private static boolean mbPrint = true;
    private static boolean mbMName = true;
    /**
     * Time of the previous timed log call in milliseconds; 0 means no timed call has happened yet.
     */
    private static long mPeriod = 0;
    /**
     * Minimum level printed; a message is logged only when its level is at least this value, so
     * setting W suppresses v, d and i.
     */
    private static int  mLogLevel = V;

    //========================
    //Set common tag  
    //========================
    public static void setCommonTag(String c) {
        mComTag = c;
    }

    //========================
    //Set enable/disable RtLog 
    //========================
    public static void SetEnabled( boolean bRtLog, boolean bMName, int loglevel) {
        mbPrint = bRtLog;
        mbMName = bMName;
        mLogLevel = loglevel;
    }

    //=================================
    //get method name ( using stacktrace )
    //=================================
    public static String getMethodName() {
        String mn = "";
        // Index 1 of the new exception's stack trace is the method that called getMethodName; when
        // lookup is off the result is an empty string.
        if ( mbMName ) mn = new Exception("getMethodName").getStackTrace()[1].getMethodName();
        return( mn );
    }
    
    //==============================
    //print v/d/i/w/e/a-Log
    //==============================
    public static void v( String tag, String log ){
        if (mbPrint && (mLogLevel <= V )) {
            Log.v( tag, log );
        }
    }
    
    public static void d( String tag, String log ){
        if (mbPrint && (mLogLevel <= D )) {
            Log.d( tag, log );
        }
    }
    
    public static void i( String tag, String log ){
        if (mbPrint && (mLogLevel <= I )) {
            Log.i( tag, log );
        }
    }
    
    public static void w( String tag, String log ){
        if (mbPrint && (mLogLevel <= W )) {
            Log.w( tag, log );
        }
    }
    
    public static void e( String tag, String log ){
        if (mbPrint && (mLogLevel <= E )) {
            Log.e( tag, log );
        }
    }
    
    public static void e( String tag, String log, Throwable tr ){
        if (mbPrint && (mLogLevel <= E )) {
            Log.e( tag, log, tr );
        }
    }
    
    public static void a( String tag, String log ){
        if (mbPrint && (mLogLevel <= A )) {
            Log.println(Log.ASSERT,  mComTag, log );
        }
    }
    
    public static void v( Object obj, String methodname, String log ){
        if (mbPrint && (mLogLevel <= V )) {
            Log.v( mComTag, getFullLog(obj, methodname, log, false ));
        }
    }
    
    public static void d( Object obj, String methodname, String log ){
        if (mbPrint && (mLogLevel <= D )) {
            Log.d( mComTag, getFullLog(obj, methodname, log, false ));
        }
    }

    public static void i( Object obj, String methodname, String log ){
        if (mbPrint && (mLogLevel <= I )) {
            Log.i( mComTag, getFullLog(obj, methodname, log, false ));
        }
    }
    
    public static void w( Object obj, String methodname, String log ){
        if (mbPrint && (mLogLevel <= W )) {
            Log.w( mComTag, getFullLog(obj, methodname, log, false ));
        }
    }
    
    public static void e( Object obj, String methodname, String log ){
        if (mbPrint && (mLogLevel <= E )) {
            Log.e( mComTag, getFullLog(obj, methodname, log, false ));
        }
    }
    
    public static void a( Object obj, String methodname, String log ){
        if (mbPrint && (mLogLevel <= A )) {
            Log.println(Log.ASSERT,  mComTag, getFullLog(obj, methodname, log, false));
        }
    }
    
    public static void v( Object obj, String methodname, String log, boolean bperiod ){
        if (mbPrint && (mLogLevel <= V )) {
            Log.v( mComTag, getFullLog(obj, methodname, log, bperiod ));
        }
    }
    
    public static void d( Object obj, String methodname, String log, boolean bperiod ){
        if (mbPrint && (mLogLevel <= D )) {
            Log.d( mComTag, getFullLog(obj, methodname, log, bperiod ));
        }
    }

    public static void i( Object obj, String methodname, String log, boolean bperiod ){
        if (mbPrint && (mLogLevel <= I )) {
            Log.i( mComTag, getFullLog(obj, methodname, log, bperiod ));
        }
    }
    
    public static void w( Object obj, String methodname, String log, boolean bperiod ){
        if (mbPrint && (mLogLevel <= W )) {
            Log.w( mComTag, getFullLog(obj, methodname, log, bperiod ));
        }
    }
    
    public static void e( Object obj, String methodname, String log, boolean bperiod ){
        if (mbPrint && (mLogLevel <= E )) {
            Log.e( mComTag, getFullLog(obj, methodname, log, bperiod ));
        }
    }
    
    public static void a( Object obj, String methodname, String log, boolean bperiod ){
        if (mbPrint && (mLogLevel <= A )) {
            Log.println(Log.ASSERT,  mComTag, getFullLog(obj, methodname, log, bperiod ));
        }
    }

    /**
     * Reduces the object's class name to a short name, then builds "[name:method] log" plus an
     * optional elapsed-time suffix.
     */
    private static String getFullLog(Object obj, String methodname, String log, boolean bperiod) {

    	// getSimpleName already leaves out the package, so s0 is normally 0 and the cuts below
    	// only act on names containing '@', '$' or '{'.
    	String cname = obj.getClass().getSimpleName();
    	int    s0    = cname.lastIndexOf(".")+1;
    	int    s1    = cname.lastIndexOf("@");
    	int    s1t   = cname.lastIndexOf("$");
    	int    s1t2  = cname.lastIndexOf("{");

    	//Get short class name 
        if (s1t > 0 ) {
        	if ( s1 >= s1t ) {
        		s1 = s1t;  //for hash-code of anonymous class 
        	}
        }
        if (s1t2 > 0 ) {
        	if ( s1 >= s1t2 ) {
        		s1 = s1t2; //for hash-code of anonymous class 
        	}
        }
        if (s0 < 0 ) {
        	s0 = 0;
        }
        // With none of the cut characters, s1 is -1 and is reset to the full length, so
        // "ApStateManager" is kept whole.
        if (s1 <= s0) {
        	s1 = cname.length(); 
        }
        // Anonymous classes have an empty simple name and are shown as "no name".
        if (cname.length() == 0 ) { 
        	cname = "no name";
        } else {
        	cname = cname.substring(s0, s1); 
        }

        //Calculate  elapsed time 
        String sm = new String();
        if ( bperiod ) {
            long now = System.currentTimeMillis();
            // The first timed call counts from itself and so shows 0; later ones show the
            // milliseconds since the previous timed call, for example "[Elapsed:  12]".
            if ( mPeriod == 0 ) {
            	mPeriod = now; 
            }
            sm = String.format( "[Elapsed:%4d]", now-mPeriod );
            mPeriod = now;
        }
        
        return ("[" + cname + ":" +  methodname + "] " + log + " " + sm);
    }

    /**
     * true gives a long toast, false a short one.
     */
    public static void toast(Context c, String s, boolean longshort) {
    	int len = Toast.LENGTH_SHORT;
    	if (longshort) {
    		len = Toast.LENGTH_LONG;
    	}
    	Toast.makeText(c, s, len).show();
    }
}
