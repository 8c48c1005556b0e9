/*
 * Handles uncaught exceptions for the agent. It records the exception as an error and forces the
 * session to end. It then calls the user callback if one is set, and finally hands the exception
 * to the default handler that existed when this object was constructed.
 */
package com.pritario.common.PritarioAgent;

/**
 * 未補足例外のキャッチャー。
 * 例外をエラー情報として記録し、セッションを終了する。
 */
public class UncaughtExceptionProcessor implements Thread.UncaughtExceptionHandler
{
	//従来の未補足例外ハンドラ
	private Thread.UncaughtExceptionHandler mPreExceptionHandler;
	
    public UncaughtExceptionProcessor() {
    	// Captures whichever default handler is installed at construction time, which is the
    	// handler that control is passed on to later.
    	mPreExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * 未補足例外に対する処理
     * @param thread
     * @param ex
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
    	//例外内容表示
    	ex.printStackTrace();
    	
    	//セッションを終了する。
    	PritarioAgent.onErrorByException("UncaughtException", "PritarioAgent", ex);
    	// The error is recorded before the session is forced to end, so the record can belong to
    	// the ending session.
    	PritarioAgent.onEndSessionForced();
	
    	//ユーザ指定の未補足例外ハンドラがあれば呼び出し、その後従来の未補足例外ハンドラに処理を渡す。
		if(PritarioAgent.mUserUncaught != null)
    		PritarioAgent.mUserUncaught.onUncaughtException(ex);
		
    	// Restores the previous default before delegating, so any later uncaught exception goes
    	// straight to that handler.
    	Thread.setDefaultUncaughtExceptionHandler(mPreExceptionHandler);
		mPreExceptionHandler.uncaughtException(thread, ex);
    }
}
