/*
 * Defines a provisioning task that runs synchronously through one of the execute methods, can be
 * interrupted from another thread, and reports the device IP through a callback.
 */
package com.velraria.lib.wifi;

import com.velraria.lib.Callback;

import java.util.List;

public interface IEsptouchTask {
    /**
     * set the esptouch listener which will be called during execute the
     * Esptouch task
     * 
     * @param listener
     *            the esptouch listener which will be called during execute the
     *            Esptouch task
     */
    void setEsptouchListener(IEsptouchListener listener);

    /**
     * Interrupt the Esptouch Task.
     */
    void interrupt();

    /**
     * Execute the Esptouch Task and return the result of Esptouching.
     * 
     * @return the Esptouch result
     */
    IEsptouchResult executeForResult() throws RuntimeException;
    
    /**
     * Execute the Esptouch Task and return the results of Esptouching.
     * 
     * @param taskResultCount the wanted result count
     * @return the Esptouch results list
     */
    List<IEsptouchResult> executeForResults(int taskResultCount) throws RuntimeException;

    /**
     * Return whether the task is cancelled
     * 
     * @return whether the task is cancelled
     */
    boolean isCancelled();

    /**
     * 设备获取到的IP
     * 
     * @param callback
     *            the InetAddress of Esptouch 回调函数
     */
    void deviceGetIpCallback(Callback<byte[]> callback);
}
