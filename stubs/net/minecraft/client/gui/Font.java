// Stand-in for Minecraft's Font; text is kept as strings, so it carries nothing.
package net.minecraft.client.gui;

public class Font {
}
