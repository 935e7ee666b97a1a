// Stand-in for Minecraft's KeyEvent: the GLFW key code of a key press.
package net.minecraft.client.input;

/**
 * Holds only the key code; Minecraft's KeyEvent also carries scancode and modifiers.
 */
public record KeyEvent(int key) {
}
