/*
 * Collects one session's log records in five lists (events, errors, ad statistics, in-app
 * purchases, variables) and turns them into line-based text for session storage. The start time is
 * taken at construction and the end time only when setEndTime is called. Events and purchases are
 * always appended. Errors from onErrorByException are deduplicated, variables are updated in place
 * by name, and ad statistics keep one entry per provider whose counters are raised by provider
 * name. toText writes every record as a "{tag}" block, and getSize measures that text.
 */
package com.pritario.common.PritarioAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 流水ログを管理する。
 * 	・Event
 * 	・Error
 * 	・AdStat
 * 	・InApp
 * 	・Variable
 */
public class SessionInfo implements Serializable {

	/** シリアルバージョンID */
	private static final long serialVersionUID = -5074726047195284983L;
	
	/** セッション開始日時（デバイス時間） */
	private long				mStartTime = 0;
	
	/** セッション終了日時（デバイス時間） */
	private long				mEndTime = 0;
	
	/** Eventリスト */
	public ArrayList<SessionInfo.EventInfo> mEventList = null;
	
	/** Errorリスト */
	public ArrayList<SessionInfo.ErrorInfo> mErrorList = null;
	
	/** AdStatリスト */
	public ArrayList<SessionInfo.AdStatInfo> mAdStatList = null;
	
	/** InAppリスト */
	public ArrayList<SessionInfo.IapInfo> mIapList = null;
	
	/** Variableリスト */
	public ArrayList<SessionInfo.VariableInfo> mVarList = null;
	
	/**
	 * コンストラクタ。セッション開始時の現在時間（デバイス時間）を設定する。
	 */
	public SessionInfo() {
		// Every add and loop method below relies on these lists being created here, so none of
		// them checks for null.
		mErrorList	= new ArrayList<SessionInfo.ErrorInfo>();
		mEventList	= new ArrayList<SessionInfo.EventInfo>();
		mAdStatList	= new ArrayList<SessionInfo.AdStatInfo>();
		mIapList	= new ArrayList<SessionInfo.IapInfo>();
		mVarList	= new ArrayList<SessionInfo.VariableInfo>();
		// mEndTime stays 0 until setEndTime runs, so toText called before then prints "end: 0".
		mStartTime	= System.currentTimeMillis();
	}

	/**
	 * セッション終了時間を保持する。
	 */
	public void setEndTime() {
		// Each call overwrites the previous value, so the last call before toText is the one that
		// is stored.
		mEndTime = System.currentTimeMillis();
	}
	
	/**
	 * ログイベントが発生した場合に呼び出される。
	 * 
	 * @param name      イベント名
	 * @param paramname   パラメータ名
	 * @param paramvalue  パラメータ値
	 */
	public void logEvent(String name, String paramname, String paramvalue) {
		// Events are appended with no duplicate check, so two identical calls produce two blocks.
		mEventList.add(new EventInfo(name, paramname, paramvalue));
	}
	
	/**
	 * エラーが発生した場合に呼び出される。
	 * 
	 * @param name        エラー名
	 * @param pos         エラーが発生した場所（メソッド名・関数名）
	 * @param detailpos   エラーが発生した場所（行数・詳細な位置）
	 * @param msg         エラーメッセージ
	 */
	public void onError(String name, String pos, String detailpos, String msg) {
		// Unlike onErrorByException, this adds with no duplicate check, and the exception name is
		// null, so toText prints "exceptionname: null".
		mErrorList.add(new ErrorInfo(name, pos, detailpos, msg, null));
	}
	
	/**
	 * 変数を設定する。
	 * 
	 * @param name      変数名
	 * @param value     変数値
	 * @param type      変数型
	 */
	public void setVariable(String name, String value, int type) {
		// A null name is ignored with no error and no entry.
		if(name != null) {
			VariableInfo newvar = null;
			// Linear search for the first entry whose stored name equals the argument exactly.
			for (VariableInfo var : mVarList) {
				if (var.mName.equals(name) ) {
					newvar = var;
					break;
				}
			}
			// Upsert by name: setVariable("level","3",1) followed by setVariable("level","4",1)
			// leaves one entry holding "4".
			if(newvar == null)
				mVarList.add(new VariableInfo(name, value, type));
			else
				newvar.setVariable(name, value, type);
			
			return;
		}
		
	}
	
