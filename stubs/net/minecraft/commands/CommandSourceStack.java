// Stand-in for Minecraft's CommandSourceStack: a player running a command; replies go to their chat.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public record CommandSourceStack(MinecraftServer getServer, ServerPlayer player) {
	public PermissionSet permissions() {
		return player.permissions;
	}

	/**
	 * broadcastToOps is ignored; Minecraft then also informs other operators.
	 */
	public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
		player.sendSystemMessage(message.get());
	}

	public void sendFailure(Component message) {
		player.sendSystemMessage(message.withStyle(ChatFormatting.RED));
	}
}
