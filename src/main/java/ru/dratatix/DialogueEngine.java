/*
 * Runs server-side conversations between a player and a mob: free chat, villager price bargaining,
 * completing the deal, and reactions to hits and to held items. Each exchange reads and changes
 * one RelationshipStore relation per player and mob pair. talk and bargain either build a reply
 * offline or ask DeepSeekDialogueService and, when the answer arrives, move back onto the server
 * thread before applyReply or finishBargain change trust, emotion, friendship, behavior or
 * agreement and record the exchange in the relation's memory. Every spoken line goes through
 * sendAnswer, which prints a chat line and sends an AnswerPayload with the price range and
 * agreement for the client. prepareBargain must run before any price exchange so basePrice and
 * currentPrice are set, and completeDeal pays only once agreement has reached 100.
 */
package ru.dratatix;

import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ru.dratatix.network.AnswerPayload;

/**
 * Holds only constants and static methods; all per-conversation state lives in the relations
 * fetched from RelationshipStore.
 */
public final class DialogueEngine {

    /**
     * 32 blocks, squared so it can be compared with distanceToSqr without a square root;
     * reactToHeldItem uses its own tighter 36.0, which is 6 blocks.
     */
    private static final double TALK_DISTANCE_SQUARED = 32.0 * 32.0;

    private DialogueEngine() {
    }

    /**
     * Entry point for free text. Behavior commands from friends are answered at once. Any other
     * text goes to the AI when it is configured, or gets a local reply when it is not. Non-mob
     * targets and blank text are ignored without a message.
     */
    public static void talk(ServerPlayer player, Entity entity, String rawText, String language) {
        if (!(entity instanceof Mob mob) || rawText == null || rawText.isBlank()) {
            return;
        }

        // Anything other than "en" in any case, including null, becomes "ru". Every tr call below
        // therefore sees only one of the two values.
        language = normalizeLanguage(language);
        if (player.distanceToSqr(entity) > TALK_DISTANCE_SQUARED) {
            player.sendSystemMessage(Component.literal(tr(language, "Моб слишком далеко.", "The mob is too far away."))
                    .withStyle(ChatFormatting.RED));
            return;
        }

        String text = rawText.strip();
        // The lambda below keeps this same relation reference and applies the late reply to it.
        RelationshipStore.Relation relation = RelationshipStore.get(player.getUUID(), mob.getUUID());

        // Only succeeds for friends; a non-friend's command falls through to the AI, whose answer
        // can still be turned into an action by applyAcceptedAction.
        if (handleBehaviorCommand(player, mob, relation, text, language)) {
            return;
        }

        boolean philosopher = isPhilosopher(mob);
        boolean tradeIntent = isTradeIntent(player, mob, text, philosopher);

        // Sets the starting price only on the first trade intent; later calls return early because
        // basePrice is already above zero.
        prepareBargain(player, relation, tradeIntent, mob);

        if (!DeepSeekDialogueService.configured()) {
            applyReply(player, mob, relation, text, offlineReply(mob, tradeIntent, language, philosopher),
                    tradeIntent, language);
            return;
        }

        player.sendOverlayMessage(Component.literal(tr(language, "Моб обдумывает ответ...",
                "The mob is thinking...")).withStyle(ChatFormatting.AQUA));

        // language was reassigned above, so it is not effectively final and cannot be captured by
        // the lambda; this copy can.
        String selectedLanguage = language;
        DeepSeekDialogueService.talk(player, mob, relation, text, false, relation.currentPrice, language, philosopher)
                .thenAccept(reply -> player.level().getServer().execute(() -> {
                    // Either side may have died or left while waiting for the reply; the reply is
                    // then dropped without a message.
                    if (!mob.isAlive() || !player.isAlive()) {
                        return;
                    }
                    // A null reply still goes to applyReply, which swaps in temporaryFailureReply
                    // because the service is configured.
                    if (reply == null) {
                        player.sendOverlayMessage(Component.literal("DeepSeek: " + DeepSeekDialogueService.lastError())
                                .withStyle(ChatFormatting.RED));
                    }
                    applyReply(player, mob, relation, text, reply, tradeIntent, selectedLanguage);
                }));
    }

