/*
 * Lets the player talk to a mob by voice and shows the mob's reply. Pressing the talk key while
 * looking at a mob starts recording. Releasing it stops the recording, turns the speech into text
 * and sends that text to the server with the mob's id. An answer from the server is spoken aloud,
 * sets a particle countdown and emotion for that mob, and can open a bargain screen. Static fields
 * carry state from one client tick to the next: the previous key state, the pending target, the
 * overlay counter and the answer particle state.
 */
package ru.dratatix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import ru.dratatix.network.AnswerPayload;
import ru.dratatix.network.TalkPayload;

public final class DrataTixClient implements ClientModInitializer {
    /**
     * One recorder shared by begin, finish and the tick handler; its isRecording state decides
     * whether the recording overlay and line particles run.
     */
    private static final MicrophoneRecorder MICROPHONE = new MicrophoneRecorder();
    /**
     * Reach in blocks for the look ray in findTarget, also printed as the whole number 32 in the
     * hint message.
     */
    private static final double TALK_DISTANCE = 32.0d;
    private static KeyMapping talkKey;
    private static KeyMapping microphoneMenuKey;
    /**
     * Talk key state from the previous tick, compared each tick to catch the press and release
     * edges.
     */
    private static boolean wasDown;
    /**
     * Entity id of the mob being recorded for, or -1 when there is none; set in begin and reset in
     * finish or when the microphone fails to start.
     */
    private static int targetEntityId = -1;
    /**
     * Ticks counted while recording; it paces the overlay and also shifts the particle angle.
     */
    private static int overlayTicks;
    private static int answerParticleEntityId = -1;
    /**
     * Ticks left to show answer particles over answerParticleEntityId, counted down once per tick.
     */
    private static int answerParticleTicks;
    /**
     * Emotion name from the last answer; emotionParticle maps it to a particle type, and unknown
     * names fall back to the default.
     */
    private static String answerEmotion = "calm";

