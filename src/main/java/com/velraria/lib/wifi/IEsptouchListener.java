/*
 * Interface that an ESPTouch task notifies with one IEsptouchResult for each device.
 */
package com.velraria.lib.wifi;

public interface IEsptouchListener {
    /**
     * 每收到一个设备的结果时调用
     *
     * @param result the Esptouch result
     */
    void onEsptouchResultAdded(IEsptouchResult result);
}