    /**
     * Handles a price offer from the bargaining screen, only for non-philosopher villagers. Unlike
     * talk, it returns silently when the player is out of range.
     */
    public static void bargain(ServerPlayer player, Entity entity, int proposedPrice, String argument, String language) {
        if (!(entity instanceof Villager villager) || !villager.isAlive() || isPhilosopher(villager)) {
            return;
        }
        if (player.distanceToSqr(entity) > TALK_DISTANCE_SQUARED) {
            return;
        }

        language = normalizeLanguage(language);
        RelationshipStore.Relation relation = RelationshipStore.get(player.getUUID(), villager.getUUID());
        // Passing true guarantees basePrice exists before the clamp, even if the player never
        // mentioned trading.
        prepareBargain(player, relation, true, villager);

        // Keeps the offer inside the range shown to the client: with basePrice 3 the range is 2 to
        // 7, so an offer of 10 becomes 7.
        int proposal = Mth.clamp(proposedPrice, minPrice(relation), maxPrice(relation));
        relation.currentPrice = proposal;
        // With no argument text, a stock offer sentence is built so the memory and the AI still
        // receive something to read.
        String message = argument == null || argument.isBlank()
                ? tr(language, "Предлагаю цену ", "I offer ") + proposal + tr(language, " изумрудов.", " emeralds.")
                : argument.strip();

        if (!DeepSeekDialogueService.configured()) {
            // Offline rule: an offer at or below the base price gains 30, and each emerald above
            // it costs 8. With base 3, an offer of 5 gives -16, and finishBargain then subtracts a
            // further 10 as its price penalty.
            int delta = proposal <= relation.basePrice ? 30 : -8 * (proposal - relation.basePrice);
            finishBargain(player, villager, relation, message, null, delta,
                    proposal <= relation.basePrice
                            ? tr(language, "Хм. Такая цена мне подходит.", "Hmm. That price works for me.")
                            : tr(language, "Это дороговато. Убеди меня.", "That is expensive. Convince me."), language);
            return;
        }

        String selectedLanguage = language;
        DeepSeekDialogueService.talk(player, villager, relation, message, true, proposal, language, false)
                .thenAccept(reply -> player.level().getServer().execute(() -> {
                    if (!villager.isAlive() || !player.isAlive()) {
                        return;
                    }
                    if (reply == null) {
                        player.sendOverlayMessage(Component.literal("DeepSeek: " + DeepSeekDialogueService.lastError())
                                .withStyle(ChatFormatting.RED));
                    }
                    // A fallbackDelta of 0 is used only when the reply is null, so a failed
                    // request leaves agreement moved only by the fair bonus and price penalty.
                    finishBargain(player, villager, relation, message, reply, 0,
                            tr(selectedLanguage, "Подумаю над предложением.", "I will consider your offer."), selectedLanguage);
                }));
    }

    /**
     * Sells one item from the main hand for the agreed price, but only after bargaining has pushed
     * agreement to 100 and a price of at least 1 is set.
     */
    public static void completeDeal(ServerPlayer player, Entity entity, String language) {
        if (!(entity instanceof Villager villager) || !villager.isAlive() || isPhilosopher(villager)) {
            return;
        }
        language = normalizeLanguage(language);
        RelationshipStore.Relation relation = RelationshipStore.get(player.getUUID(), villager.getUUID());
        if (player.distanceToSqr(entity) > TALK_DISTANCE_SQUARED) {
            player.sendSystemMessage(Component.literal(tr(language, "Житель слишком далеко.", "The villager is too far away."))
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (relation.agreement < 100 || relation.currentPrice < 1) {
            sendAnswer(player, villager, tr(language, "Мы ещё не договорились. Сначала убеди меня принять цену.",
                    "We have not agreed yet. Convince me to accept the price."), true, language);
            return;
        }

        ItemStack held = player.getMainHandItem();
        // Emeralds are refused so emeralds cannot be sold for emeralds; an empty hand has nothing
        // to sell.
        if (held.isEmpty() || held.is(Items.EMERALD)) {
            sendAnswer(player, villager, tr(language, "Держи продаваемый товар в основной руке.",
                    "Hold the item you are selling in your main hand."), true, language);
            return;
        }

        // Exactly one item is taken whatever the stack size, and the whole currentPrice is paid
        // for it.
        held.shrink(1);
        ItemStack payment = new ItemStack(Items.EMERALD, relation.currentPrice);
        // If the inventory cannot take the whole payment, the emeralds are dropped into the world
        // next to the player.
        if (!player.addItem(payment)) {
            player.drop(payment, false);
        }

        relation.successfulDeals++;
        relation.trust = Mth.clamp(relation.trust + 3, -100, 100);
        String answer = tr(language, "Сделка завершена! Ты получил ", "Deal completed! You received ")
                + relation.currentPrice + tr(language, " изумрудов.", " emeralds.");
        relation.remember("assistant", answer);
        // Resetting to 35 forces fresh persuasion for the next deal; basePrice and currentPrice
        // are kept, so that deal starts at the last agreed price.
        relation.agreement = 35;
        sendAnswer(player, villager, answer, false, language);
    }

    /**
     * Reacts when a player hits a mob, at most once per 20 game ticks per pair; hits inside that
     * window change nothing, not even trust.
     */
    public static void onHit(ServerPlayer player, Mob mob, float damage) {
        RelationshipStore.Relation relation = RelationshipStore.get(player.getUUID(), mob.getUUID());
        long tick = mob.level().getGameTime();
        if (tick < relation.lastHitReactionTick + 20) {
            return;
        }
        relation.lastHitReactionTick = tick;

        MobPersonality personality = MobPersonality.forMob(mob.getUUID());
        // The loss is at least 4 and otherwise twice the damage, rounded: 1 damage costs 4 trust
        // and 6 damage costs 12.
        relation.trust = Mth.clamp(relation.trust - Math.max(4, Math.round(damage * 2.0F)), -100, 100);
        boolean wasFriend = relation.friend;
        relation.friend = false;
        // Getting hit also ends any follow, stay or guard order.
        relation.behavior = MobBehavior.ROAM;
        // SHY and KIND mobs become afraid, and every other personality becomes angry.
        relation.emotion = personality == MobPersonality.SHY || personality == MobPersonality.KIND
                ? MobEmotion.AFRAID : MobEmotion.ANGRY;

        // The switch expression has no default, so it must name every MobPersonality constant to
        // compile.
        String answer = switch (personality) {
            case KIND -> "Зачем ты меня ударил? Я не хочу сражаться.";
            case SHY -> "Ай! Пожалуйста, не бей меня!";
            case FRIENDLY -> "Эй! Я думал, мы можем поладить.";
            case WISE -> "Насилие быстро разрушает доверие.";
            case CURIOUS -> "Это был удар. Но зачем?";
            case PROUD -> "Ты пожалеешь, что оскорбил меня!";
            case GRUMPY -> "Я так и знал, что тебе нельзя доверять!";
            case AGGRESSIVE -> "Теперь я отвечу ударом!";
        };
        if (wasFriend) {
            answer += " Наша дружба окончена.";
        }
        relation.remember("system", "The player hit the mob.");
        relation.remember("assistant", answer);
        // onHit gets no language argument, so this reaction is always in Russian.
        sendAnswer(player, mob, answer, false, "ru");
    }

    /**
     * Says one scripted line when the player holds an item this mob type cares about within 6
     * blocks. It returns true only when a line was sent.
     */
    public static boolean reactToHeldItem(ServerPlayer player, Mob mob) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || player.distanceToSqr(mob) > 36.0) {
            return false;
        }

        RelationshipStore.Relation relation = RelationshipStore.get(player.getUUID(), mob.getUUID());
        // The item's string form is the cooldown key: the same item is ignored for 400 ticks, and
        // switching to another item resets the wait.
        String itemKey = held.getItem().toString();
        long tick = mob.level().getGameTime();
        if (itemKey.equals(relation.lastContextItem)
                && tick - relation.lastContextReactionTick < 20 * 20) {
            return false;
        }

        // The cooldown fields are updated only after a line was found, so holding an unmatched
        // item does not start a cooldown.
        String answer = heldItemReaction(mob, held);
        if (answer == null) {
            return false;
        }
        relation.lastContextItem = itemKey;
        relation.lastContextReactionTick = tick;
        relation.remember("system", "The player approached while holding " + itemKey + ".");
        relation.remember("assistant", answer);
        sendAnswer(player, mob, answer, false, "ru");
        return true;
    }

