// Stand-in for Minecraft's Iron Golem.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * No AI goals, unlike Minecraft.
 */
public class IronGolem extends Mob {
	public IronGolem(Level level) {
		super(EntityType.IRON_GOLEM, level);
	}
}
