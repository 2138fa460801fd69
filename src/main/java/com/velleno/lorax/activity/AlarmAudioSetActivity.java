/*
 * Lets the user pick either an alarm sound type (alarm, dog, custom) or an alarm delay (5, 10, 20,
 * 30) for one device, depending on the "type" extra, and hands the choice back to the caller on
 * back. For a custom sound, pressing and holding the record image records a take: AMR goes to a
 * temp file through MediaRecorder, any other format goes through AudioRecorderManager. A
 * per-second Handler tick ends a take at 16 seconds, and a release at 3 or fewer discards it.
 * Sending calls cmd902 twice, config XML first and then header plus audio bytes, and keeps a
 * dialog up until a matching broadcast reply or a 10-second timeout.
 */
package com.velleno.lorax.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.echosoft.gcd10000.core.global.DevicesManage;
import com.velleno.lorax.R;
import com.velleno.lorax.model.xmlconfig.ALARM_AUDIO;
import com.velleno.lorax.model.xmlconfig.PutXMLString;
import com.velleno.lorax.model.xmlconfig.RESPONSESTATUS;
import com.velleno.lorax.util.AudioPlayUtil;
import com.velleno.lorax.util.AudioPlayer;
import com.velleno.lorax.util.AudioRecorderManager;
import com.velleno.lorax.util.HttpUtils;
import com.velleno.lorax.util.ToastUtil;
import com.velleno.lorax.util.XmlUtils;
import com.velleno.lorax.view.RecordAudioView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmAudioSetActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout layoutType;
	private LinearLayout layoutDelay;
	private LinearLayout layoutTypeAlarm;
	private LinearLayout layoutTypeDog;
	private LinearLayout layoutTypeCustom;
	private LinearLayout layoutDelay5;
	private LinearLayout layoutDelay10;
	private LinearLayout layoutDelay20;
	private LinearLayout layoutDelay30;
	private LinearLayout layoutCustomAudio;
	
	private Button btnUpload;
	private Button btnPlay;
	private ImageView ivLeft;
	private TextView tvTitle;
	private ImageView ivAlarm;
	private ImageView ivDog;
	private ImageView ivCustom;
	private ImageView iv5;
	private ImageView iv10;
	private ImageView iv20;
	private ImageView iv30;
	
	private ImageView ivRecord;
	
	/**
	 * "type" selects sound-type mode; any other value, including null when the extra is missing,
	 * selects delay mode.
	 */
	private String type = "type";
	/**
	 * Current selection: the caller's initial value, changed by onClick and returned on back; it
	 * is mirrored into mAudio.Type or mAudio.Delay.
	 */
	private String type_value = "";
	private String did;
	/**
	 * Config object from the "obj" extra; onClick edits Type or Delay, and getAudioXML serializes
	 * it when sending.
	 */
	private ALARM_AUDIO mAudio;
	/**
	 * "amr" (any case) picks the MediaRecorder and temp-file path; any other non-null value picks
	 * AudioRecorderManager and AudioPlayer; null turns recording, listening and sending into
	 * no-ops.
	 */
	private String audio_format = "";
	
	private static final String PUT_AUDIO = "PUT /System/AudioAlarmConfig";
	private static final String PUT_CUSTOM_AUDIO = "PUT /System/DeviceCustomFunction";

	/**
	 * mHandler shows the timeout toast for this message.
	 */
	private static final int TIME_OUT = 0;
	
	/**
	 * Reads the extras that setUpView depends on and registers the reply receiver, which onDestroy
	 * unregisters.
	 */
	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_alarm_audio_set);
		type = getIntent().getStringExtra("type");
		type_value = getIntent().getStringExtra("type_value");
		did = getIntent().getStringExtra("did");
		mAudio = (ALARM_AUDIO) getIntent().getSerializableExtra("obj");
		audio_format = getIntent().getStringExtra("audio_format");
		regFilter();
	}

	@Override
	public void setUpView() {
		layoutType = (LinearLayout) findViewById(R.id.alarm_audio_set_type);
		layoutDelay = (LinearLayout) findViewById(R.id.alarm_audio_set_delay);
		layoutTypeAlarm = (LinearLayout) findViewById(R.id.alarm_type_alarm);
		layoutTypeDog = (LinearLayout) findViewById(R.id.alarm_type_dog);
		layoutTypeCustom = (LinearLayout) findViewById(R.id.alarm_type_custom);
		layoutDelay5 = (LinearLayout) findViewById(R.id.alarm_delay_5);
		layoutDelay10 = (LinearLayout) findViewById(R.id.alarm_delay_10);
		layoutDelay20 = (LinearLayout) findViewById(R.id.alarm_delay_20);
		layoutDelay30 = (LinearLayout) findViewById(R.id.alarm_delay_30);
		layoutCustomAudio = (LinearLayout) findViewById(R.id.alarm_custom_control);
		btnUpload = (Button) findViewById(R.id.alarm_custom_send);
		ivLeft = (ImageView) findViewById(R.id.iv_left_back);
		ivLeft.setBackgroundResource(R.drawable.top_back_left_selector);
		tvTitle = (TextView) findViewById(R.id.tv_top_title);
		btnPlay = (Button) findViewById(R.id.alarm_custom_listen);
		
		ivRecord = (ImageView) findViewById(R.id.alarm_audio_iv);
		recordView = (RecordAudioView) findViewById(R.id.alarm_audio_record_view);
		ivRecord.setOnTouchListener(new MyTouchListener());
		
		ivAlarm = (ImageView) findViewById(R.id.alarm_type_alarm_iv);
		ivDog = (ImageView) findViewById(R.id.alarm_type_dog_iv);
		ivCustom = (ImageView) findViewById(R.id.alarm_type_custom_iv);
		iv5 = (ImageView) findViewById(R.id.alarm_delay_5_iv);
		iv10 = (ImageView) findViewById(R.id.alarm_delay_10_iv);
		iv20 = (ImageView) findViewById(R.id.alarm_delay_20_iv);
		iv30 = (ImageView) findViewById(R.id.alarm_delay_30_iv);
		
		// The custom panel opens at start only when the caller's value is already custom.
		if ("type".equals(type)) {
			tvTitle.setText(getString(R.string.audio_type));	
			layoutType.setVisibility(View.VISIBLE);
			resetIvs(type_value);
			if ("custom".equals(type_value)) {
				layoutCustomAudio.setVisibility(View.VISIBLE);
			}
		} else {
			tvTitle.setText(getString(R.string.audio_time));
			layoutDelay.setVisibility(View.VISIBLE);
			resetIvs(type_value);
		}
		
		// Built once and not cancelable, so only a reply, the timeout or onDestroy dismisses it.
		if (defaultDialog == null) {
			defaultDialog = new Dialog(this, R.style.CommonDialogStyle);
			defaultDialog.setContentView(R.layout.dialog_layout);
			defaultDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			defaultDialog.setCancelable(false);
		}
	}

	@Override
	public void setUpListeners() {
		layoutTypeAlarm.setOnClickListener(this);
		layoutTypeDog.setOnClickListener(this);
		layoutTypeCustom.setOnClickListener(this);
		layoutDelay5.setOnClickListener(this);
		layoutDelay10.setOnClickListener(this);
		layoutDelay20.setOnClickListener(this);
		layoutDelay30.setOnClickListener(this);
		btnUpload.setOnClickListener(this);
		ivLeft.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
	}
	
	/**
	 * Called on ACTION_DOWN. Each AMR take gets a fresh temp file; MediaRecorder needs source,
	 * then format, then encoder before prepare. If prepare fails, the recorder is released and
	 * audioFile cleared so listen and send return early.
	 */
	private void startRecordByMedia() {
		
		if(audio_format == null){
			return;
		}
		if (audio_format.equalsIgnoreCase("amr")) {
			getFilePath();
			if (audioFile == null) {
				return;
			}

			mRecorder = new MediaRecorder();
			/* 设置录音声音来源 */
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			/* 设置输出格式，不同的格式，生成的文件不一样。 */
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			/* 设置语音编码格式 */
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			/* 设置录制的音质 */
			mRecorder.setAudioEncodingBitRate(8);
			mRecorder.setOutputFile(audioFile.getAbsolutePath());
			try {
				mRecorder.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				mRecorder.release();
				mRecorder = null;
				audioFile = null;
				return;
			}
			mRecorder.start();
		} else {
			// audioManager keeps this instance so stopRecordByMedia can stop it; capture runs on
			// its own thread, off the UI thread.
			final AudioRecorderManager manager = new AudioRecorderManager();
			audioManager = manager;
			new Thread(new Runnable() {
				@Override
				public void run() {
					manager.startCapture();
				}
			}).start();
		}
	}
	
	/**
	 * Uses external storage when it is mounted, otherwise the app cache dir. createTempFile gives
	 * each recording a unique name. If it throws, audioFile becomes null.
	 */
	private void getFilePath() {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			fpath = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/p6slite/audio/");
			
			fpath.mkdirs();// 创建文件夹
		} else {
			fpath = getCacheDir();
		}

		try {
			audioFile = File.createTempFile("recording", ".amr", fpath);

		} catch (IOException e) {
			e.printStackTrace();
			audioFile = null;
		}
	}
	
	/**
	 * Does nothing when no audio_format extra was passed, like startRecordByMedia. The
	 * MediaRecorder is only stopped when the temp file exists; a take it could not stop is dropped.
	 */
	private void stopRecordByMedia() {
		if (audio_format == null) {
			return;
		}
		if (audio_format.equalsIgnoreCase("amr")) {
			if (audioFile != null && audioFile.exists()) {
				try {
					mRecorder.stop();
				} catch (RuntimeException e) {
					e.printStackTrace();
					audioFile = null;
				}
				mRecorder.release();
				mRecorder = null;
			}
		} else{
			audioManager.stopCapture();
		}
	}
	
	/**
	 * Builds the text header sent before the audio: the command line and a blank line, then quoted
	 * Main-Command, Assist-Command and Payload-Length fields, all CRLF-terminated, ending in
	 * "Content:" and a blank line. A 12000-byte take gives Payload-Length:"12000".
	 */
	private String getAudioHeader(byte[] b) {
		StringBuilder sb = new StringBuilder();
		int len = b.length;
		sb.append(PUT_CUSTOM_AUDIO + "\r\n\r\n");
		sb.append("Main-Command:" + "\"" + "1" + "\"" + "\r\n");
		sb.append("Assist-Command:" + "\"" + "1" + "\"" + "\r\n");
		sb.append("Payload-Length:" + "\"" + len + "\"" + "\r\n");
		sb.append("Content:" + "\r\n\r\n");
		return sb.toString();
	}

	/**
	 * Reads the whole file into memory in 1000-byte chunks, e.g. 2500 bytes as 1000, 1000 and 500;
	 * returns null when the file cannot be opened or read.
	 */
	private byte[] getBytesByFile(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int n;
			while ((n = fis.read(b)) != -1) {
				baos.write(b, 0, n);
			}
			fis.close();
			baos.close();
			return baos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Same result as the hardware back key in onKeyDown: mode plus current selection, with
		// RESULT_OK.
		case R.id.iv_left_back:
			Intent intent = new Intent();
			intent.putExtra("type", this.type);
			intent.putExtra("type_value", this.type_value);
			setResult(RESULT_OK, intent);
			finish();
			break;
		// Each sound choice moves the check icon and sets mAudio.Type; only custom shows the
		// record, listen and upload panel.
		case R.id.alarm_type_alarm:
			resetIvs("alarm");
			type_value = "alarm";
			mAudio.Type = type_value;
			layoutCustomAudio.setVisibility(View.GONE);
			break;
		case R.id.alarm_type_dog:
			resetIvs("dog");
			type_value = "dog";
			mAudio.Type = type_value;
			layoutCustomAudio.setVisibility(View.GONE);
			break;
		case R.id.alarm_type_custom:
			resetIvs("custom");
			type_value = "custom";
			mAudio.Type = type_value;
			layoutCustomAudio.setVisibility(View.VISIBLE);
			break;
		// Delay choices store the seconds as strings "5" to "30" in mAudio.Delay.
		case R.id.alarm_delay_5:
			type_value = "5";
			resetIvs("5");
			mAudio.Delay = type_value;
			break;
		case R.id.alarm_delay_10:
			type_value = "10";
			resetIvs("10");
			mAudio.Delay = type_value;
			break;
		case R.id.alarm_delay_20:
			type_value = "20";
			resetIvs("20");
			mAudio.Delay = type_value;
			break;
		case R.id.alarm_delay_30:
			type_value = "30";
			resetIvs("30");
			mAudio.Delay = type_value;
			break;
		// For AMR, plays the last kept take; it does nothing when there is no take or something is
		// already playing. On completion it resets the shared player.
		case R.id.alarm_custom_listen:
			if (audio_format == null) {
				return;
			}
			if (audio_format.equalsIgnoreCase("amr")) {
				if (this.audioFile == null) {
					return;
				}
				if (AudioPlayUtil.isPlaying()) {
					return;
				}
				AudioPlayUtil.playSound(AlarmAudioSetActivity.this,
						audioFile.getAbsolutePath(),
						new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer player) {
								AudioPlayUtil.reset();
							}
						});
			}else{
				AudioPlayer player = new AudioPlayer();
				player.PlayRecord();
			}
			break;
		case R.id.alarm_custom_send:
			byte[] data;
			if (audio_format == null) {
				return;
			}
			if (audio_format.equalsIgnoreCase("amr")) {
				if (this.audioFile == null) {
					return;
				}
				data = getBytesByFile(this.audioFile);
				// The limit is 15 * 1024 = 15360 bytes, so a 16000-byte take only shows a toast
				// and is not sent.
				if (data.length > 15 * 1024) {
					ToastUtil.showToast(this,
							getString(R.string.alarm_audio_too_large));
					return;
				}
				// Removing before posting leaves a single pending timeout when send is tapped
				// again. The dialog stays up until a reply arrives or 10 * 1000 ms pass.
				mHandler.removeCallbacks(runnable);
				defaultDialog.show();
				mHandler.postDelayed(runnable, 10 * 1000);
				
				// The config goes first with an empty payload, then the audio with its header; the
				// receiver closes the dialog only for a reply about AudioAlarmConfig.
				DevicesManage.getInstance().cmd902(did, PUT_AUDIO + "\r\n\r\n"
						+ PutXMLString.getAudioXML(mAudio), "");
				DevicesManage.getInstance().cmd902(did, getAudioHeader(data), data);
			}else{
				// Non-AMR sends a fixed file under external storage; if it is empty or unreadable,
				// nothing is sent and no dialog opens.
				data = getBytesByFile(new File(
						Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/p6slite/reverseme.g711u"));
				if (data == null || data.length == 0) {
					return;
				}
				mHandler.removeCallbacks(runnable);
				defaultDialog.show();
				mHandler.postDelayed(runnable, 10 * 1000);
				
				DevicesManage.getInstance().cmd902(did, PUT_AUDIO + "\r\n\r\n"
						+ PutXMLString.getAudioXML(mAudio), "");
				DevicesManage.getInstance().cmd902(did, getAudioHeader(data), data);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.putExtra("type", this.type);
			intent.putExtra("type_value", this.type_value);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows one check icon within the current mode's group. A value outside that group, such as
	 * "15" in delay mode, leaves every icon as it was.
	 */
	private void resetIvs(String sel) {
		if ("type".equals(type)) {
			if ("alarm".equals(sel)) {
				ivAlarm.setVisibility(View.VISIBLE);
				ivDog.setVisibility(View.GONE);
				ivCustom.setVisibility(View.GONE);
			} else if ("dog".equals(sel)) {
				ivAlarm.setVisibility(View.GONE);
				ivDog.setVisibility(View.VISIBLE);
				ivCustom.setVisibility(View.GONE);
			} else if ("custom".equals(sel)) {
				ivAlarm.setVisibility(View.GONE);
				ivDog.setVisibility(View.GONE);
				ivCustom.setVisibility(View.VISIBLE);
			}
		} else {
			if ("5".equals(sel)) {
				iv5.setVisibility(View.VISIBLE);
				iv10.setVisibility(View.GONE);
				iv20.setVisibility(View.GONE);
				iv30.setVisibility(View.GONE);
			} else if ("10".equals(sel)) {
				iv5.setVisibility(View.GONE);
				iv10.setVisibility(View.VISIBLE);
				iv20.setVisibility(View.GONE);
				iv30.setVisibility(View.GONE);
			} else if ("20".equals(sel)) {
				iv5.setVisibility(View.GONE);
				iv10.setVisibility(View.GONE);
				iv20.setVisibility(View.VISIBLE);
				iv30.setVisibility(View.GONE);
			} else if ("30".equals(sel)) {
				iv5.setVisibility(View.GONE);
				iv10.setVisibility(View.GONE);
				iv20.setVisibility(View.GONE);
				iv30.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Listens for device config replies; onReceive filters them by device id.
	 */
	private void regFilter() {
		IntentFilter filter =new IntentFilter();
		filter.addAction("com.echosoft.gcd10000.GET_SET_CONFIG_BY_HTTP");
		registerReceiver(receiver, filter);
	}
	
	/**
	 * Removing the runnable keeps a pending timeout from firing after this screen closes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(runnable);
		defaultDialog.dismiss();
		if (receiver != null)
			unregisterReceiver(receiver);
	}
	
	/**
	 * TIME_OUT is the request timeout and what 1 is the once-per-second recording tick.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_OUT:
				ToastUtil.showToast(AlarmAudioSetActivity.this, getString(R.string.channel_request_timeout));
				if (defaultDialog != null) {
					defaultDialog.dismiss();
				}
				break;
			case 1:

				// Counts ticks since ACTION_DOWN, the first one after one second. On the 16th tick
				// the take is stopped and kept. Clearing isRecording makes the later ACTION_UP do
				// nothing, so its 3-second check never discards this take.
				recordTime++;
				if (recordTime >= 16 && isRecording) {
					stopRecordByMedia();
					recordView.stop();
					progressTimer.cancel();

					recordTime = 0;
					isRecording = false;
				}

				break;
			default:
				break;
			}
		};
	};

	/**
	 * Press-and-hold recording. Returning true consumes ACTION_DOWN so this view also receives the
	 * matching ACTION_UP.
	 */
	private class MyTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View touchedView, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				isRecording = true;

				startRecordByMedia();
				recordView.start();

				// A new Timer for each press; its thread only posts messages, so the counting and
				// UI changes run in mHandler.
				progressTimer = new Timer();
				progressTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg);
					}
				}, 1000, 1000);

				break;
			case MotionEvent.ACTION_UP:

				if (isRecording) {
					stopRecordByMedia();
					recordView.stop();
					progressTimer.cancel();
					// recordTime counts whole ticks, so a release after 3.5 seconds still reads 3
					// and the take is dropped. A null audioFile makes listen and send return early
					// on the AMR path.
					if (recordTime <= 3) {// 录制时间小于或等于3秒时
						recordView.resetProgress();
						ToastUtil.showToast(AlarmAudioSetActivity.this,
								getString(R.string.alarm_audio_tips2));
						audioFile = null;
					}
					recordTime = 0;
					isRecording = false;
				}
				break;
			}
			return true;
		}

	}

	/**
	 * Used only for AMR takes; null between takes.
	 */
	private MediaRecorder mRecorder;
	private File fpath;
	/**
	 * Last kept AMR take; null when there is none, recording failed, or the take was too short.
	 */
	private File audioFile;

	private boolean isRecording = false;
	private int recordTime = 0;
	private Timer progressTimer;
	private RecordAudioView recordView;

	private Dialog defaultDialog;
	private AudioRecorderManager audioManager;

	/**
	 * Runs 10 seconds after send and posts TIME_OUT only while the dialog is still showing, so a
	 * reply that dismissed it first suppresses the timeout toast.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (defaultDialog.isShowing()) {
				mHandler.sendEmptyMessage(TIME_OUT);
			}
		}
	};
	
	private byte[] g711Bytes = new byte[0];
	private short[] pcmBytes = new short[0];
	
	/**
	 * Handles replies only for this screen's device id, compared against the did field.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "com.echosoft.gcd10000.GET_SET_CONFIG_BY_HTTP":
				String http = intent.getStringExtra("http");
				String did = intent.getStringExtra("deviceId");
				if (did != null && did.equals(AlarmAudioSetActivity.this.did)) {
					// An invalid reply dismisses the dialog and shows the unsupported toast, but
					// parsing still continues below.
					if (!HttpUtils.checkInvalid(http)) {
						defaultDialog.dismiss();
						ToastUtil.showToast(AlarmAudioSetActivity.this,
								getString(R.string.mirror_toast_unsupport));
					}
					String xml = HttpUtils.getResponseXML(http);
					String str = HttpUtils.getHttpXmlInfo(xml);
					if(str == null){
					    return;
					}
					// Only a ResponseStatus whose request URL names AudioAlarmConfig closes the
					// dialog. Status code "0" shows success and any other code shows the error
					// toast; other replies leave the dialog to the timeout.
					if (str.contains("ResponseStatus")) {
						RESPONSESTATUS info = XmlUtils.parseResponse(xml);
						if (info.requestURL.contains("/System/AudioAlarmConfig")) {
							defaultDialog.dismiss();
							if ("0".equals(info.statusCode)) {
								ToastUtil.showToast(AlarmAudioSetActivity.this,
										getString(R.string.modify_success));
							} else {
								ToastUtil.showToast(AlarmAudioSetActivity.this,
										getString(R.string.modify_error));
							}
						}
					}
				}
				break;
			}
		}
	};
}
