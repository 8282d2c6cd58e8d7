/*
 * Unlike the Nokia class, this ignores the tone data and gain and sounds nothing.
 */
package com.nokia.mid.sound;

/**
 * Stand-in for the phone's own Nokia sound API, which no package registry serves. It plays
 * nothing, but keeps the state that its callers read: playing after play or resume, stopped (1)
 * after stop, and resume acts only on a stopped sound.
 */
public class Sound {

	public static final int FORMAT_TONE = 1;

	private static final int PLAYING = 0;
	private static final int STOPPED = 1;
	private static final int NOT_PLAYED = 3;

	private int state = NOT_PLAYED;

	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
		state = PLAYING;
	}

	public void stop() {
		if (state == PLAYING) {
			state = STOPPED;
		}
	}

	public void resume() {
		if (state == STOPPED) {
			state = PLAYING;
		}
	}

	public int getState() {
		return state;
	}

}
