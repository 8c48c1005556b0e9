package com.pritario.common.PritarioAgent;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * The agent's state that outlives a session: which report server is the main one, when each
 * kind of report was last sent and how often it may or must be sent. It is saved to
 * ".appsteragent_globalvar.dat"; a server answer with "Renew-Variables: true" renews the
 * periods and switches from its headers.
 */
public class GlobalVariables implements Serializable {

	private static final long serialVersionUID = 2739512843385210401L;

	private static final String SERVER_ADDRESS_A = "aaap-a.example";
	private static final String SERVER_ADDRESS_B = "aaap-b.example";

	/**
	 * 24 h in ms (86,400,000); the periods built from it are long, e.g. 7 * DAY = 604,800,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/** A session ended within this many ms of a new start is continued. */
	public static int mSesContinue = 10 * 1000;

	/** 0: licensed, 2: not licensed, 1: unknown (DeviceInfo.OthersInfo reads it so). */
	public int mLicenseId = 1;

	/**
	 * 0 makes A the main server and B the extra one; changeMainServer swaps them.
	 */
	private int mMainServerId = 0;

	private long mMaxSessionFileSize = 100 * 1024;

	/**
	 * Session reports have no least period and are due daily; update and mylist reports go at most
	 * daily and are due weekly.
	 */
	private Gate mSession = new Gate(0, DAY);
	private Gate mUpdate = new Gate(DAY, 7 * DAY);
	private Gate mMyList = new Gate(DAY, 7 * DAY);

	/** When one kind of report was last sent, and its least and greatest period. */
	private static class Gate implements Serializable {
		private static final long serialVersionUID = -3184206279415927615L;

		/**
		 * false turns off only the due check of isMaxTime; isMinTime ignores it.
		 */
		boolean mbTransmit = true;
		/**
		 * 0 makes both checks true at first, so every kind of report is due on the first run.
		 */
		long mLastReported = 0;
		long mMinPeriod;
		long mMaxPeriod;

		Gate(long minperiod, long maxperiod) {
			mMinPeriod = minperiod;
			mMaxPeriod = maxperiod;
		}

		boolean isMinTime() {
			// If the clock is set back before mLastReported, the difference is negative and this
			// stays false until the clock catches up.
			return System.currentTimeMillis() - mLastReported >= mMinPeriod;
		}

		boolean isMaxTime() {
			return mbTransmit && System.currentTimeMillis() - mLastReported >= mMaxPeriod;
		}

		void setReported(boolean reported) {
			// A failed send leaves the time as it was, so the report stays due.
			if (reported) {
				mLastReported = System.currentTimeMillis();
			}
		}

		/**
		 * Headers are named by prefix, e.g. "Session-Min-Period"; a missing or non-numeric header
		 * keeps the present value.
		 */
		void renew(HttpResponse response, String name) {
			String value = headerValue(response, name + "-Transmit");
			if (value != null) {
				mbTransmit = Boolean.parseBoolean(value);
			}
			mMinPeriod = headerLong(response, name + "-Min-Period", mMinPeriod);
			mMaxPeriod = headerLong(response, name + "-Max-Period", mMaxPeriod);
		}
	}

	public String getMainServer() {
		return (mMainServerId == 0 ? SERVER_ADDRESS_A : SERVER_ADDRESS_B);
	}

	public String getExtraServer() {
		return (mMainServerId == 0 ? SERVER_ADDRESS_B : SERVER_ADDRESS_A);
	}

	public void changeMainServer() {
		mMainServerId = (mMainServerId == 0 ? 1 : 0);
	}

	public void setLicenseId(boolean blicensed) {
		mLicenseId = blicensed ? 0 : 2;
	}

	public boolean canTransmitSession() {
		return mSession.mbTransmit;
	}

	public boolean canTransmitUpdate() {
		return mUpdate.mbTransmit;
	}

	public boolean canTransmitMyList() {
		return mMyList.mbTransmit;
	}

	public boolean isMinTimeToReportSession() {
		return mSession.isMinTime();
	}

	public boolean isMinTimeToReportUpdate() {
		return mUpdate.isMinTime();
	}

	public boolean isMinTimeToReportMyList() {
		return mMyList.isMinTime();
	}

	public boolean isMaxTimeToReportSession() {
		return mSession.isMaxTime();
	}

	public boolean isMaxTimeToReportUpdate() {
		return mUpdate.isMaxTime();
	}

	public boolean isMaxTimeToReportMyList() {
		return mMyList.isMaxTime();
	}

	public void setSessionReported(boolean reported) {
		mSession.setReported(reported);
	}

	public void setUpdateReported(boolean reported) {
		mUpdate.setReported(reported);
	}

	public void setMyListReported(boolean reported) {
		mMyList.setReported(reported);
	}

	public boolean isSessionFileSizeExceeded(Context context) {
		File file = context.getFileStreamPath(FileUtil.SESSION_FILE);
		// A missing file never counts as exceeded.
		return file.exists() && file.length() > mMaxSessionFileSize;
	}

	public void renewVariables(HttpResponse response) {
		mSession.renew(response, "Session");
		mUpdate.renew(response, "Update");
		mMyList.renew(response, "MyList");
		mMaxSessionFileSize = headerLong(response, "Max-Session-File-Size", mMaxSessionFileSize);
		// mSesContinue is static, so it isn't serialized with this object and a renewed value
		// lasts only while the process runs; a header value beyond int range wraps in the cast.
		mSesContinue = (int) headerLong(response, "Session-Continue", mSesContinue);
	}

	private static String headerValue(HttpResponse response, String name) {
		Header header = response.getLastHeader(name);
		return header != null ? header.getValue() : null;
	}

	private static long headerLong(HttpResponse response, String name, long defaultvalue) {
		try {
			String value = headerValue(response, name);
			// trim lets a value with spaces, such as " 3600 ", still parse.
			return value != null ? Long.parseLong(value.trim()) : defaultvalue;
		} catch (NumberFormatException e) {
			return defaultvalue;
		}
	}
}
