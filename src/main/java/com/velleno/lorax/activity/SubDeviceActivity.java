/*
 * Lists the user's devices and lets each one be subscribed to or unsubscribed from push
 * notifications. On create it builds one row per distinct device id from FList and marks rows as
 * subscribed using a per-account file. A background thread obtains the push token, which is the
 * saved DPS token for country code 1 and otherwise a saved or fresh Firebase token, and stores it
 * in the static DPS_token and both push managers. Tapping a row either starts an unsubscribe
 * thread, or sends the device a P2P config request whose reply, caught by the broadcast receiver,
 * starts a subscribe thread. Results come back to the handler as NET_SUCCESS or NET_ERROR, which
 * update the adapter's subMap and the file and show dialogs, while subRunnable acts as a timeout
 * for the shared wait dialog.
 */
package com.velleno.lorax.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dps.ppcs_api.DPS_API;
import com.echosoft.gcd10000.core.global.DevicesManage;
import com.echosoft.gcd10000.global.FList;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.velleno.lorax.R;
import com.velleno.lorax.model.ChannelInfo;
import com.velleno.lorax.model.DeviceInfo;
import com.velleno.lorax.model.xmlconfig.MOVE;
import com.velleno.lorax.model.xmlconfig.P2PV2;
import com.velleno.lorax.util.FileOperation;
import com.velleno.lorax.util.HttpUtils;
import com.velleno.lorax.util.IntentUtils;
import com.velleno.lorax.util.LogManager;
import com.velleno.lorax.util.ToastUtil;
import com.velleno.lorax.util.XmlUtils;
import com.velleno.lorax.util.push.PushManagerV2;
import com.velleno.lorax.util.push.PushManagerV3;
import com.velleno.lorax.view.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 推送（订阅/取消订阅）
 */
public class SubDeviceActivity extends Activity {

    private static final String TAG = SubDeviceActivity.class.getSimpleName();
    /**
     * Handler message codes for token fetching: GET_TOKEN_PREPARE shows the shared wait dialog and
     * GET_TOKEN_DOWN dismisses it. They must stay distinct from NET_ERROR, NET_SUCCESS and
     * TIME_OUT, which the same switch handles.
     */
    private static final int GET_TOKEN_PREPARE = 7;
    private static final int GET_TOKEN_DOWN = 8;


    /**
     * The handler treats these codes as the outcome of a subscribe or unsubscribe request; the
     * handler itself is passed to PushManagerV2.subOrUnSub.
     */
    public static final int NET_ERROR = 1;
    public static final int NET_SUCCESS = 2;
    public static final int WiPN_ERROR_InvalidParameter = -1000;
    public static String gAPP_Name = "Lorax";    //应用名称
    /**
     * Static, so a token obtained by an earlier instance of this activity survives, and
     * MyInitTokenThread then skips fetching. It holds whichever token is active (DPS or Firebase)
     * and is copied into PushManagerV2.DPS_token and PushManagerV3.sub_token before it is used.
     */
    public static String DPS_token = "";

    /**
     * Device currently in a subscribe or unsubscribe flow; set on a row tap and read by the
     * receiver when it starts the subscribe thread or opens motion settings.
     */
    private String curDid = "";

    private ListView lvDevice;
    private SubDeviceAdapter adapter;

    private ImageView ivLeft;
    private TextView tvTitle;
    private SharedPreferences session;
    /**
     * Read from the "country" preference with default 1; a value of 1 selects the DPS token path,
     * and any other value selects the Firebase path.
     */
    private int countryCode;
    private PowerManager.WakeLock wakeLock = null;
    public String fcm_token = "";
    /**
     * One entry per distinct device id, each with channel -1; the adapter draws one row per entry.
     */
    private List<ChannelInfo> groupInfos = new ArrayList<>();
    /**
     * A channel list is added only for devices that pass the validity check, so a list's position
     * here need not equal its device's row position in groupInfos.
     */
    private List<List<ChannelInfo>> childInfos = new ArrayList<>();
    /**
     * False while a subscribe flow is running. The receiver ignores P2P replies while it is true
     * and handles only the first motion reply after it turns false, then sets it back to true.
     */
    private boolean getCheckInfo = true;
    private MOVE mMove;

