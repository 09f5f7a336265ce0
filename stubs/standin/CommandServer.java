/*
 * Stand-in for the command-transfer server, an HTTP server on loopback. The web page's side posts a
 * command for a session to /page/post?distination=<session> (the command is the body), and reads
 * what the reader reported at /page/reports?distination=<session>. The reader's side calls
 * ...RWCardCmdTrans.checkCmd, resultReturned, resultException and resultWait; every answer is JSON
 * whose header.code 0 means done.
 * Run: CommandServer <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class CommandServer {
	private final Map<String, Queue<String>> commands = new HashMap<>();
	private final Map<String, List<String>> reports = new HashMap<>();
	private final HttpServer server;

	public CommandServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		new CommandServer(Integer.parseInt(args[0])).start();
		System.out.println("command-transfer server on http://127.0.0.1:" + args[0] + "/");
	}

	public CommandServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public synchronized void post(String session, String command) {
		commands.computeIfAbsent(session, k -> new ArrayDeque<>()).add(command);
	}

	/** What the reader reported for the session: "result:…", "exception:…" and "wait:…" lines. */
	public synchronized List<String> reports(String session) {
		return new ArrayList<>(reports.getOrDefault(session, new ArrayList<>()));
	}

	private synchronized String answer(String path, Map<String, String> query, String body) throws Exception {
		String session = query.get("distination");
		String call = path.substring(path.lastIndexOf('.') + 1);
		JSONObject reply = new JSONObject().put("header", new JSONObject().put("code", 0));
		if (path.equals("/page/post")) {
			post(session, body);
		} else if (path.equals("/page/reports")) {
			reply.put("body", new JSONArray(reports(session)));
		} else if (call.equals("checkCmd")) {
			Queue<String> queue = commands.get(session);
			if (queue == null || queue.isEmpty()) {
				reply.getJSONObject("header").put("code", 1).put("msg", "no command");
			} else {
				reply.put("body", new JSONObject().put("cmd", queue.poll()));
			}
		} else if (call.equals("resultReturned") || call.equals("resultException")) {
			report(session, (call.equals("resultReturned") ? "result:" : "exception:") + query.get("result"));
		} else if (call.equals("resultWait")) {
			report(session, "wait:" + query.get("waitTime"));
		} else {
			reply.getJSONObject("header").put("code", 404).put("msg", "unknown call " + path);
		}
		return reply.toString();
	}

	private void report(String session, String line) {
		reports.computeIfAbsent(session, k -> new ArrayList<>()).add(line);
	}

	private void handle(HttpExchange exchange) {
		try {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = answer(exchange.getRequestURI().getPath(), query, body).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			exchange.close();
		}
	}
}
