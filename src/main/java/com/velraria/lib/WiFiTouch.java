/*
 * Keeps at most one Esptouch1 Wi-Fi provisioning task for the whole app and tracks whether it is
 * still live. start stops any running task, creates a fresh Esptouch1, and records whether it
 * started, the timeout in ms and the start time. isRunning treats a task as live only while it
 * exists, started successfully and has not passed that time limit. stop clears all of this state
 * and resets the timestamps to -1. The public methods are synchronized and the fields volatile, so
 * these checks stay consistent across threads.
 */
package com.velraria.lib;

import android.content.Context;
import android.util.Log;

import com.velraria.lib.wifi.Esptouch1;

/**
 * ESP Touch wrapper
 */

public class WiFiTouch {
    private String TAG = "WiFiTouch";
    private volatile Esptouch1 mEsptouch1; // current esptouch task
    private volatile boolean mIsEsptouch1StartSuc; // whether the task is start successfully

    /**
     * -1 means no task is recorded; isTimeout treats it as already timed out.
     */
    private volatile long mStartTimestamp = -1; //毫秒
    private volatile long mTimeout = -1;

    private WiFiTouch() {
    }

    /**
     * The holder class loads only on the first getInstance call, so creating the single instance
     * is lazy and needs no locking.
     */
    private static class InstanceHolder {
        static WiFiTouch instance = new WiFiTouch();
    }

    public static WiFiTouch getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * A task counts as timed out when no timing was recorded or the clock is past start + timeout.
     * For example, a start stamp of 1100 and a timeout of 60000 give "timed out" once the time
     * exceeds 61100 ms.
     */
    private boolean isTimeout() {
        if (mStartTimestamp < 0 || mTimeout < 0) {
            return true;
        }

        return System.currentTimeMillis() > (mStartTimestamp + mTimeout);
    }

    /**
     * Start the task.
     *
     * @param apSsid     the ap's ssid
     * @param apPassword the ap's password
     * @param context    the {@link Context}
     * @param timeout    timeout second
     */

    public synchronized void start(String apSsid, String apPassword,
                                   Context context, int timeout) {
        Log.d(TAG, "WiFiTouch start() ssid:" + apSsid + ",timeout:" + timeout);


        // Stopping first ensures the old task cannot keep running unseen after its reference is
        // replaced below.
        if (isRunning()) {
            Log.w(TAG, "WiFiTouch start(): one task is running, so stop it before start a new one");
            stop();
        }

        mEsptouch1 = new Esptouch1(); //每次都新建一个对象
        // A false return leaves the object set, but isRunning then reports false at once.
        mIsEsptouch1StartSuc = mEsptouch1.start(apSsid,apPassword,  context, timeout);
        // timeout arrives in seconds and isTimeout compares milliseconds, so 60 becomes 60000.
        mTimeout = timeout * 1000;
        mStartTimestamp = System.currentTimeMillis() + 100; //防止当前任务刚开始，就检查超时了
    }

    /**
     * 停止任务
     */
    public synchronized void stop() {
        Log.d(TAG, "WiFiTouch stop()");

        if (mEsptouch1 != null) { //这只是函数调用，它很快返回， 即使线程内部在干活, 所以stop时可能有该任务的结果的广播在发送
            mEsptouch1.stop();
            mEsptouch1 = null;
            mIsEsptouch1StartSuc = false;

            // Resetting to -1 makes isTimeout return true until the next start.
            mStartTimestamp = -1;
            mTimeout = -1;
        }
    }

    public synchronized boolean isRunning() {
        // A timed-out task is only reported as not running; its object and fields stay set until
        // stop or the next start.
        if (mEsptouch1 == null || mIsEsptouch1StartSuc == false) {
            return false;
        }

        return !isTimeout();
    }

    /**
     * Unlike the other methods this one is not synchronized. With no current task, the callback is
     * dropped without being called.
     */
    public void deviceGetIpCallback(Callback<byte[]> callback) {
        if (mEsptouch1 != null) {
            mEsptouch1.deviceGetIpCallback(callback);
        }
    }


}
