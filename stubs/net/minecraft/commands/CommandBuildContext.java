// Stand-in for Minecraft's CommandBuildContext (registry access for commands); the mod doesn't read it.
package net.minecraft.commands;

public class CommandBuildContext {
}
