package com.obvilio.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the entries of a resource pack as tracks, one Player at a time. Every media failure is
 * swallowed, so a phone without sound still runs the game.
 */
public final class SoundPlayer {
	private String path;
	private String[] mimeTypes;
	private Player player;
	private int track = -1;
	private int volume = 100;
	private boolean looping = true;
	private boolean oneShot;

	public static SoundPlayer create(int type, String path, String[] mimeTypes) {
		SoundPlayer s = new SoundPlayer();
		s.path = path;
		s.mimeTypes = mimeTypes;
		return s;
	}

	public final void setVolume(int level) {
		volume = level;
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
		} catch (Throwable e) {
		}
	}

	/** false: the next track started plays once and is not cut off by a request for another track. */
	public final void setLooping(boolean on) {
		looping = on;
	}

	/**
	 * loop -1 repeats forever, n plays n times. The track already playing goes on; a finished one
	 * starts again; a track that failed to start is not retried until another is asked for.
	 */
	public final void play(int t, int loop) {
		if (t == track && (player == null || player.getState() == Player.STARTED)) {
			return;
		}
		if (t != track && oneShot && player != null && player.getState() == Player.STARTED) {
			return;
		}
		setPlaying(false);
		track = t;
		oneShot = !looping;
		looping = true;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(ImageLoader.loadBytes(path, t)), mimeTypes[t]);
			player.realize();
			player.setLoopCount(oneShot ? 1 : loop);
			setVolume(volume);
			player.start();
		} catch (Throwable e) {
			setPlaying(false);
			track = t;
		}
	}

	/** false stops and releases the player; true resumes it. */
	public final void setPlaying(boolean on) {
		if (on) {
			try {
				player.start();
			} catch (Throwable e) {
			}
			return;
		}
		try {
			player.close();
		} catch (Throwable e) {
		}
		player = null;
		track = -1;
	}
}
