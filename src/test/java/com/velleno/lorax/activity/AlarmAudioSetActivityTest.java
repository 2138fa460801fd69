/*
 * Robolectric tests for the alarm audio screen. Each test builds the activity from intent extras:
 * the choice kind and value, a camera id, a preset ALARM_AUDIO and an audio format. It then taps
 * views or holds the record button, idling the main looper after each step. Checks read view
 * visibility, the result intent, toasts, the wait dialog and the command text logged under the tag
 * "DevicesManage". Camera answers arrive as broadcasts. Recording reads from a shadow microphone
 * that returns a constant sample. The last tests call the G.711 and reply-parsing helpers
 * directly.
 */
package com.velleno.lorax.activity;

import static com.velleno.lorax.TestSupport.logs;
import static com.velleno.lorax.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velleno.lorax.R;
import com.velleno.lorax.model.xmlconfig.ALARM_AUDIO;
import com.velleno.lorax.model.xmlconfig.PutXMLString;
import com.velleno.lorax.model.xmlconfig.RESPONSESTATUS;
import com.velleno.lorax.util.AudioPlayUtil;
import com.velleno.lorax.util.AudioRecorderManager;
import com.velleno.lorax.util.HttpUtils;
import com.velleno.lorax.util.XmlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmAudioSetActivityTest {

	/**
	 * Camera answer to the alarm-audio PUT, given as raw HTTP text. The %s becomes the XML
	 * statusCode: "0" gives the success toast, "1" the error toast, and the parse test reads "4"
	 * back unchanged.
	 */
	private static final String OK_REPLY = "HTTP/1.1 200 OK\r\nContent-Type: application/xml\r\n\r\n"
			+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResponseStatus><requestURL>/System/AudioAlarmConfig</requestURL>"
			+ "<statusCode>%s</statusCode></ResponseStatus>";
	/**
	 * File the tests create, fill and read to stand for the G.711 take that send and listen use
	 * for the "g711" format.
	 */
	private File g711;

	@Before
	public void setUp() {
		// Storage is marked mounted, so the paths under getExternalStorageDirectory that the tests
		// build are usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		g711 = new File(Environment.getExternalStorageDirectory(), "p6slite/reverseme.g711u");
		// Microphone for every recording in this class. Each read sleeps 100 ms and then fills
		// exactly the requested range with 1000. Because the sample is constant, the G.711 test
		// can compare every recorded byte with linear2ulaw(1000). An interrupted read returns 0
		// samples.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return 0;
				}
				Arrays.fill(data, offset, offset + size, (short) 1000);
				return size;
			}
		});
	}

	/**
	 * setup() takes the activity through create, start and resume. The preset Type "alarm" and
	 * Delay "10" are what the sent XML carries for any field the test leaves unchanged. For
	 * example, the delay test expects <Type>alarm</Type><Delay>30</Delay>.
	 */
	private static AlarmAudioSetActivity start(String type, String value, String format) {
		ALARM_AUDIO audio = new ALARM_AUDIO();
		audio.Type = "alarm";
		audio.Delay = "10";
		Intent intent = new Intent().putExtra("type", type).putExtra("type_value", value).putExtra("did", "CAM1")
				.putExtra("obj", audio).putExtra("audio_format", format);
		return Robolectric.buildActivity(AlarmAudioSetActivity.class, intent).setup().get();
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * The looper is idled after the click so that work the click posts has run before the caller
	 * asserts.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the record view, keeps idling the looper every 20 ms for the given wall-clock time
	 * so that timers the activity posts do fire, and then releases. A 2100 ms hold really takes
	 * about 2.1 s of test time.
	 */
	private static void hold(Activity a, long millis) throws InterruptedException {
		View record = a.findViewById(R.id.alarm_audio_iv);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/**
	 * A 3-byte take is written first so that send has a file to upload. The entry checked is the
	 * second-to-last one in the log, because the config PUT is logged just before the audio PUT.
	 * The log must therefore hold at least two entries.
	 */
	private void send(Activity a, String expectedXml) throws Exception {
		Files.createDirectories(g711.getParentFile().toPath());
		Files.write(g711.toPath(), new byte[]{1, 2, 3});
		click(a, R.id.alarm_custom_send);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		List<String> sent = logs("DevicesManage");
		assertTrue(sent.get(sent.size() - 2), sent.get(sent.size() - 2).contains(expectedXml));
	}

	/**
	 * Delivers a camera answer the same way the tests expect the device layer to: an action
	 * broadcast carrying the device id and the raw HTTP text.
	 */
	private static void reply(String did, String http) {
		Intent reply = new Intent("com.echosoft.gcd10000.GET_SET_CONFIG_BY_HTTP").putExtra("deviceId", did).putExtra("http", http);
		RuntimeEnvironment.getApplication().sendBroadcast(reply);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typeChoiceMovesMarkAndSetsType() throws Exception {
		// When the activity opens on the custom type, the custom record and send controls start
		// out visible.
		assertEquals(View.VISIBLE, shown(start("type", "custom", "g711"), R.id.alarm_custom_control));
		AlarmAudioSetActivity a = start("type", "alarm", "g711");
		assertEquals(a.getString(R.string.audio_type), ((TextView) a.findViewById(R.id.tv_top_title)).getText().toString());
		assertEquals(View.VISIBLE, shown(a, R.id.alarm_type_alarm_iv));
		assertEquals(View.GONE, shown(a, R.id.alarm_custom_control));
		click(a, R.id.alarm_type_custom);
		assertEquals(View.VISIBLE, shown(a, R.id.alarm_type_custom_iv));
		assertEquals(View.GONE, shown(a, R.id.alarm_type_alarm_iv));
		assertEquals(View.VISIBLE, shown(a, R.id.alarm_custom_control));
		// After switching to custom, only <Type> is checked in the sent XML.
		send(a, "<Type>custom</Type>");
		click(a, R.id.alarm_type_dog);
		assertEquals(View.VISIBLE, shown(a, R.id.alarm_type_dog_iv));
		assertEquals(View.GONE, shown(a, R.id.alarm_type_custom_iv));
		assertEquals(View.GONE, shown(a, R.id.alarm_custom_control));
		// The dog choice still sends the preset delay of 10.
		send(a, "<Type>dog</Type><Delay>10</Delay>");
	}

	@Test
	public void delayChoiceMovesMarkAndSetsDelay() throws Exception {
		AlarmAudioSetActivity a = start("delay", "10", "g711");
		assertEquals(a.getString(R.string.audio_time), ((TextView) a.findViewById(R.id.tv_top_title)).getText().toString());
		assertEquals(View.VISIBLE, shown(a, R.id.alarm_audio_set_delay));
		assertEquals(View.VISIBLE, shown(a, R.id.alarm_delay_10_iv));
		click(a, R.id.alarm_delay_30);
		assertEquals(View.VISIBLE, shown(a, R.id.alarm_delay_30_iv));
		assertEquals(View.GONE, shown(a, R.id.alarm_delay_10_iv));
		send(a, "<Type>alarm</Type><Delay>30</Delay>");
	}

	@Test
	public void backArrowAndBackKeyReturnTheChoice() {
		// Both the back arrow and the back key return RESULT_OK with the current kind and value.
		// Here the value is the delay of 20 picked after opening on 5. The back key also finishes
		// the screen.
		AlarmAudioSetActivity a = start("delay", "5", "g711");
		click(a, R.id.alarm_delay_20);
		click(a, R.id.iv_left_back);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("20", shadowOf(a).getResultIntent().getStringExtra("type_value"));
		assertEquals("delay", shadowOf(a).getResultIntent().getStringExtra("type"));
		AlarmAudioSetActivity b = start("type", "dog", "g711");
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals("dog", shadowOf(b).getResultIntent().getStringExtra("type_value"));
		assertTrue(b.isFinishing());
	}

	@Test
	public void holdingRecordsG711UntilSixteenTicks() throws Exception {
		AlarmAudioSetActivity a = start("type", "custom", "g711");
		// A hold of about two seconds gives the alarm_audio_tips2 toast.
		hold(a, 2100);
		assertEquals(a.getString(R.string.alarm_audio_tips2), ShadowToast.getTextOfLatestToast());
		// The long hold must add no second toast.
		hold(a, 16600);
		assertEquals(1, ShadowToast.shownToastCount());
		long length = g711.length();
		// The file length must not change 300 ms later, which shows that the recording had already
		// stopped writing.
		Thread.sleep(300);
		assertEquals(length, g711.length());
		byte[] recorded = Files.readAllBytes(g711.toPath());
		// G.711 uses 8000 one-byte samples per second, so more than 80000 bytes means over ten
		// seconds of sound.
		assertTrue(recorded.length > 8000 * 10);
		// Every byte must equal the encoding of the constant 1000 that the shadow microphone
		// supplies.
		for (byte b : recorded) {
			assertEquals(AudioRecorderManager.linear2ulaw((short) 1000), b);
		}
	}

	@Test
	public void amrTakeIsKeptListenedToAndSentUnder15Kb() throws Exception {
		AlarmAudioSetActivity a = start("type", "custom", "amr");
		// A short AMR hold shows the tips2 toast, and a send right after it logs no command.
		hold(a, 2100);
		assertEquals(a.getString(R.string.alarm_audio_tips2), ShadowToast.getTextOfLatestToast());
		click(a, R.id.alarm_custom_send);
		assertTrue(logs("DevicesManage").isEmpty());

		hold(a, 4300);
		assertEquals(1, ShadowToast.shownToastCount());
		// The newest file under p6slite/audio, ordered by modified time, is the take just
		// recorded.
		File[] takes = new File(Environment.getExternalStorageDirectory(), "p6slite/audio").listFiles();
		Arrays.sort(takes, (x, y) -> Long.compare(x.lastModified(), y.lastModified()));
		File take = takes[takes.length - 1];
		// The take is registered with the shadow MediaPlayer with a 1000 ms duration, so that
		// listen can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		click(a, R.id.alarm_custom_listen);
		assertTrue(AudioPlayUtil.isPlaying());

		// The limit is 15 KiB inclusive. 15361 bytes gives the too-large toast and sends nothing,
		// while 15360 bytes logs two commands and the second carries Payload-Length "15360".
		Files.write(take.toPath(), new byte[15 * 1024 + 1]);
		click(a, R.id.alarm_custom_send);
		assertEquals(a.getString(R.string.alarm_audio_too_large), ShadowToast.getTextOfLatestToast());
		assertTrue(logs("DevicesManage").isEmpty());
		Files.write(take.toPath(), new byte[15 * 1024]);
		click(a, R.id.alarm_custom_send);
		assertEquals(2, logs("DevicesManage").size());
		assertTrue(logs("DevicesManage").get(1).contains("Payload-Length:\"15360\""));
	}

	@Test
	public void recordingWithoutFormatOrFolderSendsNothing() throws Exception {
		// With no format, recording, listening and sending log nothing.
		AlarmAudioSetActivity a = start("type", "custom", null);
		hold(a, 100);
		click(a, R.id.alarm_custom_listen);
		click(a, R.id.alarm_custom_send);
		File audio = new File(Environment.getExternalStorageDirectory(), "p6slite/audio");
		// A plain file is put where the p6slite/audio folder would be. An AMR recording then has
		// no folder to store its take in, and still nothing is sent.
		Files.createDirectories(audio.getParentFile().toPath());
		Files.write(audio.toPath(), new byte[0]);
		hold(start("type", "custom", "amr"), 100);
		assertTrue(logs("DevicesManage").isEmpty());
	}

	@Test
	public void listenPlaysG711AsPcm() throws Exception {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.write(data, 0, data.length));
		Files.createDirectories(g711.getParentFile().toPath());
		// The 800 zero µ-law bytes decode to 800 16-bit samples, so playback must deliver 1600 PCM
		// bytes.
		Files.write(g711.toPath(), new byte[800]);
		click(start("type", "custom", "g711"), R.id.alarm_custom_listen);
		waitFor(() -> pcm.size() == 1600);
		short expected = AudioRecorderManager.ulaw2linear((byte) 0);
		assertEquals(-32124, expected);
		byte[] played = pcm.toByteArray();
		// Each pair of bytes is put back together little-endian (low byte first) and must equal
		// the decoded value of byte 0.
		for (int i = 0; i < played.length; i += 2) {
			assertEquals(expected, (short) ((played[i] & 0xFF) | (played[i + 1] << 8)));
		}
	}

	@Test
	public void sendPutsConfigThenAudioAndTimesOut() throws Exception {
		AlarmAudioSetActivity a = start("type", "custom", "g711");
		// Sending before any take exists logs nothing.
		click(a, R.id.alarm_custom_send);
		assertTrue(logs("DevicesManage").isEmpty());
		send(a, "cmd902 CAM1: PUT /System/AudioAlarmConfig\r\n\r\n<?xml");
		// The audio goes as a second PUT to /System/DeviceCustomFunction. Its log line ends with
		// the payload length and a "<3 bytes>" placeholder in place of the bytes themselves.
		assertTrue(logs("DevicesManage").get(1).startsWith("cmd902 CAM1: PUT /System/DeviceCustomFunction\r\n\r\n"));
		assertTrue(logs("DevicesManage").get(1).endsWith("Payload-Length:\"3\"\r\nContent:\r\n\r\n<3 bytes>"));
		// With no camera answer, 10 s of looper time gives the timeout toast and closes the wait
		// dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(a.getString(R.string.channel_request_timeout), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cameraReplyClosesTheWait() throws Exception {
		AlarmAudioSetActivity a = start("type", "custom", "g711");
		send(a, "<AudioAlarmConfig>");
		Dialog wait = ShadowDialog.getLatestDialog();
		// An answer from another device id is ignored: the dialog stays open and no toast appears.
		reply("OTHER", String.format(OK_REPLY, "0"));
		assertTrue(wait.isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
		reply("CAM1", String.format(OK_REPLY, "0"));
		assertFalse(wait.isShowing());
		assertEquals(a.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
		send(a, "<AudioAlarmConfig>");
		// Status code 1 gives the modify_error toast.
		reply("CAM1", String.format(OK_REPLY, "1"));
		assertEquals(a.getString(R.string.modify_error), ShadowToast.getTextOfLatestToast());
		send(a, "<AudioAlarmConfig>");
		// An HTTP 501 answer, which has no XML body, gives the unsupported toast.
		reply("CAM1", "HTTP/1.1 501 Not Implemented\r\n\r\n");
		assertFalse(wait.isShowing());
		assertEquals(a.getString(R.string.mirror_toast_unsupport), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void g711EncodesAndDecodesBothWays() {
		// 0 encodes to 0xFF, the largest positive sample to 0x80 and the smallest negative sample
		// to 0x00.
		assertEquals((byte) 0xFF, AudioRecorderManager.linear2ulaw((short) 0));
		assertEquals((byte) 0x80, AudioRecorderManager.linear2ulaw(Short.MAX_VALUE));
		assertEquals((byte) 0x00, AudioRecorderManager.linear2ulaw(Short.MIN_VALUE));
		// The round trip may lose up to the larger of 8 and one sixteenth of the magnitude. For
		// example, sample 16000 may come back within 1000, and sample 250 within 15.
		for (int sample = -32000; sample <= 32000; sample += 250) {
			short decoded = AudioRecorderManager.ulaw2linear(AudioRecorderManager.linear2ulaw((short) sample));
			assertTrue(sample + " -> " + decoded, Math.abs(decoded - sample) <= Math.max(8, Math.abs(sample) / 16));
		}
	}

	@Test
	public void repliesAndAudioXmlFollowTheDeviceRule() {
		// checkInvalid returns false for null and for a 400 answer, and true for a 200 answer with
		// a ResponseStatus body.
		assertFalse(HttpUtils.checkInvalid(null));
		assertFalse(HttpUtils.checkInvalid("HTTP/1.1 400 Bad Request\r\n\r\n"));
		assertTrue(HttpUtils.checkInvalid(String.format(OK_REPLY, "0")));
		// With no blank line after the headers, getResponseXML returns an empty string.
		assertEquals("", HttpUtils.getResponseXML("HTTP/1.1 200 OK"));
		assertNull(HttpUtils.getHttpXmlInfo("not xml"));
		String xml = HttpUtils.getResponseXML(String.format(OK_REPLY, "4"));
		// getHttpXmlInfo returns the root element name for XML and null for other text.
		assertEquals("ResponseStatus", HttpUtils.getHttpXmlInfo(xml));
		RESPONSESTATUS status = XmlUtils.parseResponse(xml);
		assertEquals("/System/AudioAlarmConfig", status.requestURL);
		assertEquals("4", status.statusCode);

		ALARM_AUDIO audio = new ALARM_AUDIO();
		audio.Type = "custom";
		audio.Delay = "20";
		String body = PutXMLString.getAudioXML(audio);
		assertEquals("AudioAlarmConfig", HttpUtils.getHttpXmlInfo(body));
		// The Type and Delay fields are written in that order inside AudioAlarmConfig.
		assertTrue(body.endsWith("<AudioAlarmConfig><Type>custom</Type><Delay>20</Delay></AudioAlarmConfig>"));
	}
}
