// Stand-in for Minecraft's Permission: a permission with the level it needs.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
