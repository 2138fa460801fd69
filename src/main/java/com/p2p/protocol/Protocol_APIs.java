/*
 * Connects Java to the native video client libraries: static native methods manage sessions, live,
 * history and voice streams and device queries, while instance methods receive decoded media and
 * events from native code. Live and history frames are first passed to P2PNewDevProtocol, and the
 * one stream whose handle matches recordhStream is also appended to a raw file. Callers start a
 * recording by setting recordFileName, recordhStream and isRecording, and stop it by setting
 * isStopRecording. The next matching frame then closes the file, and a background thread converts
 * it to MP4.
 */
package com.p2p.protocol;

import android.util.Log;

import com.echosoft.core.Mp4V2Converter;
import com.echosoft.gcd10000.core.a.a;
import com.echosoft.gcd10000.core.device.P2PNewDevProtocol;
import com.echosoft.gcd10000.core.entity.DeviceInfoVO;
import com.echosoft.gcd10000.core.entity.NetcfcVO;
import com.echosoft.gcd10000.core.entity.RealMediaHeader;
import com.echosoft.gcd10000.core.entity.RecordListVO;
import com.echosoft.gcd10000.core.global.ConstantsCore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * JNI桥接: 提供C/C++调用java方法的接口
 */
public class Protocol_APIs {

    /**
     * Open only while a recording file is being written. recordPrepare sets it and saveRecordOver
     * closes it and resets it to null.
     */
    private BufferedOutputStream bufferedOutputStream = null;
    /**
     * 是否正在录取中
     */
    public boolean isRecording = false;
    /**
     * Set once the first matching frame arrives, even if opening the file then fails, so opening
     * is not retried for that recording.
     */
    public boolean isRecordPrepare = false;
    /**
     * A stop request that takes effect on the next frame of the recorded stream, not right away.
     */
    public boolean isStopRecording = false;
    /**
     * Handle of the stream being recorded, where -1 means none. Frames from any other handle are
     * never written.
     */
    public int recordhStream = -1;
    /**
     * Path of the raw recording. The MP4 path is built from it by replacing everything after the
     * last dot.
     */
    public String recordFileName;
    private static Protocol_APIs instance;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static Protocol_APIs getInstance() {
        if (instance == null) {
            instance = new Protocol_APIs();
        }
        return instance;
    }

    static {
        // The three libraries load in this order when the class is first initialised, before any
        // native method here can run.
        System.loadLibrary("vvw");
        System.loadLibrary("videonetclient-lib");
        System.loadLibrary("Protocol_APIs");
    }

//-------------------------VideoNetClient----------------------------------------------------//

    /**
     * 传递用户登录信息，获取句柄，用于登录，必须先传递用户登录信息，再判断设备在线
     */
    public static native int transmitUserLoginInfo(String ip, int port,String userId, String userPwd, int[] sessionId);

    /**
     * 关闭用户句柄，在断开链接之前必须关闭句柄
     */
    public static native int videoNetClientUserLogout(int hUserSession);


    /**
     * 启动模块 模块启动之后才可使用其他操作
     */
    public static native int videoNetClientStart();

    /**
     * 停止模块，模块停止之后不可使用其他操作
     */
    public static native int videoNetClientStop();

    /**
     * 订阅设备数据 在获取到用户句柄之后进行调用，查看设备是否在线
     */
    public static native int videoNetClientSubscribeEvent(int hUserSession);

    /**
     * 取消订阅设备数据，取消订阅才可断开连接
     */
    public static native int videoNetClientUnSubscribeEvent(int hUserSession);

    /**
     * 监测设备是否在线，调用前请先从订阅设备数据获取创建对应句柄
     */
    public static native int videoNetClientDeviceIsOnline(byte[] deviceId, int hSubscribe, int extRetryConnect);

    /**
     * 连接实时音视频流，传递channel号
     *
     * @param hUserSession 用户登录句柄
     * @param channel      通道号
     */
    public static native int videoNetClientRealStreamConnect(int hUserSession, int channel, int stream, int extRetryConnect, int[] nResultVideoHandle);

    /**
     * 关闭实时音视频流，会断开音视频连接
     */
    public static native int videoNetClientRealStreamDisconnect(int hVideoHandle);

    /**
     * 音视频回调入口
     */
    public static native int videoNetClientStreamMediaCB(int hVideoHandle);

    /**
     * 音视频控制
     */
    public static native int videoNetClientStreamMediaControl(int hVideoHandle, int enable);

    /**
     * 强制I帧
     */
    public static native int videoNetClientForceIFrame(int hVideoHandle, int enable);

