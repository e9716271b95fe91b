/*
 * Drives a single GATT link to one device address. connect() opens the link and starts a timeout;
 * the inner callback answers link-up by discovering services, and getService() then picks the
 * fixed write and notify characteristics and enables notifications. bleGetData() sends an 8-byte
 * request that starts with 0xfe and ends in a checksum. Every progress and timeout code goes
 * through bleChangeState(), which runs on a single-thread executor, reports the code to
 * IBLEConnectState and then picks the next step (retry, reconnect or close). Notification bytes
 * collect in mBuffer until transform() sees a 16-byte frame and hands a copy to IBLEGetData, so
 * both listeners must be set before connecting.
 */
package com.teltetia.blecontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.teltetia.blecontrol.imp.IBLEConnectState;
import com.teltetia.blecontrol.imp.IBLEGetData;
import com.teltetia.blecontrol.util.BLEL;
import com.teltetia.blecontrol.util.BleByteUtil;
import com.teltetia.blecontrol.util.BleSetup;

import java.util.List;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 蓝牙Client端
 */

public class BLEClient {
    public static final String TAG = "BTHClient";

    /**
     * Result codes of connect() and close(); getService() also returns -5 and -6, and send2()
     * returns a literal -1 when not connected.
     */
    public static final int RET_NOERROR = 0;
    public static final int RET_BLUETOOTHADAPTE_RERROR = -2;
    public static final int RET_BLUETOOTHADAPTER_DISABLE = -3;   //蓝牙卡关闭
    public static final int RET_DEVICE_DISCONNECT = -4;     //链接断开
    public static final int RET_DEVICEBUSY = -1;

    /**
     * Kept so reconnection() can connect to the same device again; it is saved before the adapter
     * checks in connect().
     */
    private String mAddress;//连接地址
    private MyBluetoothGattCallback mGattCallback;//回调接口
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mAdapter;//蓝牙Adapter
    private BluetoothDevice mDevice;//蓝牙设备
    private BluetoothGatt mBluetoothGatt;
    /**
     * Stays null until getService() finds the service; close() clears it together with both
     * characteristics, and IsConnected() tests all of them.
     */
    private BluetoothGattService myBluetoothGattService1 = null; //服务
    public static final UUID UUID_SERVICE1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");//服务UUID
    public static final UUID UUID_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");//写UUID
    public static final UUID UUID_READ = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");//读UUID

    private BluetoothGattCharacteristic mBluetoothGattCharacteristicRead = null;//读特征值
    private BluetoothGattCharacteristic mBluetoothGattCharacteristicWrite = null;//写特征值
   //辅助变量
    //各种超时时间设置
    private BleSetup mConnectSetup = new BleSetup(10000L, 10); //连接超时,10s,10次
    private BleSetup mDiscoverServiceSetup = new BleSetup(5000L, 1); //获取service超时,5s一次
    /**
     * Same shape as the connect setting: a 3 s wait per data request, with a count of 10 that the
     * CS_GET_DATA_TIMEOUT case checks through stepping().
     */
    private BleSetup mGetDataSetup = new BleSetup(3000L, 10);
    /**
     * Lists all three settings so reset() can reset them in one loop; a new setting must be added
     * here too or close() will not reset it.
     */
    private BleSetup mBleSetups[] = {mConnectSetup, mDiscoverServiceSetup, mGetDataSetup};
    /**
     * Counts reconnection() attempts. Only the one-argument connect() clears it; reconnection()
     * calls the two-argument form, so the count builds up across retries.
     */
    private int mReconnectionCount = 0;

    /**
     * Holds notification bytes that have not yet formed a frame; mnDataLen is how many leading
     * bytes are pending, from 0 to 1024.
     */
    private byte[] mBuffer = new byte[1024];
    private int mnDataLen = 0;

    private Context mContext;
    /**
     * A single thread, so the state handlers run one at a time in the order they were posted,
     * whether they come from GATT callbacks or Timer threads.
     */
    private ExecutorService mPool;

    public void setIBLEConnectState(IBLEConnectState IBLEConnectState) {
        this.IBLEConnectState = IBLEConnectState;
    }
    //接口---------------------------------------------------------------------
    private IBLEConnectState IBLEConnectState;
    private IBLEGetData ibleGetData;

    public void setIbleGetData(IBLEGetData ibleGetData) {
        this.ibleGetData = ibleGetData;
    }

