/*
 * Finds Bluetooth LE devices through the app's shared BLEManager in one of two modes. startConnect
 * with an empty address runs startScan, whose listener lists each named device once by address and
 * reports each new one to IScan with type 0. Any other address makes this object the listener for
 * a scan bounded by 10 * 1000; onScan then stops the scan, connects to the first match and reports
 * it with type 1, and onScanStateChange shows a toast when the scan ends. Each IScan callback is
 * posted through runOnUiThread, so the caller receives it on the activity's UI thread.
 */
package com.tellatra.fitness.coach;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.widget.Toast;

import com.teltetia.blecontrol.BLEStateCode;
import com.teltetia.blecontrol.imp.IBLEScan;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 连接指定蓝牙设备
 *
 */
public class ScanDevice implements IBLEScan {
    private String mAddress;

    private IScan iScan;

    private AppContext mAppContext;

    private Activity mActivity;
    //显示到列表的Name
    private final static String KEY_NAME = "key1";
    //显示到列表的Mac
    private final static String KEY_MAC = "key2";
    //显示到列表的扩展信息
    private final static String KEY_INFO = "3";
    //原数据
    private final static String KEY_DATA = "DATA";

    private final static int TYPE_SCAN_ALL = 0;

    private final static int TYPE_ADDRESS = 1;

    /**
     * 设备列表
     */
    private ArrayList<HashMap<String, Object>> mDeviceList = new ArrayList<HashMap<String, Object>>();

    public interface IScan {

        /**
         * 完成
         *
         * @param device 设备信息
         * @param type   result source, 0 from the scan for all devices, 1 when found by the given MAC address
         */
        void onScanOK(BluetoothDevice device, int type);
    }

    public ScanDevice(final Activity activity, IScan iScan) {
        mActivity = activity;

        this.iScan = iScan;

        // The activity's Application must be an AppContext, or this cast throws
        // ClassCastException.
        this.mAppContext = (AppContext) mActivity.getApplication();
    }

    /**
     * 开始扫描设备按ADDRESS
     *
     * @param address 设备地址，为空时扫描全部设备
     */
    public void startConnect(String address) {

        this.mAddress = address;

        // address must not be null. An empty string lists every named device. Any other value
        // scans for that address with this object as the listener.
        if (this.mAddress.equals("")) {

            startScan();

        } else {

            // The listener is set before the scan starts, so results for this scan reach onScan
            // below.
            mAppContext.getBleManager().setIBleScan(this);

            mAppContext.getBleManager().scanLeDeviceStart(10 * 1000);
        }
    }

    /**
     * 扫描设备
     */

    public void startScan() {
        // Clearing the list makes devices found by an earlier scan count as new and be reported
        // again.
        mDeviceList.clear();

        mAppContext.getBleManager().bleClose();

        mAppContext.getBleManager().setIBleScan(new IBLEScan() {
            @Override
            public void onScan(final BluetoothDevice device, final int rssi) {

                // Devices without a name are skipped. A known address only gets its RSSI text
                // refreshed, so each address is listed once and handed to the caller once.
                if (device.getName() != null) {
                    for (int i = 0; i < mDeviceList.size(); i++) {
                        HashMap<String, Object> map = mDeviceList.get(i);
                        // KEY_DATA holds the BluetoothDevice itself, used here to match addresses;
                        // KEY_NAME, KEY_MAC and KEY_INFO hold display copies of its name, address
                        // and signal strength.
                        BluetoothDevice mBT = (BluetoothDevice) map.get(KEY_DATA);
                        if (mBT.getAddress().equals(device.getAddress())) {

                            map.put(KEY_INFO, "RSSI:" + rssi);

                            return;
                        }
                    }

                    // Example: the first result for an address with rssi -60 adds an entry with
                    // info "RSSI:-60"; a later result for the same address with -55 only rewrites
                    // that text.
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put(KEY_DATA, device);
                    map.put(KEY_NAME, device.getName());
                    map.put(KEY_MAC, device.getAddress());
                    map.put(KEY_INFO, "RSSI:" + rssi);
                    mDeviceList.add(map);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iScan.onScanOK(device, TYPE_SCAN_ALL);
                        }
                    });
                }
            }

            @Override
            public void onScanStateChange(final int stateCode) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (stateCode == BLEStateCode.SS_SCAN_UN) {
                        } else if (stateCode == BLEStateCode.SS_SCAN_ING) {
                        } else if (stateCode == BLEStateCode.SS_SCAN_ED) {
                        }
                    }
                });
            }
        });

        mAppContext.getBleManager().scanLeDeviceStart(-1);
    }


    private void warningDialog() {
    }

    /**
     * 扫描成功事件
     */
    @Override
    public void onScan(final BluetoothDevice device, final int rssi) {
        // 只处理指定地址的设备

        if (device.getAddress().equals(mAddress)) {

            // Reached only on an exact, case-sensitive match with the stored address; the scan is
            // stopped, then a connection to that address is requested, then the device is
            // reported.
            mAppContext.getBleManager().scanLeDeviceStop();

            mAppContext.getBleManager().bleConnect(mAddress);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iScan.onScanOK(device, TYPE_ADDRESS);

                }
            });
        }

    }

    /**
     * 扫描状态改变事件
     */
    @Override
    public void onScanStateChange(final int stateCode) {

        // Only the end-of-scan state is acted on; the toast tells the user that no device was
        // found nearby and to check and try again.
        if (stateCode == BLEStateCode.SS_SCAN_ED) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(mActivity, "在附近未搜索到设备请检查后再试", Toast.LENGTH_SHORT).show();

                }
            });
        }
    }
}
