// Replacement-server base for the app's own servers, which can't be had here: a small server on
// loopback that reads one request per connection (a request line that need not be plain HTTP,
// headers, a body of Content-Length bytes) and writes back an HTTP/1.1 answer.
package servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LineServer implements Runnable {

	/** One request as it came in. */
	public static class Request {
		public String method;
		public String target;
		public String protocol;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public byte[] body = new byte[0];

		public String header(String name) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name)) {
					return e.getValue();
				}
			}
			return null;
		}
	}

	/** One answer: a status, headers and a body. */
	public static class Response {
		public final int status;
		public final String reason;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public byte[] body = new byte[0];

		public Response(int status, String reason) {
			this.status = status;
			this.reason = reason;
		}

		public Response header(String name, Object value) {
			headers.put(name, String.valueOf(value));
			return this;
		}

		public Response body(byte[] bytes) {
			body = bytes;
			return this;
		}

		public Response body(String text) {
			return body(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private final int mPort;
	private ServerSocket mSocket;

	protected LineServer(int port) {
		mPort = port;
	}

	protected abstract Response answer(Request request) throws Exception;

	/** Listens on loopback; returns once the port is open. */
	public synchronized LineServer start() throws IOException {
		if (mSocket == null) {
			mSocket = new ServerSocket();
			mSocket.setReuseAddress(true);
			mSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
			Thread t = new Thread(this, getClass().getSimpleName());
			t.setDaemon(true);
			t.start();
		}
		return this;
	}

	public synchronized void stop() throws IOException {
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}

	public void run() {
		ServerSocket server = mSocket;
		while (server != null && !server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				});
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(10000);
			InputStream in = s.getInputStream();
			String line = readLine(in);
			if (line == null || line.isEmpty()) {
				return;
			}
			Request req = new Request();
			String[] parts = line.split(" ", 3);
			req.method = parts[0];
			req.target = parts.length > 1 ? parts[1] : "";
			req.protocol = parts.length > 2 ? parts[2] : "";
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				if (colon > 0) {
					req.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
				}
			}
			String length = req.header("Content-Length");
			if (length != null) {
				req.body = in.readNBytes(Integer.parseInt(length.trim()));
			}
			Response res;
			try {
				res = answer(req);
			} catch (Exception e) {
				res = new Response(400, "Bad Request").body(String.valueOf(e));
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 " + res.status + " " + res.reason + "\r\n");
			for (Map.Entry<String, String> e : res.headers.entrySet()) {
				head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			}
			head.append("Content-Length: ").append(res.body.length).append("\r\n");
			head.append("Connection: close\r\n\r\n");
			OutputStream out = s.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			out.write(res.body);
			out.flush();
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString(StandardCharsets.UTF_8);
	}
}
