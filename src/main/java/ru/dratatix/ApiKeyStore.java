/*
 * Keeps one API key in memory, filled lazily from a pretty-printed JSON file in the Fabric config
 * directory on first access and written back whenever it is set or cleared. Every method that
 * reads or changes the key is synchronized on the class, so the lazy load and the loaded flag
 * cannot race. get falls back to the environment variable when the stored key is blank, while
 * hasSavedKey looks only at the stored value.
 */
package ru.dratatix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Хранит ключ DeepSeek в конфиге сервера; без сохранённого ключа используется DEEPSEEK_API_KEY. */
public final class ApiKeyStore {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Stays null when no file exists, because load then returns before assigning; callers treat
	 * null and blank alike.
	 */
	private static String apiKey;
	private static boolean loaded;
	private ApiKeyStore() {}

	public static synchronized String get() {
		load();
		if (apiKey == null || apiKey.isBlank()) {
			String envKey = System.getenv("DEEPSEEK_API_KEY");
			return envKey == null ? "" : envKey.strip();
		}
		return apiKey;
	}

	public static synchronized boolean hasSavedKey() {
		load();
		return apiKey != null && !apiKey.isBlank();
	}

	public static synchronized void set(String rawKey) throws Exception {
		String key = rawKey == null ? "" : rawKey.strip();
		// The key is stripped before checking; it must start with sk- and be 20 to 200 characters
		// long. For example, "  sk-abc  " strips to 7 characters and is rejected before memory or
		// file is touched.
		if (!key.startsWith("sk-") || key.length() < 20 || key.length() > 200)
			throw new IllegalArgumentException("Некорректный формат API-ключа.");
		apiKey = key;
		// Marking the store as loaded stops a later get from replacing the new key with older file
		// contents.
		loaded = true;
		save();
	}

	public static synchronized void clear() throws Exception {
		apiKey = "";
		loaded = true;
		save();
	}

	/**
	 * Drops the in-memory key and reads the file again, so edits made by hand to the file take
	 * effect.
	 */
	public static synchronized void reload() {
		apiKey = "";
		loaded = false;
		load();
	}

	public static String configPath() {
		return path().toAbsolutePath().toString();
	}

	private static void load() {
		if (loaded) return;
		// The flag is set before reading, so a missing or unreadable file is not retried on every
		// call.
		loaded = true;
		Path path = path();
		try {
			if (!Files.exists(path)) return;
			try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				StoredConfig config = GSON.fromJson(reader, StoredConfig.class);
				// An empty file parses to null and counts as having no key.
				apiKey = config == null ? "" : config.deepSeekApiKey;
			}
		} catch (Exception error) {
			DrataTixMod.LOGGER.warn("Could not read DrataTix server config", error);
			apiKey = "";
		}
	}

	/**
	 * Creates the config directory if needed and overwrites the file with the current key, which
	 * is empty after clear.
	 */
	private static void save() throws Exception {
		Path path = path();
		Files.createDirectories(path.getParent());
		StoredConfig config = new StoredConfig();
		config.deepSeekApiKey = apiKey;
		try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
			GSON.toJson(config, writer);
		}
	}

	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve("dratatix-server.json");
	}

	private static final class StoredConfig {
		String deepSeekApiKey = "";
	}
}