    //录像Begin
    public static native int videoNetClientHistoryStreamMultiTypeCreate(int[] historyHandle, int hUserSession, int channel, int nChannelType, int StartYear, int StartMonth, int StartDay, int StartHour, int StartMinute, int StartSecond, int EndYear, int EndMonth, int EndDay, int EndHour, int EndMinute, int EndSecond);


    /**
     * Each call returns the next batch of record entries for the handle made by
     * videoNetClientHistoryStreamMultiTypeCreate.
     */
    public static native ArrayList<RecordListVO> videoNetClientHistoryStreamMultiTypeQueryNext(int historyHandle);

    /**
     * 关闭录像流
     */
    public static native int videoNetClientHistoryStreamDestroy(int hHistoryStream);

    /**
     * 开始获取录像
     */
    public static native int videoNetClientHistoryStreamQueryConnect(int hHistoryStream, int channel, int stream, int frameRate, byte[] nSvrStreamID, byte[] strNetDeviceID, int[] phVideoHandle);

    /**
     * 停止获取录像
     */
    public static native int videoNetClientHistoryStreamQueryDisconnect(int hVideoHandle);

    //录像控制回调
    public static native int videoNetClientHistoryStreamCB(int hVideoHandle);

    public static native int videoNetClientHistoryStreamPosition(int hHistoryStream, int nPos, int nParam, int nPtzCode, int nPtzParam1, int nPtzParam2, int nVideoStreamType, int nExtParam);


    public static native RealMediaHeader getLocalPlayHead(byte[] byHead);

    //录像End
    //发送语音回调
    public static native int videoNetClientVoiceStreamCB(int hVideoHandle);

    /**
     * The new voice handle comes back in phVideoHandle[0]. It is then used with
     * videoNetClientVoiceStreamSend and videoNetClientVoiceStreamDisconnect.
     */
    public static native int videoNetClientVoiceStreamConnect(int[] phVideoHandle, int nChannel);

    public static native int videoNetClientVoiceStreamDisconnect(int g_nDialogVideoHandle);

    public static native int videoNetClientVoiceStreamSend(int g_nDialogVideoHandle, byte[] nStreamData, int nStreamLen);

    /**
     * 云台控制
     */
    public static native int videoNetClientPTZControl(int g_hUserSession, int channel, int nPtzCode, int nPtzCtlParam, int nPresetId);

    /**
     * Unlike the other natives this one is an instance method, so the native side receives this
     * object.
     */
    public native int initCallBack();

//-------------------其他SDK提供-----------------------

    public static native int videoNetClientDataExistCheck(int hVideoHandle, byte[] stDataExistCheck, int[] nDataExistCheckLen);

    /**
     * 获取设备配置信息。
     */
    public static native DeviceInfoVO videoNetClientGetDeviceInfo(int hUser);

    /**
     * 获取设备网络信息。
     */
    public static native NetcfcVO videoNetClientGetNetcfg(int hUser);

    /**
     * 获取网卡信息。
     */
    public static native int videoNetClientGetNetcardInfo(int hUser, int[] pNetcardCount);

    public static native byte[] P2PtoP6SHead(int nVideoChannel, int nSignal, int nWidth, int nHeight, int MaxFrameRate, int nLostRate, int nExportMode, int nOption);

    /**
     * 设备事件回调函数
     */
    public void receiveDeviceEvent(int hUser, int EventCode) {

    }

    /**
     * Called with each live frame. Types 1 and 2 are video and type 8 is audio, and each goes to a
     * different P2PNewDevProtocol method. Any frame type is recorded when the handle matches.
     * Example: isRecording true, recordhStream 3, recordFileName set. The first frame with hStream
     * 3 opens the file, writes the header, then writes buf. Later frames are appended. After
     * isStopRecording is set, the next such frame is written and then the file is closed and
     * converted.
     */
    public void decodeData(byte[] buf, int length, int seq, int type, int isIFrame, int w, int h, int frameRate, int hStream, int time) {
        // A non-positive length is only logged, so it never advances the recording steps.
        if (length > 0) {
            // 1、2: 视频帧，8: 音频数据
            if (type == 1 || type == 2) {
                P2PNewDevProtocol.getInstance().a(buf, length, type, isIFrame, w, h, frameRate, hStream, time);
            } else if (type == 8) {
                P2PNewDevProtocol.getInstance().a(buf, length, hStream);
            }
            if (isRecording && recordhStream == hStream) {
                // The flag is set before recordPrepare runs. If opening fails, saveRecord then
                // skips every frame because the stream stays null.
                if (!isRecordPrepare) {
                    if (recordFileName != null) {
                        isRecordPrepare = true;
                        recordPrepare();
                    }
                }
                if (isRecordPrepare) {
                    saveRecord(buf);
                }
                // The current frame is saved before closing. All recording fields are then reset,
                // so a new recording needs a fresh file name and handle.
                if (isStopRecording) {
                    saveRecordOver();
                    isRecording = false;
                    isRecordPrepare = false;
                    isStopRecording = false;
                    recordFileName = null;
                    recordhStream = -1;
                }
            }


        } else {
            Log.e("decodeData", "  dataSize=" + length);
        }
    }

