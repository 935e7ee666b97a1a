// Stand-in for Minecraft's Entity: id, UUID, position, box, look direction and alive flag in a Level.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
	private final int id = NEXT_ID.getAndIncrement();
	private final EntityType type;
	private final Level level;
	private UUID uuid = UUID.randomUUID();
	private double x;
	private double y;
	private double z;
	private Vec3 lookAngle = new Vec3(0, 0, 1);
	private Component customName;
	private boolean customNameVisible;
	private boolean alive = true;
	private RandomSource random;
	public int tickCount;

	public Entity(EntityType type, Level level) {
		this.type = type;
		this.level = level;
	}

	public int getId() {
		return id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public EntityType getType() {
		return type;
	}

	public Level level() {
		return level;
	}

	/** Seeded by the UUID, so a mob with a given UUID rolls the same way every run. */
	public RandomSource getRandom() {
		// Minecraft's entities get an unseeded random at creation, so their rolls vary between
		// runs.
		if (random == null) random = new RandomSource(uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits());
		return random;
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public Vec3 position() {
		return new Vec3(x, y, z);
	}

	public float getBbHeight() {
		return type.height();
	}

	public Vec3 getEyePosition() {
		// Every type uses 0.85 of its height; Minecraft sets eye height per type, so a standing
		// player's eyes are at 1.62 there but at 1.8 × 0.85 = 1.53 here.
		return new Vec3(x, y + type.height() * 0.85, z);
	}

	public Vec3 getLookAngle() {
		return lookAngle;
	}

	public void lookAt(Vec3 target) {
		lookAngle = target.subtract(getEyePosition()).normalize();
	}

	public AABB getBoundingBox() {
		double half = type.width() / 2.0;
		return new AABB(x - half, y, z - half, x + half, y + type.height(), z + half);
	}

	public double distanceToSqr(Entity other) {
		double dx = x - other.x;
		double dy = y - other.y;
		double dz = z - other.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public boolean isAlive() {
		return alive;
	}

	public void discard() {
		alive = false;
		level.removeEntity(this);
	}

	public boolean isPickable() {
		return alive;
	}

	public Component getName() {
		return customName != null ? customName : Component.literal(type.name());
	}

	public void setCustomName(Component name) {
		customName = name;
	}

	public void setCustomNameVisible(boolean visible) {
		customNameVisible = visible;
	}

	public void tick() {
		tickCount++;
	}
}
