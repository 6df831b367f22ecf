package org.velderen.yingku.tv;

/** Minimal playback controls shared by the player implementations. */
interface PlaybackEngine {
	void start();
	void pause();
	boolean isPlaying();
	int getCurrentPosition();
	int getDuration();
	void seekTo(int position);
	void stopPlayback();
}