    @Override
    public void onInitializeClient() {
        // Both keys are listed under one category registered as dratatix:controls.
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("dratatix", "controls"));
        talkKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.dratatix.talk", InputConstants.Type.KEYSYM,
                InputConstants.KEY_V, category));
        microphoneMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.dratatix.microphones", InputConstants.Type.KEYSYM,
                InputConstants.KEY_M, category));
        ClientPlayNetworking.registerGlobalReceiver(AnswerPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    answerParticleEntityId = payload.entityId();
                    // 80 ticks is about four seconds at 20 ticks per second; the tick handler
                    // spawns on remainders divisible by 3, so 27 answer particles in all.
                    answerParticleTicks = 80;
                    answerEmotion = payload.emotion();
                    // The speaker is null when there is no level or the entity is not loaded on
                    // this client, and it is passed to VoiceSpeaker as it is.
                    Entity speaker = context.client().level == null ? null : context.client().level.getEntity(payload.entityId());
                    VoiceSpeaker.speak(speaker, payload.answer());
                    if (payload.openBargain()) {
                        openScreen(context.client(), new BargainScreen(
                                payload.entityId(), payload.speaker(), payload.answer(), payload.price(),
                                payload.minPrice(), payload.maxPrice(), payload.agreement()));
                    }
                }));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every queued press, opening a new MicrophoneScreen each time with the current
            // screen as its parent.
            while (microphoneMenuKey.consumeClick()) {
                openScreen(client, new MicrophoneScreen(client.screen));
            }
            // The key is polled with isDown rather than with clicks, so a press calls begin once
            // and a release calls finish once, however long the key is held.
            boolean down = talkKey.isDown();
            if (down && !wasDown) {
                begin(client);
            }
            if (!down && wasDown) {
                finish(client);
            }
            wasDown = down;
            if (MICROPHONE.isRecording() && client.player != null) {
                overlayTicks++;
                // Every fifth tick, about four times a second, refreshes the overlay text and
                // draws the particle line to the target.
                if (overlayTicks % 5 == 0) {
                    client.player.sendOverlayMessage(Component.literal(
                            ClientText.get("● МИКРОФОН: говорите...", "● MICROPHONE: speak..."))
                            .withStyle(ChatFormatting.RED));
                    spawnConversationParticles(client, targetEntityId, true);
                }
            }
            if (answerParticleTicks > 0) {
                answerParticleTicks--;
                if (answerParticleTicks % 3 == 0) {
                    spawnConversationParticles(client, answerParticleEntityId, false);
                }
            }
        });
    }

    /**
     * Starts a recording only when a player exists, no screen is open, and a mob is under the
     * crosshair.
     */
    private static void begin(Minecraft client) {
        if (client.player == null) {
            return;
        }
        if (client.screen != null) {
            return;
        }
        Entity target = findTarget(client);
        // instanceof is also false for a null result, so a miss shows the range hint.
        if (!(target instanceof Mob)) {
            client.player.sendOverlayMessage(Component.literal(ClientText.get("Посмотрите на моба в пределах ", "Look at a mob within ") + (int) TALK_DISTANCE + ClientText.get(" блоков.", " blocks.")).withStyle(ChatFormatting.YELLOW));
            return;
        }
        // The target is stored before the microphone starts, and reset to -1 if start fails, so
        // finish only acts on a recording that really began.
        targetEntityId = target.getId();
        overlayTicks = 0;
        // A blank or unknown device name makes the recorder fall back to the default line; start
        // also returns false when a recording is already open.
        if (!MICROPHONE.start(ClientConfig.get().microphone)) {
            targetEntityId = -1;
            client.player.sendOverlayMessage(Component.literal(
                            ClientText.get("Микрофон недоступен. Выберите другой по клавише M.",
                    "Microphone unavailable. Select another one with M."))
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Runs on key release; a release with no recording or no target does nothing.
     */
    private static void finish(Minecraft client) {
        if (!MICROPHONE.isRecording() || targetEntityId < 0) {
            return;
        }
        byte[] wav = MICROPHONE.stop();
        // The id is copied into a local before the field is cleared, so the async callback below
        // still sends it to the right mob.
        int entityId = targetEntityId;
        targetEntityId = -1;
        // Without a configured transcriber the recorded audio is dropped; the hint depends on
        // whether speechMode is "local".
        if (!SpeechTranscriber.configured()) {
            if (client.player != null) {
                String message = ClientConfig.get().speechMode.equals("local")
                        ? ClientText.get("Откройте M → Распознавание и голоса → скачайте русскую модель.",
                        "Open M → Recognition and voices → download the speech model.")
                        : ClientText.get("Распознавание речи не настроено. Откройте меню клавишей M.",
                        "Speech recognition is not configured. Open the menu with M.");
                client.player.sendOverlayMessage(
                        Component.literal(message).withStyle(ChatFormatting.RED));
            }
            return;
        }
        if (client.player != null) {
            client.player.sendOverlayMessage(
                    Component.literal(ClientText.get("Распознаю речь...", "Recognizing speech...")).withStyle(ChatFormatting.AQUA));
        }
        // Transcription runs asynchronously; its result is applied back on the client thread,
        // where blank text gives a hint instead of a network message.
        SpeechTranscriber.transcribe(wav).thenAccept(text -> client.execute(() -> {
            if (!text.isBlank()) {
                if (client.player != null) {
                    client.player.sendOverlayMessage(
                            Component.literal(ClientText.get("Вы: ", "You: ") + text).withStyle(ChatFormatting.GREEN));
                }
                ClientPlayNetworking.send(new TalkPayload(entityId, text, ClientConfig.get().modLanguage));
            } else if (client.player != null) {
                client.player.sendOverlayMessage(
                        Component.literal(ClientText.get("Речь не распознана. Говорите громче или проверьте настройки.", "Speech was not recognized. Speak louder or check the settings."))
                                .withStyle(ChatFormatting.RED));
            }
        }));
    }

    private static Entity findTarget(Minecraft client) {
        if (client.player == null) {
            return null;
        }
        // Casts the look ray up to TALK_DISTANCE, hitting only pickable mobs; a block or a miss
        // gives a non-entity result and so null.
        HitResult hit = ProjectileUtil.getHitResultOnViewVector(
                client.player,
                entity -> entity instanceof Mob && entity.isPickable(),
                TALK_DISTANCE);
        return hit instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
    }

    private static void spawnConversationParticles(Minecraft client, int entityId, boolean line) {
        // Called both for the recording target and for the answering mob; a negative id or an
        // unloaded entity draws nothing.
        if (client.level == null || client.player == null || entityId < 0) {
            return;
        }
        Entity target = client.level.getEntity(entityId);
        if (target == null) {
            return;
        }
        // The particle circles the head with radius 0.6 at 0.35 rad per tick; for a sum of 10,
        // angle 3.5 gives offsets of about -0.56 on x and -0.21 on z.
        double angle = (target.tickCount + overlayTicks) * 0.35d;
        double x = target.getX() + Math.cos(angle) * 0.6d;
        double y = target.getY() + target.getBbHeight() + 0.35d;
        double z = target.getZ() + Math.sin(angle) * 0.6d;
        // ENCHANT marks a recording in progress; answers use the particle for the last emotion.
        client.level.addAlwaysVisibleParticle(line ? ParticleTypes.ENCHANT : emotionParticle(), x, y, z, 0.0d, 0.02d, 0.0d);
        if (!line) {
            return;
        }
        Vec3 start = client.player.getEyePosition();
        Vec3 delta = target.getEyePosition().subtract(start);
        // Steps 2, 4, 6, 8 give fractions 0.2 to 0.8, so four END_ROD particles between the two
        // eye positions, leaving both ends bare.
        for (int step = 2; step <= 8; step += 2) {
            Vec3 point = start.add(delta.scale(step / 10.0d));
            client.level.addAlwaysVisibleParticle(ParticleTypes.END_ROD, point.x, point.y, point.z, 0.0d, 0.0d, 0.0d);
        }
    }

    private static SimpleParticleType emotionParticle() {
        return switch (answerEmotion) {
            case "happy" -> ParticleTypes.HEART;
            case "angry" -> ParticleTypes.ANGRY_VILLAGER;
            case "afraid" -> ParticleTypes.SMOKE;
            case "sad" -> ParticleTypes.CLOUD;
            case "curious" -> ParticleTypes.NOTE;
            case "proud" -> ParticleTypes.ENCHANT;
            default -> ParticleTypes.HAPPY_VILLAGER;
        };
    }

    /**
     * Package-visible so the client's screens can switch screens through the same null-checked
     * path.
     */
    static void openScreen(Minecraft client, Screen screen) {
        if (client == null) {
            return;
        }
        client.setScreen(screen);
    }
}
