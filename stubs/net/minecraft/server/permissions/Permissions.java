// Stand-in for Minecraft's Permissions: only the admin command permission.
package net.minecraft.server.permissions;

public final class Permissions {
	public static final Permission COMMANDS_ADMIN = new Permission(3);

	private Permissions() {}
}
