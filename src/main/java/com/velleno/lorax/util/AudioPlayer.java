package com.velleno.lorax.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays the recording that AudioRecorderManager made, decoded from G.711 mu-law.
 */
public class AudioPlayer {

	public void PlayRecord() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = AudioRecorderManager.getG711File();
				byte[] g711 = new byte[(int) file.length()];
				try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
					in.readFully(g711);
				} catch (IOException e) {
					LogManager.e("AudioPlayer", "no recording: " + e.getMessage());
					return;
				}
				// 16-bit PCM, little-endian as AudioTrack takes it
				byte[] pcm = new byte[g711.length * 2];
				for (int i = 0; i < g711.length; i++) {
					short sample = AudioRecorderManager.ulaw2linear(g711[i]);
					pcm[2 * i] = (byte) sample;
					pcm[2 * i + 1] = (byte) (sample >> 8);
				}
				int bufferSize = Math.max(AudioTrack.getMinBufferSize(AudioRecorderManager.SAMPLE_RATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), pcm.length);
				AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, AudioRecorderManager.SAMPLE_RATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				track.play();
				track.write(pcm, 0, pcm.length);
				track.stop();
				track.release();
			}
		}).start();
	}
}
