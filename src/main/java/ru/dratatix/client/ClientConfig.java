package ru.dratatix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import ru.dratatix.DrataTixMod;

/** Client settings, kept in dratatix-client.json in the config dir; a missing or broken file gives the defaults. */
public final class ClientConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Loaded once on the first get; every caller shares and edits this one object.
	 */
	private static ClientConfig instance;

	/** "" means the system default capture device. */
	public String microphone = "";
	/** "local" = offline Vosk, "off" = no recognition. */
	public String speechMode = "local";
	public String modLanguage = "ru";
	/** Culture the PowerShell voice is picked by; follows modLanguage. */
	public String speechLanguage = "ru-RU";
	/** "" means the first voice of speechLanguage. */
	public String voiceName = "";
	public boolean villagerVoice = true;
	public boolean mobVoiceProfiles = true;
	public int mobVoiceVolume = 100;

	public static synchronized ClientConfig get() {
		if (instance == null) instance = load();
		return instance;
	}

	public synchronized void save() {
		try {
			// The config dir may not exist yet on the first save.
			Files.createDirectories(path().getParent());
			try (Writer writer = Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (Exception error) {
			DrataTixMod.LOGGER.warn("Could not save DrataTix client config", error);
		}
	}

	private static ClientConfig load() {
		// A missing file gives defaults without creating one.
		if (!Files.exists(path())) return new ClientConfig();
		try (Reader reader = Files.newBufferedReader(path(), StandardCharsets.UTF_8)) {
			// Fields absent from the JSON keep their initial values, because Gson builds through
			// the no-argument constructor.
			ClientConfig config = GSON.fromJson(reader, ClientConfig.class);
			// fromJson returns null for an empty file.
			return config == null ? new ClientConfig() : config;
		} catch (Exception error) {
			DrataTixMod.LOGGER.warn("Could not read DrataTix client config", error);
			return new ClientConfig();
		}
	}

	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve("dratatix-client.json");
	}
}