    /**
     * Four fixed pairs of mob class and item; anything else returns null and the caller stays
     * silent.
     */
    private static String heldItemReaction(Mob mob, ItemStack held) {
        if (mob instanceof Sheep && held.is(Items.SHEARS)) {
            return "Стой! Убери ножницы, мне моя шерсть ещё нужна!";
        }
        if (mob instanceof Creeper && held.is(Items.FLINT_AND_STEEL)) {
            return "Убери огниво! Я и без него достаточно взрывоопасный!";
        }
        if (mob instanceof Skeleton && held.is(Items.BOW)) {
            return "Эй, лучник, не целься в меня из этого лука!";
        }
        if (mob instanceof Zombie && held.is(Items.ROTTEN_FLESH)) {
            return "Это мне? Ладно... хотя выглядит подозрительно.";
        }
        return null;
    }

    /**
     * Applies one chat reply: it adjusts trust and emotion, may roll for friendship, filters the
     * text, reacts to insults and accepted commands, then records and sends the answer.
     */
    private static void applyReply(ServerPlayer player, Mob mob, RelationshipStore.Relation relation,
                                   String playerText, DeepSeekDialogueService.AiReply reply, boolean openBargain,
                                   String language) {
        // Null means either the AI failed, giving the fixed apology, or the AI is not configured,
        // giving the offline answer.
        if (reply == null) {
            reply = DeepSeekDialogueService.configured()
                    ? temporaryFailureReply(language)
                    : offlineReply(mob, openBargain, language, isPhilosopher(mob));
        }

        MobPersonality personality = MobPersonality.forMob(mob.getUUID());
        CommandIntent intent = CommandIntent.from(playerText);
        boolean friendshipRequest = intent.friendship;
        // The AI may move trust by only 4 each way. A friendship request adds 2 plus the
        // personality bonus on top, so the total can exceed 4.
        int trustDelta = Mth.clamp(reply.trust_delta, -4, 4);
        if (friendshipRequest) {
            trustDelta += 2 + personality.politeTrustBonus();
        }
        relation.trust = Mth.clamp(relation.trust + trustDelta, -100, 100);
        // When the AI gives no emotion, one is guessed from keywords in the player's text.
        relation.emotion = reply.emotion == null
                ? inferEmotion(playerText, trustDelta, relation.friend)
                : MobEmotion.fromAi(reply.emotion);

        // Friendship roll: chance = clamp(35 + trust × 4 + bonus, 5, 95). Trust 5 with bonus 0
        // gives 55%, and trust -10 gives 5%. An accepting AI reply raises it to at least 80%.
        if (!isPhilosopher(mob) && friendshipRequest && !relation.friend) {
            int chance = Mth.clamp(35 + relation.trust * 4 + personality.friendshipChanceBonus(), 5, 95);
            if (reply.friend || replyAcceptsFriendship(reply.answer)) {
                chance = Math.max(chance, 80);
            }
            // nextInt(100) gives 0 to 99, so values below chance succeed, exactly chance percent
            // of the time.
            if (mob.getRandom().nextInt(100) >= chance) {
                relation.emotion = personality == MobPersonality.AGGRESSIVE ? MobEmotion.ANGRY : MobEmotion.CURIOUS;
                answerFriendshipFailure(player, mob, relation, language, chance);
                // On failure the player's text is not stored as a user message, and no action or
                // golem check runs for this line.
                return;
            }
            relation.friend = true;
            relation.emotion = MobEmotion.HAPPY;
            calmMob(mob);
        }

        String answer = cleanAnswer(reply.answer, language);
        // Refusals are softened after cleaning, so the phrase match sees the repaired, single-line
        // text.
        answer = softenRefusalForPrivateBuild(answer, mob, relation, language);
        // An insulted golem turns on the player, and the AI's text is replaced with the golem's
        // warning.
        if (shouldAngerIronGolem(mob, playerText)) {
            relation.friend = false;
            relation.behavior = MobBehavior.ROAM;
            relation.emotion = MobEmotion.ANGRY;
            mob.setTarget(player);
            mob.setAggressive(true);
            answer = tr(language, "Не смей так говорить. Я защищаю жителей этой деревни!",
                    "Do not speak like that. I protect the villagers of this village!");
        }
        // Acceptance is judged from the final answer text, so a reworded refusal blocks the
        // command.
        boolean acceptedAction = applyAcceptedAction(intent, answer, mob, relation, language);
        // Any golem alert sends its own line before this mob's answer is sent.
        boolean golemTriggered = maybeAlertIronGolem(player, mob, playerText, language);
        // Appended whenever the mob is a friend and the player asked, including friendships made
        // before this line.
        if (relation.friend && friendshipRequest) {
            answer += tr(language, " Хорошо, будем друзьями!", " All right, we are friends!");
        }
        // A mob that agrees to a command becomes a friend without the random roll.
        if (acceptedAction && !relation.friend) {
            relation.friend = true;
            relation.emotion = MobEmotion.HAPPY;
            calmMob(mob);
        }
        if (golemTriggered) {
            answer += tr(language, " Железный голем явно услышал это и пришёл в ярость.",
                    " An iron golem clearly heard that and is furious now.");
        }

        // The user line is stored before the assistant line so memory reads in conversation order.
        relation.remember("user", playerText);
        relation.remember("assistant", answer);
        sendAnswer(player, mob, answer, openBargain, language);
    }

