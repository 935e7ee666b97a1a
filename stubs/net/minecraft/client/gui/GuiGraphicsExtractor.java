// Stand-in for Minecraft's GuiGraphicsExtractor: keeps the text a screen draws, in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
	public final List<String> lines = new ArrayList<>();

	public void centeredText(Font font, Component text, int x, int y, int color) {
		lines.add(text.getString());
	}

	/**
	 * Draws nothing here; only centred text is recorded.
	 */
	public void fill(int x1, int y1, int x2, int y2, int color) {
	}
}
