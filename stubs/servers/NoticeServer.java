// Replacement for the app maker's notice server (ANOTIP, port 9735). It reads its notices from
// a data file (one a line: id|title|message|link type|button text|link content) and answers
// "LASTNOTICE <appid>" with the newest notice above the LastNoticeId header, or 204.
package servers;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class NoticeServer extends LineServer {

	private final Path mFile;

	public NoticeServer(Path noticeFile) {
		super(9735);
		mFile = noticeFile;
	}

	@Override
	protected Response answer(Request request) throws IOException {
		if (!request.method.equals("LASTNOTICE")) {
			return new Response(400, "Bad Request").body("LASTNOTICE <appid>\n");
		}
		int last = Integer.parseInt(request.header("LastNoticeId").trim());
		String[] newest = null;
		for (String line : Files.readAllLines(mFile, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f.length == 6 && !line.startsWith("#") && Integer.parseInt(f[0]) > last
					&& (newest == null || Integer.parseInt(f[0]) > Integer.parseInt(newest[0]))) {
				newest = f;
			}
		}
		if (newest == null) {
			return new Response(204, "No Content");
		}
		return new Response(200, "OK").header("NoticeId", newest[0])
				.header("Title", URLEncoder.encode(newest[1], StandardCharsets.UTF_8))
				.header("Message", URLEncoder.encode(newest[2], StandardCharsets.UTF_8))
				.header("ButtonLinkType", URLEncoder.encode(newest[3], StandardCharsets.UTF_8))
				.header("ButtonText", URLEncoder.encode(newest[4], StandardCharsets.UTF_8))
				.header("ButtonLinkContent", URLEncoder.encode(newest[5], StandardCharsets.UTF_8)).body("notice " + newest[0] + "\n");
	}
}
