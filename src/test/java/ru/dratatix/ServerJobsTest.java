/*
 * Plays each server feature through the game's text actions and checks the lines the player
 * receives. Mobs get UUID hashes that fix their personality, philosopher flag and rolls, so
 * chances and outcomes are repeatable. Play resets the world before each test, and queued replies
 * stand in for model answers where DeepSeek is involved.
 */
package ru.dratatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.dratatix.Play.KEY;
import static ru.dratatix.Play.await;
import static ru.dratatix.Play.hash;
import static ru.dratatix.Play.run;
import static ru.dratatix.Play.spawn;
import static ru.dratatix.Play.ticks;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ru.dratatix.network.BargainPayload;

/** Jobs 1-11 of the server side, played through the example as the game runs the mod. */
class ServerJobsTest {
	/**
	 * Personality indices compared with hash % 8.
	 */
	private static final int FRIENDLY = 0;
	private static final int KIND = 1;
	private static final int AGGRESSIVE = 7;

	@BeforeEach
	void start() throws Exception {
		Play.start();
	}

	private static int friend(String type, double x) throws Exception {
		// Friendly hash whose first seeded roll is below 5; the offer must then be accepted.
		int id = spawn(type, x, 0, hash(FRIENDLY, false, random -> random.nextInt(100) < 5));
		assertTrue(run("say " + id + " давай дружить").contains("Хорошо, будем друзьями!"));
		return id;
	}

	@Test
	void talkAnswersOfflineAndDropsFarBlankAndOverlongLines() throws Exception {
		int pig = spawn("pig", 2, 0, hash(-1));
		assertTrue(run("say " + pig + " привет").contains("ключ DeepSeek не найден"));
		// A 301-character line and a whitespace-only message both produce no output at all.
		assertEquals("", run("say " + pig + " " + "а".repeat(301), "say " + pig + "   "));
		// 40 blocks away is out of talking range.
		run("move 40 0 0");
		assertTrue(run("say " + pig + " привет").contains("[chat] Моб слишком далеко."));
	}

	@Test
	void talkWithKeyBringsDeepSeekAnswer() throws Exception {
		int pig = spawn("pig", 2, 0, hash(-1));
		run("/apikeyactive " + KEY);
		assertTrue(run("say " + pig + " как дела").contains("Моб обдумывает ответ..."));
		assertTrue(await("> как дела").contains("[chat] <Pig"));
		// The system prompt has the private-build text only when the dialogueVariant property is
		// "private".
		assertEquals("private".equals(System.getProperty("dialogueVariant")),
				Play.deepSeek.lastSystemPrompt.contains("For this private build"));
	}

	@Test
	void friendshipRollFailsOrBefriendsAndFriendObeys() throws Exception {
		// First roll of 95 or more, above the 28% chance computed below, so the offer fails.
		int loser = spawn("pig", 2, 0, hash(AGGRESSIVE, false, random -> random.nextInt(100) >= 95));
		// Trust 1 (offline) + 2 - 1 (aggressive) = 2: 35 + 2 * 4 - 15 = 28.
		assertTrue(run("say " + loser + " давай дружить").contains("Шанс был 28%."));
		int pig = friend("pig", 3);
		assertTrue(run("say " + pig + " иди за мной").contains("Иду за тобой!"));
	}

	@Test
	void friendshipChanceIsClampedAndRaisedWhenTheMobAgrees() throws Exception {
		// Both rolls 80 or more, so the attempts at 5% and at 80% both fail and only the shown
		// chance is tested.
		int pig = spawn("pig", 2, 0, hash(AGGRESSIVE, false, random -> random.nextInt(100) >= 80 && random.nextInt(100) >= 80));
		// The 40-damage hit lowers trust so far that the chance stays at its 5% floor.
		run("hit " + pig + " 40");
		assertTrue(run("say " + pig + " давай дружить").contains("Шанс был 5%."));
		run("/apikeyactive " + KEY);
		Play.replyContent("{\"answer\":\"Хорошо, будем друзьями\",\"friend\":true}");
		run("say " + pig + " давай дружить");
		// The model agreeing lifts the shown chance to 80%.
		assertTrue(await("Шанс был").contains("Шанс был 80%."));
	}

	@Test
	void behaviourOrderIsGuardStayRoamFollowPeace() throws Exception {
		int pig = friend("pig", 2);
		// Each line holds two orders; the answer shows which wins: guard over stay, stay over
		// follow, roam over follow, follow over peace.
		assertTrue(run("say " + pig + " защищай меня и стой здесь").contains("буду следовать за тобой и защищать тебя"));
		assertTrue(run("say " + pig + " стой здесь, иди за мной").contains("я останусь здесь"));
		assertTrue(run("say " + pig + " иди гуляй, иди за мной").contains("больше не буду следовать"));
		assertTrue(run("say " + pig + " не нападай, иди за мной").contains("Иду за тобой!"));
		assertTrue(run("say " + pig + " не нападай").contains("Я не буду нападать на тебя."));
	}

