// Replacement for the app maker's update-notification server (AUNP, port 9705). It keeps the
// newest version of each app and answers "UPDATE <appid>/<version>/<market>/<language>" with
// the update notice when the version asked about is older.
package servers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer extends LineServer {

	/** The newest version of one app and what to say about it. */
	public static class Release {
		final String version, storeId, title, message;
		final boolean force;

		public Release(String version, String storeId, String title, String message, boolean force) {
			this.version = version;
			this.storeId = storeId;
			this.title = title;
			this.message = message;
			this.force = force;
		}
	}

	public static final long CHECK_PERIOD_SEC = 7 * 24 * 3600;

	private final Map<String, Release> mNewest = new HashMap<String, Release>();

	public UpdateServer() {
		super(9705);
	}

	public synchronized void release(String appId, Release release) {
		mNewest.put(appId, release);
	}

	/** Compares dotted versions number by number: negative when a is older than b. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	protected synchronized Response answer(Request request) {
		String[] app = request.target.split("/");
		if (!request.method.equals("UPDATE") || app.length < 2) {
			return new Response(400, "Bad Request").body("UPDATE <appid>/<version>/...\n");
		}
		Release newest = mNewest.get(app[0]);
		if (newest == null || compareVersions(app[1], newest.version) >= 0) {
			return new Response(404, "No Newer Version").header("Check-Period", CHECK_PERIOD_SEC)
					.body("newest: " + (newest == null ? app[1] : newest.version) + "\n");
		}
		return new Response(200, "OK")
				.header("Title", URLEncoder.encode(newest.title, StandardCharsets.UTF_8))
				.header("Message", URLEncoder.encode(newest.message, StandardCharsets.UTF_8))
				.header("Extra", newest.storeId)
				.header("Last-Version", newest.version)
				.header("Force", newest.force)
				.header("Check-Period", CHECK_PERIOD_SEC)
				.body("update: " + newest.version + "\n");
	}
}
