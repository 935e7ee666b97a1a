/*
 * Provides offline speech-to-text with Vosk. The model for the client language is downloaded as a
 * ZIP into the config folder and extracted, and it counts as installed once its am directory
 * exists. install runs the download and extraction asynchronously, guarded by the installing flag,
 * and reports progress through the volatile status that status() reads. transcribe lazily loads
 * one shared Model, reloading it when the selected path changes, decodes the WAV bytes and returns
 * the recognized text, or an empty string when the model is missing or anything fails.
 */
package ru.dratatix.client;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.loader.api.FabricLoader;

import org.vosk.Model;
import org.vosk.Recognizer;

public final class LocalSpeechRecognizer {
	private static final ModelSpec RUSSIAN = new ModelSpec("vosk-model-small-ru-0.22",
			URI.create(modelsUrl() + "/vosk-model-small-ru-0.22.zip"));
	private static final ModelSpec ENGLISH = new ModelSpec("vosk-model-small-en-us-0.15",
			URI.create(modelsUrl() + "/vosk-model-small-en-us-0.15.zip"));
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
	private static final Gson GSON = new Gson();
	/**
	 * model and loadedModelPath are written together under the class lock, and the volatile reads
	 * let transcribe skip the lock when the cached model already matches.
	 */
	private static volatile Model model;
	private static volatile Path loadedModelPath;
	private static volatile Status status = Status.NOT_INSTALLED;
	/**
	 * Cleared in whenComplete whatever the outcome, so a failed install can be started again.
	 */
	private static volatile boolean installing;

	private LocalSpeechRecognizer() {}

	public static boolean installed() {
		return Files.isDirectory(modelPath(selected()).resolve("am"));
	}

	public static boolean installing() {
		return installing;
	}

	public static String status() {
		// Once a model is installed, the installed message wins unless an install is running or
		// the last transcription failed; otherwise the text follows status.
		if (installed() && !installing && status != Status.RECOGNITION_ERROR) return ClientText.get("Локальная русская модель установлена", "Local English model is installed");
		return switch (status) {
			case NOT_INSTALLED -> ClientText.get("Модель русского языка не установлена", "English language model is not installed");
			case DOWNLOADING -> ClientText.get("Скачивание русской модели (около 45 МБ)...", "Downloading English model (about 40 MB)...");
			case EXTRACTING -> ClientText.get("Распаковка русской модели...", "Extracting English model...");
			case DOWNLOAD_ERROR -> ClientText.get("Не удалось скачать модель", "Could not download the model");
			case EXTRACT_ERROR -> ClientText.get("Не удалось распаковать модель", "Could not extract the model");
			case RECOGNITION_ERROR -> ClientText.get("Ошибка локального распознавания", "Local recognition error");
		};
	}

	public static CompletableFuture<Boolean> install() {
		ModelSpec spec = selected();
		// An installed model returns true at once, and a call made while another install runs
		// returns false without waiting for it.
		if (Files.isDirectory(modelPath(spec).resolve("am"))) return CompletableFuture.completedFuture(true);
		if (installing) return CompletableFuture.completedFuture(false);
		installing = true;
		status = Status.DOWNLOADING;
		return HTTP.sendAsync(HttpRequest.newBuilder(spec.uri).timeout(Duration.ofMinutes(5)).GET().build(), HttpResponse.BodyHandlers.ofInputStream())
				.thenApply(response -> {
					// Any non-2xx code, such as 404 (404 / 100 = 4), closes the body unread and
					// ends as DOWNLOAD_ERROR.
					if (response.statusCode() / 100 != 2) {
						try { response.body().close(); } catch (Exception ignored) {}
						status = Status.DOWNLOAD_ERROR;
						return false;
					}
					status = Status.EXTRACTING;
					try (InputStream body = response.body()) {
						extract(body, spec);
						// Success resets status to NOT_INSTALLED, and status() then reports
						// installed because its am-directory check comes first.
						status = Status.NOT_INSTALLED;
						return Files.isDirectory(modelPath(spec).resolve("am"));
					} catch (Exception error) {
						status = Status.EXTRACT_ERROR;
						return false;
					}
				}).exceptionally(error -> {
					// Reached when the request itself fails, for example on a timeout or
					// connection error; errors during extraction are caught inside thenApply and
					// do not arrive here.
					status = Status.DOWNLOAD_ERROR;
					return false;
				}).whenComplete((ready, error) -> installing = false);
	}

