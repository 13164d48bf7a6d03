// Stand-in for the CTA web service, which can't be had here: it takes the listener's GET requests
// on localhost:3000 under /testframework/, keeps each record in memory and prints it.
// Start it from the project root with: java stubs/CTAServer.java

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CTAServer {

	private static final List<Map<String, String>> records = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 3000), 0);
		server.createContext("/testframework/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> record = new LinkedHashMap<>();
			record.put("endpoint", path.substring(path.lastIndexOf('/') + 1));
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int eq = pair.indexOf('=');
				record.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			int count;
			synchronized (records) {
				records.add(record);
				count = records.size();
			}
			System.out.println(record.get("endpoint") + "\tid=" + record.get("id") + "\tstatus=" + record.get("status")
					+ "\tcategories=" + record.get("categories") + "\tmessage=" + record.get("message"));
			byte[] body = ("recorded " + count + " results; last: " + record + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("CTA stand-in listening on http://localhost:3000/testframework/");
	}
}
