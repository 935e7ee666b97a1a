// Stand-in for Minecraft's HitResult; a plain instance is a miss.
package net.minecraft.world.phys;

public class HitResult {
}
