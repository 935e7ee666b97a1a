// Stand-in for Minecraft's KeyMapping: held state and queued clicks of one key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
	private final int key;
	private boolean down;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
		// Name and category are ignored here; Minecraft's KeyMapping keeps both.
		this.key = key;
	}

	public int getKey() {
		return key;
	}

	public boolean isDown() {
		return down;
	}

	/** Pressing queues one click, as the game does on each key-down. */
	public void setDown(boolean down) {
		if (down && !this.down) clickCount++;
		this.down = down;
	}

	public boolean consumeClick() {
		if (clickCount == 0) return false;
		clickCount--;
		return true;
	}

	public record Category(Identifier id) {
		public static Category register(Identifier id) {
			return new Category(id);
		}
	}
}
