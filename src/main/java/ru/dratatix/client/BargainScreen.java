/*
 * Client screen for one bargaining round: it shows the entity's last answer, an agreement bar, and
 * a price that the +1/-1 buttons move within the bounds the server gave. Offering, by button or
 * Enter, sends a BargainPayload with the stripped argument and completeDeal false. The Complete
 * deal button appears only at agreement 100 or above and sends completeDeal true with an empty
 * argument. Either send closes the screen, so each round needs a new screen with fresh values.
 */
package ru.dratatix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import ru.dratatix.network.BargainPayload;

public final class BargainScreen extends Screen {
	private final int entityId;
	private final String answer;
	private final int minPrice;
	private final int maxPrice;
	private final int agreement;
	/**
	 * The only mutable field. It starts at the server's price, and the bounds apply only as the
	 * buttons move it.
	 */
	private int price;
	private EditBox argument;

	public BargainScreen(int entityId, String villagerName, String answer, int price, int minPrice, int maxPrice, int agreement) {
		super(Component.literal(ClientText.get("Переговоры с ", "Bargaining with ") + villagerName));
		this.entityId = entityId;
		this.answer = answer;
		this.price = price;
		this.minPrice = minPrice;
		this.maxPrice = maxPrice;
		this.agreement = agreement;
	}

	@Override
	protected void init() {
		int center = width / 2;
		argument = new EditBox(font, center - 150, height / 2 + 42, 300, 20,
				Component.literal(ClientText.get("Аргумент", "Argument")));
		// 300 characters, the same cap the server checks before it handles a bargain packet.
		argument.setMaxLength(300);
		argument.setHint(Component.literal(ClientText.get("Почему житель должен согласиться?", "Why should the villager agree?")));
		addRenderableWidget(argument);
		// Each press moves the price by one and clamps it at the matching bound, so repeated
		// presses stop at minPrice or maxPrice.
		addRenderableWidget(Button.builder(Component.literal("-1"), button -> price = Math.max(minPrice, price - 1))
				.bounds(center - 105, height / 2 + 8, 45, 20).build());
		addRenderableWidget(Button.builder(Component.literal("+1"), button -> price = Math.min(maxPrice, price + 1))
				.bounds(center + 60, height / 2 + 8, 45, 20).build());
		addRenderableWidget(Button.builder(Component.literal(ClientText.get("Предложить цену", "Offer price")), button -> submit())
				.bounds(center - 75, height / 2 + 70, 150, 20).build());
		// When this button exists, Close moves down from +94 to +118 so the two buttons do not
		// overlap.
		if (agreement >= 100) addRenderableWidget(Button.builder(Component.literal(ClientText.get("Заключить сделку", "Complete deal")), button -> completeDeal())
				.bounds(center - 75, height / 2 + 94, 150, 20).build());
		addRenderableWidget(Button.builder(Component.literal(ClientText.get("Закрыть", "Close")), button -> onClose())
				.bounds(center - 50, height / 2 + (agreement >= 100 ? 118 : 94), 100, 20).build());
		setInitialFocus(argument);
	}

	private void submit() {
		ClientPlayNetworking.send(new BargainPayload(entityId, price, argument.getValue().strip(), ClientConfig.get().modLanguage, false));
		onClose();
	}

	private void completeDeal() {
		ClientPlayNetworking.send(new BargainPayload(entityId, price, "", ClientConfig.get().modLanguage, true));
		onClose();
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Enter always submits an offer, even while the argument box has focus, instead of
		// reaching the focused widget.
		if (event.key() == InputConstants.KEY_RETURN || event.key() == InputConstants.KEY_NUMPADENTER) {
			submit();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		int x = width / 2 - 140;
		int y = height / 2 - 25;
		int barWidth = 280;
		// Agreement is a percentage: at 45 the fill is (int)(280 * 0.45) = 126 pixels, and the
		// clamp keeps values below 0 or above 100 inside the bar.
		int fill = Mth.clamp((int) (barWidth * (agreement / 100.0)), 0, barWidth);
		graphics.centeredText(font, title, width / 2, height / 2 - 86, 0xFFFFFF);
		graphics.centeredText(font, Component.literal(answer), width / 2, height / 2 - 66, 0xE0E0E0);
		graphics.centeredText(font, Component.literal(ClientText.get("Шанс успеха сделки: ", "Deal success chance: ") + agreement + "%"), width / 2, y - 13, 0xFFFFFF);
		// The bar is drawn in three layers: a dark border one pixel larger, the full red track,
		// then the green fill over its left part.
		graphics.fill(x - 1, y - 1, x + barWidth + 1, y + 11, 0xFF202020);
		graphics.fill(x, y, x + barWidth, y + 10, 0xFF5A1520);
		graphics.fill(x, y, x + fill, y + 10, 0xFF2DB34A);
		graphics.centeredText(font, Component.literal(ClientText.get("Цена: ", "Price: ") + price + ClientText.get(" изумрудов", " emeralds")),
				width / 2, height / 2 + 14, 0x55FF55);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
