// Replacement for the app maker's usage-report server (AAAP, port 9725). It decrypts each
// report with the agent's key, parses its sections and keeps the reports per device.
package servers;

import com.pritario.common.PritarioAgent.AesChiper;
import com.pritario.common.PritarioAgent.PritarioAgent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AaapServer extends LineServer {

	/** One report as it came: its method and parsed body. */
	public static class Report {
		public final String method;
		public final Sections body;

		Report(String method, Sections body) {
			this.method = method;
			this.body = body;
		}
	}

	public final Map<String, List<Report>> reportsByDevice = new LinkedHashMap<String, List<Report>>();

	public AaapServer() {
		super(9725);
	}

	@Override
	protected synchronized Response answer(Request request) throws Exception {
		if (request.method.equals("CHECK")) {
			return new Response(200, "OK");
		}
		Sections body = new Sections(new String(AesChiper.dec(PritarioAgent.getSName, request.body),
				StandardCharsets.UTF_8));
		String device = body.get("common", "devid");
		List<Report> reports = reportsByDevice.get(device);
		if (reports == null) {
			reportsByDevice.put(device, reports = new ArrayList<Report>());
		}
		reports.add(new Report(request.method, body));
		return new Response(200, "OK");
	}
}
