/*
 * Starts one Esptouch provisioning task at a time on a background thread and tracks it in mTask.
 * Each start overload builds an EsptouchTask, turning the timeout from seconds into milliseconds;
 * the first overload must first find the access point's BSSID from the current connection or from
 * repeated scans. All entry points are synchronized on this object, so checking and replacing
 * mTask cannot interleave. When a worker thread finishes, it clears mTask only if mTask still
 * refers to the same task, so stop followed by a new start is not undone by the old thread.
 */
package com.velraria.lib.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velraria.lib.Callback;

import java.util.Collections;
import java.util.List;

public class Esptouch1 {
    private static final String TAG = "Esptouch1";
    /**
     * Non-null while a task is running; start refuses to begin another until it is cleared by stop
     * or taskEnded.
     */
    private IEsptouchTask mTask;
    private Context mContext;

    private List<ScanResult> scan() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // startScan only requests a scan; getScanResults returns the latest results the system
        // has, which may be from an earlier scan.
        wifiManager.startScan();
        List<ScanResult> wifiList = wifiManager.getScanResults();

        if (wifiList != null)
            return wifiList;
        return Collections.emptyList();
    }

    private WifiInfo getConnectionInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    private String getSsid(WifiInfo wifiInfo) {
        String ssid = null;
        if (wifiInfo != null) {
            int len = wifiInfo.getSSID().length();
            // Android reports a UTF-8 SSID wrapped in double quotes, so "\"home\"" becomes home;
            // other forms are kept as given.
            if (wifiInfo.getSSID().startsWith("\"") && wifiInfo.getSSID().endsWith("\"")) {
                // 去掉SSID首尾的双引号
                ssid = wifiInfo.getSSID().substring(1, len - 1);
            } else {
                ssid = wifiInfo.getSSID();
            }
        }
        return ssid;
    }

    private String getBssid(String ssid) {
        WifiInfo apInfo = getConnectionInfo();
        if (apInfo != null) {
            String apSsid = getSsid(apInfo);
            // Using the connected AP's BSSID avoids scanning when the phone is already on the
            // requested network.
            if (ssid.equals(apSsid)) {
                return apInfo.getBSSID();
            }
        }
        /**
         * if can't get information about AP, try again get BSSID from scan result
         */
        List<ScanResult> scanResultList = null;
        // Tries up to 10 scans, sleeping 100 ms before every attempt after the first, so the wait
        // before giving up and returning null is about 900 ms.
        for (int i = 0; i < 10; ++i) {
            if (i > 0) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            scanResultList = scan();
            for (ScanResult scanResult : scanResultList) {
                if (ssid.equals(scanResult.SSID)) {
                    return scanResult.BSSID;
                }
            }
        }
        return null;
    }

    /**
     * 当前调用start()后，接口内会进行scan，用以获取bssid。
     * 所以请保证这时wifi是扫描得到wifi列表。
     *
     * @param totalTimeout 超时时间（秒）
     */
    public synchronized boolean start(String ssid,
                                      String psw,
                                      Context context,
                                      int totalTimeout) {
        if (mTask != null) {
            Log.e(TAG, "Esptouch1 ERROR: task is executing, do nothing else");
            return false;
        }

        mContext = context;
        // Scanning here runs on the caller's thread while the lock is held, and can block for the
        // retry loop in getBssid.
        String bssid = getBssid(ssid);
        if (bssid != null) {
            mTask = new EsptouchTask(
                    ssid,
                    bssid,
                    psw,
                    true,
                    totalTimeout * 1000,
                    context);
        } else {
            Log.w(TAG, "Esptouch1 WARN: can't get bssid by ssid");
            return false;
        }

        // The worker captures its own task reference so that taskEnded can tell whether mTask was
        // replaced in the meantime.
        final IEsptouchTask task = mTask;
        new Thread() {
            @Override
            public void run() {
                task.executeForResults(0);
                taskEnded(task);
            }
        }.start();
        return true;
    }

    /**
     * 使用传入的bssid启动配网。
     *
     * @param totalTimeout 超时时间（秒）
     */
    public synchronized boolean start(String ssid,
                                      String bssid,
                                      String psw,
                                      Context context,
                                      int totalTimeout) {
        if (mTask != null) {
            Log.e(TAG, "Esptouch1 ERROR: task is executing, do nothing else");
            return false;
        }

        mContext = context;
        // The given bssid is used as is, with no lookup; only null is rejected.
        if (bssid != null) {
            mTask = new EsptouchTask(
                    ssid,
                    bssid,
                    psw,
                    true,
                    totalTimeout * 1000,
                    context);
        } else {
            Log.w(TAG, "Esptouch1 WARN: can't get bssid by ssid");
            return false;
        }

        final IEsptouchTask task = mTask;
        new Thread() {
            @Override
            public void run() {
                task.executeForResults(0);
                taskEnded(task);
            }
        }.start();
        return true;
    }

    /**
     * @param ssid
     * @param bssid
     * @param isSsidHidden Indicates whether the SSID is hidden or not.
     * @param psw
     * @param context
     * @param totalTimeout 超时时间（秒）
     * @return
     */
    public synchronized boolean start(String ssid,
                                      String bssid,
                                      boolean isSsidHidden,
                                      String psw,
                                      Context context,
                                      int totalTimeout) {
        if (mTask != null) {
            Log.e(TAG, "Esptouch1 ERROR: task is executing, do nothing else");
            return false;
        }

        mContext = context;
        if (bssid != null) {
            mTask = new EsptouchTask(
                    ssid,
                    bssid,
                    psw,
                    isSsidHidden,
                    totalTimeout * 1000,
                    context);
        } else {
            Log.w(TAG, "Esptouch1 WARN: can't get bssid by ssid");
            return false;
        }

        final IEsptouchTask task = mTask;
        new Thread() {
            @Override
            public void run() {
                task.executeForResults(0);
                taskEnded(task);
            }
        }.start();
        return true;
    }

    /**
     * 任务结束后清除它，除非已换成新的任务
     */
    private synchronized void taskEnded(IEsptouchTask task) {
        // Without this identity check, an old worker finishing late could clear a newer task that
        // a later start created.
        if (mTask == task) {
            mTask = null;
        }
    }

    public synchronized void stop() {
        if (mTask != null) {
            mTask.interrupt();
            // Clearing mTask at once lets start run again immediately; when the interrupted worker
            // ends, taskEnded sees a different task and does nothing.
            mTask = null;
        }
    }

    /**
     * 监听设备IP
     *
     * @param callback
     */
    public synchronized void deviceGetIpCallback(final Callback<byte[]> callback) {
        // With no running task, the callback is dropped without notice.
        if (mTask != null) {
            mTask.deviceGetIpCallback(callback);
        }
    }
}
