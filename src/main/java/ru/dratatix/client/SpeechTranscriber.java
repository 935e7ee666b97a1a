package ru.dratatix.client;

import java.util.concurrent.CompletableFuture;

/** Push-to-talk speech to text through the offline recognizer chosen in the settings. */
public final class SpeechTranscriber {
	private SpeechTranscriber() {}

	public static boolean configured() {
		// False unless both recognition is set to "local" and the model is installed.
		return "local".equals(ClientConfig.get().speechMode) && LocalSpeechRecognizer.installed();
	}

	public static CompletableFuture<String> transcribe(byte[] wav) {
		return LocalSpeechRecognizer.transcribe(wav);
	}
}
