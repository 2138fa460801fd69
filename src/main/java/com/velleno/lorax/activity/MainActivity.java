/*
 * Runs the main screen: a left sliding menu plus a content area that shows one page fragment per
 * menu position, hiding the others. The setContentView, setUpView and setUpListeners overrides
 * build the layout and menu, start on the device page, register a broadcast receiver, choose a
 * push provider from stored tokens and start a background update check. That check sends its JSON
 * reply through a Handler to showUpdateDialog, which records the result in preferences. switchItem
 * keeps mLastFragment and mLastPosition in step with the visible page, and the back key, the
 * menu-close listener and notification intents all read that state.
 */
package com.velleno.lorax.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.echosoft.gcd10000.core.global.DevicesManage;
import com.echosoft.gcd10000.global.FList;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.p2p.pppp_api.PPCS_APIs;
import com.velleno.lorax.MyApplication;
import com.velleno.lorax.R;
import com.velleno.lorax.fragment.AccountManagerFragment;
import com.velleno.lorax.fragment.DeviceFragment;
import com.velleno.lorax.fragment.FavoriteFragment;
import com.velleno.lorax.fragment.FileManagerFragment;
import com.velleno.lorax.fragment.LiveViewFragment;
import com.velleno.lorax.fragment.MenuFragment;
import com.velleno.lorax.fragment.PlayBackFragment;
import com.velleno.lorax.fragment.SettingFragment;
import com.velleno.lorax.util.IntentUtils;
import com.velleno.lorax.util.LanguageTypeUtils;
import com.velleno.lorax.util.LogManager;
import com.velleno.lorax.util.push.PushManagerV2;
import com.velleno.lorax.util.push.PushManagerV3;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	/**
	 * Request code passed with the permission request in verifyStoragePermissions.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;

	/**
	 * Fragment tags indexed by menu position; switchItem finds pages by TAGS[position], index 1 is
	 * the home page for the back key, and 2 and 3 may rotate.
	 */
	public static final String[] TAGS = new String[]{"ACCOUNT", "DEVICE", "REALTIME", "REMOTE", "FILE", "FAVO", "SET"};
	private static final String MENU_TAG = "MENU";

	/**
	 * Requested as one batch whenever WRITE_EXTERNAL_STORAGE alone is found not granted.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.WAKE_LOCK,
			Manifest.permission.VIBRATE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
			Manifest.permission.CAMERA,
			Manifest.permission.VIBRATE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_SETTINGS,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_WIFI_STATE,
	};

	private SlidingMenu mSlidingMenu;
	/**
	 * Page currently visible in the content frame; switchItem hides it before showing the next
	 * one.
	 */
	private Fragment mLastFragment;
	private MenuFragment menuFragment;

	/**
	 * Starts at 1 to match the DeviceFragment that initSlidingMenu shows first.
	 */
	public int mLastPosition = 1;
	public SharedPreferences session;
	private Dialog exitDialog;
	private int countryCode;
	private boolean isRegFilter = false;
	public boolean allowMobNet = false;
	private List<IntentUtils> intentUtilLists;
	/**
	 * Set by the SET_IMAGE_BY_DEVICE_TRUE broadcast; while true, the back key closes that image
	 * view instead of changing page.
	 */
	private boolean isShowImageByDevice = false;
	private static final int SHOW_UPDATE_DIALOG = 100;
	public static final String SET_IMAGE_BY_DEVICE_TRUE = "FileManagerByDeviceFragment_SET_IMAGE_BY_DEVICE_TRUE";
	public static final String SET_IMAGE_BY_DEVICE_CLOSE = "MainActivity_SET_IMAGE_BY_DEVICE_CLOSE";
	public static final String UPDATE_ALARM_MSG = "UPDATE_ALARM_MSG";
	private int receiverNum = 0;
	private String notiDid = "";
	private String notiChannel = "";

    @Override
    public void setContentView(Bundle savedInstanceState) {
        // This Bundle overload calls the framework's resource overload, then reads notification
        // extras from the launching intent.
        setContentView(R.layout.activity_main);
        LogManager.e("dev_", PPCS_APIs.PPCS_GetAPIVersion() + "");
        session = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        notiDid = getIntent().getStringExtra("noti_did");
        notiChannel = getIntent().getStringExtra("noti_channel");
        // Extras are saved only when a device id is present, so a plain launch keeps any
        // previously saved notification values.
        if (notiDid!=null && notiDid.length()>0){
            session.edit().putString("noti_did", notiDid).putString("noti_channel", notiChannel).commit();
        }
    }

    @Override
    public void setUpView() {
		initSlidingMenu();
		// Defaults to 1 when no country was stored, so the DPS branch below applies by default.
		countryCode = session.getInt("country", 1);
		SharedPreferences sp = getSharedPreferences("Lorax", 0);
		String dpstoken = sp.getString("DPS_TOKEN", "");
		regFilter();
		// The DPS setup and its two services start only for country 1 with a saved DPS token.
		if (countryCode == 1 && dpstoken.length() > 0) {
			PushManagerV2.getInstance().AG_Name = "DPS";
			PushManagerV3.getInstance().gAG_Name = "DPS";
			PushManagerV2.getInstance().DPS_token = dpstoken;
			PushManagerV3.getInstance().sub_token = dpstoken;
			// The service starts run on the shared pool thread rather than the UI thread.
			DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					Intent serviceIntent = new Intent();
					serviceIntent.setAction("com.dps.ppcs_api.DPS_Service.START_SERVICE");
					serviceIntent.setPackage(getPackageName());
					startService(serviceIntent);

					Intent daemonIntent = new Intent();
					daemonIntent.setAction("com.dps.ppcs_api.Deamon_Service.START_SERVICE");
					daemonIntent.setPackage(getPackageName());
					startService(daemonIntent);
				}
			});
		}
		// Runs after the DPS branch and overwrites its values; with country 1, DPS token "a" and
		// FCM token "b", both managers end with name FCM and token "b".
		String fcmtoken = session.getString("FCM_TOKEN", "");
		if (fcmtoken.length() > 0) {
			PushManagerV2.getInstance().AG_Name = "FCM";
			PushManagerV3.getInstance().gAG_Name = "FCM";
			PushManagerV2.getInstance().DPS_token = fcmtoken;
			PushManagerV3.getInstance().sub_token = fcmtoken;
		}
		getAPKInfo();
    }

    @Override
    public void setUpListeners() {
    	switch (countryCode) {
			case 1:
				break;
		}
    }
	
	public void verifyStoragePermissions(Activity activity) {
		// Only the external-storage write grant is checked; if it is granted, nothing is
		// requested.
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}
	}
	
	private void initSlidingMenu() {
		/**
		 * 移动UI到相应的位置，显示到页面上
		 */
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setShadowDrawable(R.drawable.drawer_shadow);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setBehindScrollScale(1f);
		// The behind offset leaves footer_height of content visible while the menu is open.
		mSlidingMenu.setBehindOffsetRes(R.dimen.footer_height);
		mSlidingMenu.setFadeEnabled(true);
		mSlidingMenu.setFadeDegree(.35f);
		// SLIDING_WINDOW attaches the menu to the whole window, so the full screen slides.
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		mSlidingMenu.setMenu(R.layout.frame_left_menu);
		mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				// The screen is locked to portrait while the menu is open.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});
		mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				// On close, only the live view and playback positions (2 and 3) may rotate again;
				// every other page stays portrait.
				if(mLastPosition==2||mLastPosition==3){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}else{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		});

		/**
		 * 界面一开始显示DEVICE
		 */
		mLastFragment = new DeviceFragment();
		menuFragment = new MenuFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fl_left_menu, menuFragment, MENU_TAG);// 显示左菜单
		// Added under TAGS[1] so a later switchItem(1) finds this instance by tag instead of
		// making a new one.
		transaction.replace(R.id.content_frame_layout, mLastFragment, TAGS[1]);
		transaction.commit();

	}

	public SlidingMenu getmSlidingMenu() {
		return mSlidingMenu;
	}

	/**
	 * 用于左侧菜单定位我们需要显示哪一个页面
	 */
	public void switchItem(int position) {
		// Set before the login check; restored below if the account page is refused.
		mLastPosition = position;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// Reusing fragments by tag means each page is built once and afterwards only hidden or
		// shown, keeping its state.
		Fragment fragment = fm.findFragmentByTag(TAGS[position]);
		if (fragment == null) {
			switch (position) {
				case 0:// Account
					fragment = new AccountManagerFragment();
					break;

				case 1:// Device Manage
					fragment = new DeviceFragment();
					break;

				case 2:// Live View
					fragment = new LiveViewFragment();
					break;

				case 3:// Play Back
					fragment = new PlayBackFragment();
					break;

				case 4:// File Manage
					fragment = new FileManagerFragment();
					break;

				case 5:// Fav
					fragment = new FavoriteFragment();
					break;

				case 6:// Settings
					fragment = new SettingFragment();
					break;

				default:
					break;
			}
			// A freshly built fragment is not added yet, so this branch always runs for new pages.
			if (!fragment.isAdded()) {
				// The account page opens only for a logged-in session. Otherwise LoginActivity
				// starts and this method returns with mLastFragment and mLastPosition still on the
				// page that shows.
				if (position == 0) {
					if(session.getBoolean("isLogin", false)){
						transaction.hide(mLastFragment).add(R.id.content_frame_layout, fragment, TAGS[position]).commit();
					}else{
						Intent intent = new Intent(MainActivity.this,LoginActivity.class);
						intent.putExtra("logIn", true);
						intent.putExtra("logOut", true);
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						mSlidingMenu.showContent();
						// Rebuilds the position from the visible page's tag, e.g. a visible device
						// page has tag "DEVICE", giving index 1.
						mLastPosition = Arrays.asList(TAGS).indexOf(mLastFragment.getTag());
						return;
					}
				} else {
					transaction.hide(mLastFragment).add(R.id.content_frame_layout, fragment, TAGS[position]).commit();// 没有就添加显示并且隐藏上页
				}
			}
		} else {
			// An existing page is shown and the previous one hidden; picking the current page
			// hides then shows the same fragment.
			if (fragment.isAdded()) {
				transaction.hide(mLastFragment).show(fragment).commit();// 有就显示并且隐藏上页
			}
		}
		// Becomes the page that the next switch will hide.
		mLastFragment = fragment;
		mSlidingMenu.showContent();// 显示内容
	}

	/**
	 * 管理SlidingMenu的开关状态
	 */
	public void toggleStatus() {
		if (mSlidingMenu != null) {
			mSlidingMenu.toggle();
		}
	}

    /**
     * Back is handled in this order: close an open menu, close the device image view, return to
     * the device page, and only on the device page ask to exit; the key is always consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mSlidingMenu.isMenuShowing()) {
					mSlidingMenu.toggle();
				} else {
					if (isShowImageByDevice){
						setImageClose();
					}else {
						if (mLastPosition != 1) {
							if (menuFragment != null) {
								menuFragment.jump2DeviceFragmentItem();
							}
						} else {
							new AlertDialog.Builder(MainActivity.this)
							.setTitle(R.string.app_name)
							.setIcon(android.R.drawable.ic_lock_power_off)
							.setMessage(getResources().getString(R.string.confirm_exit))
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// The exit dialog is built once and reused on later
											// exits.
											if (exitDialog == null) {
												exitDialog = new Dialog(MainActivity.this, R.style.CommonDialogStyle);
												exitDialog.setContentView(R.layout.dialog_layout);
												exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
												exitDialog.setCancelable(false);
											}
											exitDialog.show();
											// After 500 ms with the non-cancelable dialog showing,
											// the activity finishes and the process ends.
											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													if (exitDialog != null) {
														exitDialog.dismiss();
														finish();
														Process.killProcess(Process.myPid());
														System.exit(0);
													}
												}
											}, 500);
										}
									})
							.setNegativeButton(R.string.btnCancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
						}
					}
				}
				return true;
		}
        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void regFilter() {
		// Marks registration so onDestroy unregisters the receiver once and only if it was
		// registered.
		isRegFilter = true;
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction("LOGIN_SUCCESS");
		intFilter.addAction(SET_IMAGE_BY_DEVICE_TRUE);
		intFilter.addAction(UPDATE_ALARM_MSG);
		this.registerReceiver(receiver, intFilter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A login-success broadcast closes this screen.
			if (action.equals("LOGIN_SUCCESS")) {
				LogManager.e("dev_", "main acti finish");
				MainActivity.this.finish();
			} else if (action.equals(SET_IMAGE_BY_DEVICE_TRUE)) {
				// Missing extra reads as false, which leaves the back key in normal navigation.
				isShowImageByDevice = intent.getBooleanExtra("isImageTrue", false);
			} else if (action.equals(UPDATE_ALARM_MSG)){

			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			isRegFilter = false;
			// Flag is cleared first so a repeated onDestroy cannot unregister twice.
			this.unregisterReceiver(receiver);
		}
	}

	/**
	 * Tells whatever shows the device image to close it, and clears the flag so the next back
	 * press navigates normally.
	 */
	private void setImageClose(){
		Intent closeIntent = new Intent();
		closeIntent.setAction(SET_IMAGE_BY_DEVICE_CLOSE);
		MyApplication.app.sendBroadcast(closeIntent);
		isShowImageByDevice = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void getAPKInfo(){
		// Network work runs on the shared pool thread, off the UI thread.
		DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				PackageManager manager=getPackageManager();
				// Stays 0 when the package lookup fails, and 0 is then sent as the version.
				int versioncode = 0;
				try {
					PackageInfo info = manager.getPackageInfo(getPackageName(),0);
					versioncode = info.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				String url = "http://updates.example/api/mgr/userDevice/getAPPUpdateInfo?ApkPlatform=android&ApkId=YOUR_APK_ID&ApkVersion=";
				// The language parameter is zh for Simplified Chinese and en for every other
				// language.
				if (LanguageTypeUtils.initLanguageActivity(getApplicationContext()) == LanguageTypeUtils.LanguageType.SIMPLIFIED_CHINESE) {
					url = url + versioncode + "&ApkLanguage=zh";
				} else{
					url = url + versioncode + "&ApkLanguage=en";
				}
				HttpGet httpRequest = new HttpGet(url);
				HttpClient httpClient = new DefaultHttpClient();
				try{
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					// Only a 200 reply is forwarded; other statuses and I/O errors end the check
					// silently.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						Message msg=Message.obtain();
						msg.what = SHOW_UPDATE_DIALOG;
						msg.obj = strResult;
						// The Handler was created with the activity on the main thread, so
						// showUpdateDialog runs there.
						handler.sendMessage(msg);
					} else {
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Receives the update JSON from getAPKInfo's worker thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_UPDATE_DIALOG:
					String updateJson = (String) msg.obj;
					showUpdateDialog(updateJson);
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Stores whether a newer version exists: update_available equal to "1" saves isNewVersion true
	 * with apk_version, anything else saves false with an empty name.
	 */
	private void showUpdateDialog(String json) {
		StringBuilder features = new StringBuilder();
		try {
			JSONObject updateObj = new JSONObject(json);
			String updateAvailable = updateObj.optString("update_available");
			if (updateAvailable.equals("1")){
				String versionsName = updateObj.optString("apk_version");
				String downloadUrl = updateObj.optString("download_url");
				JSONArray featureArray = updateObj.optJSONArray("version_feature");
				int featureCount = featureArray.length();
				// Builds one line per feature; for [{"feature":"A"},{"feature":"B"}] the text is
				// "A\nB\n".
				for (int i = 0; i < featureCount; i++) {
					features.append(featureArray.optJSONObject(i).optString("feature"));
					features.append("\n");
				}
				Editor spe = session.edit();
				spe.putBoolean("isNewVersion", true);
				spe.putString("versionName",versionsName);
				spe.commit();
				final boolean isnoprompt = session.getBoolean("isNoPrompt", false);
			}else {
				Editor spe = session.edit();
				spe.putBoolean("isNewVersion", false);
				spe.putString("versionName","");
				spe.commit();
			}
		} catch (JSONException e) {
			// Unparseable JSON leaves the stored update flags as they were.
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		notiDid = intent.getStringExtra("noti_did");
		notiChannel = intent.getStringExtra("noti_channel");
		if (notiDid==null || notiDid.length()==0){
			return;
		}
		session.edit().putString("noti_did", notiDid).putString("noti_channel", notiChannel).commit();
		// Saved first so the device id and channel are stored before the page switch.
		goLiveItem(notiDid, notiChannel);
	}

	private void goLiveItem(String did, String channel){
		MenuFragment menuF = (MenuFragment) getSupportFragmentManager().findFragmentByTag(MENU_TAG);
		// With no menu fragment, or the menu already at selection 2, the saved notification values
		// are removed and nothing else happens.
		if (menuF==null || menuF.getSelected()==2){
			session.edit().remove("noti_did").remove("noti_channel").apply();
			return;
		}

		// Live views are cleared and device-management mode set before the menu's jump2PlayItem
		// call, and favo_name is reset to NONE afterwards.
		FList.getInstance().clearLiveViews();
		FList.getInstance().setDeviceManagement(true);
		menuF.jump2PlayItem();
		session.edit().putString("favo_name", "NONE").commit();
	}
}