	@Test
	void replyAgreeingToACommandBefriends() throws Exception {
		int pig = spawn("pig", 2, 0, hash(-1));
		run("/apikeyactive " + KEY);
		run("say " + pig + " follow me, okay");
		await("> follow me, okay");
		assertTrue(run("say " + pig + " stay here").contains("Хорошо, я останусь здесь."));
		// Only the first line reached DeepSeek; the agreement made the mob a friend, so "stay
		// here" was answered offline.
		assertEquals(1, Play.REQUESTS.get());
		// "I will not attack" agrees, and "no" inside "now" refuses nothing.
		int other = spawn("pig", -2, 0, hash(-1));
		Play.replyContent("{\"answer\":\"I will not attack you, coming now\"}");
		run("say " + other + " follow me");
		await("coming now");
		assertTrue(run("say " + other + " stay here").contains("Хорошо, я останусь здесь."));
	}

	@Test
	void friendsFollowStayGuardAndCreepersDeflate() throws Exception {
		int creeper = spawn("creeper", 2, 0, hash(FRIENDLY, false, random -> random.nextInt(100) < 5));
		// Swelling before friendship and -1 once it is a following friend.
		assertTrue(run("status " + creeper).contains("swell 1"));
		run("say " + creeper + " давай дружить", "say " + creeper + " иди за мной");
		assertTrue(run("status " + creeper).contains("swell -1"));
		run("move 10 0 0");
		ticks(40);
		// After 40 ticks the creeper has moved past 6.5 toward the player at 10.
		assertTrue(Play.game.server.overworld().getEntity(creeper).getX() > 6.5);
		run("say " + creeper + " стой здесь", "move 20 0 0");
		double x = Play.game.server.overworld().getEntity(creeper).getX();
		ticks(40);
		// Staying keeps x exactly unchanged while the player moves away.
		assertEquals(x, Play.game.server.overworld().getEntity(creeper).getX());

		int zombie = friend("zombie", 21);
		int skeleton = spawn("skeleton", 25, 0, hash(-1));
		// The skeleton hurting the player records it as attacker, and the guarding zombie takes it
		// as target.
		run("say " + zombie + " защищай меня", "hurt " + skeleton);
		ticks(10);
		assertTrue(run("status " + zombie).contains("target Skeleton"));
	}

	private static int bargainer() throws Exception {
		int villager = spawn("villager", 2, 0, hash(KIND));
		run("hold wheat 20");
		// Base price 2 + 20 / 16 = 3; agreement 38 + 0 / 4 + 3 * 2 (kind) = 44.
		String out = run("say " + villager + " давай торговать");
		assertTrue(out.contains("[screen] opened: Переговоры с Villager") && run("screen").contains("Шанс успеха сделки: 44%"));
		return villager;
	}

	@Test
	void bargainAgreesAndCompletesTheDeal() throws Exception {
		int villager = bargainer();
		// The first offer raises the chance to 86% and the second is agreed.
		assertTrue(run("click Предложить цену", "screen").contains("Шанс успеха сделки: 86%"));
		assertTrue(run("click Предложить цену").contains("Цена согласована."));
		assertTrue(run("click Заключить сделку").contains("Сделка завершена! Ты получил 3 изумрудов."));
		// One wheat is taken and three emeralds are added.
		assertEquals("[inv] 19 minecraft:wheat\n[inv] 3 minecraft:emerald\n", run("inv"));
		ClientPlayNetworking.send(new BargainPayload(villager, 3, "", "ru", true));
		// Completing again after the finished deal is refused as not yet agreed.
		assertTrue(ticks(1).contains("Мы ещё не договорились."));
	}

	@Test
	void offlineRuleAndPriceTermsMoveAgreementAndPricesAreClamped() throws Exception {
		int villager = bargainer();
		// Offer 5 over base 3: -8 * 2 (offline) - 5 * 2 (price penalty) = -26.
		ClientPlayNetworking.send(new BargainPayload(villager, 5, "", "ru", false));
		assertTrue(ticks(1).contains("Это дороговато."));
		// 44 - 26 = 18.
		assertTrue(run("screen").contains("Шанс успеха сделки: 18%"));
		ClientPlayNetworking.send(new BargainPayload(villager, 50, "", "ru", false));
		ticks(1);
		String screen = run("screen");
		// An offer of 50 is shown as 7 emeralds, and the chance stops at 0%.
		assertTrue(screen.contains("Цена: 7 изумрудов") && screen.contains("Шанс успеха сделки: 0%"));
	}

	@Test
	void dealAcceptedOverridesAgreement() throws Exception {
		int villager = bargainer();
		run("/apikeyactive " + KEY);
		Play.replyContent("{\"answer\":\"По рукам\",\"agreement_delta\":-20,\"deal_accepted\":true}");
		ClientPlayNetworking.send(new BargainPayload(villager, 7, "", "ru", false));
		// deal_accepted makes the price agreed even though agreement_delta is -20.
		assertTrue(await("По рукам").contains("Цена согласована."));
	}

