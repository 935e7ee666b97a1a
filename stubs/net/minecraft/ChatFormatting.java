// Stand-in for Minecraft's ChatFormatting: the colours the mod gives its lines.
package net.minecraft;

public enum ChatFormatting {
	/**
	 * Only six colours here; Minecraft's enum also holds the other colours and text styles.
	 */
	AQUA, GOLD, GREEN, RED, WHITE, YELLOW
}