    /**
     * Count of permission intents still to be shown; it counts down as each guide dialog opens and
     * also forms the preference key "isSetPermission" plus its value.
     */
    private int receiverNum = 0;
    private List<IntentUtils> intentUtilLists;
    /**
     * Chooses the image and text of successive permission guide dialogs: 0 for the first, 1 for
     * the second, 2 for the third.
     */
    private int setDialogIndex = 0;
    /**
     * Cleared when Play services are unavailable on the Firebase path; row taps then only show a
     * toast.
     */
    private boolean isGoogleSupport = true;
    /**
     * Shared by token fetching and by every subscribe step; subRunnable reports a timeout only
     * while this dialog is showing.
     */
    private Dialog exitDialog;//订阅等待Dialog-->http请求
    /**
     * Either "sub" or "unSub", set at tap time; NET_ERROR chooses its failure message from it.
     */
    private String subMode = "";//订阅

    /**
     * Devices marked subscribed in the file whose DeviceInfo has needReSub set; their names are
     * drawn red and a tap on the name shows a toast.
     */
    public Map<String, Integer> reSubMap = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dps_activity_main);
        // A separate preferences file named after the app holds DPS_TOKEN, while session, the
        // default preferences, holds the country, FCM token and permission flags.
        SharedPreferences settings = getSharedPreferences(gAPP_Name, 0);
        session = PreferenceManager.getDefaultSharedPreferences(this);
        countryCode = session.getInt("country", 1);
        fcm_token = session.getString("FCM_TOKEN", "");
        // groupInfos must be filled before the adapter is attached, and initSubData writes into
        // adapter.subMap, so it must run after findview has created the adapter.
        initDevData();
        findview();
        initSubData();
        // Back can cancel the wait dialog, but a touch outside cannot.
        if (exitDialog == null) {
            // show dialog
            exitDialog = new Dialog(this, R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCanceledOnTouchOutside(false);
            exitDialog.setCancelable(true);
        }
        if (countryCode == 1) {
            DPS_token = settings.getString("DPS_TOKEN", "");
        }

        // With a saved DPS token the services start and both managers get the token at once;
        // MyInitTokenThread then sees a non-empty DPS_token and returns without fetching.
        if (countryCode == 1 && DPS_token.length() > 0) {
            startDPSServiceByThreadPool();
            PushManagerV2.getInstance().DPS_token = DPS_token;
            PushManagerV3.getInstance().sub_token = DPS_token;
            requestPermissionAfterToken();
        }

        // Tells both push managers which token source is in use, matching the token path chosen by
        // countryCode.
        if (countryCode == 1) {
            PushManagerV2.getInstance().AG_Name = "DPS";
            PushManagerV3.getInstance().gAG_Name = "DPS";
        } else {
            PushManagerV2.getInstance().AG_Name = "FCM";
            PushManagerV3.getInstance().gAG_Name = "FCM";
        }
        // The receiver must be registered before any tap sends a device command, and onCreate
        // finishes before any tap can happen.
        new MyInitTokenThread().start();
        regFilter();
    }

    public void findview() {
        lvDevice = (ListView) findViewById(R.id.acti_sub_lv);
        adapter = new SubDeviceAdapter(this);
        lvDevice.setAdapter(adapter);

        ivLeft = (ImageView) findViewById(R.id.iv_left_back);
        tvTitle = (TextView) findViewById(R.id.tv_top_title);
        ivLeft.setBackgroundResource(R.drawable.top_back_left_selector);
        tvTitle.setText(getString(R.string.push_set));

        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which releases the wake lock and unregisters the
                // receiver.
                SubDeviceActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The wake lock is held only between onPause and the next resume or onDestroy. Releasing
        // clears the field so the next pause creates a fresh lock.
        releaseWakeLock();
        LogManager.w("onPostResume", "onPostResume");
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the CPU running while the activity is in the background; the lock has no timeout
        // and is held until the next resume or onDestroy.
        acquireWakeLock();
        LogManager.w("onPause", "onPause");
    }

    private void acquireWakeLock() {
        // A lock is created only when none is stored, so a second pause without a resume in
        // between does not stack locks.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    this.getClass().getCanonicalName());
            if (null != wakeLock) {
                LogManager.i("PM", "call acquireWakeLock");
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        // Clearing the field after release lets the next acquireWakeLock create a new lock.
        if (null != wakeLock && wakeLock.isHeld()) {
            LogManager.i("PM", "call releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Builds the list rows from FList, skipping pseudo entries, empty ids and duplicates, and
     * builds channel lists only for valid devices.
     */
    private void initDevData() {
        for (int i = 0; i < FList.getInstance().size(); i++) {
            DeviceInfo deviceInfo = FList.getInstance().get(i);

            if (deviceInfo.getDid().equals("cloudDevice") || deviceInfo.getDid().equals("localDevice")) {
                continue;
            }

            // Duplicate check against an entry built the same way as the one added below, so a
            // device id listed twice in FList yields one row.
            if (groupInfos.contains(new ChannelInfo(deviceInfo.getDid(), -1, false, deviceInfo.getDid()))) {
                continue;
            }

            if (deviceInfo.getDid().equals("")){
                continue;
            }

            // The row is added before the validity check, so invalid devices still appear in the
            // list but get no channel list.
            groupInfos.add(new ChannelInfo(deviceInfo.getDid(), -1, false, deviceInfo.getDid()));

            if (deviceInfo == null || deviceInfo.bIsValid == false) {
                continue;
            }

            List<ChannelInfo> childInfos = new ArrayList<>();
            int channelSize = 0;
            // Only an online device (status 1) gets channels; any other status gives an empty
            // channel list.
            if (deviceInfo.getStatus() == 1)  {
                channelSize = deviceInfo.getChannelSize();
            }
            for (int j = 0; j < channelSize; j++) {
                // Label is the channel string followed by the 1-based number, so j = 0 gives the
                // channel text then " 1".
                String channelStr = String.format("%s %d", getString(R.string.channel), j + 1);
                childInfos.add(new ChannelInfo(deviceInfo.getDid(), j, false, channelStr,deviceInfo.getNickName(),deviceInfo.getChannelSize()));
            }
            this.childInfos.add(childInfos);
        }
    }

    /**
     * Reads the per-account file whose lines have the form "did&flag" and marks each id with flag
     * "1" as subscribed.
     */
    private void initSubData() {
        String mAccount = PreferenceManager.getDefaultSharedPreferences(this).getString("account", "");
        String result = FileOperation.readFromFile(this, FileOperation.SubFile + mAccount + ".txt");
        // An empty file splits into one empty string, which splits on "&" into a single part and
        // so fails the length check below.
        String[] strArray = result.split("\n");
        if (strArray != null && strArray.length > 0) {
            for (int i = 0; i < strArray.length; i++) {
                // 添加订阅数据
                String[] strIndex = strArray[i].split("&");
                if (strIndex != null && strIndex.length > 1 && strIndex[1] != null){
                    // Only flag "1" counts; for example "ABC&1" puts ABC -> 1 into subMap, while
                    // "ABC&0" or a line with no "&" is skipped.
                    if ("1".equals(strIndex[1])) {
                        String did = strIndex[0];
                        adapter.subMap.put(did, 1);
                        DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
                        // Only devices already marked subscribed can be flagged for
                        // resubscription.
                        if (deviceInfo != null && deviceInfo.needReSub == true) { //需要重新订阅
                            reSubMap.put(did,1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread, so it reaches the UI only through the handler and runOnUiThread.
     */
    private class MyInitTokenThread extends Thread {
        public void run() {
            // 如果token为空
            if (DPS_token == null || DPS_token.length() == 0) {
                // 已保存FCM token则直接使用
                if (fcm_token != null && fcm_token.length() > 0) {
                    // A saved Firebase token is reused here even when countryCode is 1, and the
                    // wait dialog is never shown on this path.
                    DPS_token = fcm_token;
                    PushManagerV2.getInstance().DPS_token = DPS_token;
                    PushManagerV3.getInstance().sub_token = DPS_token;
                    return;
                }
                // 获取Token。 显示等待框
                handler.sendEmptyMessage(GET_TOKEN_PREPARE);
                if (countryCode == 1) { // DPS_Token
                    String token = PushManagerV2.getInstance().getDPSToken();
                    // Only a non-empty token dismisses the wait dialog and is saved, under
                    // DPS_TOKEN in the app-named preferences.
                    if (token.length() > 0) {
                        handler.sendEmptyMessage(GET_TOKEN_DOWN);
                        DPS_token = token;
                        SharedPreferences.Editor ed = getSharedPreferences(gAPP_Name, 0).edit();
                        ed.putString("DPS_TOKEN", DPS_token);
                        ed.commit();
                        LogManager.e("TAG", "Acquired new DPS_Token:" + DPS_token);

                        // The DPS API is deinitialized before the DPS services are started again
                        // with the new token in place.
                        DPS_API.DPS_DeInitialize();
                        startDPSServiceByThreadPool();
                        PushManagerV2.getInstance().DPS_token = DPS_token;
                        PushManagerV3.getInstance().sub_token = DPS_token;
                        // requestPermissionAfterToken opens dialogs, so it is posted to the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestPermissionAfterToken();
                            }
                        });
                    }
                } else {//  FCM_Token。
                    try{
                        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                        int status = googleApiAvailability.isGooglePlayServicesAvailable(SubDeviceActivity.this);
                        // When Play services are unavailable, isGoogleSupport is cleared so row
                        // taps are rejected, but the token request below is still made.
                        if (status != ConnectionResult.SUCCESS) {
                            googleApiAvailability.isUserResolvableError(status);
                            isGoogleSupport = false;
                        }
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnSuccessListener(SubDeviceActivity.this, new OnSuccessListener<InstanceIdResult>() {
                                    @Override
                                    public void onSuccess(InstanceIdResult instanceIdResult) {
                                        handler.sendEmptyMessage(GET_TOKEN_DOWN);
                                        // Get new Instance ID token
                                        String mToken = instanceIdResult.getToken();
                                        DPS_token = mToken;
                                        PushManagerV2.getInstance().DPS_token = DPS_token;
                                        PushManagerV3.getInstance().sub_token = DPS_token;
                                        // Saving under FCM_TOKEN lets a later visit take the early
                                        // return path above instead of requesting again.
                                        session.edit().putString("FCM_TOKEN", mToken).apply();
                                        LogManager.e("TAG", "Acquired new fcm_Token:" + DPS_token);
                                    }
                                });
                    }catch (Exception e){
                        // Any failure is only logged; DPS_token stays empty, so row taps then
                        // report that the token could not be obtained.
                        LogManager.e("dev_","google service error");
                    }
                }
            }
        }
    }
    /**
     * Sends one subscribe or unsubscribe request for a device on its own thread; the outcome
     * arrives at the activity handler.
     */
    private class SubOrUnSubThread extends Thread {
        private String subKey = "";
        private boolean Sub;
        private String did;

        public SubOrUnSubThread(String did, boolean sub) {
            this.did = did;
            this.Sub = sub;
        }

        public SubOrUnSubThread(String did, boolean sub, String subKey) {
            this.did = did;
            this.Sub = sub;
            this.subKey = subKey;
        }

        @Override
        public void run() {
            // 正常订阅流程
            PushManagerV2.getInstance().subOrUnSub(handler, did, Sub);
        }

    }
    /**
     * Created on the UI thread during field setup, so every message, including those from worker
     * threads, is handled on the main thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_TOKEN_DOWN:
                    if (exitDialog != null && exitDialog.isShowing()) {
                        exitDialog.dismiss();
                    }
                    break;
                case GET_TOKEN_PREPARE:
                    if (exitDialog != null) {
                        exitDialog.show();
                    }
                    break;
                // A request succeeded; the bundle carries the device id under "sub_did".
                case NET_SUCCESS:// 订阅/取消订阅成功
                    Bundle data = msg.getData();

                    String tokenString = data.getString("sub_token");
                    final String did = data.getString("sub_did");
                    String subKey = data.getString("sub_subKey");
                    exitDialog.dismiss();
                    // The device's "did&" line is removed from the file in both cases; the
                    // subscribe branch writes it back with flag 1.
                    FileOperation.delete2File2(SubDeviceActivity.this, FileOperation.SubFile + PreferenceManager.getDefaultSharedPreferences(SubDeviceActivity.this).getString("account", "") + ".txt", did+"&");
                    // The current subMap value tells which request succeeded: 1 means the device
                    // was subscribed, so this success was an unsubscribe.
                    if (adapter.subMap.get(did) != null && adapter.subMap.get(did) == 1) {
                        adapter.subMap.put(did, 0);
                        adapter.notifyDataSetChanged();
                        final AlertDialog alert = new AlertDialog.Builder(SubDeviceActivity.this)
                                .setMessage(getResources().getString(R.string.push_unsub_success_msg))
                                .setNegativeButton(getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                    }
                                }).create();
                        alert.show();
                        // The unsubscribe notice closes itself after 5000 ms if the user has not
                        // dismissed it.
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                if (alert != null && alert.isShowing()) {
                                    alert.dismiss();
                                }
                            }
                        }, 5000);
                    } else {
                        adapter.subMap.put(did, 1);
                        adapter.notifyDataSetChanged();
                        ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.push_sub_success));
                        FileOperation.writeToFile(SubDeviceActivity.this, FileOperation.SubFile + PreferenceManager.getDefaultSharedPreferences(SubDeviceActivity.this).getString("account", "") + ".txt", did + "&1");
                        DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
                        int channelSize = FList.getInstance().getDeviceInfoById(did).getChannelSize();
                        // For example a device with 4 channels gets the multi-channel notice and
                        // the motion check is skipped; the timeout posted at tap time stays
                        // harmless because the wait dialog is already dismissed.
                        if (channelSize > 1) { //多通道设备，给定通知信息
                            new AlertDialog.Builder(SubDeviceActivity.this)
                                    .setMessage(getResources().getString(R.string.push_sub_success_msg3))
                                    .setNegativeButton(getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            arg0.dismiss();
                                        }
                                    }).show();
                            return;
                        }
                        // 获取移动侦测信息
                        exitDialog.show();
                        handler.removeCallbacks(subRunnable);//先移除
                        handler.postDelayed(subRunnable, 10 * 1000);//开启

                        DevicesManage.getInstance().cmd902(did, GET_ALARM, "");
                    }
                    break;
                case NET_ERROR:// 网络连接失败
                    // Failure text depends on which kind of request was made, recorded in subMode
                    // at tap time.
                    exitDialog.dismiss();
                    if (subMode.equalsIgnoreCase("sub")) {
                        new AlertDialog.Builder(SubDeviceActivity.this)
                                .setTitle(getString(R.string.push_sub_failed))
                                .setMessage(getResources().getString(R.string.push_sub_error))
                                .setNegativeButton(getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                    }
                                }).show();
                    } else {
                        final AlertDialog alert = new AlertDialog.Builder(SubDeviceActivity.this)
                                .setMessage(getResources().getString(R.string.push_unsub_fail_msg))
                                .setNegativeButton(getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                    }
                                }).create();
                        alert.show();
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                if (alert != null && alert.isShowing()) {
                                    alert.dismiss();
                                }
                            }
                        }, 5000);
                    }
                    break;
                case TIME_OUT:
                    // A timeout that fires after the flow has already closed the wait dialog is
                    // silent.
                    if (exitDialog.isShowing()) {//关闭对话框
                        exitDialog.dismiss();
                        ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.channel_request_timeout));
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Timeout message code; distinct from 1, 2, 7 and 8 so the handler switch stays unambiguous.
     */
    private static final int TIME_OUT = 10;
    /**
     * One row per entry in groupInfos, with the switch state taken from subMap and the tap logic
     * starting subscribe or unsubscribe flows.
     */
    private class SubDeviceAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /**
         * Device id to 1 when subscribed and 0 after an unsubscribe; a missing id also counts as
         * not subscribed. It sets both the switch state and which action a tap starts.
         */
        public Map<String, Integer> subMap = new HashMap<String, Integer>();

        public SubDeviceAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }//构造

        @Override
        public int getCount() {
            return groupInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return groupInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The row's device id is looked up again in FList so the row shows current name and
            // status.
            DeviceInfo info = FList.getInstance().getDeviceInfoById(groupInfos.get(position).getDid());
            final String did = info.getDid();
            final DeviceInfo camera = info;
            // Standard view holder reuse: a recycled row keeps its child views in the tag, so
            // findViewById runs only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_listview_sub, null);
                holder.tvDid = (TextView) convertView.findViewById(R.id.item_lv_sub_tv);
                holder.sb_alarm_move = (Switch) convertView.findViewById(R.id.sb_alarm_move);
                holder.layoutSub = (LinearLayout) convertView.findViewById(R.id.item_lv_sub_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvDid.setText(info.getNickName());
            // The switch only shows state; it has no listener, and taps are handled on layoutSub.
            if (subMap.get(did) != null && subMap.get(did) == 1) {
                //已经订阅
                holder.sb_alarm_move.setChecked(true);
            } else {
                holder.sb_alarm_move.setChecked(false);//未订阅
            }
            if (info.getStatus() == 1) {
                holder.tvDid.setTextColor(getResources().getColor(R.color.black));
            } else {
                holder.tvDid.setTextColor(getResources().getColor(R.color.gray_bg));
            }
            // Red for resubscription overrides the black or gray chosen by status just above.
            if (reSubMap.get(camera.getDid()) != null && reSubMap.get(camera.getDid()) == 1) { //需要重新订阅了
                holder.tvDid.setTextColor(getResources().getColor(R.color.notice_red));
            }

            holder.layoutSub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: Play services support, unsupported device ids, a
                    // missing token, then whether the device is online (status 1).
                    if (!isGoogleSupport) {
                        ToastUtil.showToast(SubDeviceActivity.this,"google play is not installed or not supported");
                        return;
                    }
                    
                    if (did.startsWith("p6s---") || did.contains("KYPTPP")) {
                        ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.mirror_toast_unsupport));
                        return;
                    }

                    if (DPS_token == null || DPS_token.length() == 0) {
                        ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.subscription_token_obtained_failed));
                        return;
                    }
                    // Both managers get the current token before any request thread or device
                    // command starts.
                    PushManagerV2.getInstance().DPS_token = DPS_token;//设置token值
                    PushManagerV3.getInstance().sub_token = DPS_token;
                    if (camera.getStatus() != 1) {
                        ToastUtil.showToast(SubDeviceActivity.this, getString(R.string.tips_wifi_disconnect));
                        return;
                    }
                    // Stored before the request starts so the receiver and the handler can refer
                    // to this device.
                    curDid = did;
                    // Already subscribed, so this tap unsubscribes, under a 15 s timeout.
                    if (subMap.get(did) != null && subMap.get(did) == 1) {
                        subMode = "unSub";//取消订阅
                        exitDialog.show();
                        handler.removeCallbacks(subRunnable);//先移除
                        handler.postDelayed(subRunnable, (15 * 1000));//开启

                        SubOrUnSubThread thread;
                        // Key choice: when needReSub is set, the key saved under "subKey_" plus
                        // the id; otherwise the device's own subKey; with an empty subKey, the
                        // constructor without a key.
                        if (camera.subKey.length() > 0) {
                            if (camera.needReSub == true) {
                                String subKey = session.getString("subKey_" + did,"");
                                thread = new SubOrUnSubThread(curDid, false, subKey);
                            } else {
                                thread = new SubOrUnSubThread(curDid, false, camera.subKey);
                            }
                        } else {
                            thread = new SubOrUnSubThread(curDid, false);
                        }
                        thread.start();
                    } else {
                        // Not subscribed yet: the device is first asked for its P2P config.
                        // Clearing getCheckInfo lets the receiver act on the reply, which starts
                        // the actual subscribe request.
                        subMode = "sub";//订阅
                        getCheckInfo = false;
                        // 先获取UUID 订阅需要从设备端获取uuid
                        DevicesManage.getInstance().cmd902(curDid, GET_UUID, "");
                        // 显示进度
                        exitDialog.show();
                        handler.removeCallbacks(subRunnable);//先移除
                        handler.postDelayed(subRunnable, (10 * 1000));//开启
                    }
                }
            });

            holder.tvDid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reSubMap.get(camera.getDid()) != null && reSubMap.get(camera.getDid()) == 1) { //需要重新订阅了
                        ToastUtil.showToast(SubDeviceActivity.this, "need to resubscribe");
                    }
                }
            });

            // Listeners are set again on every call, so a recycled row always acts on the device
            // it currently shows.
            return convertView;
        }

        class ViewHolder {
            public TextView tvDid;
            public Switch sb_alarm_move;
            public LinearLayout layoutSub;
        }

    }

    /**
     * Timeout for the wait dialog. Each step removes it before posting it again, so only the
     * latest delay (10 s or 15 s) counts, and it sends TIME_OUT only if the dialog is still
     * showing.
     */
    Runnable subRunnable = new Runnable() {
        @Override
        public void run() {
            if (exitDialog.isShowing()) {
                handler.sendEmptyMessage(TIME_OUT);
            }
        }
    };

    /**
     * Command paths sent to a device through cmd902; each *_XML value is the text the receiver
     * looks for in the reply to tell which request it answers.
     */
    private static final String GET_UUID = "GET /Network/P2PV2";
    private static final String GET_UUID_XML = "P2PList";
    private static final String GET_ALARM = "GET /Pictures/1/Motion";
    private static final String GET_ALARM_XML = "Motion";

    /**
     * Only the HTTP config reply action is registered, and the receiver is unregistered in
     * onDestroy.
     */
    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.echosoft.gcd10000.GET_SET_CONFIG_BY_HTTP");
        registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.echosoft.gcd10000.GET_SET_CONFIG_BY_HTTP":

                    String http = intent.getStringExtra("http");
                    // The XML part is taken from the raw reply; a reply without one gives null and
                    // is ignored.
                    String xml = HttpUtils.getHttpXmlInfo(HttpUtils.getResponseXML(http));
                    String did = intent.getStringExtra("deviceId");
                    FList.getInstance().getDeviceInfoById(did);
                    if (xml == null) {
                        return;
                    }
                    // The Motion check comes first, so a reply containing both markers is handled
                    // as a motion reply.
                    if (xml.contains(GET_ALARM_XML)) {
                        // 对话框
                        exitDialog.dismiss();
                        // Only the first motion reply after a subscribe tap is shown; setting the
                        // flag back makes later replies only close the dialog.
                        if (!getCheckInfo) {
                            getCheckInfo = true;
                            mMove = XmlUtils.parseMove(HttpUtils.getResponseXML(http));
                            // A motion config without a push value ends here without a dialog.
                            if (mMove.push == null || mMove.push.length() <= 0)
                                return;
                            // Motion detection enabled with push "true" gives the plain success
                            // message; any other combination offers a button to open motion
                            // settings.
                            if (mMove.enable && "true".equals(mMove.push)) {
                                new AlertDialog.Builder(SubDeviceActivity.this)
                                        .setTitle(getString(R.string.push_sub_success))
                                        .setMessage(getString(R.string.push_sub_success_msg2))
                                        .setNegativeButton(getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                arg0.dismiss();
                                            }
                                        }).show();
                            } else {
                                new AlertDialog.Builder(SubDeviceActivity.this)
                                        .setTitle(getString(R.string.push_sub_success))
                                        .setMessage(getString(R.string.push_sub_success_msg1))
                                        .setPositiveButton(getString(R.string.push_setting), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                arg0.dismiss();
                                                Intent moveSetIntent = new Intent(SubDeviceActivity.this, DeviceConfigActivity.class);
                                                moveSetIntent.putExtra("tag", "tag_move");
                                                moveSetIntent.putExtra("did", curDid);
                                                // Passes the index of the first FList entry whose id
                                                // equals curDid; if none matches, no position extra
                                                // is sent.
                                                for (int i = 0; i < FList.getInstance().list().size(); i++) {
                                                    if (FList.getInstance().list().get(i).getDid().equals(curDid)) {
                                                        moveSetIntent.putExtra("position", i);
                                                        break;
                                                    }
                                                }
                                                startActivity(moveSetIntent);
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                arg0.dismiss();
                                            }
                                        }).show();
                            }
                        }
                    } else if (xml.contains(GET_UUID_XML)) {
                        // 不在订阅流程中则忽略
                        if (getCheckInfo) {
                            return;
                        }
                        List<P2PV2> p2pList = XmlUtils.parseP2p(HttpUtils.getResponseXML(http));
                        P2PV2 p2p = null;
                        // The entry with id "1" is used; if several have that id, the last one
                        // wins.
                        for (int i = 0; i < p2pList.size(); i++) {
                            P2PV2 tmp_p2p = p2pList.get(i);
                            if ("1".equals(tmp_p2p.id)) {
                                p2p = tmp_p2p;
                            }
                        }
                        // A usable entry needs a uuid containing "#"; anything else is reported as
                        // unsupported and the wait dialog is closed.
                        if (p2p != null && p2p.uuid != null && p2p.uuid.contains("#")) {
                            String uuid = p2p.uuid;
                            String subKey = p2p.SubKey;
                            int len = 0;
                            if (subKey != null) {
                                len = subKey.length();
                            }
                            // The network subscribe step gets its own 15 s timeout, replacing the
                            // 10 s one from the tap.
                            handler.removeCallbacks(subRunnable);//先移除
                            handler.postDelayed(subRunnable, (15 * 1000));//开启
                            // 发送订阅
                            SubOrUnSubThread thread = new SubOrUnSubThread(curDid, true);
                            thread.start();
                        } else {
                            new AlertDialog.Builder(SubDeviceActivity.this)
                                    .setTitle(getString(R.string.push_sub_failed))
                                    .setMessage(getResources().getString(R.string.push_did_unsupport))
                                    .setNegativeButton(getString(R.string.push_sub_notice_tv), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            arg0.dismiss();
                                        }
                                    }).show();
                            exitDialog.dismiss();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the lock taken in onPause if it is still held, and unregisters the receiver
        // registered in onCreate.
        releaseWakeLock();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Runs only for countryCode 1 and only once per install, because "subPermission" is saved
     * before any dialog appears.
     */
    private void requestPermissionAfterToken() {
        if (countryCode == 1) {
            if (session.getBoolean("subPermission", false) == true) {
                return;
            }
            session.edit().putBoolean("subPermission", true).commit();

            // 判断是否弹框管理应用启动权限
            if (!session.getBoolean("isSetAllPermission", false)) {

                // Collects the permission intents that can be opened on this device; receiverNum
                // counts up from its current value as each one is added.
                intentUtilLists = new ArrayList<>();
                for (IntentUtils intentUtil : IntentUtils.IntentLists) {
                    if (intentUtil.isIntentAvailable()) {
                        receiverNum++;
                        intentUtilLists.add(intentUtil);
                    }
                }

                boolean isSetPermission = true;
                // The chain is skipped only when keys "isSetPermission0" up to
                // "isSetPermission(n-1)" are all true.
                for (int i = 0; i < receiverNum; i++) {
                    if (!session.getBoolean("isSetPermission" + i, false)) {
                        isSetPermission = false;
                        break;
                    }
                }

                // The chain starts from the last available intent: with 3 available, receiverNum
                // becomes 2 and list item 2 is shown first.
                if (receiverNum > 0 && !isSetPermission) {
                    receiverNum--;
                    showDialog(intentUtilLists.get(receiverNum));
                    return;
                }
                // Reached when no intent is available or every one is already set, so later calls
                // skip the whole check.
                session.edit().putBoolean("isSetAllPermission", true).commit();
            }
        }
    }

    /**
     * Shows one step of the permission guide; tapping its button closes it and opens the intent's
     * own permission screen.
     */
    public void showDialog(final IntentUtils intentUtil) {
        int importantNum = intentUtilLists.size() - receiverNum - 1;
        String text;
        if (importantNum == 0) {
            text = "(" + getString(R.string.push_important) + ")";
        } else {
            text = "(" + getString(R.string.push_important) + " " + importantNum + ")";
        }

        final CustomDialog dialog = new CustomDialog(this, R.style.CommonDialogStyle, R.layout.dialog_dps_set);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.show();

        ImageView dialogIv = (ImageView) dialog.findViewById(R.id.dialog_dps_iv);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_dps_title);
        TextView dialogMsg = (TextView) dialog.findViewById(R.id.dialog_dps_msg);
        TextView dialogSet = (TextView) dialog.findViewById(R.id.dialog_dps_set);

        // The first dialog shows image 1, the second a title and image 2, the third a title and
        // message only, and any later one the layout defaults.
        if (setDialogIndex == 0) {
            setDialogIndex++;
            dialogIv.setImageResource(R.drawable.dps_set1);
        } else if (setDialogIndex == 1) {
            String setTitle = "请手动管理应用的启动权限，如下图";
            dialogTitle.setText(setTitle);
            setDialogIndex++;
            dialogIv.setImageResource(R.drawable.dps_set2);
        } else if (setDialogIndex == 2) {
            dialogTitle.setText("重要");
            dialogMsg.setText("电池优化会导致推送服务无法在后台运行，请允许忽略电池优化");
        }

        dialogSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                intentUtil.setPermission(SubDeviceActivity.this);
            }
        });
    }

    /**
     * Records the user's answer for the intent just shown and moves on to the next lower index;
     * the chain ends once receiverNum reaches 0.
     */
    public void showConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setIcon(android.R.drawable.ic_lock_power_off)
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.confirm_push_permission))
                .setPositiveButton(R.string.push_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // receiverNum still holds the index of the intent just shown, so the
                        // answer is saved under that intent's key.
                        session.edit().putBoolean("isSetPermission" + receiverNum, true).commit();

                        if (receiverNum > 0) {
                            receiverNum--;
                            showDialog(intentUtilLists.get(receiverNum));
                        }
                    }
                })
                .setNegativeButton(R.string.push_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        session.edit().putBoolean("isSetPermission" + receiverNum, false).commit();

                        if (receiverNum > 0) {
                            receiverNum--;
                            showDialog(intentUtilLists.get(receiverNum));
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with this request code continues the permission guide chain.
        if (requestCode == 4369) {
            showConfirmDialog();
        }
    }

    //==============以下为APP的功能自定义函数===========================

    public static int getValidLength(byte[] data) {
        // Counts the bytes before the first zero byte: {65, 66, 0, 67} gives 2, an array with no
        // zero gives its full length, and null or empty gives 0.
        if (data == null || data.length == 0) {
            return 0;
        }

        int len = 0;
        int i = 0;
        while (i < data.length) {
            if (data[i] == 0) {
                break;
            }
            ++len;
            ++i;
        }

        return len;
    }

    /**
     * Decodes the bytes before the first zero as UTF-8: {65, 66, 0} gives "AB". With no zero byte,
     * index stays -1, the String constructor throws, the exception is printed and null is
     * returned.
     */
    public static String getAvailableString(byte[] data) {
        int index = -1;
        for (int i = 0; i < data.length; ++i) {
            if (data[i] == 0) {
                index = i;
                break;
            }
        }

        String valid_str = null;
        try {
            valid_str = new String(data, 0, index, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return valid_str;
    }
    /**
     * Starts the DPS service and its daemon service on the shared pool thread. setPackage limits
     * each action intent to this app, which Android requires for starting a service from an intent
     * with only an action.
     */
    private void startDPSServiceByThreadPool(){
        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Intent DPSIntent = new Intent();
                DPSIntent.setAction("com.dps.ppcs_api.DPS_Service.START_SERVICE");
                DPSIntent.setPackage(getPackageName());
                startService(DPSIntent);

                Intent daemonIntent = new Intent();
                daemonIntent.setAction("com.dps.ppcs_api.Deamon_Service.START_SERVICE");
                daemonIntent.setPackage(getPackageName());
                startService(daemonIntent);//开启守护服务
            }
        });

    }
}