	/**
	 * 変数を取得する。
	 * 
	 * @param name      変数名
	 * @param defaultvalue     取得できなかった場合の値
	 */
	public int getIntVariable(String name, int defaultvalue) {
		// A null name always gives the default value.
		if(name != null) {
			for (VariableInfo var : mVarList) {
				// Only entries stored with VALUE_TYPE_INT match. After
				// setVariable("level","3",VALUE_TYPE_INT), getIntVariable("level",0) returns 3. If
				// the same variable was stored as VALUE_TYPE_STRING, the loop finds nothing and
				// the call returns 0.
				if (var.mName.equals(name) && var.mValueType == VariableInfo.VALUE_TYPE_INT) {
					return Integer.parseInt(var.mValue);
				}
			}
			
			return defaultvalue;
		}
		else
			return defaultvalue;
		
	}
	
	/**
	 * 補足しきれない例外のエラーが発生した場合に呼び出される。
	 * 
	 * @param name        エラー名
	 * @param msg         エラーメッセージ
	 * @param ex          Exception
	 */
	public void onErrorByException(String name, String msg, Throwable ex)
	{
		//Causeがある時はより深層レベルにあると期待する。
		Throwable firstex = ex;
		// Walks to the innermost cause. For a RuntimeException wrapping an IOException, the
		// recorded position comes from the IOException.
		while (firstex.getCause() != null) {
			firstex = firstex.getCause();
		}
		
		//追加されるエラー
		ErrorInfo NewError;
		// s[0] is the top frame of the innermost exception, which is the place where it was
		// thrown.
		StackTraceElement[] s = firstex.getStackTrace();
		if (s != null && s.length > 0 && s[0] != null) {
			TempUtil.e("AppagerAgent", TempUtil.getMethodName(), name + ": " + firstex.toString()
							+ "/" + s[0].getFileName() + "/" + s[0].getMethodName() + "/" + s[0].getLineNumber(), true);
			
			// The position becomes the file name and the detail becomes "method/line", for example
			// "onClick/42". The exception name field holds firstex.toString().
			NewError = new ErrorInfo(name, s[0].getFileName(), s[0].getMethodName() + "/" + s[0].getLineNumber(), msg, firstex.toString());
		}
		else
		{
			TempUtil.e("AppagerAgent", TempUtil.getMethodName(), name + ": " + firstex.toString() + " / " + msg, true);
			
			// With no stack frames, the position is "unknown" and the message stored is
			// "UncaughtException" rather than msg, although msg still appears in the log line
			// above.
			NewError = new ErrorInfo(name, "unknown", "unknown", "UncaughtException", firstex.toString());
		}

		//同じエラーがまだ記録に残っていれば記録しない。
		for (ErrorInfo error : mErrorList) {
			// isSame compares all text fields but not the record time, so an error with the same
			// place, message and exception is stored once per session however often it recurs.
			if(error.isSame(NewError))
				return;
		}
		
		//エラー情報を追加する。
		mErrorList.add(NewError);
	}
	
	/**
	 * Adリクエストの統計情報を取得するように設定する。
	 * 
	 * @param adprovider       監視の対象となるプロバイダ名
	 * @param requestperiod       リクエスト間隔
	 */
	public void addAdProvider(String adprovider, int requestperiod) {
		// A provider already registered is left as it is, so a second call with a different
		// request period keeps the first period.
		for (AdStatInfo adstat : mAdStatList) {
			if (adstat.mAdProvider.equals(adprovider))
				return;
		}
		mAdStatList.add(new AdStatInfo(adprovider, requestperiod));
	}
	
	/**
	 * Adリクエストが発信された場合に呼び出される。
	 */
	public void countRequestAd(String adprovider) {
		// Counts only providers registered through addAdProvider. For any other name this loop,
		// and the three counters below, change nothing.
		for (AdStatInfo info : mAdStatList) {
			if (info.mAdProvider.equals(adprovider))
				info.mRequestCount++;
		}
	}
	
	/**
	 * Adリクエストの結果が失敗した場合に呼び出される。
	 */
	public void countFailToReceiveAd(String adprovider) {
		for (AdStatInfo info : mAdStatList) {
			if (info.mAdProvider.equals(adprovider))
				info.mFailCount++;
		}
	}
	
