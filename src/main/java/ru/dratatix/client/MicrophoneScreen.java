/*
 * Shows the capture devices that can record in the recorder's format, four per page, and saves the
 * one clicked as the talk key's microphone. The list is read when the screen is initialised, and
 * each rebuild clears all widgets before adding the device buttons, paging arrows, a link to
 * speech settings and a done button. Choosing a device writes it to the client config at once and
 * rebuilds the page so the selected marker moves. Closing returns to the screen this one was
 * opened from.
 */
package ru.dratatix.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Paged in-game selector for the active recording device. */
public final class MicrophoneScreen extends Screen {
    private static final int DEVICES_PER_PAGE = 4;
    private final Screen parent;
    /**
     * Empty until init fills it from MicrophoneRecorder.devices.
     */
    private List<String> devices = List.of();
    /**
     * Zero-based page index, changed only by the arrow buttons.
     */
    private int page;

    public MicrophoneScreen(Screen parent) {
        super(Component.literal(ClientText.get("DrataTix: Микрофон", "DrataTix: Microphone")));
        this.parent = parent;
    }

    @Override
    protected void init() {
        devices = MicrophoneRecorder.devices();
        rebuildDeviceButtons();
    }

    private void rebuildDeviceButtons() {
        clearWidgets();
        // For example, with six devices page 1 covers indices 4 and 5, and the buttons sit at y 55
        // and 79, 24 pixels apart.
        int startIndex = page * DEVICES_PER_PAGE;
        int endIndex = Math.min(devices.size(), startIndex + DEVICES_PER_PAGE);
        for (int index = startIndex; index < endIndex; index++) {
            String device = devices.get(index);
            // The marker compares the name with the one saved in the config, which is the name the
            // recorder later matches.
            boolean active = device.equals(ClientConfig.get().microphone);
            int y = 55 + (index - startIndex) * 24;
            addRenderableWidget(Button.builder(
                            Component.literal((active
                                    ? ClientText.get("[выбран] ", "[selected] ") : "") + device),
                            button -> select(device))
                    .bounds(width / 2 - 150, y, 300, 20)
                    .build());
        }
        // The back arrow shows only after the first page, and the forward arrow only when devices
        // remain past this page.
        if (page > 0) {
            addRenderableWidget(Button.builder(Component.literal("<"),
                            button -> { page--; rebuildDeviceButtons(); })
                    .bounds(width / 2 - 150, height - 92, 40, 20)
                    .build());
        }
        if (endIndex < devices.size()) {
            addRenderableWidget(Button.builder(Component.literal(">"),
                            button -> { page++; rebuildDeviceButtons(); })
                    .bounds(width / 2 + 110, height - 92, 40, 20)
                    .build());
        }
        addRenderableWidget(Button.builder(Component.literal(ClientText.get(
                        "Распознавание и голоса", "Recognition and voices")),
                button -> DrataTixClient.openScreen(minecraft, new SpeechSettingsScreen(this)))
                .bounds(width / 2 - 110, height - 66, 220, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal(ClientText.get("Готово", "Done")), button -> onClose())
                .bounds(width / 2 - 65, height - 40, 130, 20)
                .build());
    }

    private void select(String device) {
        // The choice is saved right away, with no separate confirm step.
        ClientConfig.get().microphone = device;
        ClientConfig.get().save();
        rebuildDeviceButtons();
    }

    /**
     * Package-visible access to the screen to return to.
     */
    Screen parentScreen() {
        return parent;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 18, 0xFFFFFF);
        String status = devices.isEmpty()
                ? ClientText.get("Устройства записи не найдены",
                "No recording devices found")
                : ClientText.get("Выберите микрофон для клавиши разговора",
                "Select the microphone used by the talk key");
        graphics.centeredText(font, Component.literal(status), width / 2, 34, 0xB0B0B0);
    }

    @Override
    public void onClose() {
        // A null parent, as when opened during play, sets no screen and so returns to the game.
        DrataTixClient.openScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
