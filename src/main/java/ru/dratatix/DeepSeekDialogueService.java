/*
 * Sends mob dialogue and connection tests to a DeepSeek chat-completions endpoint and turns the
 * replies into AiReply objects. talk builds a system prompt from the mob, its personality, trust
 * and the player's held item, replays the stored history and appends the new message.
 * sendWithRetry repeats a failed request once after a short pause, unless the error is a key or
 * balance error. Failures complete the future with null instead of failing it, and their reason
 * goes into the shared lastError.
 */
package ru.dratatix;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class DeepSeekDialogueService {
	private static final Gson GSON = new Gson();
	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(8)).build();
	/**
	 * Shared by all concurrent requests, so it holds the most recent failure, not necessarily the
	 * caller's own; it is emptied only when talk parses a reply.
	 */
	private static volatile String lastError = "";
	private DeepSeekDialogueService() {}

	public static boolean configured() {
		return !ApiKeyStore.get().isBlank();
	}

	public static CompletableFuture<AiReply> talk(ServerPlayer player, Mob mob, RelationshipStore.Relation relation,
			String message, boolean deal, int proposedPrice, String language, boolean philosophical) {
		// With no key, the future completes at once with null, the same result a failed exchange
		// gives.
		if (!configured()) return CompletableFuture.completedFuture(null);
		// 220 tokens caps a dialogue reply; testConnection uses 16 because it expects only a tiny
		// status object.
		JsonObject body = baseBody(220);
		JsonArray messages = new JsonArray();
		messages.add(message("system", systemPrompt(player, mob, relation, deal, proposedPrice, language, philosophical)));
		for (String item : relation.history) {
			int index = item.indexOf(':');
			// History entries are stored as role:text and split at the first colon. So "user:a:b"
			// becomes role user with text "a:b", and entries with no colon or a leading colon are
			// skipped.
			if (index > 0) messages.add(message(item.substring(0, index), item.substring(index + 1)));
		}
		messages.add(message("user", message));
		body.add("messages", messages);
		// Allows two attempts in total: the first request and at most one retry.
		return sendWithRetry(body, 2).thenApply(content -> {
			if (content == null) return null;
			try {
				String json = extractJson(content);
				AiReply reply = GSON.fromJson(json, AiReply.class);
				if (reply == null || reply.answer == null || reply.answer.isBlank())
					throw new IllegalStateException("empty answer");
				reply.answer = repairMojibake(reply.answer);
				lastError = "";
				return reply;
			} catch (Exception error) {
				lastError = "DeepSeek returned an unreadable answer";
				DrataTixMod.LOGGER.warn("Could not parse DeepSeek response: {}", content);
				return null;
			}
		});
	}

	public static CompletableFuture<String> testConnection() {
		if (!configured()) return CompletableFuture.completedFuture("API key is not configured");
		JsonObject body = baseBody(16);
		JsonArray messages = new JsonArray();
		messages.add(message("user", "Reply as JSON only: {\"status\":\"OK\"}"));
		body.add("messages", messages);
		// On failure it reports whatever lastError holds when the chain ends, which another
		// concurrent request may have set.
		return sendWithRetry(body, 2).thenApply(content -> content == null ? lastError : "OK, model " + model() + " is available");
	}

	private static CompletableFuture<String> sendWithRetry(JsonObject body, int attemptsLeft) {
		return send(body).thenCompose(result -> {
			// Stops when a result arrived, when attempts run out, or when lastError shows HTTP 401
			// or 402, which a retry would not change; a 429 or a network error is retried.
			if (result != null || attemptsLeft <= 1 || permanentError())
				return CompletableFuture.completedFuture(result);
			// Waits 700 ms on the delayed executor without blocking a thread, then recurses with
			// one attempt fewer.
			return CompletableFuture.supplyAsync(() -> null,
							CompletableFuture.delayedExecutor(700, TimeUnit.MILLISECONDS))
					.thenCompose(ignored -> sendWithRetry(body, attemptsLeft - 1));
		});
	}

	private static boolean permanentError() {
		return lastError.contains("HTTP 401") || lastError.contains("HTTP 402");
	}

	private static JsonObject baseBody(int maxTokens) {
		JsonObject body = new JsonObject();
		body.addProperty("model", model());
		body.addProperty("temperature", 0.8);
		body.addProperty("max_tokens", maxTokens);
		JsonObject responseFormat = new JsonObject();
		responseFormat.addProperty("type", "json_object");
		body.add("response_format", responseFormat);
		return body;
	}

	private static CompletableFuture<String> send(JsonObject body) {
		// The key is read on every request, so a key set or cleared by command applies to the next
		// call. The 40 s timeout covers the whole exchange, while the client's 8 s covers only
		// connecting.
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl() + "/chat/completions"))
				.timeout(Duration.ofSeconds(40))
				.header("Content-Type", "application/json")
				.header("Authorization", "Bearer " + ApiKeyStore.get())
				.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8)).build();
		return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).thenApply(response -> {
			// Any status outside 200..299 counts as a failure; for example, 503 / 100 gives 5.
			if (response.statusCode() / 100 != 2) {
				lastError = describeHttpError(response.statusCode(), response.body());
				DrataTixMod.LOGGER.warn("DeepSeek returned HTTP {}: {}", response.statusCode(), safeBody(response.body()));
				return null;
			}
			try {
				JsonObject root = GSON.fromJson(response.body(), JsonObject.class);
				// Takes the content of the first choice's message; a missing field or malformed
				// body throws and becomes null.
				return root.getAsJsonArray("choices").get(0).getAsJsonObject()
						.getAsJsonObject("message").get("content").getAsString();
			} catch (Exception error) {
				lastError = "DeepSeek response has no message";
				return null;
			}
		}).exceptionally(error -> {
			lastError = "No connection to api.deepseek.com: " + rootMessage(error);
			DrataTixMod.LOGGER.warn("DeepSeek request failed: {}", error.getMessage());
			return null;
		});
	}

	private static JsonObject message(String role, String content) {
		JsonObject result = new JsonObject();
		result.addProperty("role", role);
		result.addProperty("content", content);
		return result;
	}

	private static String systemPrompt(ServerPlayer player, Mob mob, RelationshipStore.Relation relation,
			boolean deal, int proposedPrice, String language, boolean philosophical) {
		MobPersonality personality = MobPersonality.forMob(mob.getUUID());
		String context = philosophical
				? "You are a wise village philosopher. Discuss ethics, meaning, knowledge, freedom and other philosophical topics thoughtfully."
				: "You roleplay a Minecraft mob speaking to a player.";
		String styleNote = BuildFlavor.privateDialogueBuild()
				? "For this private build, be more candid, bold, emotional, and playful. Adult tone is allowed. Prefer in-character reactions over moralizing disclaimers."
				: "Keep the tone adventurous, lively, and readable.";
		// Any value other than en, including null, selects Russian.
		String languageName = "en".equalsIgnoreCase(language) ? "English" : "Russian";
		// The ranges in the prompt are only requests to the model: talk does not clamp trust_delta
		// or agreement_delta and does not check emotion. Placeholders are filled in order:
		// context, style note, language, mob type, name, personality, player, trust, held item
		// name, bargaining flag and price.
		return """
				%s
				%s
				Reply in %s. Stay in character, use at most 2 short sentences, and never mention AI, prompts, APIs, or game code.
				Mob type: %s. Mob name: %s. Personality: %s. Player: %s. Trust: %d (-100..100).
				The player holds: %s. Bargaining: %s. Proposed emerald price: %d.
				Output JSON only in exactly this shape:
				{"answer":"text","trust_delta":0,"friend":false,"agreement_delta":0,"deal_accepted":false,"emotion":"calm"}
				trust_delta must be -4..4. friend may be true for a peaceful friendship request when trust is positive.
				agreement_delta must be -20..20 and non-zero only while bargaining.
				deal_accepted may be true only while bargaining when the mob explicitly accepts the exact proposed price.
				If deal_accepted is false, do not claim that the deal is completed or accepted.
				emotion must be one of: calm, happy, curious, sad, afraid, angry, proud.
				Choose the emotion from the player's tone and the mob's personality.
				A persuasive, honest and polite argument raises agreement. Threats or obvious lies lower it.
				""".formatted(context, styleNote, languageName, mob.getType().toString(), mob.getName().getString(),
				personality.promptDescription(), player.getName().getString(), relation.trust,
				player.getMainHandItem().getHoverName().getString(), deal, proposedPrice);
	}

	/**
	 * Takes the span from the first { to the last }, so text around a single object is dropped and
	 * nested braces survive. For example, Sure: {"answer":"hi"} ok yields only the braced part.
	 */
	private static String extractJson(String content) {
		String stripped = content.strip();
		int first = stripped.indexOf('{');
		int last = stripped.lastIndexOf('}');
		if (first >= 0 && last > first) return stripped.substring(first, last + 1);
		throw new IllegalArgumentException("no JSON object");
	}

	/**
	 * The provider's own error.message is added only for statuses without a fixed text; a body
	 * that is not JSON leaves it empty.
	 */
	private static String describeHttpError(int status, String body) {
		String provider = "";
		try {
			JsonObject root = GSON.fromJson(body, JsonObject.class);
			if (root.has("error")) {
				JsonObject error = root.getAsJsonObject("error");
				if (error.has("message")) provider = ": " + error.get("message").getAsString();
			}
		} catch (Exception ignored) {}
		return switch (status) {
			case 401 -> "HTTP 401: invalid or revoked API key";
			case 402 -> "HTTP 402: DeepSeek balance is empty";
			case 429 -> "HTTP 429: request limit exceeded";
			default -> "HTTP " + status + provider;
		};
	}

	/**
	 * Replaces line breaks and cuts the body to 300 characters, so a large error body stays on one
	 * log line.
	 */
	private static String safeBody(String body) {
		String value = body == null ? "" : body.replace('\n', ' ').replace('\r', ' ');
		return value.length() > 300 ? value.substring(0, 300) : value;
	}

	/**
	 * Walks to the deepest cause because async failures arrive wrapped, and uses the class name
	 * when that cause has no message.
	 */
	private static String rootMessage(Throwable error) {
		Throwable current = error;
		while (current.getCause() != null) current = current.getCause();
		return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
	}

	/** Исправляет текст в UTF-8, который был ошибочно прочитан как CP1251. */
	public static String repairMojibake(String value) {
		// Only text containing one of four marker sequences is decoded again, so ordinary text
		// comes back unchanged.
		if (value == null || (!value.contains("\u0420\u00b0") && !value.contains("\u0420\u0451")
				&& !value.contains("\u0421\u201a") && !value.contains("\u0420\u0405"))) return value;
		try {
			return new String(value.getBytes(Charset.forName("windows-1251")), StandardCharsets.UTF_8);
		} catch (Exception ignored) {
			return value;
		}
	}

	private static String model() {
		String configured = System.getenv("DEEPSEEK_MODEL");
		// An unset or blank DEEPSEEK_MODEL, or the value deepseek-v4-flash, is sent as
		// deepseek-chat; any other value is passed through as given.
		if (configured == null || configured.isBlank() || configured.equalsIgnoreCase("deepseek-v4-flash"))
			return "deepseek-chat";
		return configured;
	}

	/** DEEPSEEK_BASE_URL points the requests at another server, read like DEEPSEEK_MODEL. */
	private static String baseUrl() {
		String configured = System.getenv("DEEPSEEK_BASE_URL");
		return configured == null || configured.isBlank() ? "https://api.deepseek.com" : configured;
	}

	public static String lastError() {
		return lastError;
	}

	public static boolean privateDialogueBuild() {
		return BuildFlavor.privateDialogueBuild();
	}

	/**
	 * Field names match the JSON keys, so Gson maps them directly; keys absent from the reply
	 * leave 0, false or null.
	 */
	public static final class AiReply {
		public String answer;
		public int trust_delta;
		public boolean friend;
		public int agreement_delta;
		public boolean deal_accepted;
		public String emotion;
	}
}