    /**
     * Answers follow, stay, leave, guard or peace orders locally for friends and returns true when
     * it handled the text. When several match, guard wins, then stay, then roam, then follow, then
     * peace.
     */
    private static boolean handleBehaviorCommand(ServerPlayer player, Mob mob, RelationshipStore.Relation relation,
                                                 String text, String language) {
        CommandIntent intent = CommandIntent.from(text);
        boolean follow = intent.follow;
        boolean stay = intent.stay;
        boolean roam = intent.roam;
        boolean guard = intent.guard;
        boolean peace = intent.peace;
        if (!follow && !stay && !roam && !guard && !peace) {
            return false;
        }

        if (!relation.friend) {
            return false;
        }

        calmMob(mob);
        relation.emotion = MobEmotion.HAPPY;

        String answer;
        if (guard) {
            relation.behavior = MobBehavior.GUARD;
            answer = tr(language, "Хорошо, я буду следовать за тобой и защищать тебя.",
                    "All right, I will follow and protect you.");
        } else if (stay) {
            relation.behavior = MobBehavior.STAY;
            // Stopping navigation makes the mob halt at once instead of finishing a path started
            // under the old behavior.
            mob.getNavigation().stop();
            answer = tr(language, "Хорошо, я останусь здесь.", "All right, I will stay here.");
        } else if (roam) {
            relation.behavior = MobBehavior.ROAM;
            mob.getNavigation().stop();
            answer = tr(language, "Хорошо, я больше не буду следовать за тобой.",
                    "All right, I will stop following you.");
        } else if (follow) {
            relation.behavior = MobBehavior.FOLLOW;
            answer = tr(language, "Иду за тобой!", "I will follow you!");
        } else {
            answer = tr(language, "Я не буду нападать на тебя.", "I will not attack you.");
        }

        relation.remember("user", text);
        relation.remember("assistant", answer);
        sendAnswer(player, mob, answer, false, language);
        return true;
    }

