/*
 * Describes the outcome of one provisioning attempt: whether it succeeded or was cancelled, the
 * BSSID it is bound to, and the IP address the device reported.
 */
package com.velraria.lib.wifi;

import java.net.InetAddress;

public interface IEsptouchResult
{
    /**
     * Return whether the Esptouch result is successful.
     * 
     * @return whether the Esptouch result is successful.
     */
    boolean isSuc();

    /**
     * Return the bssid which is bound for device.
     * 
     * @return the bssid which is bound for device.
     */
    String getBssid();

    /**
     * Return whether the task is cancelled
     * 
     * @return whether the task is cancelled
     */
    boolean isCancelled();

    /**
     * 设备获取到的IP
     * 
     * @return the InetAddress of Esptouch
     */
    InetAddress getInetAddress();
}