    /**
     * Same routing and recording steps as decodeData, applied to history playback frames.
     */
    public void historyDecodeData(byte[] buf, int length, int seq, int type, int isIFrame, int w, int h, int frameRate, int hStream, int time) {
        if (length > 0) {
            if (type == 1 || type == 2) {
                P2PNewDevProtocol.getInstance().a(buf, length, type, isIFrame, w, h, frameRate, hStream, time);
            } else if (type == 8) {
                P2PNewDevProtocol.getInstance().a(buf, length, hStream);
            }
            if (isRecording && recordhStream == hStream) {
                if (!isRecordPrepare) {
                    if (recordFileName != null) {
                        isRecordPrepare = true;
                        recordPrepare();
                    }
                }
                if (isRecordPrepare) {
                    saveRecord(buf);
                }
                if (isStopRecording) {
                    saveRecordOver();
                    isRecording = false;
                    isRecordPrepare = false;
                    isStopRecording = false;
                    recordFileName = null;
                    recordhStream = -1;
                }


            }
        } else {
            // Here a non-positive length signals that an event occurred rather than media.
            Log.e("historyDecodeData", " 收到错误数据,这个数据表示发生了事件 ");
        }
    }

    /**
     * 接收语音。
     */
    public void talkDecodeData(byte[] buf, int length, int h) {
        // Voice data of length zero or less is dropped without logging.
        if (length > 0) {
            P2PNewDevProtocol.getInstance().b(buf, length, h);
        }
    }


    /**
     * Opens the file in append mode, so existing content is kept. It writes LOCAL_FILE_HEAD before
     * any frame data. Failures are printed and leave the stream null.
     */
    public void recordPrepare() {
        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(recordFileName, true));
            bufferedOutputStream.write(ConstantsCore.LOCAL_FILE_HEAD);
            bufferedOutputStream.flush();
            Log.e("test_recore", "recordPrepare");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Flushes after each write so the written frames reach the file even if the recording is never
     * closed.
     */
    public void saveRecord(byte[] bytes) {
        if (recordFileName != null && bufferedOutputStream != null) {
            try {
                bufferedOutputStream.write(bytes);
                bufferedOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the raw file and derives the MP4 path, for example "/rec/cam1.h264" becomes
     * "/rec/cam1.mp4". It starts the conversion and hands monitoring to Mp4ProgressThread, so the
     * caller's frame callback does not wait for it.
     */
    public void saveRecordOver() {
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
                bufferedOutputStream = null;
                Log.e("test_recore", "saveRecordOver ");
                String srcPath = recordFileName;
                String desPath = recordFileName.substring(0, recordFileName.lastIndexOf(".")) + ".mp4";
                Mp4V2Converter.createFile(0, srcPath, desPath, 0, 0L);
                new Mp4ProgressThread(srcPath, desPath).start();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Polls the converter's progress every 200 ms. On reaching 100 it deletes the raw file, but
     * only if the MP4 exists. If progress stays below 100 for 1001 polls (about 200 seconds), it
     * deletes the partial MP4 and keeps the raw file. Both paths call Mp4V2Converter.destroy.
     */
    class Mp4ProgressThread extends Thread {
        String srcPath = "";
        String desPath = "";
        int whilecount = 0;

        public Mp4ProgressThread(String srcPath, String desPath) {
            this.srcPath = srcPath;
            this.desPath = desPath;
        }

        @Override
        public void run() {
            while (true) {
                double progress = Mp4V2Converter.getProgress();
                a.e("core_", "map4 progress:" + progress);
                if (progress >= 100) {
                    if (new File(desPath).exists()) {
                        File file = new File(srcPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    Mp4V2Converter.destroy();
                    whilecount = 0;
                    break;
                }
                whilecount++;
                if (whilecount > 1000) {
                    Mp4V2Converter.destroy();
                    File file = new File(desPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    break;
                }
                try {
                    // An interrupt is only printed and polling continues, so the loop ends only
                    // through completion or the poll limit.
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