	/**
	 * Adリクエストの結果が成功した場合に呼び出される。
	 */
	public void countSuccessToReceiveAd(String adprovider) {
		for (AdStatInfo info : mAdStatList) {
			if (info.mAdProvider.equals(adprovider))
				info.mSuccessCount++;
		}
	}

	/**
	 * Ad広告がクリックされた場合に呼び出される。
	 */
	public void countAdClicked(String adprovider) {
		for (AdStatInfo info : mAdStatList) {
			if (info.mAdProvider.equals(adprovider))
				info.mClicked++;
		}
	}

	/**
	 * ペイメントが完了した場合に呼び出される。
	 * 
	 * @param id       内部商品ID
	 * @param storeid   ストア商品ID
	 * @param price     価格
	 * @param currency		通貨
	 * @param billingcompanyid		ビリングカンパニーID
	 */
	public void onInAppPurchased(String id, String storeid, float price, String currency, String billingcompanyid) {
		// A null currency or billing company ID is replaced with a fixed default inside IapInfo.
		mIapList.add(new IapInfo(id, storeid, price, currency, billingcompanyid));
	}
	
	/**
	 * セッションストレージ用のロギングフォーマットに変換する。
	 */
	public String toText() {
		// Output order is start time, end time, then events, errors, ad stats, purchases and
		// variables. Each record begins with its own "{tag}" line followed by "key: value" lines.
		String str = "";
		str += "start: " + mStartTime + "\n";
		str += "end: " + mEndTime + "\n";
		for (EventInfo event : mEventList) {
			str += event.toText();
		}
		for (ErrorInfo error : mErrorList) {
			str += error.toText();
		}
		for (AdStatInfo adstat : mAdStatList) {
			str += adstat.toText();
		}
		for (IapInfo iap : mIapList) {
			str += iap.toText();
		}
		for (VariableInfo var : mVarList) {
			str += var.toText();
		}
		
		return str;
	}
	
	/**
	 * 現在のセッションログのサイズを取得する。
	 */
	public int getSize()
	{
		// Rebuilds the whole text on every call, so the cost grows with the number of records. The
		// result is a count of chars, not bytes.
		return this.toText().length();
	}
	
	
	/** イベント情報 */
	public class EventInfo implements Serializable
	{
		private static final long serialVersionUID = -4455350622901797267L;

		/** 記録時刻（デバイス時間） */
		private long		mTime = System.currentTimeMillis();
		
		/** イベント名 */
		private String	mName = null;
		
		/** パラメータ名 */
		private String	mParamName = null;
		
		/** パラメータの値 */
		private String	mParamValue = null;
		
		/**
		 * コンストラクタ。
		 * 
		 * @param name      イベント名
		 * @param paramname   パラメータ名
		 * @param paramvalue  パラメータの値
		 */
		public EventInfo(String name, String paramname, String paramvalue)
		{
			// Newlines become spaces so each value stays on its single "key: value" line. A null
			// stays null and is printed as "null".
			mName = (name == null) ? null : name.replace('\n', ' ');
			mParamName = (paramname == null) ? null : paramname.replace('\n', ' ');
			mParamValue = (paramvalue == null) ? null : paramvalue.replace('\n', ' ');
		}
		
		/**
		 * セッションストレージ用のロギングフォーマットに変換する。
		 */
		public String toText()
		{
			// A block looks like "{event}", then name, paramname, paramvalue and devtime lines,
			// with devtime being the creation time in milliseconds.
			String str = "{event}\n";
			str += "name: " + mName + "\n";
			str += "paramname: " + mParamName + "\n";
			str += "paramvalue: " + mParamValue + "\n";
			str += "devtime: " + mTime + "\n";
			
			return str;
		}
	}
	
	
	/** エラー情報 */
	public class ErrorInfo implements Serializable
	{
		private static final long serialVersionUID = 6486760417478402887L;

		/** 記録時刻（デバイス時間） */
		private long		mTime = System.currentTimeMillis();
		
		/** エラー名 */
		private String	mName = null;
		
		/** エラーが発生した場所（メソッド名・関数名） */
		private String	mPosision = null;
		
