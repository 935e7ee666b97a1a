/*
 * Maps each mob emotion to Russian and English display names and reads the emotion word sent by
 * the model.
 */
package ru.dratatix;

import java.util.Locale;

public enum MobEmotion {
	CALM("спокоен", "calm"),
	HAPPY("рад", "happy"),
	CURIOUS("заинтересован", "curious"),
	SAD("грустит", "sad"),
	AFRAID("боится", "afraid"),
	ANGRY("злится", "angry"),
	PROUD("горд", "proud");

	private final String russian;
	private final String english;

	MobEmotion(String russian, String english) {
		this.russian = russian;
		this.english = english;
	}

	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	public String displayName(String language) {
		return "en".equalsIgnoreCase(language) ? english : russian;
	}

	/**
	 * Case and surrounding spaces are ignored, so " Happy " gives HAPPY. Null or any unknown word
	 * gives CALM.
	 */
	public static MobEmotion fromAi(String value) {
		if (value == null) return CALM;
		try {
			return MobEmotion.valueOf(value.strip().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			return CALM;
		}
	}
}
