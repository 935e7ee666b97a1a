/*
 * Speaks mob dialogue aloud on Windows by running a generated PowerShell script that drives
 * System.Speech, with a voice style chosen per entity. speak and testProfile both end in
 * speakWithStyle, which bumps a shared generation counter, stops the current utterance and hands a
 * script to a virtual thread. runEncoded then starts PowerShell and registers it as the active
 * process. The generation counter and ACTIVE_PROCESS are checked at each stage, so a newer request
 * cuts off an older one. installedVoiceNames runs a separate listing script and caches the parsed
 * result.
 */
package ru.dratatix.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;

public final class VoiceSpeaker {
    /**
     * Ten fixed villager voices; every index is reduced with floorMod, so any int maps to one of
     * them, including negatives (profile -1 gives index 9).
     */
    private static final VoiceStyle[] VILLAGER_STYLES = {
            new VoiceStyle("старый мудрец", "old sage", -28, -3, 88),
            new VoiceStyle("молодой торговец", "young trader", 16, 2, 92),
            new VoiceStyle("ворчливый", "grumpy", -16, 0, 95),
            new VoiceStyle("тихий", "quiet", 4, -2, 62),
            new VoiceStyle("важный", "important", -20, -1, 100),
            new VoiceStyle("весёлый", "cheerful", 22, 3, 94),
            new VoiceStyle("усталый", "tired", -10, -5, 75),
            new VoiceStyle("быстрый", "quick", 8, 5, 90),
            new VoiceStyle("строгий", "strict", -24, 2, 100),
            new VoiceStyle("добрый", "kind", 10, -1, 82)
    };
    /**
     * Parsed name|culture lines from the last successful voice listing; stays null until a listing
     * succeeds, so failures are retried on the next call.
     */
    private static volatile List<String> cachedVoices;
    /**
     * PowerShell process currently speaking, or null; it is replaced and killed when a newer
     * utterance starts.
     */
    private static final AtomicReference<Process> ACTIVE_PROCESS = new AtomicReference<>();
    /**
     * Incremented once per request; a request whose number no longer matches the current value has
     * been superseded and must not start or keep a process.
     */
    private static final AtomicLong SPEECH_GENERATION = new AtomicLong();

    private VoiceSpeaker() { }

    public static void speak(Entity entity, String text) {
        // Returns without speaking when voice is disabled, the text is blank, or the OS is not
        // Windows, because the script needs PowerShell and System.Speech.
        if (!ClientConfig.get().villagerVoice || text == null || text.isBlank() || !windows())
            return;
        speakWithStyle(text, style(entity));
    }

    /**
     * Speaks a sample sentence in the chosen villager style; unlike speak it runs without the
     * setting, blank-text and OS checks.
     */
    public static void testProfile(int profile) {
        VoiceStyle style = VILLAGER_STYLES[Math.floorMod(profile, VILLAGER_STYLES.length)];
        speakWithStyle(ClientText.get(
                "Привет. Это профиль голоса: " + style.russianName + ".",
                "Hello. This voice profile is " + style.englishName + "."), style);
    }

    public static String villagerProfileName(int profile) {
        VoiceStyle style = VILLAGER_STYLES[Math.floorMod(profile, VILLAGER_STYLES.length)];
        return ClientText.english() ? style.englishName : style.russianName;
    }

