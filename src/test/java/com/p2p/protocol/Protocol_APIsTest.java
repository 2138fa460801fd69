package com.p2p.protocol;

import static com.velleno.lorax.TestSupport.logs;
import static com.velleno.lorax.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.echosoft.gcd10000.core.global.ConstantsCore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Protocol_APIsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Protocol_APIs api = new Protocol_APIs();

	/**
	 * The test clip's frames: each access unit starts with an access unit delimiter.
	 */
	private static List<byte[]> frames() throws Exception {
		byte[] clip;
		try (InputStream in = Protocol_APIsTest.class.getResourceAsStream("/clip/clip.h264")) {
			clip = in.readAllBytes();
		}
		List<byte[]> frames = new ArrayList<>();
		int start = 0;
		for (int i = 1; i <= clip.length; i++) {
			if (i == clip.length || (i + 4 < clip.length && clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 0 && clip[i + 3] == 1 && clip[i + 4] == 9)) {
				frames.add(Arrays.copyOfRange(clip, start, i));
				start = i;
			}
		}
		return frames;
	}

	private void record(boolean history) throws Exception {
		List<byte[]> frames = frames();
		File h264 = new File(folder.getRoot(), "x.h264");
		api.isRecording = true;
		api.recordhStream = 7;
		api.recordFileName = h264.getPath();
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		written.write(ConstantsCore.LOCAL_FILE_HEAD);
		for (int i = 0; i < frames.size(); i++) {
			byte[] frame = frames.get(i);
			if (i == frames.size() - 1) {
				api.isStopRecording = true;
			} else {
				written.write(frame);
			}
			int type = i == 0 ? 1 : 2;
			if (history) {
				api.historyDecodeData(frame, frame.length, i, type, 0, 64, 48, 10, 7, i);
				api.historyDecodeData(frame, frame.length, i, type, 0, 64, 48, 10, 9, i);
			} else {
				api.decodeData(frame, frame.length, i, type, 0, 64, 48, 10, 7, i);
				api.decodeData(frame, frame.length, i, type, 0, 64, 48, 10, 9, i);
			}
			if (i == 0) {
				assertArrayEquals(written.toByteArray(), Files.readAllBytes(h264.toPath()));
			}
		}
		assertFalse(api.isRecording);
		assertEquals(-1, api.recordhStream);
		assertNull(api.recordFileName);
		File mp4 = new File(folder.getRoot(), "x.mp4");
		waitFor(() -> mp4.exists() && !h264.exists());
		Movie movie = MovieCreator.build(mp4.getPath());
		assertEquals(frames.size(), movie.getTracks().get(0).getSamples().size());
		assertEquals(2 * frames.size(), logs("P2PNewDevProtocol").size());
	}

	@Test
	public void decodeDataRoutesFramesByType() {
		byte[] frame = {1, 2, 3};
		api.decodeData(frame, 3, 0, 1, 1, 64, 48, 10, 5, 0);
		api.decodeData(frame, 3, 1, 2, 0, 64, 48, 10, 5, 0);
		api.decodeData(frame, 3, 2, 8, 0, 0, 0, 0, 5, 0);
		api.decodeData(frame, 3, 3, 4, 0, 0, 0, 0, 5, 0);
		api.decodeData(frame, 0, 4, 1, 0, 0, 0, 0, 5, 0);
		assertEquals(Arrays.asList("video length=3 handle=5", "video length=3 handle=5", "audio length=3 handle=5"),
				logs("P2PNewDevProtocol"));
		assertEquals(1, logs("decodeData").size());
	}

	@Test
	public void decodeDataRecordsOneStreamIntoMp4() throws Exception {
		record(false);
	}

	@Test
	public void historyDecodeDataRoutesAndRecords() throws Exception {
		record(true);
	}

	@Test
	public void talkDecodeDataPassesOnlyNonEmptyVoice() {
		api.talkDecodeData(new byte[]{1, 2}, 2, 3);
		api.talkDecodeData(new byte[0], 0, 3);
		assertEquals(Arrays.asList("talk length=2 handle=3"), logs("P2PNewDevProtocol"));
	}
}
