// Replacement for the app maker's AP-password sharing server (WifiDonkey, AWDP, port 9715).
// Bodies are AES-encrypted ("Content-Encoding: custom0") with the protocol key. It keeps the
// shared APs by BSSID and answers CHECK, PROVIDE, REQUEST, RESULT, DELETE, SHAREDLIST, INFORM
// and GATHER from them.
package servers;

import com.pritario.common.PritarioAgent.AesChiper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AwdServer extends LineServer {

	/** The key both ends of the protocol hold. */
	static final byte[] KEY = "SmartWiFiDonkey1".getBytes(StandardCharsets.US_ASCII);

	/** One shared AP. */
	public static class Share {
		public final String bssid, ssid, security, password, wepKeyIndex, devId;

		Share(String bssid, String ssid, String security, String password, String wepKeyIndex,
				String devId) {
			this.bssid = bssid;
			this.ssid = ssid;
			this.security = security;
			this.password = password;
			this.wepKeyIndex = wepKeyIndex;
			this.devId = devId;
		}
	}

	public final Map<String, Share> shares = new LinkedHashMap<String, Share>();
	/** Every RESULT, INFORM and GATHER as it came: method and decrypted body. */
	public final List<String[]> reports = new ArrayList<String[]>();

	public AwdServer() {
		super(9715);
	}

	/** Stores a share, as a PROVIDE from the device devId does. */
	public synchronized void provide(String bssid, String ssid, String security, String password,
			String wepKeyIndex, String devId) {
		shares.put(bssid, new Share(bssid, ssid, security, password, wepKeyIndex, devId));
	}

	private static Response encrypted(int status, String reason, String text) throws Exception {
		return new Response(status, reason).header("Content-Encoding", "custom0")
				.body(AesChiper.enc(KEY, text.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	protected synchronized Response answer(Request request) throws Exception {
		String method = request.method;
		if (method.equals("CHECK")) {
			return new Response(200, "OK");
		}
		Sections body = new Sections(new String(AesChiper.dec(KEY, request.body), StandardCharsets.UTF_8));
		String bssid = request.header("Bssid");
		Share share = bssid == null ? null : shares.get(bssid);
		if (method.equals("PROVIDE")) {
			if (share != null) {
				return new Response(7051, "Already Shared");
			}
			provide(bssid, body.get("apinfo", "ssid"), body.get("apinfo", "security"),
					body.get("extra", "password"), body.get("extra", "wepkeyindex"),
					body.get("common", "devid"));
			return new Response(200, "OK");
		} else if (method.equals("REQUEST")) {
			if (share == null || share.password == null) {
				return new Response(404, "Not Shared");
			}
			String text = "ssid: " + share.ssid + "\nbssid: " + share.bssid + "\nsecurity: "
					+ share.security + "\npassword: " + share.password + "\n"
					+ (share.wepKeyIndex != null ? "wepkeyindex: " + share.wepKeyIndex + "\n" : "");
			return encrypted(200, "OK", text).header("SessionId", UUID.randomUUID().toString());
		} else if (method.equals("DELETE")) {
			if (share == null) {
				return new Response(404, "Not Shared");
			}
			if (!share.password.equals(body.get("extra", "password"))) {
				return new Response(401, "Unauthorized");
			}
			shares.remove(bssid);
			return new Response(200, "OK");
		} else if (method.equals("SHAREDLIST")) {
			StringBuilder text = new StringBuilder();
			for (Share s : shares.values()) {
				if (s.devId != null && s.devId.equals(body.get("common", "devid"))) {
					text.append("[shared_apinfo]\nssid: ").append(s.ssid).append("\nbssid: ")
							.append(s.bssid).append("\nsecurity: ").append(s.security).append('\n');
				}
			}
			return text.length() == 0 ? new Response(404, "No Shared AP") : encrypted(200, "OK", text.toString());
		} else if (method.equals("RESULT") || method.equals("INFORM") || method.equals("GATHER")) {
			reports.add(new String[] { method, bssid, new String(AesChiper.dec(KEY, request.body),
					StandardCharsets.UTF_8) });
			return new Response(200, "OK");
		}
		return new Response(400, "Bad Request");
	}
}
