// Stand-in for Minecraft's ItemStack: an item and a count, at most 64.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/**
 * Hover names are built from the id, so minecraft:rotten_flesh becomes rotten flesh, not
 * Minecraft's translated name.
 */
public final class ItemStack {
	public static final int MAX_STACK = 64;
	private final Item item;
	private int count;

	public ItemStack(Item item, int count) {
		this.item = item;
		this.count = count;
	}

	public static ItemStack empty() {
		return new ItemStack(Items.AIR, 0);
	}

	public boolean isEmpty() {
		return count <= 0 || item.equals(Items.AIR);
	}

	public boolean is(Item other) {
		return !isEmpty() && item.equals(other);
	}

	public Item getItem() {
		return isEmpty() ? Items.AIR : item;
	}

	public int getCount() {
		return isEmpty() ? 0 : count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void shrink(int amount) {
		count -= amount;
	}

	public Component getHoverName() {
		return Component.literal(getItem().id().substring(getItem().id().indexOf(':') + 1).replace('_', ' '));
	}

	@Override
	public String toString() {
		return getCount() + " " + getItem();
	}
}
