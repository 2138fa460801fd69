package com.velleno.lorax.util.push;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dps.ppcs_api.DPS_API;
import com.velleno.lorax.MyApplication;
import com.velleno.lorax.R;
import com.velleno.lorax.activity.SubDeviceActivity;
import com.velleno.lorax.util.LogManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Subscribes devices to push notifications at the push server.
 */
public class PushManagerV2 {

	private static final String TAG = "PushManagerV2";
	private static PushManagerV2 instance;

	/**
	 * The push agent, "DPS" or "FCM", and the token it gave this phone.
	 */
	public String AG_Name = "";
	public String DPS_token = "";

	public static synchronized PushManagerV2 getInstance() {
		if (instance == null) {
			instance = new PushManagerV2();
		}
		return instance;
	}

	/**
	 * A new token from the DPS service, "" when it gives none.
	 */
	public String getDPSToken() {
		byte[] token = new byte[64];
		if (DPS_API.DPS_TokenAcquire(token, token.length) < 0) {
			return "";
		}
		String valid = SubDeviceActivity.getAvailableString(token);
		return valid == null ? "" : valid;
	}

	/**
	 * Subscribes or unsubscribes did for this phone's token, then sends the handler NET_SUCCESS,
	 * with the token, did and subKey in its data, or NET_ERROR.
	 */
	public void subOrUnSub(Handler handler, String did, boolean sub) {
		Message msg = Message.obtain();
		msg.what = SubDeviceActivity.NET_ERROR;
		try {
			String url = MyApplication.app.getString(R.string.push_server_url) + (sub ? "sub" : "unsub")
					+ "?did=" + URLEncoder.encode(did, "UTF-8")
					+ "&token=" + URLEncoder.encode(DPS_token, "UTF-8")
					+ "&ag=" + URLEncoder.encode(AG_Name, "UTF-8")
					+ "&app=" + URLEncoder.encode(SubDeviceActivity.gAPP_Name, "UTF-8");
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
			JSONObject reply = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
			int ret = reply.optInt("ret", SubDeviceActivity.WiPN_ERROR_InvalidParameter);
			if (httpResponse.getStatusLine().getStatusCode() == 200 && ret == 0) {
				Bundle data = new Bundle();
				data.putString("sub_token", DPS_token);
				data.putString("sub_did", did);
				data.putString("sub_subKey", reply.optString("subKey"));
				msg.what = SubDeviceActivity.NET_SUCCESS;
				msg.setData(data);
			} else {
				LogManager.e(TAG, (sub ? "sub " : "unsub ") + did + " refused: " + ret);
			}
		} catch (IOException | JSONException e) {
			LogManager.e(TAG, (sub ? "sub " : "unsub ") + did + " failed: " + e.getMessage());
		}
		handler.sendMessage(msg);
	}
}
