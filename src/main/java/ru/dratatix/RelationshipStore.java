/*
 * Holds relationship state for each player and mob in a static in-memory map keyed by both UUIDs
 * joined with a colon. get creates a default Relation on first access, while isFriend only reads,
 * so checking friendship never adds entries.
 */
package ru.dratatix;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class RelationshipStore {
	private static final Map<String, Relation> RELATIONS = new HashMap<>();

	private RelationshipStore() {}

	public static Relation get(UUID player, UUID mob) {
		return RELATIONS.computeIfAbsent(player + ":" + mob, ignored -> new Relation());
	}

	public static boolean isFriend(UUID player, UUID mob) {
		Relation relation = RELATIONS.get(player + ":" + mob);
		return relation != null && relation.friend;
	}

	public static final class Relation {
		public int trust;
		public boolean friend;
		public int successfulDeals;
		public int basePrice;
		public int currentPrice;
		public int agreement;
		public MobEmotion emotion = MobEmotion.CALM;
		public MobBehavior behavior = MobBehavior.ROAM;
		/**
		 * Long.MIN_VALUE marks that no reaction has happened yet.
		 */
		public long lastHitReactionTick = Long.MIN_VALUE;
		public long lastContextReactionTick = Long.MIN_VALUE;
		public String lastContextItem = "";
		public final Deque<String> history = new ArrayDeque<>();

		/**
		 * Each entry is stored as role:message, and only the newest six are kept; adding a seventh
		 * drops the oldest.
		 */
		public void remember(String role, String message) {
			history.addLast(role + ":" + message);
			while (history.size() > 6) history.removeFirst();
		}
	}
}
