// Stand-in for Blaze3d's InputConstants: the GLFW key codes the mod binds.
package com.mojang.blaze3d.platform;

public final class InputConstants {
	public static final int KEY_ESCAPE = 256;
	public static final int KEY_RETURN = 257;
	public static final int KEY_NUMPADENTER = 335;
	public static final int KEY_M = 77;
	public static final int KEY_V = 86;

	private InputConstants() {}

	/**
	 * Only KEYSYM; the real enum also has SCANCODE and MOUSE.
	 */
	public enum Type { KEYSYM }
}
