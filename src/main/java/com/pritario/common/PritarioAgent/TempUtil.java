package com.pritario.common.PritarioAgent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

/**
 * 本クラスでは、様々なユーティリティとしての機能を有する。
 */
public class TempUtil {

	//レベル定義
	public static int V = 0;
	/**
	 * Levels rise in importance from V to E. A message prints when the current level is at or
	 * below its own, so a level above E, such as 5, silences everything.
	 */
	public static int D = 1;
	public static int I = 2;
	public static int W = 3;
	public static int E = 4;
	
	/** 共通タグ */
	private static String mComTag = "no tag";
	
	/** LogCat出力するか否か */
	private static boolean mbPrint = true;
	
	/** 呼び出し元のメソッド名を出力するか否か */
	private static boolean mbMName = true;
	
	/** 連続呼び出しで時間を測定するのに使う */
	private static long mPeriod = 0;
	
	/** 現在のログレベル */
	private static int mLogLevel = V;
	
	
	/**
	 * 共通タグ名を設定する。
	 * @param tag  共通のタグ名
	 */
	public static void setCommonTag(String tag) {
		// Only the four-argument overloads use this tag. The two-argument ones take their tag from
		// the caller.
		mComTag = tag;
	}

	/**
	 * 出力の可否を設定する。<BR>
	 * 指定レベルより低いレベルのログは出力されない。<BR>
	 * （レベルの記載順に重要度が高くなる）<BR>
	 * V &lt; D &lt; I &lt; W &lt; E
	 * @param enablePrint:false なら常に出力しない。
	 * @param enableMethodName:false なら呼び出し元メソッド名を出力しない。
	 * @param level:ここで指定したいレベル以上のログを出力する。
	 */
	public static void SetEnabled(boolean enablePrint, boolean enableMethodName, int level) {
		mbPrint = enablePrint;
		mbMName = enableMethodName;
		// Static state shared by the whole process, so the change applies to every later call from
		// any caller.
		mLogLevel = level;
	}
	
	/**
	 * 呼び出し元のメソッド名を返す。
	 * @return 呼び出し元のメソッド名
	 */
	public static String getMethodName() {
		String ret = "";

		if (mbMName) {
			try {
				// Frame 0 of the trace is this method and frame 1 its direct caller, so calling
				// through another helper reports the helper's name. Returns "" when method names
				// are disabled.
				throw new Exception("getMethodName");
				
			} catch (Exception e) {
				ret = e.getStackTrace()[1].getMethodName();
			}
			
		}
		
		return ret;
	}

	/**
	 * 第2引数で渡されたデータをLogCatに出力する。<BR>
	 * (Verbose)
	 * @param tag LogCatに表示するタグ名
	 * @param logMsg 引数で渡されたデータ
	 */
	public static void v(String tag, String logMsg) {
		
		if (mbPrint && mLogLevel <= V) {

			Log.v(tag, logMsg);
		}
	}

	/**
	 * 第2引数で渡されたデータをLogCatに出力する。<BR>
	 * (Debug)
	 * @param tag LogCatに表示するタグ名
	 * @param logMsg 引数で渡されたデータ
	 */
	public static void d(String tag, String logMsg) {
		
		if (mbPrint && mLogLevel <= D) {

			Log.d(tag, logMsg);
		}
	}

	/**
	 * 第2引数で渡されたデータをLogCatに出力する。<BR>
	 * (Info)
	 * @param tag LogCatに表示するタグ名
	 * @param logMsg 引数で渡されたデータ
	 */
	public static void i(String tag, String logMsg) {
		
		if (mbPrint && mLogLevel <= I) {
			
			Log.i(tag, logMsg);
		}
	}
	
	/**
	 * 第2引数で渡されたデータをLogCatに出力する。<BR>
	 * (Warn)
	 * @param tag LogCatに表示するタグ名
	 * @param logMsg 引数で渡されたデータ
	 */
	public static void w(String tag, String logMsg) {
		
		if (mbPrint && mLogLevel <= W) {
			
			Log.w(tag, logMsg);
		}
	}
	
	/**
	 * 第2引数で渡されたデータをLogCatに出力する。<BR>
	 * (Error)
	 * @param tag LogCatに表示するタグ名
	 * @param logMsg 引数で渡されたデータ
	 */
	public static void e(String tag, String logMsg) {
		
		if (mbPrint && mLogLevel <= E) {
			
			Log.e(tag, logMsg);
		}
	}
	
	/**
	 * 第3引数で渡されたデータをLogCatに出力する。<BR>
	 * 時間を測定する機能あり。
	 * @param methodName メソッド名
	 * @param logMsg 出力したい文字列
	 * @param isTime trueのときは時間を測定する。
	 */
	public static void v(Object obj, String methodName, String logMsg, boolean isTime) {
		
		if (mbPrint && mLogLevel <= V) {
			
			// The full line is built only after the level check, so a filtered call leaves the
			// timing state untouched.
			Log.v(mComTag, getFullLog(obj, methodName, logMsg, isTime));
		}
	}
	
