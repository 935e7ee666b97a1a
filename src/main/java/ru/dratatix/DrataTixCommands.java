/*
 * Registers the admin-only /apikeyactive command tree that manages the DeepSeek key while the
 * server runs. A bare word saves a new key, and the status, test, reload and clear subcommands
 * report, check, re-read or remove it through ApiKeyStore and DeepSeekDialogueService. Each
 * handler returns 1 on success and 0 on failure.
 */
package ru.dratatix;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

public final class DrataTixCommands {
	private DrataTixCommands() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Running /apikeyactive with no argument shows the same output as /apikeyactive status.
		dispatcher.register(Commands.literal("apikeyactive")
				.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
				.executes(context -> status(context.getSource()))
				.then(Commands.literal("status")
						.executes(context -> status(context.getSource())))
				.then(Commands.literal("test")
						.executes(context -> test(context.getSource())))
				.then(Commands.literal("reload")
						.executes(context -> reload(context.getSource())))
				.then(Commands.literal("clear")
						.executes(context -> clear(context.getSource())))
				.then(Commands.argument("key", StringArgumentType.word())
						.executes(context -> activate(context.getSource(),
								StringArgumentType.getString(context, "key")))));
	}

	private static int activate(CommandSourceStack source, String key) {
		try {
			ApiKeyStore.set(key);
			source.sendSuccess(() -> Component.literal(
					"DrataTix: ключ DeepSeek сохранён. Теперь выполните /apikeyactive test."), false);
			return 1;
		} catch (IllegalArgumentException error) {
			source.sendFailure(Component.literal("DrataTix: " + error.getMessage()));
			return 0;
		} catch (Exception error) {
			DrataTixMod.LOGGER.warn("Could not save DeepSeek API key", error);
			source.sendFailure(Component.literal("DrataTix: не удалось сохранить ключ. Путь: "
					+ ApiKeyStore.configPath()));
			return 0;
		}
	}

	private static int test(CommandSourceStack source) {
		// The command returns at once. The result arrives later on an HTTP thread, so it is passed
		// to the server thread with execute before the source is messaged.
		source.sendSuccess(() -> Component.literal("DrataTix: проверяю DeepSeek..."), false);
		DeepSeekDialogueService.testConnection().thenAccept(message ->
				source.getServer().execute(() -> source.sendSuccess(
						() -> Component.literal("DrataTix: " + message), false)));
		return 1;
	}

	private static int reload(CommandSourceStack source) {
		ApiKeyStore.reload();
		source.sendSuccess(() -> Component.literal("DrataTix: конфиг перечитан. "
				+ statusText()), false);
		return 1;
	}

	private static int status(CommandSourceStack source) {
		source.sendSuccess(() -> Component.literal(
				"DrataTix: " + statusText() + " Файл: " + ApiKeyStore.configPath()), false);
		return 1;
	}

	/**
	 * The saved key is checked first, so it is reported even when the environment variable is also
	 * set; only a blank saved key falls through to the environment check.
	 */
	private static String statusText() {
		if (ApiKeyStore.hasSavedKey()) return "ключ активен и сохранён.";
		if (!ApiKeyStore.get().isBlank()) return "ключ активен через переменную DEEPSEEK_API_KEY.";
		return "ключ не настроен. Используйте /apikeyactive sk-ВАШ_НОВЫЙ_КЛЮЧ";
	}

	private static int clear(CommandSourceStack source) {
		try {
			ApiKeyStore.clear();
			source.sendSuccess(() -> Component.literal("DrataTix: сохранённый ключ удалён."), false);
			return 1;
		} catch (Exception error) {
			DrataTixMod.LOGGER.warn("Could not clear DeepSeek API key", error);
			source.sendFailure(Component.literal("DrataTix: не удалось удалить ключ."));
			return 0;
		}
	}
}
