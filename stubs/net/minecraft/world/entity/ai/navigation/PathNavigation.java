// Stand-in for Minecraft's PathNavigation: walks straight toward the goal entity each tick.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
	/** Blocks a tick at speed 1. */
	private static final double STEP = 0.25;
	private final Mob mob;
	private Entity goal;
	private double speed;

	public PathNavigation(Mob mob) {
		this.mob = mob;
	}

	public boolean moveTo(Entity goal, double speed) {
		this.goal = goal;
		this.speed = speed;
		// Always true here; Minecraft returns false when no path is found.
		return true;
	}

	public void stop() {
		goal = null;
	}

	public boolean isDone() {
		return goal == null;
	}

	/** Stops next to the goal, about a block away. */
	public void tick() {
		if (goal == null) return;
		Vec3 delta = goal.position().subtract(mob.position());
		double remaining = delta.length() - 1.0;
		if (remaining <= 0) {
			goal = null;
			return;
		}
		Vec3 next = mob.position().add(delta.normalize().scale(Math.min(remaining, STEP * speed)));
		mob.setPos(next.x, next.y, next.z);
	}
}
