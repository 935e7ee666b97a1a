/*
 * Builds the speech and voice settings as a grid of buttons over the shared ClientConfig. Each
 * button runs its change, saves the config and rebuilds every widget, so labels always show
 * current values. The model download button is disabled while an install runs and the screen
 * rebuilds when that install finishes. A language switch reopens fresh screens because titles are
 * fixed in the constructor.
 */
package ru.dratatix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Recognition and voice settings; every change is saved at once. */
public final class SpeechSettingsScreen extends Screen {
    private final Screen parent;
    /**
     * Passed to the test button and raised after each press, so the label then names the next
     * profile.
     */
    private int testProfile;

    public SpeechSettingsScreen(Screen parent) {
        super(Component.literal(ClientText.get("DrataTix: Распознавание и голоса", "DrataTix: Recognition and voices")));
        this.parent = parent;
    }

    @Override
    protected void init() {
        rebuild();
    }

    /** Labels show the current values, so every change rebuilds the buttons. */
    private void rebuild() {
        // Removes the old widgets so a rebuild doesn't stack duplicates.
        clearWidgets();
        ClientConfig config = ClientConfig.get();
        // Two 145-wide columns: left spans center-150 to center-5 and right spans center+5 to
        // center+150, with a 10-pixel gap.
        int left = width / 2 - 150;
        int right = width / 2 + 5;
        add(ClientText.get("Язык: русский", "Language: English"), this::switchLanguage, left, 50, 145);
        add(ClientText.get("Распознавание: ", "Recognition: ") + ("local".equals(config.speechMode)
                ? ClientText.get("локальное", "local") : ClientText.get("выключено", "off")), () -> {
            config.speechMode = "local".equals(config.speechMode) ? "off" : "local";
        }, right, 50, 145);
        Button download = add(ClientText.get("Скачать модель", "Download model"), () ->
                LocalSpeechRecognizer.install().whenComplete((ready, error) -> minecraft.execute(this::rebuild)), left, 74, 300);
        // A second download can't start while one runs.
        download.active = !LocalSpeechRecognizer.installing();
        add(ClientText.get("Голос жителей: ", "Villager voice: ") + onOff(config.villagerVoice),
                () -> config.villagerVoice = !config.villagerVoice, left, 98, 145);
        add(ClientText.get("Профили голосов: ", "Voice profiles: ") + onOff(config.mobVoiceProfiles),
                () -> config.mobVoiceProfiles = !config.mobVoiceProfiles, right, 98, 145);
        // Steps of 10 clamped to 0..100: 95 plus 10 gives 100 and 5 minus 10 gives 0.
        add("-", () -> config.mobVoiceVolume = Mth.clamp(config.mobVoiceVolume - 10, 0, 100), left, 122, 40);
        // Ends at center+150, matching the minus button on the left; the volume text is drawn
        // between them.
        add("+", () -> config.mobVoiceVolume = Mth.clamp(config.mobVoiceVolume + 10, 0, 100), width / 2 + 110, 122, 40);
        add(ClientText.get("Голос: ", "Voice: ") + (config.voiceName.isEmpty()
                ? ClientText.get("по умолчанию", "default") : config.voiceName), this::nextVoice, left, 146, 145);
        add(ClientText.get("Проверить: ", "Test: ") + VoiceSpeaker.villagerProfileName(testProfile),
                () -> VoiceSpeaker.testProfile(testProfile++), right, 146, 145);
        addRenderableWidget(Button.builder(Component.literal(ClientText.get("Готово", "Done")), button -> onClose())
                .bounds(width / 2 - 65, height - 40, 130, 20)
                .build());
    }

    /**
     * Every button made here saves the whole config and rebuilds the screen after its change.
     */
    private Button add(String label, Runnable change, int x, int y, int buttonWidth) {
        return addRenderableWidget(Button.builder(Component.literal(label), button -> {
                    change.run();
                    ClientConfig.get().save();
                    rebuild();
                })
                .bounds(x, y, buttonWidth, 20)
                .build());
    }

    private static String onOff(boolean value) {
        return value ? ClientText.get("вкл", "on") : ClientText.get("выкл", "off");
    }

    /**
     * The voice culture follows the language; both screens are recreated so their titles change
     * too.
     */
    private void switchLanguage() {
        ClientConfig config = ClientConfig.get();
        // Both values are chosen from the language in effect before the switch, so they flip
        // together.
        config.modLanguage = ClientText.english() ? "ru" : "en";
        config.speechLanguage = ClientText.english() ? "en-US" : "ru-RU";
        // A microphone screen parent is recreated with its own parent so its title uses the new
        // language too.
        Screen newParent = parent instanceof MicrophoneScreen microphone
                ? new MicrophoneScreen(microphone.parentScreen()) : parent;
        // A new instance rather than rebuild(), because the title is set only in the constructor.
        DrataTixClient.openScreen(minecraft, new SpeechSettingsScreen(newParent));
    }

    /** Cycles through the default voice and each installed voice name (the part before '|'). */
    private void nextVoice() {
        // Default "" comes first. With ["", "A", "B"], "B" sits at index 2 and (2 + 1) % 3 = 0
        // returns to the default; an unlisted name has index -1 and also gives 0.
        List<String> voices = new ArrayList<>(List.of(""));
        for (String voice : VoiceSpeaker.installedVoiceNames()) voices.add(voice.substring(0, voice.indexOf('|')));
        ClientConfig config = ClientConfig.get();
        config.voiceName = voices.get((voices.indexOf(config.voiceName) + 1) % voices.size());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 18, 0xFFFFFF);
        graphics.centeredText(font, Component.literal(LocalSpeechRecognizer.status()), width / 2, 34, 0xB0B0B0);
        graphics.centeredText(font, Component.literal(ClientText.get("Громкость голосов: ", "Voice volume: ")
                + ClientConfig.get().mobVoiceVolume + "%"), width / 2, 128, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        // Nothing is saved here because every change has already been saved.
        DrataTixClient.openScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