		/** エラーが発生した場所（行数・詳細な位置） */
		private String	mDetailPosision = null;
		
		/** エラーのメッセージ */
		private String	mMessage = null;
		
		/** Exception名 */
		private String	mException = null;
		
		/**
		 * コンストラクタ。
		 * 
		 * @param name      エラー名
		 * @param pos       エラーが発生した場所（メソッド名・関数名）
		 * @param detailpos   エラーが発生した場所（行数・詳細な位置）
		 * @param msg       エラーのメッセージ
		 * @param exceptionname      例外名
		 */
		public ErrorInfo(String name, String pos, String detailpos, String msg, String exceptionname)
		{
			// Newlines are flattened here for the same reason as in EventInfo, so values cannot
			// break the line format.
			mName = (name == null) ? null : name.replace('\n', ' ');
			mPosision = (pos == null) ? null : pos.replace('\n', ' ');
			mDetailPosision = (detailpos == null) ? null : detailpos.replace('\n', ' ');
			mException = (exceptionname == null) ? null : exceptionname.replace('\n', ' ');
			mMessage = (msg == null) ? null : msg.replace('\n', ' ');
		}
		
		/**
		 * セッションストレージ用のロギングフォーマットに変換する。
		 */
		public String toText()
		{
			String str = "{error}\n";
			str += "name: " + mName + "\n";
			str += "position: " + mPosision + "\n";
			str += "detailposition: " + mDetailPosision + "\n";
			str += "exceptionname: " + mException + "\n";
			str += "message: " + mMessage + "\n";
			str += "devtime: " + mTime + "\n";
			
			return str;
		}

		/**
		 * 同じエラーなのかチェックする。
		 */
		public boolean isSame(ErrorInfo newerror)
		{
			// Null-aware equality field by field, where two nulls count as equal and a null never
			// equals a non-null value. mTime is not compared.
			return (((mName == null && newerror.mName == null) || (mName != null && newerror.mName != null && mName.equals(newerror.mName)))
					&& ((mPosision == null && newerror.mPosision == null) || (mPosision != null && newerror.mPosision != null && mPosision.equals(newerror.mPosision)))
					&& ((mDetailPosision == null && newerror.mDetailPosision == null) || (mDetailPosision != null && newerror.mDetailPosision != null && mDetailPosision.equals(newerror.mDetailPosision)))
					&& ((mMessage == null && newerror.mMessage == null) || (mMessage != null && newerror.mMessage != null && mMessage.equals(newerror.mMessage)))
					&& ((mException == null && newerror.mException == null) || (mException != null && newerror.mException != null && mException.equals(newerror.mException))));
		}
	}
	
	
	/** 広告状態 */
	public class AdStatInfo implements Serializable
	{
		private static final long serialVersionUID = -7865428175297691895L;
		
		/** 広告プロバイダ名 */
		public String	mAdProvider = null;
		
		/** リクエスト回数 */
		public int		mRequestCount = 0;
		
		/** リクエスト失敗回数 */
		public int		mFailCount = 0;
		
		/** リクエスト成功回数 */
		public int		mSuccessCount = 0;
		
		/** 広告クリック回数 */
		public int		mClicked = 0;
		
		/** リクエスト間隔 */
		public int		mRequestInterval = 0;
		
		/**
		 * コンストラクタ。統計情報をクリアする。
		 * 
		 * @param adprovider     監視の対象となるプロバイダ名
		 * @param requestperiod     リクエスト間隔
		 */
		public AdStatInfo(String adprovider, int requestperiod)
		{
			// All counters start at zero. Only the count methods of SessionInfo raise them.
			mAdProvider = adprovider;
			mRequestInterval = requestperiod;
			mRequestCount = 0;
			mFailCount = 0;
			mSuccessCount = 0;
			mClicked = 0;
		}
		
		/**
		 * セッションストレージ用のロギングフォーマットに変換する。
		 */
		public String toText()
		{
			// Writes the interval and all four counters as plain integers.
			String str = "{adstat}\n";
			str += "name: " + mAdProvider + "\n";
			str += "interval: " + mRequestInterval + "\n";
			str += "request: " + mRequestCount + "\n";
			str += "fail: " + mFailCount + "\n";
			str += "success: " + mSuccessCount + "\n";
			str += "clicked: " + mClicked + "\n";
			
			return str;
		}
	}

