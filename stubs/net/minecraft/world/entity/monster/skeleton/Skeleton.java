// Stand-in for Minecraft's Skeleton.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Never attacks, unlike Minecraft's skeleton.
 */
public class Skeleton extends Mob {
	public Skeleton(Level level) {
		super(EntityType.SKELETON, level);
	}
}
