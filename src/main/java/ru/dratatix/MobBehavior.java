/*
 * Names four behaviour modes for a mob: roam, follow, stay and guard.
 */
package ru.dratatix;

public enum MobBehavior {
	ROAM,
	FOLLOW,
	STAY,
	GUARD
}