    /**
     * Reads all settings on the calling thread, then builds and runs the script on a virtual
     * thread, so the caller never waits for speech.
     */
    private static void speakWithStyle(String text, VoiceStyle style) {
        long generation = SPEECH_GENERATION.incrementAndGet();
        // Killing the current process before encoding makes the old voice stop immediately rather
        // than when the new one begins.
        stopSpeaking();
        // Base64 keeps quotes and newlines in the text or settings from breaking the single-quoted
        // PowerShell literals; the script decodes them back as UTF-8.
        String text64 = encode(text);
        String language64 = encode(ClientConfig.get().speechLanguage);
        String voice64 = encode(ClientConfig.get().voiceName);
        // With mobVoiceProfiles off, every mob speaks with neutral pitch and rate and a base
        // volume of 90.
        int pitch = ClientConfig.get().mobVoiceProfiles ? style.pitchPercent : 0;
        int rate = ClientConfig.get().mobVoiceProfiles ? style.rate : 0;
        int baseVolume = ClientConfig.get().mobVoiceProfiles ? style.volume : 90;
        // The user percentage is floored at 25 and the result clamped to 0..100: base 88 at 50%
        // gives 44, at 10% gives 88*25/100 = 22, and at 200% gives 176, clamped to 100.
        int volume = Mth.clamp(baseVolume * Math.max(25, ClientConfig.get().mobVoiceVolume) / 100, 0, 100);
        Thread.ofVirtual().name("dratatix-mob-voice").start(() -> {
            // a newer speech request has already replaced this one
            if (generation != SPEECH_GENERATION.get())
                return;
            // Picks the configured voice by name if set, otherwise the first enabled voice whose
            // culture matches the language; the text is XML-escaped before it enters SSML, and
            // plain Speak is the fallback if SSML fails.
            String script = """
                    Add-Type -AssemblyName System.Speech
                    $text = [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('%s'))
                    $lang = [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('%s'))
                    $voiceName = [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('%s'))
                    $safe = [Security.SecurityElement]::Escape($text)
                    $speaker = New-Object System.Speech.Synthesis.SpeechSynthesizer
                    if (-not [string]::IsNullOrWhiteSpace($voiceName)) {
                      try { $speaker.SelectVoice($voiceName) } catch {}
                    } else {
                      $voice = $speaker.GetInstalledVoices() |
                        Where-Object { $_.Enabled -and $_.VoiceInfo.Culture.Name -eq $lang } |
                        Select-Object -First 1
                      if ($null -ne $voice) { $speaker.SelectVoice($voice.VoiceInfo.Name) }
                    }
                    $speaker.Volume = %d
                    $speaker.Rate = %d
                    $ssml = "<speak version='1.0' xml:lang='$lang'><prosody pitch='%s'>$safe</prosody></speak>"
                    try { $speaker.SpeakSsml($ssml) } catch { $speaker.Speak($text) }
                    $speaker.Dispose()
                    """.formatted(text64, language64, voice64, volume, rate, signedPercent(pitch));
            // One utterance may run up to 60 seconds before its process is killed.
            runEncoded(script, 60, generation);
        });
    }

    public static void stopSpeaking() {
        // getAndSet clears the slot, so only one caller kills a given process.
        Process process = ACTIVE_PROCESS.getAndSet(null);
        if (process != null && process.isAlive())
            process.destroyForcibly();
    }

