package com.echosoft.core;

import android.util.Log;

import com.echosoft.gcd10000.core.global.ConstantsCore;

import org.mp4parser.Container;
import org.mp4parser.muxer.MemoryDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Replacement for the camera SDK's MP4 converter, handing on to mp4parser: turns a local
 * recording (ConstantsCore.LOCAL_FILE_HEAD, then raw H.264 frames) into an MP4, in the background.
 */
public class Mp4V2Converter {

	private static final String TAG = "Mp4V2Converter";
	private static volatile int progress = 0;

	/**
	 * Starts converting src into dst; getProgress() is 100 once it is over, and a conversion that
	 * failed leaves no dst behind.
	 */
	public static int createFile(int type, final String src, final String dst, int option, long time) {
		progress = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					convert(src, dst);
				} catch (IOException | RuntimeException e) {
					Log.e(TAG, "cannot convert " + src + ": " + e);
					new File(dst).delete();
				}
				progress = 100;
			}
		}).start();
		return 0;
	}

	private static void convert(String src, String dst) throws IOException {
		byte[] data;
		try (RandomAccessFile in = new RandomAccessFile(src, "r")) {
			data = new byte[(int) in.length()];
			in.readFully(data);
		}
		int head = ConstantsCore.LOCAL_FILE_HEAD.length;
		if (data.length < head || !Arrays.equals(Arrays.copyOf(data, head), ConstantsCore.LOCAL_FILE_HEAD)) {
			throw new IOException("not a local recording");
		}
		H264TrackImpl track = new H264TrackImpl(new MemoryDataSourceImpl(ByteBuffer.wrap(data, head, data.length - head).slice()));
		Movie movie = new Movie();
		movie.addTrack(track);
		Container mp4 = new DefaultMp4Builder().build(movie);
		try (FileOutputStream out = new FileOutputStream(dst)) {
			mp4.writeContainer(out.getChannel());
		}
		track.close();
	}

	public static int getProgress() {
		return progress;
	}

	public static void destroy() {
		progress = 0;
	}
}
