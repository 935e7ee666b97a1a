// Stand-in for Minecraft's EntityType: id, name and box size of each kind the example spawns.
package net.minecraft.world.entity;

public record EntityType(String id, String name, float width, float height) {
	public static final EntityType CREEPER = new EntityType("minecraft:creeper", "Creeper", 0.6F, 1.7F);
	public static final EntityType IRON_GOLEM = new EntityType("minecraft:iron_golem", "Iron Golem", 1.4F, 2.7F);
	public static final EntityType PIG = new EntityType("minecraft:pig", "Pig", 0.9F, 0.9F);
	public static final EntityType PLAYER = new EntityType("minecraft:player", "Player", 0.6F, 1.8F);
	public static final EntityType SHEEP = new EntityType("minecraft:sheep", "Sheep", 0.9F, 1.3F);
	public static final EntityType SKELETON = new EntityType("minecraft:skeleton", "Skeleton", 0.6F, 1.99F);
	public static final EntityType VILLAGER = new EntityType("minecraft:villager", "Villager", 0.6F, 1.95F);
	public static final EntityType ZOMBIE = new EntityType("minecraft:zombie", "Zombie", 0.6F, 1.95F);

	@Override
	public String toString() {
		return id;
	}
}
