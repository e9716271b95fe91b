package com.teltetia.blecontrol.imp;

import android.bluetooth.BluetoothDevice;

/**
 * ble扫描接口
 */

public interface IBLEScan {
    /**
     * 回调设备BluetoothDevice的扫描监听
     */
    void onScan(BluetoothDevice device, int rssi);

    /**
     * 回调扫描状态
     */
    void onScanStateChange(int onState);
}
