/*
 * Robolectric tests for the push subscription list. Before each test the shared FList device list
 * and the file sub_me.txt are seeded; lines in that file have the form id&1, one per subscribed
 * device. A real PushServer on port 8090 is shared across the class, and tests read its
 * subscriptions map, keyed by device id and then by token. Tapping a row starts a camera exchange
 * whose commands are logged under "DevicesManage" and whose answers arrive as broadcasts. Results
 * show as dialog messages, toasts, switch states and changes to the subscription file.
 */
package com.velleno.lorax.activity;

import static com.velleno.lorax.TestSupport.logs;
import static com.velleno.lorax.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dps.server.PushServer;
import com.echosoft.gcd10000.global.FList;
import com.velleno.lorax.R;
import com.velleno.lorax.model.DeviceInfo;
import com.velleno.lorax.model.xmlconfig.MOVE;
import com.velleno.lorax.model.xmlconfig.P2PV2;
import com.velleno.lorax.util.FileOperation;
import com.velleno.lorax.util.IntentUtils;
import com.velleno.lorax.util.XmlUtils;
import com.velleno.lorax.util.push.PushManagerV2;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class SubDeviceActivityTest {

	/**
	 * Two P2PV2 entries: id 0 with uuid X#0 and no SubKey, and id 1 with the uuid filled in by the
	 * test and SubKey "k". A uuid without '#', such as "ABC", is refused, while "ABC#1" goes on to
	 * subscribe.
	 */
	private static final String P2P_REPLY = "<P2PList><P2PV2><id>0</id><uuid>X#0</uuid></P2PV2><P2PV2><id>1</id><uuid>%s</uuid><SubKey>k</SubKey></P2PV2></P2PList>";
	/**
	 * Shared by every test. refusalsAndTimeouts stops it and then builds a new one, so the tests
	 * after it and stopPushServer still find a server.
	 */
	private static PushServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences session;
	private ActivityController<SubDeviceActivity> controller;

	@BeforeClass
	public static void startPushServer() throws Exception {
		server = new PushServer(8090);
	}

	@AfterClass
	public static void stopPushServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		session = PreferenceManager.getDefaultSharedPreferences(app);
		// The account "me" makes the subscription file sub_me.txt. subPermission true skips the
		// permission prompts, which the prompt test turns back on.
		session.edit().putString("account", "me").putBoolean("subPermission", true).commit();
		app.getSharedPreferences("Lorax", 0).edit().putString("DPS_TOKEN", "tok").commit();
		// The static token is cleared so that each start decides it again from the saved
		// preferences.
		SubDeviceActivity.DPS_token = "";
		List<DeviceInfo> devices = FList.getInstance().list();
		// The list shows five rows, Front, Yard, Garage, Door and Old, so the second CAM-A, the
		// cloudDevice entry and the entry with an empty id are left out. Garage, built with 0 as
		// its third argument, shows gray and refuses with a Wi-Fi toast. CAM-B, built with 2 as
		// its last argument, takes the multi-channel path. p6s---E is refused as unsupported.
		devices.clear();
		devices.add(new DeviceInfo("CAM-A", "Front", 1, 1));
		devices.add(new DeviceInfo("CAM-A", "Front again", 1, 1));
		devices.add(new DeviceInfo("cloudDevice", "cloud", 1, 1));
		devices.add(new DeviceInfo("", "none", 1, 1));
		devices.add(new DeviceInfo("CAM-B", "Yard", 1, 2));
		devices.add(new DeviceInfo("CAM-C", "Garage", 0, 1));
		devices.add(new DeviceInfo("CAM-D", "Door", 1, 1));
		devices.add(new DeviceInfo("p6s---E", "Old", 1, 1));
		// Marks Door as already subscribed.
		FileOperation.writeToFile(app, "sub_me.txt", "CAM-D&1");
	}

	private SubDeviceActivity start() {
		controller = Robolectric.buildActivity(SubDeviceActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Builds a fresh row view from the adapter each call, so it reflects the data as it is at that
	 * moment.
	 */
	private static View row(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.acti_sub_lv);
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(Activity a, int position) {
		row(a, position).findViewById(R.id.item_lv_sub_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void reply(String did, String xml) {
		app.sendBroadcast(new Intent("com.echosoft.gcd10000.GET_SET_CONFIG_BY_HTTP").putExtra("deviceId", did)
				.putExtra("http", "HTTP/1.1 200 OK\r\n\r\n" + xml));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String subFile() {
		return FileOperation.readFromFile(app, "sub_me.txt");
	}

	@Test
	public void listShowsOneRowPerDeviceWithSubscriptionAndState() {
		// needReSub colors the Door name red. Garage is gray and the rest are black, and only
		// Door's switch is on, because only Door is listed in the file.
		FList.getInstance().getDeviceInfoById("CAM-D").needReSub = true;
		SubDeviceActivity a = start();
		assertEquals(5, ((ListView) a.findViewById(R.id.acti_sub_lv)).getAdapter().getCount());
		String[] names = {"Front", "Yard", "Garage", "Door", "Old"};
		int[] colors = {R.color.black, R.color.black, R.color.gray_bg, R.color.notice_red, R.color.black};
		for (int i = 0; i < names.length; i++) {
			TextView name = (TextView) row(a, i).findViewById(R.id.item_lv_sub_tv);
			assertEquals(names[i], name.getText().toString());
			assertEquals(a.getResources().getColor(colors[i]), name.getCurrentTextColor());
			assertEquals(i == 3, ((Switch) row(a, i).findViewById(R.id.sb_alarm_move)).isChecked());
		}
	}

	@Test
	public void tokenComesFromSavedOrNewDpsAndFcmTokens() throws Exception {
		start();
		assertEquals("tok", SubDeviceActivity.DPS_token);
		assertEquals("DPS", PushManagerV2.getInstance().AG_Name);

		// Without a saved DPS token, a new one is fetched and saved, and the static token matches
		// it. The test then waits for the wait dialog to close and a service to start before
		// moving on.
		app.getSharedPreferences("Lorax", 0).edit().clear().commit();
		SubDeviceActivity.DPS_token = "";
		start();
		waitFor(() -> app.getSharedPreferences("Lorax", 0).getString("DPS_TOKEN", "").length() > 0);
		assertEquals(app.getSharedPreferences("Lorax", 0).getString("DPS_TOKEN", ""), SubDeviceActivity.DPS_token);
		assertEquals(SubDeviceActivity.DPS_token, PushManagerV2.getInstance().DPS_token);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && shadowOf(app).getNextStartedService() != null);

		// With country 2 and a saved FCM token, the FCM token is used and FCM becomes the agent.
		session.edit().putInt("country", 2).putString("FCM_TOKEN", "fcm").commit();
		SubDeviceActivity.DPS_token = "";
		start();
		waitFor(() -> "fcm".equals(SubDeviceActivity.DPS_token));
		assertEquals("FCM", PushManagerV2.getInstance().AG_Name);

		// When the FCM token is also removed, a new one is obtained, written to preferences and
		// used.
		session.edit().remove("FCM_TOKEN").commit();
		SubDeviceActivity.DPS_token = "";
		start();
		waitFor(() -> session.getString("FCM_TOKEN", "").length() > 0);
		assertEquals(session.getString("FCM_TOKEN", ""), SubDeviceActivity.DPS_token);
	}

	@Test
	public void subscribingSingleChannelAsksForMotion() throws Exception {
		SubDeviceActivity a = start();
		tap(a, 0);
		// For this first tap, a Motion answer with push enabled gives the success_msg2 notice.
		reply("CAM-A", "<Motion><enable>true</enable><push>true</push></Motion>");
		assertEquals(a.getString(R.string.push_sub_success_msg2), latestMessage());

		// On the second tap the P2PV2 query is logged second, and a uuid with '#' then leads to
		// the Motion query for picture channel 1.
		tap(a, 0);
		assertEquals("cmd902 CAM-A: GET /Network/P2PV2", logs("DevicesManage").get(1));
		reply("CAM-A", String.format(P2P_REPLY, "ABC#1"));
		waitFor(() -> logs("DevicesManage").size() == 3);
		assertEquals("cmd902 CAM-A: GET /Pictures/1/Motion", logs("DevicesManage").get(2));
		assertTrue(((Switch) row(a, 0).findViewById(R.id.sb_alarm_move)).isChecked());
		// A successful subscription turns the switch on, appends CAM-A&1 to the file and stores a
		// value starting with "DPS/Lorax/" under token tok on the server.
		assertTrue(subFile().contains("CAM-A&1\n"));
		assertEquals(a.getString(R.string.push_sub_success), ShadowToast.getTextOfLatestToast());
		assertTrue(server.subscriptions.get("CAM-A").get("tok").startsWith("DPS/Lorax/"));

		// A Motion answer with push off asks to open motion settings. The positive button opens
		// DeviceConfigActivity on tag_move for CAM-A at row 0.
		reply("CAM-A", "<Motion><enable>true</enable><push>false</push></Motion>");
		assertEquals(a.getString(R.string.push_sub_success_msg1), latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent config = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceConfigActivity.class.getName(), config.getComponent().getClassName());
		assertEquals("tag_move", config.getStringExtra("tag"));
		assertEquals("CAM-A", config.getStringExtra("did"));
		assertEquals(0, config.getIntExtra("position", -1));
	}

	@Test
	public void subscribingMultiChannelGivesNoticeAndUuidWithoutHashIsRefused() throws Exception {
		SubDeviceActivity a = start();
		tap(a, 1);
		reply("CAM-B", String.format(P2P_REPLY, "ABC"));
		assertEquals(a.getString(R.string.push_did_unsupport), latestMessage());
		tap(a, 1);
		reply("CAM-B", String.format(P2P_REPLY, "ABC#2"));
		// A uuid with '#' subscribes CAM-B and shows success_msg3. Only two commands are logged in
		// the whole test, so this path sends no Motion query.
		waitFor(() -> subFile().contains("CAM-B&1"));
		assertEquals(a.getString(R.string.push_sub_success_msg3), latestMessage());
		assertEquals(2, logs("DevicesManage").size());
	}

	@Test
	public void unsubscribingRemovesTheLineAndNoticeClosesItself() throws Exception {
		// The server is seeded with Door's subscription so the test can see the unsubscribe remove
		// it.
		server.subscriptions.put("CAM-D", new ConcurrentHashMap<>(Map.of("tok", "DPS/Lorax/k")));
		SubDeviceActivity a = start();
		// Tapping the subscribed Door unsubscribes it. Its line leaves the file, the switch turns
		// off and the server entry is removed.
		tap(a, 3);
		waitFor(() -> !subFile().contains("CAM-D"));
		assertFalse(((Switch) row(a, 3).findViewById(R.id.sb_alarm_move)).isChecked());
		assertTrue(server.subscriptions.get("CAM-D").isEmpty());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.push_unsub_success_msg), latestMessage());
		// The notice closes by itself within 5 s of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(notice.isShowing());
	}

	@Test
	public void refusalsAndTimeouts() throws Exception {
		SubDeviceActivity a = start();
		// Old is refused as unsupported, and Garage with a Wi-Fi toast, before any token check.
		tap(a, 4);
		assertEquals(a.getString(R.string.mirror_toast_unsupport), ShadowToast.getTextOfLatestToast());
		tap(a, 2);
		assertEquals(a.getString(R.string.tips_wifi_disconnect), ShadowToast.getTextOfLatestToast());
		// With an empty token, the tap is refused with the token-failure toast.
		SubDeviceActivity.DPS_token = "";
		tap(a, 0);
		assertEquals(a.getString(R.string.subscription_token_obtained_failed), ShadowToast.getTextOfLatestToast());
		SubDeviceActivity.DPS_token = "tok";
		tap(a, 0);
		// With no camera answer, 10 s of looper time gives the timeout toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(a.getString(R.string.channel_request_timeout), ShadowToast.getTextOfLatestToast());

		// With the server stopped, subscribing ends in push_sub_error. Unsubscribing shows the
		// failure message and keeps Door's line in the file.
		server.stop();
		try {
			tap(a, 0);
			reply("CAM-A", String.format(P2P_REPLY, "ABC#1"));
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(a.getString(R.string.push_sub_error), latestMessage());
			tap(a, 3);
			waitFor(() -> a.getString(R.string.push_unsub_fail_msg).equals(latestMessage()));
			assertTrue(subFile().contains("CAM-D&1"));
		} finally {
			server = new PushServer(8090);
		}
	}

	@Test
	public void permissionPromptsWalkAvailableScreensLastToFirst() throws Exception {
		session.edit().putBoolean("subPermission", false).commit();
		// Settings screens are registered only for IntentLists entries 1 and 2, so entry 0 has
		// nothing that can handle it.
		for (int i = 1; i <= 2; i++) {
			ResolveInfo settings = new ResolveInfo();
			settings.activityInfo = new ActivityInfo();
			settings.activityInfo.packageName = "com.android.settings";
			settings.activityInfo.name = "Settings" + i;
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(IntentUtils.IntentLists.get(i).intent, settings);
		}
		SubDeviceActivity a = start();
		int[] images = {R.drawable.dps_set1, R.drawable.dps_set2};
		// The prompts show dps_set1 and then dps_set2. Each set button opens the registered
		// screens from last to first, entry 2 and then entry 1, for request code 4369. Each
		// returned result leads to a confirmation. The first is answered yes and the second no.
		for (int step = 0; step < 2; step++) {
			Dialog prompt = ShadowDialog.getLatestDialog();
			ImageView image = (ImageView) prompt.findViewById(R.id.dialog_dps_iv);
			assertEquals(images[step], shadowOf(image.getDrawable()).getCreatedFromResId());
			prompt.findViewById(R.id.dialog_dps_set).performClick();
			ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(4369, opened.requestCode);
			assertTrue(opened.intent.filterEquals(IntentUtils.IntentLists.get(2 - step).intent));
			shadowOf(a).receiveResult(opened.intent, Activity.RESULT_OK, null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(a.getString(R.string.confirm_push_permission), latestMessage());
			ShadowAlertDialog.getLatestAlertDialog().getButton(step == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the two answers, isSetPermission1 is true and isSetPermission0 is stored as false.
		assertTrue(session.getBoolean("isSetPermission1", false));
		assertTrue(session.contains("isSetPermission0"));
		assertFalse(session.getBoolean("isSetPermission0", true));
	}

	@Test
	public void wakeLockHeldOnlyWhilePaused() {
		start();
		// The wake lock is held after pause, released on resume and released again after pause,
		// stop and destroy.
		controller.pause();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void byteStringsEndAtTheFirstZero() {
		// getValidLength counts the bytes before the first zero, gives 0 for null and gives the
		// full length when there is no zero. getAvailableString returns the text before the zero,
		// "hi" in this example, and null when no zero ends the bytes.
		assertEquals(2, SubDeviceActivity.getValidLength(new byte[]{65, 66, 0, 67}));
		assertEquals(0, SubDeviceActivity.getValidLength(null));
		assertEquals(3, SubDeviceActivity.getValidLength(new byte[]{65, 66, 67}));
		assertEquals("hi", SubDeviceActivity.getAvailableString(new byte[]{0x68, 0x69, 0, 0x6A}));
		assertNull(SubDeviceActivity.getAvailableString(new byte[]{0x68, 0x69}));
	}

	@Test
	public void subscriptionFileKeepsOneLinePerDevice() {
		// Removing "CAM-D&" must keep the line for CAM-DD, whose id only starts with CAM-D.
		// Reading a missing file gives an empty string.
		FileOperation.writeToFile(app, "sub_me.txt", "CAM-DD&1");
		FileOperation.delete2File2(app, "sub_me.txt", "CAM-D&");
		assertEquals("CAM-DD&1\n", subFile());
		assertEquals("", FileOperation.readFromFile(app, "missing.txt"));
	}

	@Test
	public void cameraXmlParsesByFieldName() {
		// enable is read as a boolean and push as text. An absent SubKey parses as null.
		MOVE move = XmlUtils.parseMove("<Motion><enable>true</enable><sensitivity>3</sensitivity><push>false</push></Motion>");
		assertTrue(move.enable);
		assertEquals("false", move.push);
		List<P2PV2> list = XmlUtils.parseP2p(String.format(P2P_REPLY, "U#1"));
		assertEquals(2, list.size());
		assertEquals("1", list.get(1).id);
		assertEquals("U#1", list.get(1).uuid);
		assertEquals("k", list.get(1).SubKey);
		assertNull(list.get(0).SubKey);
	}

	@Test
	public void pushServerRoundTripAndRefusal() throws Exception {
		List<Message> replies = new ArrayList<>();
		// Messages are copied because a handled Message is recycled once handleMessage returns.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(Message.obtain(msg));
			}
		};
		PushManagerV2.getInstance().AG_Name = "FCM";
		PushManagerV2.getInstance().DPS_token = "t1";
		// Subscribing with token t1 succeeds. The reply carries the device, the token and a
		// subKey, and the server stores "FCM/Lorax/" followed by that subKey.
		PushManagerV2.getInstance().subOrUnSub(handler, "CAM-Z", true);
		// Unsubscribing with an empty token fails with NET_ERROR and leaves t1's entry on the
		// server.
		PushManagerV2.getInstance().DPS_token = "";
		PushManagerV2.getInstance().subOrUnSub(handler, "CAM-Z", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SubDeviceActivity.NET_SUCCESS, replies.get(0).what);
		assertEquals("CAM-Z", replies.get(0).getData().getString("sub_did"));
		assertEquals("t1", replies.get(0).getData().getString("sub_token"));
		assertEquals("FCM/Lorax/" + replies.get(0).getData().getString("sub_subKey"), server.subscriptions.get("CAM-Z").get("t1"));
		assertEquals(SubDeviceActivity.NET_ERROR, replies.get(1).what);
		assertNotNull(server.subscriptions.get("CAM-Z").get("t1"));
		// A direct /sub request that carries only the device id is answered with the
		// invalid-parameter code.
		try (InputStream in = new URL("http://127.0.0.1:8090/sub?did=CAM-Z").openStream()) {
			assertEquals("{\"ret\":" + SubDeviceActivity.WiPN_ERROR_InvalidParameter + "}", new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