	public static CompletableFuture<String> transcribe(byte[] wav) {
		ModelSpec spec = selected();
		Path path = modelPath(spec);
		// With no model, an empty transcript is returned at once instead of a failed future.
		if (!Files.isDirectory(path.resolve("am"))) return CompletableFuture.completedFuture("");
		return CompletableFuture.supplyAsync(() -> {
			try {
				Model loaded = model;
				// Double-checked locking: the unlocked check avoids the lock on the common path,
				// and the locked recheck stops two threads from loading the model twice. The old
				// model is closed before a language switch replaces it.
				if (loaded == null || !path.equals(loadedModelPath)) {
					synchronized (LocalSpeechRecognizer.class) {
						if (model == null || !path.equals(loadedModelPath)) {
							if (model != null) model.close();
							model = new Model(path.toString());
							loadedModelPath = path;
						}
						loaded = model;
					}
				}
				try (AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
					 Recognizer recognizer = new Recognizer(loaded, 16_000)) {
					byte[] buffer = new byte[4096];
					int count;
					// Reads until the stream ends with -1, skipping zero-length reads rather than
					// passing them to Vosk.
					while ((count = audio.read(buffer)) >= 0) {
						if (count > 0) recognizer.acceptWaveForm(buffer, count);
					}
					// getFinalResult gives JSON whose text field Gson maps into Result; a null
					// result or field gives an empty string.
					Result result = GSON.fromJson(recognizer.getFinalResult(), Result.class);
					// A successful transcription clears any earlier RECOGNITION_ERROR.
					status = Status.NOT_INSTALLED;
					return result != null && result.text != null ? result.text.strip() : "";
				}
			} catch (Exception | LinkageError error) {
				// Any failure, a missing Vosk native library included, is recorded as
				// RECOGNITION_ERROR until a transcription succeeds, and yields "" rather than a
				// failed future.
				status = Status.RECOGNITION_ERROR;
				return "";
			}
		});
	}

	private static void extract(InputStream input, ModelSpec spec) throws Exception {
		Path root = modelsRoot();
		Files.createDirectories(root);
		try (ZipInputStream zip = new ZipInputStream(input)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Each entry is resolved under the models root and normalized. A name that climbs
				// out with .. fails the startsWith check and aborts the whole extraction.
				Path target = root.resolve(entry.getName()).normalize();
				if (!target.startsWith(root)) throw new IllegalStateException("Unsafe ZIP entry");
				if (entry.isDirectory()) Files.createDirectories(target);
				else {
					Files.createDirectories(target.getParent());
					// Copying from the ZipInputStream reads only the current entry, because the
					// stream stops at the entry boundary.
					Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (Exception error) {
			// Remove a partially extracted model before rethrowing
			Path partial = modelPath(spec);
			// Paths are deleted in reverse order, which puts children before their parents, so
			// each directory is empty when it is removed. Only the selected model's folder is
			// removed before the error is rethrown.
			if (Files.exists(partial)) try (Stream<Path> paths = Files.walk(partial)) {
				for (Path file : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
			}
			throw error;
		}
	}

	/** VOSK_MODELS_URL points the download at another server. */
	private static String modelsUrl() {
		// A null or blank value falls back to the built-in default.
		String configured = System.getenv("VOSK_MODELS_URL");
		return configured == null || configured.isBlank() ? "https://alphacephei.com/vosk/models" : configured;
	}

	private static ModelSpec selected() {
		// The language is read again on every call, so changing modLanguage switches which model
		// is checked, installed and loaded.
		return ClientText.english() ? ENGLISH : RUSSIAN;
	}

	private static Path modelsRoot() {
		return FabricLoader.getInstance().getConfigDir().resolve("dratatix-models");
	}

	private static Path modelPath(ModelSpec spec) {
		return modelsRoot().resolve(spec.name);
	}

	private enum Status { NOT_INSTALLED, DOWNLOADING, EXTRACTING, DOWNLOAD_ERROR, EXTRACT_ERROR, RECOGNITION_ERROR }
	private record ModelSpec(String name, URI uri) {}
	/**
	 * Gson fills text by field name from the recognizer's JSON.
	 */
	private static final class Result { String text; }
}
