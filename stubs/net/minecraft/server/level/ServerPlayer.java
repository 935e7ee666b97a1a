// Stand-in for Minecraft's ServerPlayer: a 36-slot inventory (slot 0 is the main hand), drops, chat and overlay lines, permissions.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ServerPlayer extends LivingEntity {
	public final ItemStack[] inventory = new ItemStack[36];
	public final List<ItemStack> dropped = new ArrayList<>();
	private final Consumer<String> screen;
	private final String name;
	/** Level 4, the operator of a single-player world with cheats. */
	public PermissionSet permissions = new PermissionSet(4);

	public ServerPlayer(Level level, String name, Consumer<String> screen) {
		super(EntityType.PLAYER, level);
		this.name = name;
		this.screen = screen;
		for (int slot = 0; slot < inventory.length; slot++) inventory[slot] = ItemStack.empty();
	}

	@Override
	public Component getName() {
		return Component.literal(name);
	}

	public ItemStack getMainHandItem() {
		return inventory[0];
	}

	/** Fills matching stacks, then empty slots; false when some of the stack found no room. */
	public boolean addItem(ItemStack stack) {
		for (ItemStack slot : inventory)
			if (slot.is(stack.getItem()) && slot.getCount() < ItemStack.MAX_STACK) {
				int moved = Math.min(stack.getCount(), ItemStack.MAX_STACK - slot.getCount());
				slot.setCount(slot.getCount() + moved);
				stack.shrink(moved);
			}
		for (int index = 0; index < inventory.length && !stack.isEmpty(); index++)
			if (inventory[index].isEmpty()) {
				inventory[index] = new ItemStack(stack.getItem(), Math.min(stack.getCount(), ItemStack.MAX_STACK));
				stack.shrink(inventory[index].getCount());
			}
		return stack.isEmpty();
	}

	public void drop(ItemStack stack, boolean throwRandomly) {
		// Only recorded here; Minecraft spawns an item entity, thrown randomly when asked.
		dropped.add(stack);
	}

	public void sendSystemMessage(Component message) {
		screen.accept("[chat] " + message.getString());
	}

	public void sendOverlayMessage(Component message) {
		screen.accept("[overlay] " + message.getString());
	}
}
