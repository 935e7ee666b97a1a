// The example: plays the game's part for the mod on the stand-ins in stubs/, one action a line from standard input.
package example;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import ru.dratatix.client.ClientConfig;
import ru.dratatix.network.TalkPayload;

/**
 * Runs the server and client side by side with one player and turns each text action into calls on
 * them. Everything the player would see is gathered as text lines and returned per action.
 */
public final class Game {
	/**
	 * Filled by print, both from actions and from the player's callback, and emptied by run. Both
	 * sides hold this object's lock, so a line appended during a drain lands in this result or the
	 * next one.
	 */
	private final StringBuilder printed = new StringBuilder();
	public final MinecraftServer server;
	public final Minecraft client;
	public final ServerPlayer player;

	/** As the game does: entrypoints first, then the world with one player at 0 0 0. */
	public Game() {
		// Main initializers run before client ones, and both run before any world object exists,
		// so whatever they register is in place when the server and player are built.
		FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
		server = new MinecraftServer();
		// The player is handed print as a callback, so text routed through it comes back from run.
		player = new ServerPlayer(server.overworld(), "Player", this::print);
		// Listed as a player and also added to the world, which is where getEntity looks ids up.
		server.getPlayerList().getPlayers().add(player);
		server.overworld().addFreshEntity(player);
		client = new Minecraft();
		// The client shares the server's player and overworld objects rather than copies, so
		// client-side code sees server changes at once.
		client.player = player;
		client.level = server.overworld();
	}

	public static void main(String[] args) throws Exception {
		// Autoflushing UTF-8 stream on the raw stdout descriptor, so non-ASCII text is written as
		// UTF-8 whatever the platform default is.
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
		Game game = new Game();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Each line's output is written before the next line is read, until end of input.
		for (String line; (line = in.readLine()) != null; ) out.print(game.run(line));
		// Ends the JVM even if threads started by the mod are still alive.
		System.exit(0);
	}

	private synchronized void print(String line) {
		printed.append(line).append('\n');
	}

	/** Runs one action and one game tick (wait runs its own), and returns what the player saw. */
	public String run(String line) throws InterruptedException {
		// A blank line strips to "" and splits to [""], so word[0] always exists.
		String[] word = line.strip().split("\\s+");
		// Kept by reference to report a screen change caused by the action or its tick.
		Screen before = client.screen;
		// Blank lines and lines starting with # neither act nor tick, but pending output is still
		// returned; run("") is used that way to collect output.
		if (!line.isBlank() && !line.strip().startsWith("#")) {
			try {
				act(line.strip(), word);
			} catch (RuntimeException error) {
				print("[example] can't do '" + line.strip() + "': " + error);
			}
			// wait has already ticked once per requested tick, so no extra tick is added.
			if (!word[0].equals("wait")) tick();
		}
		// Compared by identity, so a new instance of the same kind of screen also counts as
		// opened.
		if (client.screen != before)
			print(client.screen == null ? "[screen] closed" : "[screen] opened: " + client.screen.getTitle().getString());
		synchronized (this) {
			String result = printed.toString();
			printed.setLength(0);
			return result;
		}
	}