    /**
     * Returns the cached list when present; otherwise asks PowerShell to list enabled voices as
     * name|culture lines.
     */
    public static List<String> installedVoiceNames() {
        List<String> voices = cachedVoices;
        if (voices != null)
            return voices;
        // Non-Windows systems and failed attempts get an empty list that is not cached.
        if (!windows())
            return List.of();
        String script = """
                [Console]::OutputEncoding = [Text.Encoding]::UTF8
                Add-Type -AssemblyName System.Speech
                $speaker = New-Object System.Speech.Synthesis.SpeechSynthesizer
                $speaker.GetInstalledVoices() | Where-Object { $_.Enabled } |
                  ForEach-Object { $_.VoiceInfo.Name + '|' + $_.VoiceInfo.Culture.Name }
                $speaker.Dispose()
                """;
        try {
            Process process = encodedProcess(script).start();
            // The listing gets 8 seconds; on timeout the process is killed and nothing is cached.
            if (!process.waitFor(8, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return List.of();
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            List<String> found = new ArrayList<>();
            for (String line : output.split("\\R")) {
                String value = line.strip();
                // Because stderr is merged into stdout, only non-empty lines containing the
                // separator are kept.
                if (!value.isEmpty() && value.contains("|"))
                    found.add(value);
            }
            // Stored as an unmodifiable copy, so every caller shares one list.
            cachedVoices = List.copyOf(found);
            return cachedVoices;
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Villagers get one of the ten fixed styles keyed by UUID hash, so the same villager keeps its
     * voice between calls; other mobs get a per-type base style shifted by a small per-entity
     * variation.
     */
    private static VoiceStyle style(Entity entity) {
        if (entity instanceof Villager)
            return VILLAGER_STYLES[Math.floorMod(entity.getUUID().hashCode(), VILLAGER_STYLES.length)];
        // floorMod(hash, 7) - 3 yields -3..3, e.g. hash 10 gives 3 - 3 = 0; a null entity gets 0
        // and an empty type string, which falls through to the normal style.
        int variation = entity == null ? 0 : Math.floorMod(entity.getUUID().hashCode(), 7) - 3;
        String type = entity == null ? "" : entity.getType().toString();
        // Some types are matched on the type's string form instead of a class check; checks run
        // top to bottom and the first match wins.
        if (type.contains("iron_golem"))
            return new VoiceStyle("каменный", "stone", -42 + variation, -5, 100);
        if (entity instanceof Sheep)
            return new VoiceStyle("овечка", "sheep", 32 + variation, 3, 82);
        if (type.endsWith(":pig") || type.endsWith(".pig"))
            return new VoiceStyle("поросёнок", "pig", 20 + variation, 2, 86);
        if (entity instanceof Creeper)
            return new VoiceStyle("шёпот крипера", "creeper whisper", -14 + variation, -3, 58);
        if (entity instanceof Zombie)
            return new VoiceStyle("зомби", "zombie", -34 + variation, -6, 96);
        if (type.contains("skeleton"))
            return new VoiceStyle("скелет", "skeleton", -18 + variation, 4, 88);
        if (type.contains("squid"))
            return new VoiceStyle("глубоководный", "deep sea", -26 + variation, -4, 76);
        // The fallback spreads pitch over -9..9 percent and rate over -3..3.
        return new VoiceStyle("обычный", "normal", variation * 3, variation, 90);
    }

    /**
     * Formats pitch for the SSML prosody attribute: 5 becomes +5%, -14 stays -14%, 0 becomes +0%.
     */
    private static String signedPercent(int value) {
        return (value >= 0 ? "+" : "") + value + "%";
    }

    /**
     * Null becomes an empty string, which the script treats as no voice name and falls back to
     * matching by language.
     */
    private static String encode(String value) {
        return Base64.getEncoder().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Exceptions from starting or waiting are swallowed, so a failed utterance is dropped without
     * notice.
     */
    private static void runEncoded(String script, int timeoutSeconds, long generation) {
        try {
            Process process = encodedProcess(script).start();
            // A newer request may have arrived while PowerShell was starting; this one is killed
            // at once instead of talking over it.
            if (generation != SPEECH_GENERATION.get()) {
                process.destroyForcibly();
                return;
            }
            // Registering this process kills any earlier one still registered, covering a request
            // that started after stopSpeaking ran.
            Process previous = ACTIVE_PROCESS.getAndSet(process);
            if (previous != null && previous.isAlive())
                previous.destroyForcibly();
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS))
                process.destroyForcibly();
            // Clears the slot only if it still holds this process, so a newer utterance that is
            // already registered is not lost.
            ACTIVE_PROCESS.compareAndSet(process, null);
        } catch (Exception ignored) {
        }
    }

    // -EncodedCommand expects Base64 of UTF-16LE text
    private static ProcessBuilder encodedProcess(String script) {
        // Passing the script through -EncodedCommand avoids quoting a multi-line script on the
        // command line.
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        // -NoProfile and -NonInteractive keep profile scripts and prompts from changing or
        // stalling the run; stderr is merged so a single stream is read.
        return new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded)
                .redirectErrorStream(true);
    }

    /**
     * A missing os.name defaults to empty and counts as not Windows.
     */
    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * pitchPercent feeds SSML prosody, rate feeds SpeechSynthesizer.Rate, and volume is the 0..100
     * base before the user scaling.
     */
    private record VoiceStyle(String russianName, String englishName, int pitchPercent, int rate, int volume) {
    }
}
