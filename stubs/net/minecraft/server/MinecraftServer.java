// Stand-in for Minecraft's server: one level, a thread-safe task queue, the command dispatcher and the tick.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final PlayerList playerList = new PlayerList();
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
	private final Level level = new Level(this);

	/** Mods have been initialised by now, so their commands are registered here. */
	public MinecraftServer() {
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.INTEGRATED);
	}

	public Level overworld() {
		return level;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public void execute(Runnable task) {
		tasks.add(task);
	}

	public void performCommand(ServerPlayer player, String command) {
		// Only syntax errors are caught; any other exception from the command reaches the caller,
		// while Minecraft catches those too and reports the failure to the source.
		try {
			dispatcher.execute(command, new CommandSourceStack(this, player));
		} catch (CommandSyntaxException error) {
			player.sendSystemMessage(Component.literal(error.getMessage()).withStyle(ChatFormatting.RED));
		}
	}

	public void tick() {
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
		level.tick();
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
	}
}
