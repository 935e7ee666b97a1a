// Stand-in for Minecraft's EditBox: a text field with a length limit and a hint.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
	private String value = "";
	private int maxLength = 32;
	private Component hint;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setHint(Component hint) {
		this.hint = hint;
	}

	public String getValue() {
		return value;
	}

	/** Typed text past the limit is cut off. */
	public void insertText(String text) {
		// Appends at the end here; Minecraft inserts at the cursor and filters characters.
		value = (value + text).substring(0, Math.min(maxLength, value.length() + text.length()));
	}
}
