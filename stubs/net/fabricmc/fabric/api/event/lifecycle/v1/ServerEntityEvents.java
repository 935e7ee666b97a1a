// Stand-in for Fabric API's ServerEntityEvents: only ENTITY_LOAD.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class ServerEntityEvents {
	public static final Event<Load> ENTITY_LOAD = new Event<>(listeners -> (entity, world) ->
			listeners.forEach(listener -> listener.onLoad(entity, world)));

	private ServerEntityEvents() {}

	public interface Load {
		/**
		 * Accepts any Level here; Fabric's Load passes a ServerLevel.
		 */
		void onLoad(Entity entity, Level world);
	}
}
