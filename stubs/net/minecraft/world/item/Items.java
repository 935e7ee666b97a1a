// Stand-in for Minecraft's Items: the items the mod names, and any other by name.
package net.minecraft.world.item;

public final class Items {
	public static final Item AIR = byName("air");
	public static final Item BOW = byName("bow");
	public static final Item EMERALD = byName("emerald");
	public static final Item FLINT_AND_STEEL = byName("flint_and_steel");
	public static final Item ROTTEN_FLESH = byName("rotten_flesh");
	public static final Item SHEARS = byName("shears");

	private Items() {}

	public static Item byName(String name) {
		return new Item(name.contains(":") ? name : "minecraft:" + name);
	}
}