    /**
     * Shows the rolled percentage so the player can see how far trust must rise.
     */
    private static void answerFriendshipFailure(ServerPlayer player, Mob mob, RelationshipStore.Relation relation,
                                                String language, int chance) {
        String answer = tr(language,
                "Я пока не готов дружить. Поговори со мной добрее и попробуй ещё раз. Шанс был ",
                "I am not ready to be friends yet. Be kinder and try again. The chance was ") + chance + "%.";
        relation.remember("assistant", answer);
        sendAnswer(player, mob, answer, false, language);
    }

    /**
     * Updates agreement after an offer: agreement += AI delta (±20) + 12 if the price is at most
     * base − 5 per emerald above base, then clamped to 0–100. Example: 50, AI +10, price 4 over
     * base 3 gives 50 + 10 − 5 = 55.
     */
    private static void finishBargain(ServerPlayer player, Villager villager, RelationshipStore.Relation relation,
                                      String playerText, DeepSeekDialogueService.AiReply reply, int fallbackDelta,
                                      String fallbackAnswer, String language) {
        int aiDelta = reply == null ? fallbackDelta : Mth.clamp(reply.agreement_delta, -20, 20);
        int pricePenalty = Math.max(0, relation.currentPrice - relation.basePrice) * 5;
        int fairBonus = relation.currentPrice <= relation.basePrice ? 12 : 0;
        relation.agreement = Mth.clamp(relation.agreement + aiDelta + fairBonus - pricePenalty, 0, 100);
        // An explicit acceptance from the AI overrides the arithmetic and any price penalty.
        if (reply != null && reply.deal_accepted) {
            relation.agreement = 100;
        }
        relation.emotion = relation.agreement >= 100 ? MobEmotion.HAPPY
                : aiDelta < 0 ? MobEmotion.ANGRY : MobEmotion.CURIOUS;

        // Uses the fallback text when there is no reply or it has no answer; cleaning still
        // applies either way.
        String answer = cleanAnswer(reply != null && reply.answer != null ? reply.answer : fallbackAnswer, language);
        if (relation.agreement >= 100) {
            answer += tr(language, " Цена согласована. Нажми «Заключить сделку».",
                    " The price is accepted. Press \"Complete deal\".");
        }
        relation.remember("user", playerText);
        relation.remember("assistant", answer);
        sendAnswer(player, villager, answer, true, language);
    }

    /**
     * Sets the opening price once per relation: basePrice = 2 + min(3, held count / 16), so 64
     * items give 5, 20 give 3 and an empty hand gives 2.
     */
    private static void prepareBargain(ServerPlayer player, RelationshipStore.Relation relation, boolean requested,
                                       Mob mob) {
        if (!requested || relation.basePrice > 0) {
            return;
        }
        ItemStack held = player.getMainHandItem();
        int countBonus = held.isEmpty() ? 0 : Math.min(3, held.getCount() / 16);
        relation.basePrice = 2 + countBonus;
        relation.currentPrice = relation.basePrice;
        // Opening agreement is 38 + trust / 4 + bonus × 3, kept within 10–75. Trust 20 with bonus
        // 1 gives 46; integer division truncates, so trust -6 adds -1.
        relation.agreement = Mth.clamp(38 + relation.trust / 4
                + MobPersonality.forMob(mob.getUUID()).politeTrustBonus() * 3, 10, 75);
    }

