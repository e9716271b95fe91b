/*
 * Callback interface that hands raw received byte data to a listener.
 */
package com.teltetia.blecontrol.imp;

/**
 * ble 回调被动获取的数据
 */

public interface IBLEGetData {
    void onGetData(byte[] data);
}
