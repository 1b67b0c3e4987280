/*
 * Stand-in for Espressif's ESPTouch result (see EsptouchTask).
 */
package com.velraria.lib.wifi;

import java.net.InetAddress;

public class EsptouchResult implements IEsptouchResult {
    private final boolean isSuc;
    private final String bssid;
    private final InetAddress inetAddress;
    private final boolean isCancelled;

    /**
     * Cancellation is fixed here at construction, while Espressif's result starts uncancelled and
     * changes through setIsCancelled.
     */
    public EsptouchResult(boolean isSuc, String bssid, InetAddress inetAddress, boolean isCancelled) {
        this.isSuc = isSuc;
        this.bssid = bssid;
        this.inetAddress = inetAddress;
        this.isCancelled = isCancelled;
    }

    @Override
    public boolean isSuc() {
        return isSuc;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public InetAddress getInetAddress() {
        return inetAddress;
    }
}
