/*
 * Creates a SoundPool of up to four streams on the music stream, loads eight raw sounds into it
 * and keeps their sound ids. Every play method goes through play, which does nothing while muted
 * or after onDestroy has released the pool and set it to null.
 */
package com.pritario.smartwifi.smartwifi_googleplay;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Loads the app's effect sounds once and plays them unless muted.
 */
public class SoundFactory implements LifecycleInterface {

	private SoundPool mPool;

	private boolean mbMute = false;

	private int mScanResult;

	private int mMenuUpDown;

	private int mPaper;

	private int mNotice;

	private int[] mXylophones = new int[4];

	public SoundFactory(Context context) {
		// SoundPool.load works asynchronously, so a play call made before a sound finishes loading
		// plays nothing.
		mPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mScanResult = mPool.load(context, R.raw.scanning, 1);
		mMenuUpDown = mPool.load(context, R.raw.menuupdown, 1);
		mPaper = mPool.load(context, R.raw.paper, 1);
		mNotice = mPool.load(context, R.raw.notice, 1);
		mXylophones[0] = mPool.load(context, R.raw.xylophone1, 1);
		mXylophones[1] = mPool.load(context, R.raw.xylophone2, 1);
		mXylophones[2] = mPool.load(context, R.raw.xylophone3, 1);
		mXylophones[3] = mPool.load(context, R.raw.xylophone4, 1);
	}

	public void mute(boolean mute) {
		mbMute = mute;
	}

	/** Toggles the mute state. */
	public void mute() {
		mbMute = !mbMute;
	}

	public boolean isMute() {
		return mbMute;
	}

	private void play(int soundid) {
		if (!mbMute && mPool != null) {
			mPool.play(soundid, 1f, 1f, 0, 0, 1f);
		}
	}

	public void playScanResult() {
		play(mScanResult);
	}

	/** @param index 1 to 4 */
	public void playXylophone(int index) {
		// Index 1 maps to mXylophones[0]; an index outside 1 to 4 throws
		// ArrayIndexOutOfBoundsException.
		play(mXylophones[index - 1]);
	}

	public void playMenuUpDown() {
		play(mMenuUpDown);
	}

	public void playPaper() {
		play(mPaper);
	}

	public void playNotice() {
		play(mNotice);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		// This has to be the last call, because a second onDestroy would call release on the null
		// pool.
		mPool.release();
		mPool = null;
	}
}
