// Stand-in for the subscriber server, a sign-in service that can't be had here: it answers
// POST /SubscriberServlet?actionId=userLoginAsJSON&subscriberId=..&subscriberPwd=.. on 127.0.0.1,
// with a new session id for the one account that it was started with.
// Run: java -cp target/classes stub.SubscriberServer PORT USERNAME PASSWORD
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SubscriberServer {
	public static HttpServer start(int port, String username, String password) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/SubscriberServlet", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String body;
			if (!"POST".equals(exchange.getRequestMethod()) || !"userLoginAsJSON".equals(query.get("actionId"))) {
				body = "{\"status\":\"failure\",\"message\":\"Unknown request\"}";
			} else if (username.equals(query.get("subscriberId")) && password.equals(query.get("subscriberPwd"))) {
				body = "{\"status\":\"success\",\"actionid\":\"userLoginAsJSON\",\"groupId\":\"1\",\"subscriberType\":\"prepaid\","
						+ "\"currency\":\"USD\",\"billingPlan\":\"1\",\"bpName\":\"Basic\",\"billingType\":\"prepaid\","
						+ "\"message\":\"Login Successful\",\"JSessionId\":\"" + UUID.randomUUID() + "\",\"groupRights\":\"call\"}";
			} else {
				body = "{\"status\":\"failure\",\"actionid\":\"userLoginAsJSON\",\"message\":\"Invalid username or password\"}";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Subscriber server on 127.0.0.1:" + args[0] + " for " + args[1]);
	}
}