	/**
	 * 第3引数で渡されたデータをLogCatに出力する。<BR>
	 * 時間を測定する機能あり。
	 * @param methodName メソッド名
	 * @param logMsg 出力したい文字列
	 * @param isTime trueのときは時間を測定する。
	 */
	public static void d(Object obj, String methodName, String logMsg, boolean isTime) {
		
		if (mbPrint && mLogLevel <= D) {
			
			Log.d(mComTag, getFullLog(obj, methodName, logMsg, isTime));
		}
	}
	
	/**
	 * 第3引数で渡されたデータをLogCatに出力する。<BR>
	 * 時間を測定する機能あり。
	 * @param methodName メソッド名
	 * @param logMsg 出力したい文字列
	 * @param isTime trueのときは時間を測定する。
	 */
	public static void i(Object obj, String methodName, String logMsg, boolean isTime) {
		
		if (mbPrint && mLogLevel <= I) {
			
			Log.i(mComTag, getFullLog(obj, methodName, logMsg, isTime));
		}
	}
	
	/**
	 * 第3引数で渡されたデータをLogCatに出力する。<BR>
	 * 時間を測定する機能あり。
	 * @param methodName メソッド名
	 * @param logMsg 出力したい文字列
	 * @param isTime trueのときは時間を測定する。
	 */
	public static void w(Object obj, String methodName, String logMsg, boolean isTime) {
		
		if (mbPrint && mLogLevel <= W) {
			
			Log.w(mComTag, getFullLog(obj, methodName, logMsg, isTime));
		}
	}
	
	/**
	 * 第3引数で渡されたデータをLogCatに出力する。<BR>
	 * 時間を測定する機能あり。
	 * @param methodName メソッド名
	 * @param logMsg 出力したい文字列
	 * @param isTime trueのときは時間を測定する。
	 */
	public static void e(Object obj, String methodName, String logMsg, boolean isTime) {
		
		if (mbPrint && mLogLevel <= E) {
			
			Log.e(mComTag, getFullLog(obj, methodName, logMsg, isTime));
		}
	}
	
	/**
	 * メソッド名などを含んだ、完全なログデータを返す。
	 * @param obj インスタンス
	 * @param methodName メソッド名
	 * @param logMsg 出力したい文字列
	 * @param isTime trueなら時間を測定する（msec）
	 * @return [クラス名:メソッド名] Log内容 [Elapsed:測定時間]
	 */
	private static String getFullLog(Object obj, String methodName, String logMsg, boolean isTime) {
		String tmp = "";

		if (obj != null) {
			tmp = getClassName(obj);
		}
		
		String period = new String();
		if (isTime) {
			long cur = System.currentTimeMillis();
			
			// The first timed call has no earlier mark and reports 0.
			if (mPeriod == 0) {
				mPeriod = cur;
			}
			
			// mPeriod is shared by all levels and tags. Timed calls at 1000 and 1250 ms print
			// "[Elapsed: 250]".
			period = String.format("[Elapsed:%4d]", cur - mPeriod);
			
			mPeriod = cur;
		}
		
		return "[" + tmp + ":" + methodName + "] " + logMsg + " " + period;
	}
	
	/**
	 * 画面上にToastを表示する。
	 * @param context
	 * @param msg 表示させたい文字列
	 * @param bLong LENGTH_LONGとして設定する場合はtrue
	 */
	public static void toast(Context context, String msg, boolean bLong)
	{
		Toast.makeText(context, msg, (bLong) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * ランチャーに表示されるアクティビティの一覧を取得する。
	 * @param  context  コンテキスト
	 * @return 取得したアクティビティ情報
	 */
	public static List<ResolveInfo> getResList(Context context) {
		PackageManager packageManager = context.getPackageManager();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Flag 0 adds no match filtering. The result lists activities that appear in the launcher.
		return packageManager.queryIntentActivities(mainIntent, 0);
	}
	
	/**
	 * 本関数は、クラス名を返却する関数。<BR>
	 * 記号「@」「$」「{」より前の部分を切り出す。<BR>
	 * 例:AbsListView$16@24245880 → AbsListView<BR>
	 */
	public static String getClassName(Object obj) {
		String cname = obj.getClass().getSimpleName();
		
		// getSimpleName holds no package, so start is normally 0.
		int start = cname.lastIndexOf(".") + 1;
		int end = cname.lastIndexOf("@");
		int tmp = cname.lastIndexOf("$");
		int tmp2 = cname.lastIndexOf("{");
		
		// '$' and '{' move the end back only when an '@' lies at or after them. A symbol at index
		// 0 is never a cut point.
		if (tmp > 0 && end >= tmp) {
			end = tmp;
		}
		if (tmp2 > 0 && end >= tmp2) {
			end = tmp2;
		}
		
		if (start < 0) {
			start = 0;
		}
		
		// With no usable cut point, the whole name from start is kept, so "Foo" stays "Foo".
		if (end <= start) {
			end = cname.length();
		}
		
		// Anonymous classes have an empty simple name and come back as "no name".
		return (cname.length() == 0) ? "no name" : cname.substring(start, end);
	}
	
	
}
