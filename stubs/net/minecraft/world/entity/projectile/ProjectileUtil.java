// Stand-in for Minecraft's ProjectileUtil: a ray from the eyes along the view vector against entity boxes.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tests entity boxes only: blocks never stop the ray, unlike in Minecraft, and a miss returns a
 * plain HitResult.
 */
public final class ProjectileUtil {
	private ProjectileUtil() {}

	public static HitResult getHitResultOnViewVector(Entity viewer, Predicate<Entity> filter, double range) {
		Vec3 eyes = viewer.getEyePosition();
		Vec3 end = eyes.add(viewer.getLookAngle().scale(range));
		Entity nearest = null;
		double best = Double.MAX_VALUE;
		for (Entity entity : viewer.level().getEntitiesOfClass(Entity.class, viewer.getBoundingBox().inflate(range),
				candidate -> candidate != viewer && filter.test(candidate))) {
			Optional<Vec3> hit = entity.getBoundingBox().clip(eyes, end);
			double distance = hit.map(point -> point.subtract(eyes).length()).orElse(Double.MAX_VALUE);
			if (distance < best) {
				best = distance;
				nearest = entity;
			}
		}
		return nearest == null ? new HitResult() : new EntityHitResult(nearest);
	}
}
