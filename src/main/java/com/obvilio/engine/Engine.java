package com.obvilio.engine;

import com.obvilio.battle.Sprite;

/**
 * The owner a sprite is built with: the scene that holds the actors and the camera.
 */
public interface Engine {
	GameEngine getCamera();

	/**
	 * Takes a free sprite of the pool into an actor slot; a negative slot takes the first free
	 * dynamic slot. Returns null when none is free.
	 */
	Sprite spawnActor(int poolType, int slot);
}
