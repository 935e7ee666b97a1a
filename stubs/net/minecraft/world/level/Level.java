// Stand-in for Minecraft's Level: the entities of one world, its game time and the particles shown.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * addFreshEntity always returns true and accepts duplicates, unlike Minecraft, which refuses an
 * entity whose UUID is already present.
 */
public class Level {
	private final MinecraftServer server;
	private final List<Entity> entities = new ArrayList<>();
	private final Map<String, Integer> particles = new TreeMap<>();
	private long gameTime;

	public Level(MinecraftServer server) {
		this.server = server;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public long getGameTime() {
		return gameTime;
	}

	public boolean addFreshEntity(Entity entity) {
		entities.add(entity);
		ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
		return true;
	}

	public void removeEntity(Entity entity) {
		entities.remove(entity);
	}

	public Entity getEntity(int id) {
		for (Entity entity : entities) if (entity.getId() == id) return entity;
		return null;
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (Entity entity : entities)
			if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity)))
				result.add(type.cast(entity));
		return result;
	}

	public void addAlwaysVisibleParticle(SimpleParticleType type, double x, double y, double z, double dx, double dy, double dz) {
		particles.merge(type.name(), 1, Integer::sum);
	}

	/** Particle counts by type since the world began. */
	public Map<String, Integer> particles() {
		return particles;
	}

	public void tick() {
		gameTime++;
		for (Entity entity : List.copyOf(entities)) entity.tick();
	}
}
