/*
 * Binding works through LocalBinder, yet this stub never broadcasts any of the four GATT actions
 * its filter lists, so a receiver registered with that filter never fires.
 */
package com.lefu.es.ble;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Lefu scale SDK's connection service. It binds, but no scale is reachable here:
 * a connect fails, no service is found, and nothing is written or notified.
 */
public class BluetoothLeService extends Service {

    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_DATA_AVAILABLE);
        return filter;
    }

    public boolean initialize() {
        return true;
    }

    public boolean connect(String address) {
        return false;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return new ArrayList<>();
    }

    /**
     * The first characteristic whose UUID contains uuidPart, e.g. "fff1"; null when none does.
     */
    public BluetoothGattCharacteristic getCharacteristic(List<BluetoothGattService> services, String uuidPart) {
        // getSupportedGattServices always returns an empty list here, so when given that list this
        // loop finds nothing and the method returns null.
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (c.getUuid().toString().contains(uuidPart)) {
                    return c;
                }
            }
        }
        return null;
    }

    public boolean wirteCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return false;
    }
}
