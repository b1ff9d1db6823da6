package com.obvilio.engine;

/**
 * The bytes of the map loaded last, kept so that reloading the same map needs no read; set to null
 * to free them.
 */
public final class MapCache {
	public static byte[] data;
}
