package com.teltetia.blecontrol.imp;

/**
 * ble连接状态监听
 */

public interface IBLEConnectState {
    /**
     * 回调连接状态
     */
    void onConnectStateChange(int onState);
}
