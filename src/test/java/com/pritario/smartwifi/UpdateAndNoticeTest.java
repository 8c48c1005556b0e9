/*
 * Checks the update check and the notices against local replacement servers. setUp starts an
 * update server and a notice server that serves lines from a temp file; tearDown stops both and
 * deletes the file. secondStart marks the app as not newly installed before launch, so the update
 * check runs, then waits for it. Update tests publish a release for the app id and examine the
 * update dialog. Notice tests write notice lines and set the last check to a day ago so the server
 * is asked.
 */
package com.pritario.smartwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.pritario.common.UpdateManager.UpNotiDialog;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.NoticeServer;
import servers.UpdateServer;

/** The update check and the notices, against their replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndNoticeTest {

	private UpdateServer mUpdates;
	private NoticeServer mNotices;
	/**
	 * Notice lines are pipe-separated with the id first and the link last; the newest id is the
	 * one shown.
	 */
	private Path mNoticeFile;

	@Before
	public void setUp() throws Exception {
		mUpdates = (UpdateServer) new UpdateServer().start();
		mNoticeFile = Files.createTempFile("notices", ".txt");
		mNotices = (NoticeServer) new NoticeServer(mNoticeFile).start();
	}

	@After
	public void tearDown() throws Exception {
		Device.closeDialogs();
		mUpdates.stop();
		mNotices.stop();
		// Deleted only after the server that reads it has stopped.
		Files.delete(mNoticeFile);
	}

	/** A start after the first install, which checks for an update. */
	private MainActivity secondStart() {
		// NewInstall is committed as false before launch so this start counts as a later one.
		Device.app().getSharedPreferences(PreferenceAgent.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("NewInstall", false).commit();
		MainActivity activity = MainActivityStartTest.start().get();
		Device.run(1500);
		return activity;
	}

	@Test
	public void newerVersionShowsTheNoticeAndUpdateOpensTheStore() {
		// The last argument false leaves Later available; the forced-update test passes true.
		mUpdates.release("smartwifi_googleplay", new UpdateServer.Release("1.2",
				"com.pritario.smartwifi.smartwifi_googleplay", "Version 1.2", "Faster scans", false));
		secondStart();
		Dialog dialog = Device.dialog();
		assertTrue(dialog instanceof UpNotiDialog);
		assertTrue(Device.texts(dialog.getWindow().getDecorView()).containsAll(
				Arrays.asList("Version 1.2", "Faster scans", "Later")));
		dialog.findViewById(R.id.button_update).performClick();
		// Update opens the store page built from the release's package name and closes the dialog.
		assertEquals("market://details?id=com.pritario.smartwifi.smartwifi_googleplay",
				shadowOf(Device.app()).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void forcedUpdateHasNoLaterAndClosingItEndsTheApp() {
		mUpdates.release("smartwifi_googleplay", new UpdateServer.Release("2.0", "x", "Version 2",
				"Required", true));
		MainActivity activity = secondStart();
		Dialog dialog = Device.dialog();
		// A forced update hides Later, and dismissing it ends the activity.
		assertEquals(View.GONE, dialog.findViewById(R.id.button_later).getVisibility());
		dialog.dismiss();
		Device.run(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sameOrOlderVersionShowsNothing() {
		// Release 1.0 must open no dialog.
		mUpdates.release("smartwifi_googleplay", new UpdateServer.Release("1.0", "x", "Old", "Old", false));
		secondStart();
		assertNull(Device.dialog());
	}

	/**
	 * Computed once when the class loads: now minus 86,400,000 ms.
	 */
	private static final long YESTERDAY = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;

	@Test
	public void newestNoticeJoinsTheMenuAndHideRemovesIt() throws Exception {
		Files.write(mNoticeFile, Arrays.asList("1|Welcome|Hello|web|Open site|http://www.pritario.example/",
				"2|Sale|Half price|web|See it|http://www.pritario.example/sale"));
		Device.app().getSharedPreferences(PreferenceAgent.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putLong("LastNoticeCheck", YESTERDAY).commit(); // the server is asked once a day
		MainActivity activity = MainActivityStartTest.start().get();
		// The launch dialog is dismissed, then 1500 ms lets the notice fetch finish.
		Device.dialog().dismiss();
		Device.run(1500);
		assertEquals("Notice", ((Button) activity.findViewById(R.id.menutitle)).getText().toString());
		// Only the newest notice, id 2, is shown in the menu.
		assertTrue(Device.texts(activity.findViewById(R.id.menuview)).containsAll(
				Arrays.asList("Sale", "Half price", "See it")));

		activity.findViewById(R.id.open_link).performClick();
		assertEquals("http://www.pritario.example/sale",
				shadowOf(Device.app()).getNextStartedActivity().getDataString());
		// Hiding turns off the notice and records id 2 as seen, so the menu drops it.
		activity.findViewById(R.id.hide_menu).performClick();
		Device.run(500);
		PreferenceAgent pref = Fields.get(activity, "mPref");
		assertFalse(pref.getShowNotice());
		assertEquals(2, pref.getLastNoticeId());
		assertFalse(Device.texts(activity.findViewById(R.id.menuview)).contains("Notice"));
	}

	@Test
	public void noNewerNoticeLeavesTheMenu() throws Exception {
		Files.write(mNoticeFile, Arrays.asList("1|Welcome|Hello|web|Open site|http://www.pritario.example/"));
		// Last seen id 1 equals the only notice, so nothing newer exists and the menu keeps its
		// Help title.
		Device.app().getSharedPreferences(PreferenceAgent.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putInt("LastNoticeId", 1).putLong("LastNoticeCheck", YESTERDAY).commit();
		MainActivity activity = MainActivityStartTest.start().get();
		Device.run(1500);
		assertEquals("Help", ((Button) activity.findViewById(R.id.menutitle)).getText().toString());
	}
}