    /**
     * getAdapter() returns null on hardware without Bluetooth, and connect() reports that as
     * RET_BLUETOOTHADAPTE_RERROR.
     */
    protected BLEClient(Context context) {
        mContext = context;
        mPool = Executors.newSingleThreadExecutor();
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = mBluetoothManager.getAdapter();
    }

    /**
     * Called from close(), so each new connection starts with fresh timer settings and an empty
     * receive buffer.
     */
    protected void reset() {
        for(int i=0; i< mBleSetups.length; i++) {
            mBleSetups[i].reset();
        }

        mnDataLen = 0;
    }

    /**
     * Posts the work rather than running it inline, and a nested bleChangeState() posts another
     * task. For example, CS_GET_DATA_FAIL leads to CS_CONNECTION_ERROR and then close(), run as
     * two separate tasks, and the listener sees both codes in order.
     */
    private void bleChangeState(final int state){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                BLEL.i(TAG, "状态改变:" + state);
                IBLEConnectState.onConnectStateChange(state);

                switch (state) {//在这边处理状态改变的动作，这样才能在多线程也能控制
                    case BLEStateCode.CS_CONNECT_ING: //连接中
                    case BLEStateCode.CS_GET_DATA_ING: //获取数据中
                        break;
                    case BLEStateCode.CS_CONNECT_ED: //已连接
                        // Resetting here makes a later connect timeout count its retries from the
                        // start again.
                        mConnectSetup.reset();
                        break;
                    case BLEStateCode.CS_CONNECT_TIMEOUT: {                       //连接超时
                        // When stepping() reports true, the connect retries count as spent and the
                        // flow ends in CS_CONNECTION_ERROR; otherwise it reconnects.
                        if(mConnectSetup.stepping()){
                            bleChangeState(BLEStateCode.CS_CONNECTION_ERROR);
                            break;
                        }
                        BLEClient.this.reconnection();//继续连接
                        break;
                    }
                    case BLEStateCode.CS_CONNECTION_ERROR: {   //连接失败
                        // Ends the flow: close() drops the GATT and resets all state, and nothing
                        // in this class reconnects after it.
                        BLEClient.this.close();
                        break;
                    }
                    case BLEStateCode.CS_DISCOVERSERVICE_ED: {   //服务已获取
                        mDiscoverServiceSetup.reset();
                        break;
                    }
                    case BLEStateCode.CS_DISCOVERSERVICE_TIMEOUT: {   //获取服务超时
                        // Service discovery gets no retry: a single timeout goes straight to
                        // connection failure without consulting stepping().
                        bleChangeState(BLEStateCode.CS_CONNECTION_ERROR);
                        break;
                    }
                    case BLEStateCode.CS_GET_DATA_ED: {   //收到数据
                        mGetDataSetup.reset();
                        break;
                    }
                    case BLEStateCode.CS_GET_DATA_TIMEOUT: {   //获取数据超时
                        if(mGetDataSetup.stepping()){
                            bleChangeState(BLEStateCode.CS_GET_DATA_FAIL);
                            break;
                        }

                        // Resends the request with the parameters saved by the last
                        // bleGetData(...) call.
                        bleGetData();
                        break;
                    }
                    case BLEStateCode.CS_GET_DATA_FAIL: {   //获取数据失败
                        bleChangeState(BLEStateCode.CS_CONNECTION_ERROR);
                        break;
                    }
                    default:
                        BLEL.w(TAG, "未处理的状态" + state);
                }
            }
        };

        mPool.execute(runnable);
    }

    /**
     * 是否已连接并获取到读写特征值
     * @return
     */
    protected boolean IsConnected(){
        // True only after getService() has found both characteristics; close() clears them, so
        // send2() refuses after a disconnect.
        return (mBluetoothGatt != null && myBluetoothGattService1 != null && mBluetoothGattCharacteristicRead != null && mBluetoothGattCharacteristicWrite != null);
    }

    //连接蓝牙服务器
    protected int connect(String strServerAddress) {
        mReconnectionCount = 0;
        // Starts a fresh attempt chain with the reconnect count at 0.
        return connect(strServerAddress, false);//默认不重连
    }

    /**
     * A RET_NOERROR result means the attempt started, not that the link is up; the outcome arrives
     * later as CS_ codes through bleChangeState().
     */
    protected int connect(String strServerAddress, boolean bRetry) {
        int ret = RET_NOERROR;
        // Drops any earlier GATT link, characteristics, timer settings and buffered bytes so they
        // don't mix with the new connection.
        close();
        mAddress = strServerAddress;//保存地址

        if (mAdapter == null) {
            return RET_BLUETOOTHADAPTE_RERROR;
        }

        if (!mAdapter.isEnabled()) {
            return RET_BLUETOOTHADAPTER_DISABLE;
        }

        // getRemoteDevice() throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address string.
        mDevice = mAdapter.getRemoteDevice(strServerAddress);        //创建设备
        //直接尝试连接
        bleChangeState(BLEStateCode.CS_CONNECT_ING);
        // If no connection arrives within 10 s, posts CS_CONNECT_TIMEOUT.
        mConnectSetup.timingBegins(new TimerTask() {
            @Override
            public void run() {
                bleChangeState(BLEStateCode.CS_CONNECT_TIMEOUT);
            }
        });

        mGattCallback = new MyBluetoothGattCallback();//创建回调
        // autoConnect is false, so this is a direct connection attempt; its result arrives in
        // onConnectionStateChange().
        mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);//连接蓝牙
        return ret;
    }
    //开启并获取服务
    protected int getService() {
        // Called from onServicesDiscovered(). Any early return skips CS_DISCOVERSERVICE_ED, so the
        // 5 s discovery timer later posts CS_DISCOVERSERVICE_TIMEOUT.
        myBluetoothGattService1 = mBluetoothGatt.getService(UUID_SERVICE1);
        if (myBluetoothGattService1 == null) {
            BLEL.i(TAG, "myBluetoothGattService1 == null");
            return RET_DEVICE_DISCONNECT;
        }

        mBluetoothGattCharacteristicWrite = myBluetoothGattService1.getCharacteristic(UUID_WRITE);    //写
        if (mBluetoothGattCharacteristicWrite == null) {
            BLEL.i(TAG, "mBluetoothGattCharacteristicWrite == null");
            // -6 means the write characteristic is missing and -5 the read characteristic; the
            // caller, onServicesDiscovered(), ignores both, so failure then comes by timeout.
            return -6;
        }
        mBluetoothGattCharacteristicRead = myBluetoothGattService1.getCharacteristic(UUID_READ);    //读
        if (mBluetoothGattCharacteristicRead == null) {
            BLEL.i(TAG, "mBluetoothGattCharacteristicRead == null");
            return -5;
        }
        //开启读特征值的通知，否则收不到返回值
        mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristicRead, true);
        //还有一个描述
        BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristicRead.getDescriptor(UUID
                .fromString("00002902-0000-1000-8000-00805f9b34fb"));
        // 0x2902 is the standard Client Characteristic Configuration descriptor, and writing
        // ENABLE_NOTIFICATION_VALUE to it asks the peer to send notifications.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
       // Posted without waiting for onDescriptorWrite(), so a request sent right after this can go
       // out before notifications are enabled.
       bleChangeState(BLEStateCode.CS_DISCOVERSERVICE_ED);

        return RET_NOERROR;
    }
    //关闭蓝牙
    protected int close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt.disconnect();
            // Setting the field to null makes IsConnected() false and lets connect() start over.
            mBluetoothGatt = null;//关闭蓝牙
        }
        myBluetoothGattService1 = null;
        mBluetoothGattCharacteristicRead = null;
        mBluetoothGattCharacteristicWrite = null;
        reset();
        return RET_NOERROR;
    }
    //重连
    protected void reconnection() {
        // The count runs 0..6 before this check, so there are 7 reconnect attempts before
        // CS_RECONNECTION_FAILED is reported, the last attempt's GATT is closed and the count goes
        // back to 0.
        if (mReconnectionCount > 6) {
            if (IBLEConnectState != null) {
               //回调，重连次数用尽
                IBLEConnectState.onConnectStateChange(BLEStateCode.CS_RECONNECTION_FAILED);
            }

            // The GATT from the last failed attempt is released here, and the count goes back to 0
            // for the next chain.
            close();
            mReconnectionCount = 0;
            return;
        }

        // With an empty saved address nothing happens, and the count does not grow.
        if (!mAddress.isEmpty()) {
            close();
            connect(mAddress, false);// 重连
            mReconnectionCount++;
        }
    }

    /**
     * Writes the request, then queues a read of the notify characteristic. RET_NOERROR means both
     * requests were handed to the stack, not that they finished.
     */
    protected int send2(byte[] data) {
        if (!IsConnected()) {
            BLEL.i(TAG,"!IsConnected().");
            return -1;
        }

        mBluetoothGattCharacteristicWrite.setValue(data);
        mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristicWrite);
        mBluetoothGatt.readCharacteristic(mBluetoothGattCharacteristicRead);

        return RET_NOERROR;
    }

    /**
     * 数据解析并回调，
     * @param buffer
     * @param nDatalen
     * @return
     */
    private int transform(byte[] buffer, int nDatalen){
        // Only exactly 16 buffered bytes count as a frame. A shorter buffer returns 0, so the
        // caller keeps the bytes to join the next notification; a longer one can never become a
        // frame, so it is returned as used and the caller drops it.
        if(nDatalen == 16) {
            // The success code is posted before the listener gets the data, so the data timer is
            // reset for the next request.
            bleChangeState(BLEStateCode.CS_GET_DATA_ED);
        } else {
            BLEL.i(TAG, "数据解析：长度不对" + nDatalen);
            return nDatalen > 16 ? nDatalen : 0;
        }

        // Hands over a copy because mBuffer is reused for the next notification.
        byte[] dataValue = new byte[nDatalen];
        System.arraycopy(buffer, 0, dataValue, 0, nDatalen);
        ibleGetData.onGetData(dataValue);

        return nDatalen;
    }

    /**
     * The last request's parameters, saved so a data timeout can resend the same request.
     */
    private int mGetData_group;
    private int mGetData_gender;
    private int mGetData_level;
    private int mGetData_height;
    private int mGetData_age;
    private int mGetData_company;

    private void bleGetData(){
        bleGetData(mGetData_group, mGetData_gender, mGetData_level, mGetData_height, mGetData_age, mGetData_company);
    }

    /**
     * Builds {0xfe, group, gender, level, height, age, company, crc}. Each int keeps only its low
     * 8 bits, so a height of 300 (0x12C) is sent as 0x2C, which is 44. The timer starts before
     * send2(), so even when send2() refuses, the timeouts still lead to retries and then
     * CS_GET_DATA_FAIL.
     */
    public void bleGetData(int group, int gender, int level, int height, int age, int company ) {
        mGetData_group = group;
        mGetData_gender = gender;
        mGetData_level = level;
        mGetData_height = height;
        mGetData_age = age;
        mGetData_company = company;

        bleChangeState(BLEStateCode.CS_GET_DATA_ING);
        mGetDataSetup.timingBegins(new TimerTask() {
            @Override
            public void run() {
                bleChangeState(BLEStateCode.CS_GET_DATA_TIMEOUT);
            }
        });

        byte[] buffer = {(byte) 0xfe, (byte)group, (byte) gender, (byte)level,  (byte)height,  (byte)age,  (byte)company, 0};

        // The checksum covers bytes 1 to 6 only: 8 - 2 = 6 bytes, leaving out the 0xfe marker and
        // the checksum slot itself.
        byte[] bufferCrc = new byte[buffer.length - 2]; //去掉第一帧标志和crc位
        System.arraycopy(buffer, 1, bufferCrc, 0, bufferCrc.length);

        // The last slot, index 7, receives the checksum of those six bytes.
        buffer[buffer.length-1] = BleByteUtil.crc(bufferCrc, bufferCrc.length);
        send2(buffer);
    }

    /**
     * Runs on a Bluetooth stack thread; every state decision is passed to bleChangeState() so it
     * runs on mPool instead.
     */
    class MyBluetoothGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BLEL.i(TAG, "onConnectionStateChange() called with gatt = [" + gatt + "], status = [" + status + "], newState = [" + newState + "]");
            if (newState == BluetoothProfile.STATE_CONNECTED) {                                                 //连接成功
                // Resets the connect retry counter through the CS_CONNECT_ED case before discovery
                // starts.
                bleChangeState(BLEStateCode.CS_CONNECT_ED);

                //超时设置
                mDiscoverServiceSetup.timingBegins(new TimerTask() {
                    @Override
                    public void run() {
                        bleChangeState(BLEStateCode.CS_DISCOVERSERVICE_TIMEOUT);
                    }
                });
                // The 5 s timer set just above posts CS_DISCOVERSERVICE_TIMEOUT unless getService()
                // reaches CS_DISCOVERSERVICE_ED first.
                mBluetoothGatt.discoverServices();//开启服务获取
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {   //连接断开

                // CS_CONNECT_OUTAGES has no case in the switch; it is passed to the listener and
                // logged as unhandled.
                bleChangeState(BLEStateCode.CS_CONNECT_OUTAGES);
                // Only drops the link; no reconnection is started from a disconnect.
                close();//关闭蓝牙
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {                             //发现了服务
                BLEL.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED");

                List<BluetoothGattService> gattServices = gatt.getServices();
                for (BluetoothGattService gattService : gattServices) {
                    BLEL.i(TAG, "Found service: " + gattService.getUuid());
                }
                // getService() finds the characteristics and enables notifications; its return
                // code is not checked here.
                getService();//获取服务
            } else {
                // Only logged here; the discovery timer then leads to CS_DISCOVERSERVICE_TIMEOUT and
                // failure.
                BLEL.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            BLEL.w(TAG, "onCharacteristicRead received: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {                                                                     //如果读取成功
                characteristic.getValue();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BLEL.w(TAG, "onCharacteristicChanged received: " + characteristic.getUuid());

            // Only notifications from the read characteristic are buffered; others are just
            // logged.
            if (UUID_READ.equals(characteristic.getUuid())) {
                mBluetoothGatt.readCharacteristic(characteristic);        //读取特征数据

                byte[] data = characteristic.getValue();
                // An empty notification leaves the pending bytes untouched.
                if(data ==null || data.length <= 0) {
                    return;
                }

                // Hex dump for the log; %2x prints each byte as two hex digits, so -1 prints as
                // ff.
                String strText = String.format("输入：%d bytes [", data.length);
                for (int i = 0; i < data.length; i++) {
                    strText += String.format("%2x ", data[i]);
                }
                strText+="]";

                BLEL.i(TAG, strText);

                // If the chunk does not fit behind the pending bytes, they are dropped and the
                // chunk is stored at 0. For example, 1020 pending bytes plus a 10-byte chunk
                // leaves only those 10 bytes, and a chunk over 1024 bytes is discarded whole.
                if (data.length > mBuffer.length - mnDataLen) {
                    BLEL.i(TAG, "数据长度超出缓冲区：" + (mnDataLen + data.length));
                    mnDataLen = 0;
                    if (data.length > mBuffer.length) {
                        return;
                    }
                }

                System.arraycopy(data, 0, mBuffer, mnDataLen, data.length);

                mnDataLen += data.length;
                // A return of 0 keeps the bytes for the next notification; any other return equals
                // mnDataLen and clears the buffer. For example, chunks of 10 then 6 bytes give one
                // 16-byte frame, while 10 then 10 makes 20 bytes, which are dropped.
                int nProcessLen = transform(mBuffer, mnDataLen);//输出数据
                if(nProcessLen == mnDataLen){
                    mnDataLen = 0;
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Logs the value that was written, as confirmation of the request sent by send2().
            BLEL.w(TAG, "onCharacteristicWrite received: " + status);
            byte[] data = characteristic.getValue();
            if(data ==null || data.length <= 0) {
                return;
            }

            String strText = String.format("输出：%d bytes [", data.length);
            for (int i = 0; i < data.length; i++) {
                strText += String.format("%x ", data[i]);
            }
            strText+="]";
            BLEL.i(TAG, strText);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {//读描述的回调
            // This and the following callbacks only log; they do not change the connection state.
            super.onDescriptorRead(gatt, descriptor, status);
            BLEL.e(TAG, "MyBluetoothGattCallback.onDescriptorRead(gatt = [" + gatt + "], descriptor = [" + descriptor + "], status = [" + status + "])");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {//写描述的回调
            super.onDescriptorWrite(gatt, descriptor, status);
            BLEL.e(TAG, "MyBluetoothGattCallback.onDescriptorWrite(gatt = [" + gatt + "], descriptor = [" + descriptor + "], status = [" + status + "])");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            BLEL.e(TAG, "MyBluetoothGattCallback.onReliableWriteCompleted(gatt = [" + gatt + "], status = [" + status + "])");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            BLEL.e(TAG, "MyBluetoothGattCallback.onReadRemoteRssi(gatt = [" + gatt + "], rssi = [" + rssi + "], status = [" + status + "])");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            BLEL.e(TAG, "MyBluetoothGattCallback.onMtuChanged(gatt = [" + gatt + "], mtu = [" + mtu + "], status = [" + status + "])");
        }
    }
}
