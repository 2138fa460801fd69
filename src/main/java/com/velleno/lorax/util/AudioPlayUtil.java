package com.velleno.lorax.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one sound file at a time.
 */
public class AudioPlayUtil {

	private static MediaPlayer mediaPlayer;

	public static void playSound(Context context, String path, MediaPlayer.OnCompletionListener listener) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			mediaPlayer.reset();
		}
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.setOnCompletionListener(listener);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			LogManager.e("AudioPlayUtil", "cannot play " + path + ": " + e.getMessage());
		}
	}

	public static boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public static void reset() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
	}
}
