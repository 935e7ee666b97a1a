/*
 * Keeps one game and one HTTP front for the whole run and resets the world, player, key store,
 * client config and model folder before each test. Requests to the front are counted and answered
 * in order from the queued replies; when none are queued they are forwarded with their
 * Authorization header to the DeepSeek server. Helpers run actions, spawn mobs with chosen UUID
 * hashes, tick the game and wait for expected text.
 */
package ru.dratatix;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import deepseek.DeepSeekServer;
import example.Game;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import ru.dratatix.client.ClientConfig;
import ru.dratatix.client.FakeMicrophones;

/**
 * One game for the whole run, set back to a bare world for each test. DeepSeek requests reach a
 * front on DEEPSEEK_BASE_URL's port that counts them and answers with a queued reply, or else
 * hands them to the DeepSeek stand-in.
 */
public final class Play {
	/**
	 * The key the DeepSeek server is started with.
	 */
	public static final String KEY = "sk-test-standin-key-0001";
	public static final AtomicInteger REQUESTS = new AtomicInteger();
	/**
	 * First in, first out; each request to the front takes at most one entry.
	 */
	private static final Queue<String[]> REPLIES = new ConcurrentLinkedQueue<>();
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	public static DeepSeekServer deepSeek;
	public static Game game;
	/**
	 * Only grows during a run, so no two hash calls return the same value.
	 */
	private static long lastHash;

	private Play() {}

	public static synchronized Game start() throws Exception {
		// Built only on the first call; later calls just reset state.
		if (game == null) {
			deepSeek = DeepSeekServer.start(0, KEY);
			HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
			front.createContext("/", Play::front);
			front.start();
			game = new Game();
		}
		// Discards every entity except the player inside a ±10000 box.
		for (Entity entity : game.server.overworld().getEntitiesOfClass(Entity.class, new AABB(-1e4, -1e4, -1e4, 1e4, 1e4, 1e4),
				entity -> entity != game.player)) entity.discard();
		game.player.setPos(0, 0, 0);
		Arrays.fill(game.player.inventory, ItemStack.empty());
		game.player.dropped.clear();
		game.player.setLastHurtByMob(null);
		// Level 4 lets the player use admin commands; a test lowers it to check refusal.
		game.player.permissions = new PermissionSet(4);
		game.client.setScreen(null);
		ApiKeyStore.clear();
		ClientConfig config = ClientConfig.get();
		config.microphone = config.voiceName = "";
		config.speechMode = "local";
		config.modLanguage = "ru";
		config.speechLanguage = "ru-RU";
		config.villagerVoice = config.mobVoiceProfiles = true;
		config.mobVoiceVolume = 100;
		// Saved so the file on disk matches these defaults.
		config.save();
		Path models = FabricLoader.getInstance().getConfigDir().resolve("dratatix-models");
		if (Files.exists(models)) try (Stream<Path> paths = Files.walk(models)) {
			// Reverse path order deletes files before their directories.
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
		}
		FakeMicrophones.count = 0;
		REPLIES.clear();
		REQUESTS.set(0);
		// An empty line neither acts nor ticks, so this only drains output left over from setup or
		// the previous test.
		game.run("");
		return game;
	}

	public static String run(String... lines) throws Exception {
		StringBuilder out = new StringBuilder();
		for (String line : lines) out.append(game.run(line));
		return out.toString();
	}

	/** Spawns with a UUID whose hash is the given number (it picks personality, philosopher and rolls). */
	public static int spawn(String type, double x, double z, long hash) throws Exception {
		String out = run("spawn %s %s 0 %s %s".formatted(type, x, z, new UUID(0, hash)));
		// The id is the last word of the spawn line.
		return Integer.parseInt(out.substring(out.lastIndexOf(' ') + 1).strip());
	}

	/**
	 * A hash not used before in this run (RelationshipStore outlives a test) with this personality
	 * index (MobPersonality order, -1 = any), philosopher or not, whose mob's rolls pass the test.
	 */
	public static synchronized long hash(int personality, boolean philosopher, java.util.function.Predicate<java.util.Random> rolls) {
		// Candidates run upward from the last value. The personality is hash % 8, a philosopher is
		// hash % 10 == 0, and the predicate gets a Random seeded with the hash. From 0, hash(0)
		// tries 8, 16, 24, 32 and skips 40 as a philosopher.
		while (++lastHash > 0)
			if ((personality < 0 || lastHash % 8 == personality) && (lastHash % 10 == 0) == philosopher
					&& rolls.test(new java.util.Random(lastHash))) return lastHash;
		throw new IllegalStateException();
	}

	public static long hash(int personality) {
		return hash(personality, false, random -> true);
	}

	/** Game ticks without the 50 ms pause of "wait". */
	public static String ticks(int count) throws Exception {
		for (int tick = 0; tick < count; tick++) {
			game.server.tick();
			game.client.tick();
		}
		// An empty action collects the output of these ticks.
		return game.run("");
	}

	public static String await(String text) throws Exception {
		StringBuilder out = new StringBuilder();
		// Up to 200 one-tick waits of 50 ms, about 10 seconds, checking all output gathered so
		// far.
		for (int tick = 0; tick < 200 && !out.toString().contains(text); tick++) out.append(game.run("wait 1"));
		if (!out.toString().contains(text)) fail("never saw '" + text + "' in:\n" + out);
		return out.toString();
	}

	/** The next DeepSeek request gets this status and body. */
	public static void reply(int status, String body) {
		REPLIES.add(new String[] {String.valueOf(status), body});
	}

	/** The next DeepSeek request gets this JSON object as the model's message content. */
	public static void replyContent(String content) {
		// Builds {"choices":[{"message":{"content":...}}]} with the content as a string.
		JsonObject message = new JsonObject();
		message.addProperty("content", content);
		JsonObject choice = new JsonObject();
		choice.add("message", message);
		JsonArray choices = new JsonArray();
		choices.add(choice);
		JsonObject root = new JsonObject();
		root.add("choices", choices);
		reply(200, root.toString());
	}

	private static void front(HttpExchange exchange) throws java.io.IOException {
		// Counted before the queue is checked, so forwarded requests count too.
		REQUESTS.incrementAndGet();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String[] queued = REPLIES.poll();
		int status;
		byte[] answer;
		if (queued != null) {
			status = Integer.parseInt(queued[0]);
			answer = queued[1].getBytes(StandardCharsets.UTF_8);
		} else try {
			HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + deepSeek.port() + "/chat/completions"))
					.header("Authorization", exchange.getRequestHeaders().getFirst("Authorization"))
					.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
			status = response.statusCode();
			answer = response.body();
		} catch (InterruptedException error) {
			// Wrapped because the handler may throw only IOException.
			throw new java.io.IOException(error);
		}
		// The length is known beforehand, so the body goes out with a fixed Content-Length.
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}
}