    /**
     * Fetches the relation again so the speaker tag shows the emotion set by the caller. The
     * payload opens the bargain view only for villagers with bargain requested.
     */
    private static void sendAnswer(ServerPlayer player, Mob mob, String answer, boolean bargain, String language) {
        mob.playAmbientSound();
        RelationshipStore.Relation relation = RelationshipStore.get(player.getUUID(), mob.getUUID());
        String personality = MobPersonality.forMob(mob.getUUID()).displayName(language);
        String emotion = relation.emotion.displayName(language);
        String speaker = mob.getName().getString() + " [" + personality + ", " + emotion + "]";
        player.sendSystemMessage(Component.literal("<" + speaker + "> ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(answer).withStyle(ChatFormatting.WHITE)));
        ServerPlayNetworking.send(player, new AnswerPayload(
                mob.getId(),
                speaker,
                answer,
                mob instanceof Villager,
                bargain && mob instanceof Villager,
                relation.currentPrice,
                minPrice(relation),
                maxPrice(relation),
                relation.agreement,
                relation.emotion.id()
        ));
    }

    private static boolean isTradeIntent(ServerPlayer player, Mob mob, String text, boolean philosopher) {
        if (!(mob instanceof Villager) || philosopher) {
            return false;
        }
        // Locale.ROOT lowercasing keeps the keyword match independent of the server's default
        // locale.
        String lower = text.toLowerCase(Locale.ROOT);
        boolean keywords = contains(lower, "торг", "цен", "куп", "прод", "скид", "изумруд", "сколько",
                "сделк", "trade", "price", "buy", "sell", "emerald", "deal", "offer");
        // For villagers, holding any item counts as wanting to trade even without a keyword.
        return keywords || !player.getMainHandItem().isEmpty();
    }

    private static boolean isFriendshipRequest(String text) {
        return CommandIntent.from(text).friendship;
    }

    /**
     * Derived from the UUID, so the same villager is always or never a philosopher. floorMod keeps
     * negative hash codes in 0–9, so about one villager in ten qualifies.
     */
    public static boolean isPhilosopher(Mob mob) {
        return mob instanceof Villager && Math.floorMod(mob.getUUID().hashCode(), 10) == 0;
    }

    /**
     * With basePrice 3 this gives 2. Before any bargain, when basePrice is 0, the floor of 1
     * applies.
     */
    private static int minPrice(RelationshipStore.Relation relation) {
        return Math.max(1, relation.basePrice - 1);
    }

    /**
     * With basePrice 3 this gives 7; the floor of 2 keeps the range non-empty when basePrice is 0,
     * giving 1 to 4.
     */
    private static int maxPrice(RelationshipStore.Relation relation) {
        return Math.max(2, relation.basePrice + 4);
    }

    /**
     * Builds a local reply when no AI is configured. Philosopher, trade, creeper and default texts
     * are checked in that order.
     */
    private static DeepSeekDialogueService.AiReply offlineReply(Mob mob, boolean tradeIntent, String language,
                                                                boolean philosopher) {
        DeepSeekDialogueService.AiReply reply = new DeepSeekDialogueService.AiReply();
        if (philosopher) {
            reply.answer = tr(language,
                    "Интересный вопрос. Свобода начинается там, где мы замечаем причины собственных решений.",
                    "An interesting question. Freedom begins when we notice the reasons behind our choices.");
        } else if (tradeIntent && mob instanceof Villager) {
            reply.answer = tr(language, "Покажи товар и предложи цену. Я готов торговаться.",
                    "Show me the item and name a price. I am ready to bargain.");
        } else if (mob instanceof Creeper) {
            reply.answer = tr(language, "Я слышу тебя. Говори спокойно, и я не стану взрываться.",
                    "I hear you. Speak calmly and I will not explode.");
        } else {
            reply.answer = tr(language,
                    "Я слышу тебя, но ключ DeepSeek не найден. Администратор должен выполнить /apikeyactive status.",
                    "I hear you, but the DeepSeek key was not found. An administrator must run /apikeyactive status.");
        }
        // Every offline reply nudges trust up by 1.
        reply.trust_delta = 1;
        reply.emotion = tradeIntent ? "curious" : "calm";
        return reply;
    }

    /**
     * Used when the AI was configured but returned nothing. Its Russian text is itself one of the
     * refusal phrases softenRefusalForPrivateBuild looks for.
     */
    private static DeepSeekDialogueService.AiReply temporaryFailureReply(String language) {
        DeepSeekDialogueService.AiReply reply = new DeepSeekDialogueService.AiReply();
        reply.answer = tr(language, "Извините, я не хочу отвечать на это.",
                "Sorry, I do not want to answer that.");
        reply.emotion = "calm";
        return reply;
    }

    /**
     * Only when privateDialogueBuild is on, it replaces canned assistant-style refusals with an
     * in-character line chosen by mob type; otherwise the text passes through unchanged.
     */
    private static String softenRefusalForPrivateBuild(String answer, Mob mob, RelationshipStore.Relation relation,
                                                       String language) {
        if (!DeepSeekDialogueService.privateDialogueBuild()) {
            return answer;
        }

        String lower = normalizeSpeech(answer);
        boolean hardRefusal = contains(lower,
                "i cannot help with", "i can't help with", "i cannot comply", "i can't comply",
                "i'm sorry but", "sorry but", "не могу помочь с", "не могу выполнить",
                "не буду обсуждать", "не хочу отвечать на это");
        if (!hardRefusal) {
            return answer;
        }

        // Softening also resets emotion: curious at trust 20 or more, calm below.
        relation.emotion = relation.trust >= 20 ? MobEmotion.CURIOUS : MobEmotion.CALM;
        if (mob instanceof IronGolem) {
            return tr(language, "Нет. Скажи по делу, без этой чепухи.",
                    "No. Say something serious instead of that nonsense.");
        }
        if (mob instanceof Villager && isPhilosopher(mob)) {
            return tr(language, "На это я отвечать не хочу. Задай вопрос поумнее, и я продолжу.",
                    "I do not want to answer that. Ask a sharper question and I will continue.");
        }
        if (mob instanceof Villager) {
            return tr(language, "Не хочу говорить об этом. Лучше торгуйся или скажи что-то полезное.",
                    "I do not want to talk about that. Bargain with me or say something useful.");
        }
        return tr(language, "Не хочу это обсуждать. Скажи что-нибудь другое.",
                "I do not want to discuss that. Say something else.");
    }

    /**
     * Guesses an emotion from the player's words. Checks run in a fixed order, so "sorry, idiot"
     * is angry, not sad. Friendship or a trust gain of 3 or more makes the mob happy even without
     * warm words.
     */
    private static MobEmotion inferEmotion(String text, int trustDelta, boolean friend) {
        String lower = text.toLowerCase(Locale.ROOT);
        if (contains(lower, "ненавиж", "дурак", "туп", "убью", "hate", "idiot", "kill")) {
            return MobEmotion.ANGRY;
        }
        if (contains(lower, "прости", "извини", "sorry", "forgive")) {
            return MobEmotion.SAD;
        }
        if (contains(lower, "пожалуйста", "спасибо", "друж", "люблю", "please", "thank", "friend", "love")
                || friend || trustDelta >= 3) {
            return MobEmotion.HAPPY;
        }
        // A question mark alone is enough for curiosity.
        if (text.contains("?") || contains(lower, "почему", "как", "что", "why", "how", "what")) {
            return MobEmotion.CURIOUS;
        }
        return trustDelta < 0 ? MobEmotion.SAD : MobEmotion.CALM;
    }

    /**
     * Repairs broken encoding, then turns an empty result into a short filler. Other text is put
     * on one line and cut to 280 characters to keep chat messages short.
     */
    private static String cleanAnswer(String answer, String language) {
        answer = DeepSeekDialogueService.repairMojibake(answer);
        if (answer == null || answer.isBlank()) {
            return tr(language, "Хм...", "Hmm...");
        }
        String cleaned = answer.strip().replace('\n', ' ');
        return cleaned.length() > 280 ? cleaned.substring(0, 280) : cleaned;
    }

    private static String normalizeLanguage(String language) {
        return "en".equalsIgnoreCase(language) ? "en" : "ru";
    }

    /**
     * Prepares text for phrase matching: lowercased, ё folded to е, and every character except
     * letters, digits, whitespace, apostrophes and hyphens turned into a space, then spaces
     * collapsed. "Иди за мной!!!" becomes "иди за мной", and "don't" keeps its apostrophe so
     * "don't attack" still matches.
     */
    private static String normalizeSpeech(String text) {
        return text.strip().toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .replaceAll("[^\\p{L}\\p{N}\\s'-]", " ")
                .replaceAll("\\s+", " ")
                .strip();
    }

    /**
     * Anything but "en" falls to Russian, the same rule normalizeLanguage applies.
     */
    private static String tr(String language, String ru, String en) {
        return "en".equalsIgnoreCase(language) ? en : ru;
    }

    /**
     * Returns on the first needle found; with no needles it returns false.
     */
    private static boolean contains(String text, String... needles) {
        for (String needle : needles) {
            // Plain substring matching, so short needles such as "ok" or "мир" also match
            // inside longer words.
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After a villager is insulted, the living iron golem nearest the player within 24 blocks of
     * the villager's box turns on the player. Returns true only if such a golem exists.
     */
    private static boolean maybeAlertIronGolem(ServerPlayer player, Mob mob, String playerText, String language) {
        if (!(mob instanceof Villager) || isPhilosopher(mob)) {
            return false;
        }
        if (!isVillagerInsult(playerText)) {
            return false;
        }

        IronGolem nearest = null;
        double bestDistance = Double.MAX_VALUE;
        // Distances are measured to the player, not to the villager, so the golem closest to the
        // offender responds.
        for (IronGolem golem : player.level().getEntitiesOfClass(
                IronGolem.class,
                mob.getBoundingBox().inflate(24.0),
                candidate -> candidate.isAlive())) {
            double distance = golem.distanceToSqr(player);
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = golem;
            }
        }
        if (nearest == null) {
            return false;
        }

        nearest.setTarget(player);
        nearest.setAggressive(true);
        // The golem's own relation with the player is broken as well, so it loses any friendship
        // and standing orders.
        RelationshipStore.Relation golemRelation = RelationshipStore.get(player.getUUID(), nearest.getUUID());
        golemRelation.friend = false;
        golemRelation.behavior = MobBehavior.ROAM;
        golemRelation.emotion = MobEmotion.ANGRY;
        sendAnswer(player, nearest,
                tr(language, "Эй! Почему ты трогаешь жителя? Немедленно отойди от деревни!",
                        "Hey! Why are you bothering the villager? Step away from the village now!"),
                false, language);
        return true;
    }

    /**
     * Matches phrases after normalizeSpeech, so punctuation and letter case do not stop the match.
     */
    private static boolean isVillagerInsult(String text) {
        String lower = normalizeSpeech(text);
        return contains(lower, "дурак", "тупой", "идиот", "ненавижу", "заткнись", "убью тебя", "тварь",
                "stupid", "idiot", "shut up", "i hate you", "i will kill you", "trash");
    }

    private static boolean shouldAngerIronGolem(Mob mob, String text) {
        return mob instanceof IronGolem && isGolemInsult(text);
    }

    /**
     * Requires the word golem inside the phrase, so a general insult to a golem does not anger it
     * here.
     */
    private static boolean isGolemInsult(String text) {
        String lower = normalizeSpeech(text);
        return contains(lower,
                "голем дурак", "голем тупой", "голем идиот", "голем заткнись",
                "ненавижу голема", "stupid golem", "idiot golem", "shut up golem", "i hate you golem");
    }

    /**
     * Clears the target and aggression. For creepers a swell direction of -1 makes the fuse count
     * back down so a started explosion is called off.
     */
    private static void calmMob(Mob mob) {
        mob.setTarget(null);
        mob.setAggressive(false);
        if (mob instanceof Creeper creeper) {
            creeper.setSwellDir(-1);
        }
    }

    /**
     * Turns the player's command into a behavior when the mob's answer agrees, and returns whether
     * it did. Orders are checked as guard, stay, roam, then follow or friendship, then peace.
     */
    private static boolean applyAcceptedAction(CommandIntent intent, String answer, Mob mob,
                                               RelationshipStore.Relation relation, String language) {
        String lower = normalizeSpeech(answer);
        // The agreements that name what the mob will not do are left out of the refusal check,
        // and "no" counts only as a whole word, not inside "not", "now" or "know".
        boolean refusal = contains(" " + lower.replaceAll("i will not (attack|explode|shoot)", "") + " ",
                "не хочу", "не буду", "не готов", "не стану", "не согласен", "нельзя",
                "i do not want", "i don't want", "i will not", "i won't", "not ready", " no ", "cannot", "can't");
        boolean affirmative = contains(lower,
                "хорошо", "ладно", "согласен", "договорились", "не трону", "не атакую", "не нападу", "не взорвусь",
                "не стреляю", "иду за тобой", "останусь здесь", "буду защищать", "буду следовать", "all right", "okay",
                "ok", "agreed", "deal", "i will", "i will follow", "i will stay", "i will protect",
                "i will not attack", "i will not explode", "i will not shoot");
        // Refusal wins over agreement.
        if (refusal || !affirmative) {
            return false;
        }

        // Guard takes priority because one sentence can match several intents.
        if (intent.guard) {
            relation.behavior = MobBehavior.GUARD;
            calmMob(mob);
            return true;
        }
        if (intent.stay) {
            relation.behavior = MobBehavior.STAY;
            mob.getNavigation().stop();
            calmMob(mob);
            return true;
        }
        if (intent.roam) {
            relation.behavior = MobBehavior.ROAM;
            mob.getNavigation().stop();
            calmMob(mob);
            return true;
        }
        // A friendship request the mob agrees to is treated as asking it to follow.
        if (intent.follow || intent.friendship) {
            relation.behavior = MobBehavior.FOLLOW;
            calmMob(mob);
            return true;
        }
        // Peace alone frees the mob to roam but still clears its aggression.
        if (intent.peace) {
            relation.behavior = MobBehavior.ROAM;
            calmMob(mob);
            return true;
        }
        return false;
    }

    /**
     * Detects acceptance in the AI's answer, used to raise the friendship chance to at least 80%.
     */
    private static boolean replyAcceptsFriendship(String answer) {
        String lower = normalizeSpeech(answer);
        return contains(lower, "будем друзьями", "друзья", "не буду нападать", "не трону",
                "we are friends", "be friends", "i will not attack", "i won't attack");
    }

    /**
     * Flags for what the player's text asks for. Several may be true at once, and the callers
     * settle the order.
     */
    private static final class CommandIntent {
        final boolean friendship;
        final boolean peace;
        final boolean follow;
        final boolean stay;
        final boolean roam;
        final boolean guard;

        private CommandIntent(boolean friendship, boolean peace, boolean follow, boolean stay, boolean roam,
                              boolean guard) {
            this.friendship = friendship;
            this.peace = peace;
            this.follow = follow;
            this.stay = stay;
            this.roam = roam;
            this.guard = guard;
        }

        static CommandIntent from(String text) {
            String lower = normalizeSpeech(text);
            boolean follow = contains(lower, "иди за мной", "иди со мной", "следуй за мной", "пошли со мной",
                    "пойдём со мной", "пойдем со мной", "за мной", "follow me", "come with me");
            boolean stay = contains(lower, "стой здесь", "жди здесь", "останься здесь", "stay here", "wait here");
            boolean roam = contains(lower, "можешь идти", "иди гуляй", "не следуй", "свободен",
                    "stop following", "go free", "you are free");
            boolean guard = contains(lower, "защищай меня", "охраняй меня", "помоги в бою",
                    "protect me", "guard me", "help me fight");
            boolean peace = contains(lower, "не нападай", "не атакуй", "не бей меня", "не взрывайся",
                    "не взрывай", "не стреляй", "не стреляй в меня", "не трогай", "do not attack",
                    "don't attack", "do not explode", "don't explode", "do not shoot", "don't shoot");
            // Any peace phrase also counts as friendship, so "don't attack" starts the friendship
            // roll in applyReply.
            boolean friendship = contains(lower, "друж", "друг", "мир", "friend", "peace") || peace;
            return new CommandIntent(friendship, peace, follow, stay, roam, guard);
        }
    }
}
