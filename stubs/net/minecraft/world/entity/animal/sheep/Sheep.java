// Stand-in for Minecraft's Sheep.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * No wool or grass eating.
 */
public class Sheep extends Mob {
	public Sheep(Level level) {
		super(EntityType.SHEEP, level);
	}
}
