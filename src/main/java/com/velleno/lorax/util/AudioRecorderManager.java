package com.velleno.lorax.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into p6slite/reverseme.g711u: 8 kHz mono, G.711 mu-law encoded, the
 * format the camera plays as a custom alarm sound.
 */
public class AudioRecorderManager {

	static final int SAMPLE_RATE = 8000;
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	private volatile boolean stopped = false;

	static File getG711File() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/p6slite/reverseme.g711u");
	}

	/**
	 * Blocks, writing what the microphone hears, until stopCapture is called.
	 */
	public void startCapture() {
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 10);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		File file = getG711File();
		file.getParentFile().mkdirs();
		short[] pcm = new short[bufferSize / 2];
		byte[] g711 = new byte[pcm.length];
		try (FileOutputStream out = new FileOutputStream(file)) {
			record.startRecording();
			while (!stopped) {
				int read = record.read(pcm, 0, pcm.length);
				for (int i = 0; i < read; i++) {
					g711[i] = linear2ulaw(pcm[i]);
				}
				if (read > 0) {
					out.write(g711, 0, read);
				}
			}
			record.stop();
		} catch (IOException | IllegalStateException e) {
			LogManager.e("AudioRecorderManager", "capture failed: " + e.getMessage());
		} finally {
			record.release();
		}
	}

	public void stopCapture() {
		stopped = true;
	}

	/**
	 * G.711 mu-law: a 16-bit sample into one byte.
	 */
	public static byte linear2ulaw(short pcm) {
		int sample = pcm;
		int sign = (sample >> 8) & 0x80;
		if (sign != 0) {
			sample = -sample;
		}
		if (sample > CLIP) {
			sample = CLIP;
		}
		sample += BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (sample >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	/**
	 * G.711 mu-law: one byte back into a 16-bit sample.
	 */
	public static short ulaw2linear(byte ulaw) {
		int value = ~ulaw & 0xFF;
		int exponent = (value >> 4) & 0x07;
		int sample = ((((value & 0x0F) << 3) + BIAS) << exponent) - BIAS;
		return (short) ((value & 0x80) != 0 ? -sample : sample);
	}
}
