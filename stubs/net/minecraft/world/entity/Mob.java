// Stand-in for Minecraft's Mob: target, aggression and navigation.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/**
 * playAmbientSound is silent here, unlike Minecraft, which plays the mob's ambient sound.
 */
public class Mob extends LivingEntity {
	private final PathNavigation navigation = new PathNavigation(this);
	private LivingEntity target;
	private boolean aggressive;

	public Mob(EntityType type, Level level) {
		super(type, level);
	}

	public LivingEntity getTarget() {
		return target;
	}

	public void setTarget(LivingEntity target) {
		this.target = target;
	}

	public boolean isAggressive() {
		return aggressive;
	}

	public void setAggressive(boolean aggressive) {
		this.aggressive = aggressive;
	}

	public PathNavigation getNavigation() {
		return navigation;
	}

	public void playAmbientSound() {
	}

	@Override
	public void tick() {
		super.tick();
		navigation.tick();
	}
}
