// Stand-in for the DeepSeek chat API server: a small local HTTP server for runs and tests.
package deepseek;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DeepSeekServer {
	private final HttpServer server;
	private final String key;
	// System prompt of the last accepted chat request.
	public volatile String lastSystemPrompt = "";

	private DeepSeekServer(HttpServer server, String key) {
		this.server = server;
		this.key = key;
	}

	public static DeepSeekServer start(int port, String key) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		DeepSeekServer ds = new DeepSeekServer(http, key);
		http.createContext("/", ds::handle);
		http.start();
		return ds;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			if (!"POST".equals(ex.getRequestMethod()) || !"/chat/completions".equals(ex.getRequestURI().getPath())) {
				send(ex, 404, error("Not Found"));
				return;
			}
			if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, error("Authentication Fails, Your api key is invalid"));
				return;
			}
			JsonObject req;
			try {
				req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (RuntimeException e) {
				send(ex, 400, error("Invalid JSON"));
				return;
			}
			String model = req.has("model") && req.get("model").isJsonPrimitive() ? req.get("model").getAsString() : "";
			if (!model.equals("deepseek-chat") && !model.equals("deepseek-reasoner")) {
				send(ex, 400, error("Model Not Exist"));
				return;
			}
			String system = "", user = "";
			// Keeps only the last system and last user message; earlier turns and other roles are
			// ignored.
			if (req.get("messages") instanceof JsonArray msgs) {
				for (JsonElement el : msgs) {
					if (!(el instanceof JsonObject m) || !m.has("content") || !m.get("content").isJsonPrimitive()) continue;
					String role = m.has("role") ? m.get("role").getAsString() : "";
					if (role.equals("system")) system = m.get("content").getAsString();
					else if (role.equals("user")) user = m.get("content").getAsString();
				}
			}
			lastSystemPrompt = system;
			// Reply fields are fixed except the echoed user text; "Bargaining: true" in the system
			// prompt only sets agreement_delta 15 and emotion curious, where the real service
			// would generate them.
			boolean bargaining = system.contains("Bargaining: true");
			JsonObject content = new JsonObject();
			content.addProperty("answer", user);
			content.addProperty("trust_delta", 1);
			content.addProperty("friend", false);
			content.addProperty("agreement_delta", bargaining ? 15 : 0);
			content.addProperty("deal_accepted", false);
			content.addProperty("emotion", bargaining ? "curious" : "calm");
			JsonObject msg = new JsonObject(), choice = new JsonObject(), resp = new JsonObject();
			msg.addProperty("role", "assistant");
			msg.addProperty("content", content.toString());
			choice.add("message", msg);
			// Only choices is returned, without the id, model, usage and finish_reason of a real
			// response.
			resp.add("choices", new JsonArray());
			resp.getAsJsonArray("choices").add(choice);
			send(ex, 200, resp);
		}
	}

	private static JsonObject error(String message) {
		JsonObject inner = new JsonObject(), o = new JsonObject();
		inner.addProperty("message", message);
		o.add("error", inner);
		return o;
	}

	private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String key = args.length > 1 ? args[1] : "sk-local-standin-key-0001";
		DeepSeekServer ds = start(port, key);
		System.out.println("DeepSeek stand-in on http://127.0.0.1:" + ds.port() + ", key " + key);
	}
}
