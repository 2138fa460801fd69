/*
 * Robolectric tests for the main screen. They cover the sliding menu, page switching, the back-key
 * chain, push agent setup, notification intents, the update check and permission requests. Each
 * test starts MainActivity through a controller kept in a field, so that later steps can deliver a
 * new intent or a configuration change. State is read from the fragment manager, from default
 * shared preferences, from the push manager singletons and from what the shadow application
 * records as started services, activities and broadcasts.
 */
package com.velleno.lorax.activity;

import static com.velleno.lorax.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.echosoft.gcd10000.global.FList;
import com.sun.net.httpserver.HttpServer;
import com.velleno.lorax.R;
import com.velleno.lorax.fragment.DeviceFragment;
import com.velleno.lorax.fragment.LiveViewFragment;
import com.velleno.lorax.fragment.MenuFragment;
import com.velleno.lorax.model.ChannelInfo;
import com.velleno.lorax.util.push.PushManagerV2;
import com.velleno.lorax.util.push.PushManagerV3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Default shared preferences. The screen is expected to store notification targets, update
	 * results and the FCM token here.
	 */
	private SharedPreferences session;
	/**
	 * Set by start(). The orientation and new-intent tests drive the lifecycle through it.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		// The agent names on both push singletons are cleared so that the push-agent assertions
		// see only what this test's start sets.
		session = PreferenceManager.getDefaultSharedPreferences(app);
		PushManagerV2.getInstance().AG_Name = "";
		PushManagerV3.getInstance().gAG_Name = "";
	}

	private MainActivity start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private MenuFragment menu(MainActivity main) {
		return (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_left_menu);
	}

	/**
	 * Returns the single visible fragment in the content frame, or null if none is visible. It
	 * fails at once if two visible pages share the frame.
	 */
	private Fragment shownPage(MainActivity main) {
		Fragment shown = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f.getId() == R.id.content_frame_layout && !f.isHidden()) {
				assertNull("one page shows at a time", shown);
				shown = f;
			}
		}
		return shown;
	}

	private void back(MainActivity main) {
		// Calls onKeyDown directly, then idles so that any transaction or broadcast the key posts
		// has taken effect.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startAttachesMenuShowsDevicePageAndKeepsNotificationTarget() {
		MainActivity main = start(new Intent().putExtra("noti_did", "CAM1").putExtra("noti_channel", "2"));
		// The sliding menu is attached straight to the window's decor view.
		assertSame(main.getWindow().getDecorView(), main.getmSlidingMenu().getParent());
		assertNotNull(menu(main));
		Fragment page = shownPage(main);
		assertTrue(page instanceof DeviceFragment);
		assertEquals("DEVICE", page.getTag());
		// The notification device and channel from the launch intent are written to preferences.
		assertEquals("CAM1", session.getString("noti_did", null));
		assertEquals("2", session.getString("noti_channel", null));

		// After the preferences are cleared, a start without notification extras must not write
		// noti_did back.
		session.edit().clear().commit();
		start(new Intent());
		assertFalse(session.contains("noti_did"));
	}

	@Test
	public void savedTokensNameThePushAgent() throws Exception {
		// A saved DPS token in the "Lorax" preferences names DPS as the agent on both managers and
		// copies the token into each.
		app.getSharedPreferences("Lorax", 0).edit().putString("DPS_TOKEN", "dps-1").commit();
		start(new Intent());
		assertEquals("DPS", PushManagerV2.getInstance().AG_Name);
		assertEquals("DPS", PushManagerV3.getInstance().gAG_Name);
		assertEquals("dps-1", PushManagerV2.getInstance().DPS_token);
		assertEquals("dps-1", PushManagerV3.getInstance().sub_token);
		List<String> actions = new ArrayList<>();
		// Services may start after a delay, so the loop polls them. Each started service must be
		// addressed to this app's package, and the two start actions may arrive in either order.
		waitFor(() -> {
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				assertEquals(app.getPackageName(), service.getPackage());
				actions.add(service.getAction());
			}
			return actions.size() == 2;
		});
		assertTrue(actions.contains("com.dps.ppcs_api.DPS_Service.START_SERVICE"));
		assertTrue(actions.contains("com.dps.ppcs_api.Deamon_Service.START_SERVICE"));

		// An FCM token in the default preferences wins over the DPS token, which is still saved.
		session.edit().putString("FCM_TOKEN", "fcm-1").commit();
		start(new Intent());
		assertEquals("FCM", PushManagerV2.getInstance().AG_Name);
		assertEquals("FCM", PushManagerV3.getInstance().gAG_Name);
		assertEquals("fcm-1", PushManagerV2.getInstance().DPS_token);
		assertEquals("fcm-1", PushManagerV3.getInstance().sub_token);
	}

	@Test
	public void menuSwitchesPagesAndTurnsTheScreen() {
		MainActivity main = start(new Intent());
		ListView items = (ListView) menu(main).getView();
		// The menu holds one row per entry in TAGS, and row 2 reads "Live View".
		assertEquals(MainActivity.TAGS.length, items.getCount());
		assertEquals("Live View", items.getItemAtPosition(2));
		// Each turn opens the menu, which locks the screen to portrait, and then picks a row.
		// Picking closes the menu, shows the page tagged TAGS[position] and marks that row. Only
		// rows 2 and 3 release the orientation lock. Row 2 is visited twice.
		for (int position : new int[]{2, 3, 4, 5, 6, 1, 2}) {
			main.toggleStatus();
			assertTrue(main.getmSlidingMenu().isMenuShowing());
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
			shadowOf(items).performItemClick(position);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(main.getmSlidingMenu().isMenuShowing());
			assertEquals(MainActivity.TAGS[position], shownPage(main).getTag());
			assertEquals(position, menu(main).getSelected());
			assertEquals(position == 2 || position == 3 ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		}
		int liveViews = 0;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			liveViews += f instanceof LiveViewFragment ? 1 : 0;
		}
		// Visiting the live page twice still leaves one LiveViewFragment, so the page is reused
		// rather than added again.
		assertEquals(1, liveViews);
		Configuration landscape = new Configuration(main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Turning to landscape keeps the same activity instance and the live page, tagged
		// REALTIME.
		controller.configurationChange(landscape);
		assertSame(main, controller.get());
		assertEquals("REALTIME", shownPage(main).getTag());

		shadowOf(items).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Row 0 opens LoginActivity with both the logIn and logOut flags set. It leaves the
		// current page in place and creates no ACCOUNT fragment.
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("logIn", false));
		assertTrue(login.getBooleanExtra("logOut", false));
		assertEquals("REALTIME", shownPage(main).getTag());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("ACCOUNT"));
	}

	@Test
	public void backClosesMenuThenImageThenPageThenAsksToExit() {
		MainActivity main = start(new Intent());
		// From the page at index 4, tagged FILE, with the menu open, the first back only closes
		// the menu.
		main.switchItem(4);
		main.toggleStatus();
		back(main);
		assertFalse(main.getmSlidingMenu().isMenuShowing());

		// Once the image flag is set by broadcast, back sends SET_IMAGE_BY_DEVICE_CLOSE, which is
		// the second recorded broadcast after the test's own, and stays on FILE.
		app.sendBroadcast(new Intent(MainActivity.SET_IMAGE_BY_DEVICE_TRUE).putExtra("isImageTrue", true));
		shadowOf(Looper.getMainLooper()).idle();
		back(main);
		assertEquals(MainActivity.SET_IMAGE_BY_DEVICE_CLOSE, shadowOf(app).getBroadcastIntents().get(1).getAction());
		assertEquals("FILE", shownPage(main).getTag());

		// The next back returns to the device page and marks menu row 1.
		back(main);
		assertEquals("DEVICE", shownPage(main).getTag());
		assertEquals(1, menu(main).getSelected());

		// On the device page, back asks to confirm exit. Choosing the negative button closes the
		// dialog and keeps the screen open.
		back(main);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirm_exit), shadowOf(exit).getMessage());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void loginSuccessFinishesMainScreen() {
		MainActivity main = start(new Intent());
		app.sendBroadcast(new Intent("LOGIN_SUCCESS"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void notificationIntentOpensLivePage() {
		MainActivity main = start(new Intent());
		// A stale live-view entry and a false device-management flag are set first, so the test
		// can see the notification intent reset both.
		FList.getInstance().liveViewList.add(new ChannelInfo("OLD", 0, false, "old"));
		FList.getInstance().setDeviceManagement(false);
		// A notification intent saves the target, empties the live-view list, turns device
		// management on, shows the live page with row 2 marked and stores "NONE" as favo_name.
		controller.newIntent(new Intent().putExtra("noti_did", "CAM9").putExtra("noti_channel", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CAM9", session.getString("noti_did", null));
		assertTrue(FList.getInstance().liveViewList.isEmpty());
		assertTrue(FList.getInstance().isDeviceManagement);
		assertTrue(shownPage(main) instanceof LiveViewFragment);
		assertEquals(2, menu(main).getSelected());
		assertEquals("NONE", session.getString("favo_name", null));

		// The same notification delivered again removes the stored noti_did instead of saving it.
		controller.newIntent(new Intent().putExtra("noti_did", "CAM9").putExtra("noti_channel", "1"));
		assertFalse(session.contains("noti_did"));
		session.edit().putString("noti_did", "KEEP").commit();
		// A new intent without notification extras leaves a stored noti_did as it is.
		controller.newIntent(new Intent());
		assertEquals("KEEP", session.getString("noti_did", null));
	}

	@Test
	public void updateCheckAsksServerAndStoresAnswer() throws Exception {
		List<String> queries = new ArrayList<>();
		// The reply body is held in a one-element array so that the handler lambda reads whatever
		// value the test sets later.
		String[] reply = {"{\"update_available\":\"1\",\"apk_version\":\"2.0\",\"version_feature\":[{\"feature\":\"A\"}]}"};
		// The update check is expected to reach this local server on port 80, so the test needs
		// that port free to bind.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/api/mgr/userDevice/getAPPUpdateInfo", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			byte[] body = reply[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			start(new Intent());
			// update_available "1" stores isNewVersion true and apk_version as versionName. The
			// query ends with the app version and the language "en".
			waitFor(() -> session.contains("isNewVersion"));
			assertTrue(session.getBoolean("isNewVersion", false));
			assertEquals("2.0", session.getString("versionName", null));
			assertTrue(queries.get(0), queries.get(0).endsWith("ApkVersion=1&ApkLanguage=en"));

			// update_available "0" stores false and an empty versionName. Under the zh-rCN locale
			// the language sent is "zh".
			reply[0] = "{\"update_available\":\"0\"}";
			RuntimeEnvironment.setQualifiers("zh-rCN");
			start(new Intent());
			waitFor(() -> !session.getBoolean("isNewVersion", true));
			assertEquals("", session.getString("versionName", null));
			assertTrue(queries.get(1), queries.get(1).endsWith("ApkLanguage=zh"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void storagePermissionsAskedOnlyWithoutStorageAndToggleFlipsMenu() {
		MainActivity main = start(new Intent());
		// With storage write permission granted, nothing is requested. Once it is denied, the
		// request also asks for RECORD_AUDIO and CAMERA.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.verifyStoragePermissions(main);
		assertNull(shadowOf(main).getLastRequestedPermission());
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.verifyStoragePermissions(main);
		List<String> asked = Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions);
		assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));
		assertTrue(asked.contains(Manifest.permission.CAMERA));

		// Each toggleStatus call flips the menu between shown and hidden.
		main.toggleStatus();
		assertTrue(main.getmSlidingMenu().isMenuShowing());
		main.toggleStatus();
		assertFalse(main.getmSlidingMenu().isMenuShowing());
	}
}