	@Test
	void completeDealRefusesEmeraldsAndDropsPaymentWhenFull() throws Exception {
		int villager = bargainer();
		run("click Предложить цену", "click Предложить цену", "hold emerald 5");
		// Emeralds in the main hand are refused as the goods.
		assertTrue(run("click Заключить сделку").contains("Держи продаваемый товар в основной руке."));
		// Filling all 36 slots leaves no room, so the payment must be dropped.
		for (int slot = 0; slot < 36; slot++) Play.game.player.inventory[slot] = new ItemStack(Items.byName("dirt"), 64);
		ClientPlayNetworking.send(new BargainPayload(villager, 3, "", "ru", true));
		assertTrue(ticks(1).contains("Сделка завершена!"));
		assertEquals("[inv] dropped 3 minecraft:emerald\n", run("inv").lines().filter(line -> line.contains("dropped")).findFirst().get() + "\n");
	}

	@Test
	void hitCostsTrustEndsFriendshipOncePer20Ticks() throws Exception {
		int pig = friend("pig", 2);
		RelationshipStore.Relation relation = RelationshipStore.get(Play.game.player.getUUID(),
				Play.game.server.overworld().getEntity(pig).getUUID());
		int trust = relation.trust;
		assertTrue(run("hit " + pig + " 5.5").contains("Эй! Я думал, мы можем поладить. Наша дружба окончена."));
		// A 5.5 hit costs 11 trust and ends the friendship.
		assertEquals(trust - 11, relation.trust);
		assertFalse(relation.friend);
		// A second hit within 20 ticks gives no reaction.
		assertEquals("", run("hit " + pig + " 5.5"));
		ticks(20);
		assertTrue(run("hit " + pig + " 1").contains("Я думал, мы можем поладить."));
		// After 20 ticks a 1-damage hit reacts again and costs 4 more trust.
		assertEquals(trust - 15, relation.trust);
	}

	@Test
	void heldItemReactsWithinSixBlocksOncePer400Ticks() throws Exception {
		spawn("sheep", 4, 0, hash(-1));
		run("hold shears");
		// Sheep 4 blocks away reacts within 20 ticks.
		assertTrue(ticks(20).contains("Убери ножницы"));
		// No repeat during the next 370 ticks, while under 400 ticks have passed since the
		// reaction.
		assertFalse(ticks(370).contains("Убери ножницы"));
		assertTrue(ticks(40).contains("Убери ножницы"));
		run("move -10 0 0");
		// At x -10 the sheep is 14 blocks away, beyond six, so nothing comes even after 420 ticks.
		assertFalse(ticks(420).contains("Убери ножницы"));
	}

	@Test
	void philosopherIsNamedTalksPhilosophyAndNeverBargains() throws Exception {
		// Philosopher hash, a multiple of 10.
		int philosopher = spawn("villager", 2, 0, hash(-1, true, random -> true));
		assertTrue(run("status " + philosopher).contains("Philosopher"));
		run("hold wheat 20");
		String out = run("say " + philosopher + " давай торговать");
		// Answers with philosophy and opens no bargain screen.
		assertTrue(out.contains("Свобода начинается") && !out.contains("[screen]"));
	}

	@Test
	void ironGolemDefendsVillagersAndItself() throws Exception {
		int villager = spawn("villager", 2, 0, hash(KIND));
		int golem = spawn("iron_golem", 6, 0, hash(-1));
		// Insulting a villager near a golem makes the golem target the player.
		assertTrue(run("say " + villager + " ты дурак").contains("Эй! Почему ты трогаешь жителя?"));
		assertTrue(run("status " + golem).contains("target Player aggressive"));
		int other = spawn("iron_golem", -6, 0, hash(-1));
		// A golem insulted itself also turns on the player.
		assertTrue(run("say " + other + " голем дурак").contains("Не смей так говорить."));
		assertTrue(run("status " + other).contains("target Player aggressive"));
	}

	@Test
	void apiKeyCommandSavesTestsAndClears() throws Exception {
		assertTrue(run("/apikeyactive " + KEY).contains("ключ DeepSeek сохранён"));
		Path file = FabricLoader.getInstance().getConfigDir().resolve("dratatix-server.json");
		// The key is written as plain text into the server config file.
		assertTrue(Files.readString(file).contains(KEY));
		assertTrue(run("/apikeyactive status").contains("ключ активен и сохранён."));
		run("/apikeyactive test");
		await("OK, model deepseek-chat is available");
		assertTrue(run("/apikeyactive clear", "/apikeyactive").contains("ключ не настроен"));
	}

	@Test
	void apiKeyFormatReloadAndAdminOnly() throws Exception {
		// Both a too-short key and one without the sk- prefix are refused.
		assertTrue(run("/apikeyactive sk-short").contains("Некорректный формат API-ключа."));
		assertTrue(run("/apikeyactive abcdefghijklmnopqrstuvwxyz").contains("Некорректный формат API-ключа."));
		// Written straight to the file, so only reload can pick it up.
		Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("dratatix-server.json"), "{\"deepSeekApiKey\":\"" + KEY + "\"}");
		assertTrue(run("/apikeyactive reload").contains("конфиг перечитан. ключ активен и сохранён."));
		Play.game.player.permissions = new PermissionSet(0);
		// Without admin permission the command is unknown to the player.
		assertTrue(run("/apikeyactive status").contains("Unknown or incomplete command"));
	}
}
