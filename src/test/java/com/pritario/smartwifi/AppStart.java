/*
 * Runs one Robolectric session as a plain program. Local line servers start first, then the device
 * is prepared and shown three APs, and MainActivity is launched with its radar surface created.
 * Once the phone has joined an AP, the program prints the visible texts, any showing dialog, a PNG
 * of the screen and the usage reports. The servers stay up for the whole session and are stopped
 * after the activity is destroyed.
 */
package com.pritario.smartwifi;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.pritario.smartwifi.radarview.RadarSurfaceView;
import com.pritario.smartwifi.smartwifi_googleplay.MainActivity;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import servers.AaapServer;
import servers.AwdServer;
import servers.InternetCheckServer;
import servers.LineServer;
import servers.NoticeServer;
import servers.UpdateServer;

/**
 * The start: runs Smart WiFi in Robolectric, its host, on a phone with Wi-Fi on and three APs
 * around, which joins the open one; the replacement servers answer on this machine. It prints
 * what the screen shows and saves target/start.png. Not a test.
 */
public class AppStart {

	public static void main(String[] args) {
		// JUnitCore runs the nested class so that its runner builds the Android environment; each
		// failure's trace is printed and the exit status becomes 1.
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Native graphics mode makes Bitmap and Canvas produce real pixels, which the screenshot
	 * depends on.
	 */
	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w480dp-h800dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void start() throws Exception {
			AaapServer usage = new AaapServer();
			List<LineServer> servers = Arrays.<LineServer>asList(new InternetCheckServer(),
					new UpdateServer(), new NoticeServer(Paths.get("stubs/servers/notices.txt")),
					new AwdServer(), usage);
			for (LineServer server : servers) {
				server.start();
			}
			Device.prepare();
			Device.scan(Device.ap("HomeNet", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -48, 2437),
					Device.ap("CafeFree", "00:11:22:33:44:02", "[ESS]", -67, 2412),
					Device.ap("Office", "00:11:22:33:44:03", "[WEP][ESS]", -80, 2462));

			ActivityController<MainActivity> controller = Robolectric
					.buildActivity(MainActivity.class).create().start().resume().visible();
			MainActivity activity = controller.get();
			RadarSurfaceView radar = (RadarSurfaceView) activity.findViewById(R.id.RadarView);
			// Device.createSurfaces invokes the radar's surface callbacks with its laid-out size,
			// as the system would.
			Device.createSurfaces(activity, Collections.<View>singletonList(radar));
			Device.run(1000);
			// The phone joins the open AP; the app checks the internet through the probe server.
			Device.connect("CafeFree", "00:11:22:33:44:02", 0, -67, 0xc0a80064);
			// Five seconds of looper and wall-clock time in 50 ms steps give the app's threads
			// time to reach the local servers.
			Device.run(5000);

			View root = activity.getWindow().getDecorView();
			System.out.println("== Screen: " + Device.texts(root));
			Dialog dialog = Device.dialog();
			if (dialog != null) {
				System.out.println("== Dialog: " + Device.texts(dialog.getWindow().getDecorView()));
			}
			screenshot(root, radar, dialog, new File("target/start.png"));
			// Reports are grouped by the device id each came with; each printed line names one
			// request method received.
			for (String device : usage.reportsByDevice.keySet()) {
				for (AaapServer.Report r : usage.reportsByDevice.get(device)) {
					System.out.println("== Usage server got " + r.method + " from " + device);
				}
			}

			controller.pause().stop().destroy();
			for (LineServer server : servers) {
				server.stop();
			}
		}
	}

	/** Draws the window and, where the system would compose it, the radar's surface. */
	static void screenshot(View root, View radar, Dialog dialog, File file) throws Exception {
		// The root must already be laid out, because a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// onDraw is protected, so it is reached by reflection; invoking the View method still
		// dispatches to the radar's own override.
		Method onDraw = View.class.getDeclaredMethod("onDraw", Canvas.class);
		onDraw.setAccessible(true);
		drawAt(canvas, radar, onDraw);
		// The views that stand above the surface in its parent are drawn over it again.
		ViewGroup parent = (ViewGroup) radar.getParent();
		// Children after the radar in drawing order lie above it. Hidden ones are skipped, and a
		// null method makes drawAt use the full draw().
		for (int i = parent.indexOfChild(radar) + 1; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i).isShown()) {
				drawAt(canvas, parent.getChildAt(i), null);
			}
		}
		if (dialog != null) {
			View d = dialog.getWindow().getDecorView();
			canvas.save();
			// Centres the dialog's decor on the window: a 400-pixel-wide dialog on a 480-pixel
			// root is shifted 40 pixels right.
			canvas.translate((root.getWidth() - d.getWidth()) / 2, (root.getHeight() - d.getHeight()) / 2);
			d.draw(canvas);
			canvas.restore();
		}
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== Screenshot: " + file.getPath());
	}

	private static void drawAt(Canvas canvas, View v, Method onDraw) throws Exception {
		int[] at = new int[2];
		// The location in the window is the offset inside root's canvas, since root is the
		// window's decor view.
		v.getLocationInWindow(at);
		canvas.save();
		canvas.translate(at[0], at[1]);
		// Clipping to the view's bounds keeps its drawing off its neighbours; save and restore
		// stop the translation and clip from leaking into the next draw.
		canvas.clipRect(0, 0, v.getWidth(), v.getHeight());
		if (onDraw != null) {
			onDraw.invoke(v, canvas);
		} else {
			v.draw(canvas);
		}
		canvas.restore();
	}
}
