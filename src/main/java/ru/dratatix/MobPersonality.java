/*
 * Assigns each mob one of eight personalities. Each personality carries a friendship threshold, a
 * trust bonus for politeness and a friendship chance bonus, which dialogue and friendship code
 * read.
 */
package ru.dratatix;

import java.util.UUID;

/** Характер влияет и на диалог, и на шанс дружбы. Выбор стабилен для каждого UUID. */
public enum MobPersonality {
	FRIENDLY("дружелюбный", "friendly", 2, 2),
	KIND("добрый", "kind", 4, 2),
	CURIOUS("любопытный", "curious", 5, 1),
	SHY("застенчивый", "shy", 6, 1),
	WISE("мудрый", "wise", 5, 1),
	PROUD("гордый", "proud", 7, 0),
	GRUMPY("ворчливый", "grumpy", 9, 0),
	AGGRESSIVE("агрессивный", "aggressive", 11, -1);

	private final String russianName;
	private final String englishName;
	private final int friendshipThreshold;
	private final int politeTrustBonus;

	MobPersonality(String russianName, String englishName, int friendshipThreshold, int politeTrustBonus) {
		this.russianName = russianName;
		this.englishName = englishName;
		this.friendshipThreshold = friendshipThreshold;
		this.politeTrustBonus = politeTrustBonus;
	}

	public static MobPersonality forMob(UUID mobId) {
		MobPersonality[] values = MobPersonality.values();
		// floorMod keeps the index in 0..7 even when the hash is negative; for example, a hash of
		// -3 gives index 5, which is PROUD. Reordering or adding constants changes the personality
		// of every existing mob.
		return values[Math.floorMod(mobId.hashCode(), values.length)];
	}

	public String displayName(String language) {
		return "en".equalsIgnoreCase(language) ? englishName : russianName;
	}

	public String promptDescription() { return englishName; }
	public int friendshipThreshold() { return friendshipThreshold; }
	public int politeTrustBonus() { return politeTrustBonus; }

	/**
	 * Runs from 35 for FRIENDLY down to -15 for AGGRESSIVE. The switch has no default, so a new
	 * constant will not compile until it is given a value.
	 */
	public int friendshipChanceBonus() {
		return switch (this) {
			case FRIENDLY -> 35;
			case KIND -> 30;
			case CURIOUS -> 20;
			case SHY, WISE -> 15;
			case PROUD -> 5;
			case GRUMPY -> -5;
			case AGGRESSIVE -> -15;
		};
	}
}
