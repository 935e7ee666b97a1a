// Stand-in for Minecraft's LivingEntity: remembers its last attacker.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Attacker never expires, unlike Minecraft's 100-tick limit.
 */
public class LivingEntity extends Entity {
	private LivingEntity lastHurtByMob;

	public LivingEntity(EntityType type, Level level) {
		super(type, level);
	}

	public LivingEntity getLastHurtByMob() {
		return lastHurtByMob;
	}

	public void setLastHurtByMob(LivingEntity attacker) {
		lastHurtByMob = attacker;
	}
}
