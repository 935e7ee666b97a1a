// Stand-in for Minecraft's Creeper.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob {
	private int swellDir;

	/** -1 deflates, 1 swells toward the explosion. */
	public void setSwellDir(int swellDir) {
		this.swellDir = swellDir;
	}

	public int getSwellDir() {
		return swellDir;
	}

	public Creeper(Level level) {
		super(EntityType.CREEPER, level);
	}

	/** Its swell goal: a player within 3 blocks starts the fuse. */
	@Override
	public void tick() {
		super.tick();
		// Never resets to -1 here, unlike Minecraft's swell goal.
		if (!level().getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(3.0), ServerPlayer::isAlive).isEmpty()) swellDir = 1;
	}
}
