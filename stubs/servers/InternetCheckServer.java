// Replacement for the internet-check targets the app probes (port 80): it accepts the TCP
// probes and answers the HTTP test with the success page. When a login page is set, it answers
// every request with a redirect to it, as a captive portal does.
package servers;

public class InternetCheckServer extends LineServer {

	public static final String SUCCESS_PATH = "/success.html";

	private volatile String mLoginPage = null;

	public InternetCheckServer() {
		super(80);
	}

	/** null serves the success page; a URL makes this a captive portal that redirects there. */
	public void setLoginPage(String url) {
		mLoginPage = url;
	}

	@Override
	protected Response answer(Request request) {
		if (mLoginPage != null) {
			return new Response(302, "Found").header("Location", mLoginPage)
					.body("<html><body>Please sign in</body></html>");
		}
		if (request.method.equals("GET") && request.target.endsWith(SUCCESS_PATH)) {
			return new Response(200, "OK").header("Content-Type", "text/html")
					.body("Success\n");
		}
		return new Response(404, "Not Found").body("Not Found\n");
	}
}
