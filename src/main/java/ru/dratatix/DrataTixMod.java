/*
 * Wires the mod into the server. It registers the two client-to-server payloads and the one
 * server-to-client answer payload, passes talk and bargain packets on to DialogueEngine, and hooks
 * commands, damage and entity-load events. A tick loop drives befriended mobs: for each online
 * player it visits mobs within 48 blocks that RelationshipStore marks as friends. Each tick it
 * stops them from turning on that player, and every tenth tick it updates their guarding or
 * following. Every twentieth tick it also offers the nearest living mobs within 6 blocks a chance
 * to react to the player's held item.
 */
package ru.dratatix;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.villager.Villager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.dratatix.network.AnswerPayload;
import ru.dratatix.network.BargainPayload;
import ru.dratatix.network.TalkPayload;

public final class DrataTixMod implements ModInitializer {
	public static final String MOD_ID = "dratatix";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * Counts server ticks and is shared by all players; it is only tested modulo 20 and 10 and is
	 * never reset.
	 */
	private static int ticks;

	@Override
	public void onInitialize() {
		PayloadTypeRegistry.serverboundPlay().register(TalkPayload.TYPE, TalkPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(BargainPayload.TYPE, BargainPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(AnswerPayload.TYPE, AnswerPayload.CODEC);

		// Work is queued with server().execute so it runs on the server thread. Texts over 300
		// characters are dropped silently, which is the same cap the bargaining screen's argument
		// box sets.
		ServerPlayNetworking.registerGlobalReceiver(TalkPayload.TYPE, (payload, ctx) -> ctx.server().execute(() -> {
			if (payload.text().length() > 300) return;
			// The id is looked up only in the sender's own level, so an entity in another
			// dimension or not loaded yields null and the packet is ignored.
			Entity entity = ctx.player().level().getEntity(payload.entityId());
			if (entity != null) DialogueEngine.talk(ctx.player(), entity, payload.text(), payload.language());
		}));
		ServerPlayNetworking.registerGlobalReceiver(BargainPayload.TYPE, (payload, ctx) -> ctx.server().execute(() -> {
			if (payload.argument().length() > 300) return;
			Entity entity = ctx.player().level().getEntity(payload.entityId());
			if (entity != null) {
				// A deal-completion packet goes to its own path and ignores the price and
				// argument; any other packet starts another bargaining round with the proposed
				// price and argument.
				if (payload.completeDeal()) DialogueEngine.completeDeal(ctx.player(), entity, payload.language());
				else DialogueEngine.bargain(ctx.player(), entity, payload.proposedPrice(), payload.argument(), payload.language());
			}
		}));

		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> DrataTixCommands.register(dispatcher));

		ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damage, blocked) -> {
			// Only damage to a Mob whose causing entity is a server player is forwarded, and it
			// passes the damage actually taken rather than the base amount.
			if (entity instanceof Mob mob && source.getEntity() instanceof ServerPlayer player) DialogueEngine.onHit(player, mob, damage);
		});

		// Every tenth villager (by UUID) is named a philosopher
		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
			// floorMod keeps the remainder in 0..9 even for negative hash codes. Because the UUID
			// is stable, the same villager is named again on every load.
			if (entity instanceof Villager villager && Math.floorMod(villager.getUUID().hashCode(), 10) == 0) {
				villager.setCustomName(Component.translatable("entity.dratatix.philosopher"));
				villager.setCustomNameVisible(true);
			}
		});
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			ticks++;
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (ticks % 20 == 0) {
					// Candidates are sorted nearest first, so when reactToHeldItem returns true
					// only the closest reacting mob responds and the loop stops.
					List<Mob> nearby = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(6.0), Mob::isAlive);
					nearby.sort(Comparator.comparingDouble(player::distanceToSqr));
					for (Mob mob : nearby) if (DialogueEngine.reactToHeldItem(player, mob)) break;
				}
				// The friend test runs inside the entity query and isFriend only reads the map, so
				// only mobs that already have a friend Relation are visited.
				for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(48.0), candidate ->
						RelationshipStore.isFriend(player.getUUID(), candidate.getUUID()))) {
					// This get finds an existing entry, because the filter above already proved
					// one exists, so it adds nothing to the map.
					RelationshipStore.Relation relation = RelationshipStore.get(player.getUUID(), mob.getUUID());
					suppressFriendlyFire(player, mob);
					// Suppression runs every tick, while behaviour updates, which can start
					// pathfinding, run only on every tenth tick.
					if (ticks % 10 == 0) updateFriendBehavior(player, mob, relation);
				}
			}
		});

		LOGGER.info("DrataTix initialized");
	}

	/**
	 * Clears aggression and creeper swelling, then picks a target. A GUARD friend that is not a
	 * creeper attacks the mob that last hurt the player if that mob is alive and within 24 blocks
	 * (576 squared); every other case clears the target.
	 */
	private static void updateFriendBehavior(ServerPlayer player, Mob mob, RelationshipStore.Relation relation) {
		mob.setAggressive(false);
		if (mob instanceof Creeper creeper) creeper.setSwellDir(-1);
		if (relation.behavior == MobBehavior.GUARD && !(mob instanceof Creeper)) {
			LivingEntity last = player.getLastHurtByMob();
			if (last instanceof Mob hostile && hostile.isAlive() && hostile.distanceToSqr(player) < 24.0 * 24.0)
				mob.setTarget(hostile);
			else mob.setTarget(null);
		} else mob.setTarget(null);
		// STAY halts navigation and ROAM leaves it alone; every other behaviour falls through to
		// following the player.
		if (relation.behavior == MobBehavior.STAY || relation.behavior == MobBehavior.ROAM) {
			if (relation.behavior == MobBehavior.STAY) mob.getNavigation().stop();
			return;
		}
		// Distances are squared. Past 3 blocks (9) and under 48 (2304) the mob walks to the player
		// at speed 1.05; within 3 blocks it stops; at 48 or more it is left alone. For example, a
		// mob 10 blocks away has distance 100 and is moved.
		double distance = mob.distanceToSqr(player);
		if (distance > 9.0 && distance < 48.0 * 48.0) mob.getNavigation().moveTo(player, 1.05);
		else if (distance <= 9.0) mob.getNavigation().stop();
	}

	/**
	 * Only a target that is this player is cleared, so a friend keeps any other target it has.
	 * Swell direction -1 makes a creeper stop priming.
	 */
	private static void suppressFriendlyFire(ServerPlayer player, Mob mob) {
		if (mob.getTarget() == player) mob.setTarget(null);
		mob.setAggressive(false);
		if (mob instanceof Creeper creeper) creeper.setSwellDir(-1);
	}
}