	private void act(String line, String[] word) throws InterruptedException {
		Level level = server.overworld();
		// "/apikeyactive status" is run as the player's command "apikeyactive status".
		if (line.startsWith("/")) {
			server.performCommand(player, line.substring(1));
			return;
		}
		switch (word[0]) {
			case "spawn" -> {
				// Form: "spawn TYPE X Y Z [UUID]"; an unknown type throws and is reported by run.
				Entity entity = switch (word[1]) {
					case "villager" -> new Villager(level);
					case "iron_golem" -> new IronGolem(level);
					case "sheep" -> new Sheep(level);
					case "creeper" -> new Creeper(level);
					case "skeleton" -> new Skeleton(level);
					case "zombie" -> new Zombie(level);
					// Pigs use the generic Mob with the pig entity type.
					case "pig" -> new Mob(EntityType.PIG, level);
					default -> throw new IllegalArgumentException("unknown type " + word[1]);
				};
				entity.setPos(Double.parseDouble(word[2]), Double.parseDouble(word[3]), Double.parseDouble(word[4]));
				// The UUID is set before the entity joins the world.
				if (word.length > 5) entity.setUUID(UUID.fromString(word[5]));
				level.addFreshEntity(entity);
				// The id is the last word of the line; Play.spawn reads it from there.
				print("[example] " + entity.getName().getString() + " spawned, id " + entity.getId());
			}
			case "move" -> player.setPos(Double.parseDouble(word[1]), Double.parseDouble(word[2]), Double.parseDouble(word[3]));
			case "look" -> {
				Entity target = entity(word[1]);
				// Aims at half the target's bounding-box height above its position.
				player.lookAt(target.position().add(new Vec3(0, target.getBbHeight() / 2, 0)));
			}
			// Only slot 0 is replaced; without a count the stack holds one item.
			case "hold" -> player.inventory[0] = new ItemStack(Items.byName(word[1]), word.length > 2 ? Integer.parseInt(word[2]) : 1);
			case "say" -> {
				// Split with limit 3 so the message keeps its inner spacing; "say 5" sends an
				// empty message.
				String[] said = line.split("\\s+", 3);
				ClientPlayNetworking.send(new TalkPayload(Integer.parseInt(word[1]), said.length > 2 ? said[2] : "", ClientConfig.get().modLanguage));
			}
			case "hit" -> {
				float damage = Float.parseFloat(word[2]);
				LivingEntity target = (LivingEntity) entity(word[1]);
				// The attacker is recorded first, then the after-damage event fires directly with
				// the same amount as dealt and taken and not blocked.
				target.setLastHurtByMob(player);
				ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(target, new DamageSource(player), damage, damage, false);
			}
			case "hurt" -> {
				LivingEntity attacker = (LivingEntity) entity(word[1]);
				player.setLastHurtByMob(attacker);
				// Fixed 2.0 damage from the given attacker to the player.
				ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(player, new DamageSource(attacker), 2.0F, 2.0F, false);
			}
			case "wait" -> {
				// One server and client tick per 50 ms, the length of a game tick.
				for (int tick = 0; tick < Integer.parseInt(word[1]); tick++) {
					tick();
					Thread.sleep(50);
				}
			}
			case "key" -> {
				// Only V and M are known; any key word other than "v" selects M.
				KeyMapping key = KeyMappingHelper.MAPPINGS.stream().filter(mapping -> mapping.getKey()
						== (word[1].equals("v") ? InputConstants.KEY_V : InputConstants.KEY_M)).findFirst().orElseThrow();
				// "up" releases and any other state holds; "press" holds for exactly one tick and
				// then releases.
				key.setDown(!word[2].equals("up"));
				if (word[2].equals("press")) {
					tick();
					key.setDown(false);
				}
			}
			case "screen" -> showScreen();
			case "click" -> {
				// Picks the first button whose label starts with the rest of the line.
				String label = line.substring("click".length()).strip();
				Button button = (Button) screen().children().stream().filter(widget -> widget instanceof Button
						&& widget.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
				button.onPress();
			}
			// Fails with a ClassCastException if the focused widget is not an EditBox.
			case "type" -> ((EditBox) screen().getFocused()).insertText(line.substring("type".length()).strip());
			case "enter" -> screen().keyPressed(new KeyEvent(InputConstants.KEY_RETURN));
			case "close" -> screen().keyPressed(new KeyEvent(InputConstants.KEY_ESCAPE));
			case "status" -> {
				Entity entity = entity(word[1]);
				String state = "[status] " + entity.getName().getString() + " id " + entity.getId()
						+ " at %.1f %.1f %.1f".formatted(entity.getX(), entity.getY(), entity.getZ());
				if (entity instanceof Mob mob) state += " target " + (mob.getTarget() == null ? "none" : mob.getTarget().getName().getString())
						+ (mob.isAggressive() ? " aggressive" : "") + (mob.getNavigation().isDone() ? " idle" : " walking");
				if (entity instanceof Creeper creeper) state += " swell " + creeper.getSwellDir();
				print(state);
			}
			case "inv" -> {
				for (ItemStack stack : player.inventory) if (!stack.isEmpty()) print("[inv] " + stack);
				for (ItemStack stack : player.dropped) print("[inv] dropped " + stack);
			}
			case "particles" -> print("[particles] " + level.particles());
			default -> print("[example] unknown action " + word[0]);
		}
	}

	/**
	 * Server first, so the client tick sees this tick's server changes.
	 */
	private void tick() {
		server.tick();
		client.tick();
	}

	/**
	 * A non-numeric id fails in parseInt and an unknown one throws, both reported by run.
	 */
	private Entity entity(String id) {
		Entity entity = server.overworld().getEntity(Integer.parseInt(id));
		if (entity == null) throw new IllegalArgumentException("no entity " + id);
		return entity;
	}

	private Screen screen() {
		if (client.screen == null) throw new IllegalStateException("no screen is open");
		return client.screen;
	}

	/**
	 * Prints the text drawn by the screen, then one line per child: edit boxes as [value], other
	 * widgets as <label>, marked when inactive.
	 */
	private void showScreen() {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
		screen().extractRenderState(graphics, 0, 0, 0);
		for (String text : graphics.lines) print("[screen] " + text);
		for (AbstractWidget widget : screen().children()) {
			if (widget instanceof EditBox box) print("[screen] [" + box.getValue() + "]");
			else print("[screen] <" + widget.getMessage().getString() + ">" + (widget.active ? "" : " (inactive)"));
		}
	}
}
