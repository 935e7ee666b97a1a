// Stand-in for Minecraft's Zombie.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Never attacks, unlike Minecraft's zombie.
 */
public class Zombie extends Mob {
	public Zombie(Level level) {
		super(EntityType.ZOMBIE, level);
	}
}