	/** アプリのInApp状態 */
	public class IapInfo implements Serializable
	{

		private static final long serialVersionUID = -4455350622901797267L;
		
		/** 記録時刻（デバイス時間） */
		private long		mTime = System.currentTimeMillis();
		
		/** 商品ID */
		private String	mId = null;
		
		/** ストア商品ID */
		private String	mStoreId = null;
		
		/** 価格 */
		private float	mPrice = 0.0f;
		
		/** 通貨 */
		private String	mCurrency = null;
		
		/** ビリングカンパニーID */
		private String	mBillingCompanyId = null;
		
		/**
		 * コンストラクタ。
		 * 
		 * @param id    		商品ID
		 * @param storeid      ストア商品ID
		 * @param price     	価格
		 * @param currency      通貨
		 * @param billingcompanyid      ビリングカンパニーID
		 */
		public IapInfo(String id, String storeid, float price, String currency, String billingcompanyid)
		{
			mId = id;
			mStoreId = storeid;
			mPrice = price;
			// Null currency becomes "XXX" and null billing ID becomes "unknown". id and storeid
			// are stored as given, with no newline replacement.
			mCurrency = (currency == null) ? "XXX" : currency.replace('\n', ' ');
			mBillingCompanyId = (billingcompanyid == null) ? "unknown" : billingcompanyid.replace('\n', ' ');
		}
		
		/**
		 * セッションストレージ用のロギングフォーマットに変換する。
		 */
		public String toText()
		{
			String str = "{iap}\n";
			str += "id: " + mId + "\n";
			str += "storeid: " + mStoreId + "\n";
			// The float is printed with Java's default conversion: 1.99f gives "1.99" and 100f
			// gives "100.0".
			str += "price: " + mPrice + "\n";
			str += "currency: " + mCurrency + "\n";
			str += "billingcompanyid: " + mBillingCompanyId + "\n";
			str += "devtime: " + mTime + "\n";
			
			return str;
		}
	}
	
	/** Variable */
	public class VariableInfo implements Serializable
	{

		private static final long serialVersionUID = 1992886779560088943L;
		
		/** 変数型名 */
		final static public int VALUE_TYPE_UNKNOWN = 0;
		/**
		 * Type codes stored as a plain int. toText prints the number, so VALUE_TYPE_INT appears as
		 * "type: 1".
		 */
		final static public int VALUE_TYPE_INT = 1;
		final static public int VALUE_TYPE_LONG = 2;
		final static public int VALUE_TYPE_FLOAT = 3;
		final static public int VALUE_TYPE_DOUBLE = 4;
		final static public int VALUE_TYPE_STRING = 5;
		final static public int VALUE_TYPE_BOOLEAN = 6;
		
		/** 変数名 */
		private String	mName = null;
		
		/** 変数値 */
		private String	mValue = null;
		
		/** 変数型 */
		private int		mValueType = VALUE_TYPE_UNKNOWN;
		
		
		/**
		 * コンストラクタ。
		 * 
		 * @param name      変数名
		 * @param value      変数値
		 * @param type       変数型
		 */
		public VariableInfo(String name, String value, int type)
		{
			mName = (name == null) ? null : name.replace('\n', ' ');
			mValue = (value == null) ? null : value.replace('\n', ' ');
			mValueType = type;
		}
		
		/**
		 * 変数を上書きする。
		 * 
		 * @param name      変数名
		 * @param value      変数値
		 * @param type       変数型
		 */
		public void setVariable(String name, String value, int type)
		{
			// Overwrites the name as well as the value and type, with the same newline flattening
			// as the constructor.
			mName = (name == null) ? null : name.replace('\n', ' ');
			mValue = (value == null) ? null : value.replace('\n', ' ');
			mValueType = type;
		}
		
		/**
		 * セッションストレージ用のロギングフォーマットに変換する。
		 */
		public String toText()
		{
			String str = "{variable}\n";
			str += "name: " + mName + "\n";
			str += "value: " + mValue + "\n";
			str += "type: " + mValueType + "\n";
			
			return str;
		}
		
	}
	
}
