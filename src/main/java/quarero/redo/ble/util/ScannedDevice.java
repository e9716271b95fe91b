package quarero.redo.ble.util;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan, with the signal strength it was found with.
 */
public class ScannedDevice {

    private BluetoothDevice mDevice;
    private int mRssi;

    public ScannedDevice(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * The device's name, or its address when it has none.
     */
    public String getDisplayName() {
        String name = mDevice.getName();
        return name == null || name.isEmpty() ? mDevice.getAddress() : name;
    }
}
