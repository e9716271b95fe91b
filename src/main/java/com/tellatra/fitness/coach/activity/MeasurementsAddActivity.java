/*
 * Collects one member's body measurements and posts them to the server, either typed by hand or
 * filled from a Bluetooth scale. Scale bytes from the application's BLE manager are passed to
 * parse on the UI thread, which writes the weight, water, fat, muscle and BMI fields. A QR scan
 * supplies the scale address, which goes to scanDevice; the BlueSingleton handler,
 * mGattUpdateReceiver and BluetoothLeService form a second path that writes sendContent to
 * characteristic "fff1" and turns on notifications for "fff4". The circumference rows open number
 * pickers, and save sends every field and closes the screen when the server accepts it. These
 * paths share mDeviceAddress, isServiceReg, the static receiverReleased flag and singleton, which
 * onResume creates only when bleflag is set.
 */
package com.tellatra.fitness.coach.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetia.blecontrol.BLEStateCode;
import com.teltetia.blecontrol.imp.IBLEConnectState;
import com.teltetia.blecontrol.imp.IBLEGetData;
import com.tellatra.fitness.coach.AppContext;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.ScanDevice;
import com.lorrorix.zxing.activity.CaptureActivity;
import com.lefu.es.ble.BlueSingleton;
import com.lefu.es.ble.BluetoothLeService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

import x.y.z.User;
import x.y.z.base.BaseActivity;
import x.y.z.manager.DateManager;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;
import x.y.z.widget.WtfIosSelectorDialog;
import x.y.z.widget.WtfIosSelectorDoubleDialog;

import quarero.redo.ble.readwrite2.DeviceAdapter;
import quarero.redo.ble.util.BleUtil;
import quarero.redo.ble.util.ScannedDevice;
import quarero.redo.ble.util.SettingUtil;

/**
 * Implements LeScanCallback so onLeScan can react to scan hits the same way the handler's case 110
 * does.
 */
public class MeasurementsAddActivity extends BaseActivity implements View.OnClickListener, BluetoothAdapter.LeScanCallback {

    /**
     * Circumference read-outs that are filled only by the picker dialogs in onClick; mSBW, mXTW
     * and mDTW hold a pair written as "a.b/c.d", the others one value such as "85.5".
     */
    private TextView mSBW, mXW, mYW, mTW, mXTW, mDTW;

    /**
     * Entry fields sent by save; parse overwrites mWeight, mXBWSF, mSF, mTZBFB, mTZF, mGGJ and mZL
     * when scale data arrives, so hand-typed values there are replaced.
     */
    private EditText mSF, mDBZ, mWJY, mTZF, mWeight, mGGJ, mZL, mTZBFB, mXBWSF, mSuggest;

    private Button mSave;

    /**
     * Intent extra key for the member id; save reads it back and sends 0 when the extra is
     * missing.
     */
    private static final String ARG_ID = "id";

    /**
     * Entry point for other screens; the id given here becomes member_id in the saved record.
     */
    public static void start(Context context, int id) {
        Intent starter = new Intent(context, MeasurementsAddActivity.class);
        starter.putExtra(ARG_ID, id);
        context.startActivity(starter);
    }

    private static final int REQUESTCODE = 0x65;

    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult reacts only to
     * REQ_SCAN, so the answer to this prompt reaches only the superclass.
     */
    private static final int REQUEST_ENABLE_BT_CLICK = 0x1F;
    private AppContext mAppContext;
    private int index;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothAdapter mBluetoothAdapter;
    private String mDeviceAddress;
    /**
     * Static, so it is shared across every instance of this activity; true means
     * mGattUpdateReceiver is not registered. Registration sets it false and onPause sets it back,
     * which stops a double register or an unregister of a receiver that was never added.
     */
    private static boolean receiverReleased = true;
    /**
     * True between onServiceConnected and the next unbind; every unbindService call checks it
     * because unbinding a connection that is not bound throws.
     */
    private boolean isServiceReg = false;
    /**
     * Last scanned address in upper case, or "" when it did not match mDeviceAddress; handler case
     * 0 uses the empty value to report that no scale was found.
     */
    private String macAddress = "";
    /**
     * True only on API 18 or later with the BLE system feature; it gates the enable-Bluetooth
     * prompt and the creation of singleton in onResume.
     */
    private boolean bleflag;

    private DeviceAdapter mDeviceAdapter;//内容适配器
    private static final int REQ_SCAN = 1; //请求码
    private BluetoothAdapter mBTAdapter;
    private ConnectedThread mConnectedThread;
    /**
     * Shown while save's request runs; cancelling it cancels the request.
     */
    private ProgressDialog progressDialog;
    //是否使用蓝牙4.0
    private boolean bluetooth4 = true;
    /**
     * Its scan callback is empty; the activity only uses it through startConnect after a QR scan.
     */
    private ScanDevice scanDevice;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = (AppContext) mActivity.getApplicationContext();
        // Initialised before the callbacks are attached so that data and state events have
        // somewhere to go once a scale connects.
        mAppContext.getBleManager().initBLE();
        mAppContext.getBleManager().setIbleGetData(new IBLEGetData() {
            @Override
            public void onGetData(byte[] bytes) {
                // The data callback may arrive off the main thread, and parse writes to views, so
                // it is posted to the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parse(bytes);
                    }
                });
            }
        });
        mAppContext.getBleManager().setIBLEConnectState(new IBLEConnectState() {
            @Override
            public void onConnectStateChange(int stateCode) {
                Log.e(TAG, "MainActivity.onConnectStateChange(stateCode = [" + stateCode + "])");
                //设备连接成功后开启数据传输功能
                if (stateCode == BLEStateCode.CS_DISCOVERSERVICE_ED) {
                    //发送获取数据的系统参数设置
                    User u=new User(mActivity);
                    // Once services are discovered, the scale is asked for data with the user's
                    // profile: sex flag 1 when u.sex is 1 and 0 otherwise, height, and age as the
                    // difference of calendar years, so a birthday later in the year is not taken
                    // into account.
                    mAppContext.getBleManager().bleGetData(1,u.sex==1?1:0,0,u.height,(DateManager.year(System.currentTimeMillis())-DateManager.year(u.birthday)),1);
                } else if(stateCode == BLEStateCode.CS_CONNECTION_ERROR) {
                    // The toast has to be shown on the UI thread because this callback can run
                    // elsewhere.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 显示断开连接
                            LogManager.tS(mActivity,"连接中断，请重试");
                        }
                    });

                }
            }
        });
        scanDevice = new ScanDevice(mActivity, new ScanDevice.IScan() {
            @Override
            public void onScanOK(BluetoothDevice device, int type) {
            }
        });

        // Must exist before stopScan runs, since the classic branch of stopScan reads the auto
        // setting from it.
        settingUtil = new SettingUtil(mActivity);
        // Without BLE the form still opens, for entry by hand.
        if (!BleUtil.isBLESupported(mActivity)) {
            Toast.makeText(mActivity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            // Starts from the default adapter and prefers the BluetoothManager's adapter when the
            // manager is available.
            mBTAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothManager bluetoothManager = BleUtil.getManager(mActivity);
            if (bluetoothManager != null) {
                mBTAdapter = bluetoothManager.getAdapter();
            }
            if (mBTAdapter == null) {
                Toast.makeText(mActivity, R.string.bt_unavailable, Toast.LENGTH_SHORT).show();
                // Ends onCreate before the handler, layout and views below are set up.
                return;
            } else {
                // With bluetooth4 true this has no effect; in classic mode it cancels discovery
                // and may auto-bind.
                stopScan();
            }
            User u=new User(mActivity);
            byte dt=0x00;
            // Eight-byte request: two fixed header bytes, sex, 0, height, age, 1, and a checksum
            // slot. The byte casts keep only the low 8 bits, so a height of 170 is sent as 0xAA.
            byte[] data = new byte[]{(byte)0xFE, (byte)0x01, (byte)(u.sex==1?1:0), (byte)0x00, (byte)u.height, (byte)(DateManager.year(System.currentTimeMillis())-DateManager.year(u.birthday)),(byte)0x01,0x00};

            // 第1到第6字节异或作为校验位
            for(int i=1;i<data.length-1;i++){
                // XOR of bytes 1 through 6. For sex 1, height 170 and age 30 the chain is
                // 01^01^00^AA^1E^01 = 0xB5, which goes into byte 7.
                dt ^= data[i];
            }
            data[7] = dt;

            // Stored as upper-case hex pairs each followed by a space, such as "FE 01 ... B5 ";
            // the writers strip the spaces before hexStringToBytes.
            sendContent = bytesToHexString(data);
            LogManager.i(TAG, "sendContent --> " + sendContent);
        }

        //获取blueTooth适配器
        if (Build.VERSION.SDK_INT < 18) {
            // Below API 18 mBluetoothAdapter stays null and only the version toast further down is
            // shown.
            bleflag = false;
        } else {
            // 检查设备是否支持BLE
            if (!mActivity.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                // 不支持则消息提醒
                LogManager.i(TAG, "hasBLEFeature-->" + mActivity.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE));
                Toast.makeText(mActivity, R.string.ble_not_supported, Toast.LENGTH_LONG)
                        .show();
                bleflag = false;
            } else {
                bleflag = true;
            }

            try {
                // Wrapped because the BLE classes can be missing at run time, which surfaces as
                // NoClassDefFoundError and not as an Exception.
                final BluetoothManager bluetoothManager = (BluetoothManager) mActivity
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }

            if (mBluetoothAdapter == null) {
                Toast.makeText(mActivity, "蓝牙未启动", Toast.LENGTH_LONG).show();
                // Like the return above, this leaves onCreate before the handler and views are
                // created.
                return;
            }
        }

            // 判断是否需要开启蓝牙
        if(bleflag) {
            // mBluetoothAdapter cannot be null here: bleflag is only true on the branch that
            // returned when the adapter was null.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_CLICK);
            }
        } else {
            Toast.makeText(mActivity, "请确保系统版本在4.3以上", Toast.LENGTH_LONG).show();
        }

        // Static handler given to BlueSingleton in onResume. It is built on the main thread, so
        // scan messages are handled there: what 110 carries one scan hit in its Bundle and what 0
        // marks the end of a scan.
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                LogManager.i(TAG, "mHandler -> msg -> " + msg.toString());

                switch (msg.what) {
                    case 110:
                        final Bundle bundle = msg.getData();
                        BluetoothDevice device = bundle.getParcelable("device");
                        int rssi = bundle.getInt("rssi");
                        byte[] scanRecord = bundle.getByteArray("scanRecord");

                        // Normalised to upper case so it compares equal to mDeviceAddress, which
                        // onActivityResult also builds in upper case with colons.
                        macAddress = device.getAddress().trim().toUpperCase();
                        if (macAddress != null && macAddress.equals(mDeviceAddress)) {
                            // Scanning stops once the target is seen so that the scan does not
                            // compete with the connection that follows.
                            if (singleton.getmScanning()) {
                                singleton.scanLeDevice(false, mActivity, mServiceConnection);
                            }
                            // Registered before binding so that the connect and service-discovery
                            // broadcasts the service sends are not missed.
                            if (receiverReleased) {//注册广播接收器
                                mActivity.registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
                                receiverReleased = false;
                            }
                            Intent gattServiceIntent = new Intent(mActivity, BluetoothLeService.class);
                            // Bound through the application context, so the binding does not
                            // belong to this activity; onServiceConnected then connects to
                            // mDeviceAddress.
                            boolean bound = mActivity.getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                            LogManager.i(TAG, "mHandler -> bound -> " + bound);

                        } else {
                            macAddress = "";
                        }
                        break;

                    case 0:
                        // Case 0 ends a scan; an empty macAddress means no hit matched
                        // mDeviceAddress during it.
                        if (macAddress == null || "".equals(macAddress)) {
                            LogManager.tS(mActivity, R.string.app_no_ble_device);
                        }
                        if (singleton.getmScanning()) {
                            singleton.scanLeDevice(false, mActivity, mServiceConnection);
                        }
                        break;

                }
                // Returning false lets the Handler pass the message on to its own handleMessage
                // after this callback.
                return false;
            }
        });

        setContentView(R.layout.fragment_measurements_add);
        initToolbar();
        mSBW = (TextView) findViewById(R.id.tv_sbw);
        mXW = (TextView) findViewById(R.id.tv_xw);
        mYW = (TextView) findViewById(R.id.tv_yw);

        mTW = (TextView) findViewById(R.id.tv_tw);
        mXTW = (TextView) findViewById(R.id.tv_xtw);
        mDTW = (TextView) findViewById(R.id.tv_dtw);

        mSF = (EditText) findViewById(R.id.et_sf);
        mDBZ = (EditText) findViewById(R.id.et_dbz);
        mWJY = (EditText) findViewById(R.id.et_wjy);
        mTZF = (EditText) findViewById(R.id.et_tzf);
        mWeight = (EditText) findViewById(R.id.et_weight);
        mGGJ = (EditText) findViewById(R.id.et_ggj);
        mZL = (EditText) findViewById(R.id.et_zl);
        mTZBFB = (EditText) findViewById(R.id.et_tzbfb);
        mXBWSF = (EditText) findViewById(R.id.et_xbwsf);
        mSuggest = (EditText) findViewById(R.id.et_suggest);
        mSave = (Button) findViewById(R.id.btn_save);
        mSave.setOnClickListener(this);
        // Each of the six circumference rows opens a picker dialog handled in onClick.
        findViewById(R.id.ll_sbw).setOnClickListener(this);
        findViewById(R.id.ll_xw).setOnClickListener(this);
        findViewById(R.id.ll_yw).setOnClickListener(this);
        findViewById(R.id.ll_tw).setOnClickListener(this);
        findViewById(R.id.ll_xtw).setOnClickListener(this);
        findViewById(R.id.ll_dtw).setOnClickListener(this);

        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在保存...");
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog, for example with Back, also cancels mCall, the request started by
        // save.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCall != null) {
                    mCall.cancel();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu item that starts the QR scanner.
        getMenuInflater().inflate(R.menu.scan, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The scanner's result comes back to onActivityResult under REQ_SCAN.
        if (item.getItemId() == R.id.action_scan) {
            Intent intent = new Intent(mActivity, CaptureActivity.class);
            startActivityForResult(intent, REQ_SCAN);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_sbw:
                // Defaults used when the text has no "/": 10 matches the lowest whole number the
                // picker offers and 0 the lowest tenth.
                int sbwf1 = 10, sbwl1 = 0, sbwf2 = 10, sbwl2 = 0;
                // Splits "a.b/c.d" into both halves, so "32.5/30" gives sbwf1 32, sbwl1 5, sbwf2
                // 30 and sbwl2 0. Text that is not numeric makes Integer.parseInt throw.
                String[] strS = mSBW.getText().toString().split("/");
                if (strS != null && strS.length > 1) {
                    String[] fs = strS[0].split("\\.");
                    if (fs.length > 1) {
                        sbwf1 = Integer.parseInt(fs[0]);
                        sbwl1 = Integer.parseInt(fs[1]);
                    } else if (fs.length > 0) {
                        sbwf1 = Integer.parseInt(fs[0]);
                    }
                    String[] fs2 = strS[1].split("\\.");
                    if (fs2.length > 1) {
                        sbwf2 = Integer.parseInt(fs2[0]);
                        sbwl2 = Integer.parseInt(fs2[1]);
                    } else if (fs2.length > 0) {
                        sbwf2 = Integer.parseInt(fs2[0]);
                    }
                }
                // Both pickers take a whole part from 10 to 255 and a tenths digit from 0 to 9, so
                // a value can only be chosen to one decimal place.
                WtfIosSelectorDoubleDialog.newInstance(mActivity)
                        .setNumberPickFirstValue(10, 255, sbwf1, ".")
                        .setNumberPickSecondValue(0, 9, sbwl1, " ")
                        .setNumberPickFirstValue2(10, 255, sbwf2, ".")
                        .setNumberPickSecondValue2(0, 9, sbwl2, " ")
                        .setOnPositiveListener("确定", new WtfIosSelectorDoubleDialog.OnPositiveListener() {
                            @Override
                            public void onPositive(Dialog dialog, View v, int firstValue, int secondValue, int firstValue2, int secondValue2) {
                                // The tenth is written only when it is above zero, so picks of 32,
                                // 5, 30 and 0 give "32.5/30"; this is the same form that the
                                // parsing above reads back.
                                String str = firstValue + "";
                                if (secondValue > 0) {
                                    str += "." + secondValue;
                                }
                                str += "/" + firstValue2;
                                if (secondValue2 > 0) {
                                    str += "." + secondValue2;
                                }

                                mSBW.setText(str);
                            }
                        })
                        .setOnNegativeListener("取消", null).show();
                break;
            case R.id.ll_xw:
                int fxw = 10, lxw = 0;
                // An empty field keeps the defaults of 10 and 0; "85.5" splits into 85 and 5, and
                // "85" into 85 alone.
                if (!mXW.getText().toString().equals("")) {
                    String[] fsxw = mXW.getText().toString().split("\\.");
                    if (fsxw != null) {
                        if (fsxw.length > 1) {
                            fxw = Integer.parseInt(fsxw[0]);
                            lxw = Integer.parseInt(fsxw[1]);
                        } else if (fsxw.length > 0) {
                            fxw = Integer.parseInt(fsxw[0]);
                        }
                    }
                }
                WtfIosSelectorDialog.newInstance(mActivity)
                        .setNumberPickFirstValue(10, 255, fxw, ".")
                        .setNumberPickSecondValue(0, 9, lxw, " ")
                        .setOnPositiveListener("确定", new WtfIosSelectorDialog.OnPositiveListener() {
                            @Override
                            public void onPositive(Dialog dialog, View v, int firstValue, int secondValue) {
                                String str = firstValue + "";
                                if (secondValue > 0) {
                                    str += "." + secondValue;
                                }
                                mXW.setText(str);
                            }
                        })
                        .setOnNegativeListener("取消", null).show();
                break;
            // Same single-value read and write as the row above, applied to mYW.
            case R.id.ll_yw:
                int fyw = 10, lyw = 0;
                if (!mYW.getText().toString().equals("")) {
                    String[] fsyw = mYW.getText().toString().split("\\.");
                    if (fsyw != null) {
                        if (fsyw.length > 1) {
                            fyw = Integer.parseInt(fsyw[0]);
                            lyw = Integer.parseInt(fsyw[1]);
                        } else if (fsyw.length > 0) {
                            fyw = Integer.parseInt(fsyw[0]);
                        }
                    }
                }
                WtfIosSelectorDialog.newInstance(mActivity)
                        .setNumberPickFirstValue(10, 255, fyw, ".")
                        .setNumberPickSecondValue(0, 9, lyw, " ")
                        .setOnPositiveListener("确定", new WtfIosSelectorDialog.OnPositiveListener() {
                            @Override
                            public void onPositive(Dialog dialog, View v, int firstValue, int secondValue) {
                                String str = firstValue + "";
                                if (secondValue > 0) {
                                    str += "." + secondValue;
                                }
                                mYW.setText(str);
                            }
                        })
                        .setOnNegativeListener("取消", null).show();
                break;
            // Same single-value read and write, applied to mTW.
            case R.id.ll_tw:
                int ftw = 10, ltw = 0;
                if (!mTW.getText().toString().equals("")) {
                    String[] fstw = mTW.getText().toString().split("\\.");
                    if (fstw != null) {
                        if (fstw.length > 1) {
                            ftw = Integer.parseInt(fstw[0]);
                            ltw = Integer.parseInt(fstw[1]);
                        } else if (fstw.length > 0) {
                            ftw = Integer.parseInt(fstw[0]);
                        }
                    }
                }
                WtfIosSelectorDialog.newInstance(mActivity)
                        .setNumberPickFirstValue(10, 255, ftw, ".")
                        .setNumberPickSecondValue(0, 9, ltw, " ")
                        .setOnPositiveListener("确定", new WtfIosSelectorDialog.OnPositiveListener() {
                            @Override
                            public void onPositive(Dialog dialog, View v, int firstValue, int secondValue) {
                                String str = firstValue + "";
                                if (secondValue > 0) {
                                    str += "." + secondValue;
                                }
                                mTW.setText(str);
                            }
                        })
                        .setOnNegativeListener("取消", null).show();
                break;
            // Same two-value "a.b/c.d" handling as the first row, applied to mXTW.
            case R.id.ll_xtw:
                int fxtw = 10, lxtw = 0, fxtw2 = 10, lxtw2 = 0;
                String[] strxtS = mXTW.getText().toString().split("/");
                if (strxtS != null && strxtS.length > 1) {
                    String[] fsxt = strxtS[0].split("\\.");
                    if (fsxt.length > 1) {
                        fxtw = Integer.parseInt(fsxt[0]);
                        lxtw = Integer.parseInt(fsxt[1]);
                    } else if (fsxt.length > 0) {
                        fxtw = Integer.parseInt(fsxt[0]);
                    }
                    String[] fsxt2 = strxtS[1].split("\\.");
                    if (fsxt2.length > 1) {
                        fxtw2 = Integer.parseInt(fsxt2[0]);
                        lxtw2 = Integer.parseInt(fsxt2[1]);
                    } else if (fsxt2.length > 0) {
                        fxtw2 = Integer.parseInt(fsxt2[0]);
                    }
                }
                WtfIosSelectorDoubleDialog.newInstance(mActivity)
                        .setNumberPickFirstValue(10, 255, fxtw, ".")
                        .setNumberPickSecondValue(0, 9, lxtw, " ")
                        .setNumberPickFirstValue2(10, 255, fxtw2, ".")
                        .setNumberPickSecondValue2(0, 9, lxtw2, " ")
                        .setOnPositiveListener("确定", new WtfIosSelectorDoubleDialog.OnPositiveListener() {
                            @Override
                            public void onPositive(Dialog dialog, View v, int firstValue, int secondValue, int firstValue2, int secondValue2) {
                                String str = firstValue + "";
                                if (secondValue > 0) {
                                    str += "." + secondValue;
                                }
                                str += "/" + firstValue2;
                                if (secondValue2 > 0) {
                                    str += "." + secondValue2;
                                }
                                mXTW.setText(str);
                            }
                        })
                        .setOnNegativeListener("取消", null).show();
                break;
            // Same two-value handling, applied to mDTW.
            case R.id.ll_dtw:
                int fdtw = 10, ldtw = 0, fdtw2 = 10, ldtw2 = 0;
                String[] strdtS = mDTW.getText().toString().split("/");
                if (strdtS != null && strdtS.length > 1) {
                    String[] fsdt = strdtS[0].split("\\.");
                    if (fsdt.length > 1) {
                        fdtw = Integer.parseInt(fsdt[0]);
                        ldtw = Integer.parseInt(fsdt[1]);
                    } else if (fsdt.length > 0) {
                        fdtw = Integer.parseInt(fsdt[0]);
                    }
                    String[] fsdt2 = strdtS[1].split("\\.");
                    if (fsdt2.length > 1) {
                        fdtw2 = Integer.parseInt(fsdt2[0]);
                        ldtw2 = Integer.parseInt(fsdt2[1]);
                    } else if (fsdt2.length > 0) {
                        fdtw2 = Integer.parseInt(fsdt2[0]);
                    }
                }
                WtfIosSelectorDoubleDialog.newInstance(mActivity)
                        .setNumberPickFirstValue(10, 255, fdtw, ".")
                        .setNumberPickSecondValue(0, 9, ldtw, " ")
                        .setNumberPickFirstValue2(10, 255, fdtw2, ".")
                        .setNumberPickSecondValue2(0, 9, ldtw2, " ")
                        .setOnPositiveListener("确定", new WtfIosSelectorDoubleDialog.OnPositiveListener() {
                            @Override
                            public void onPositive(Dialog dialog, View v, int firstValue, int secondValue, int firstValue2, int secondValue2) {
                                String str = firstValue + "";
                                if (secondValue > 0) {
                                    str += "." + secondValue;
                                }
                                str += "/" + firstValue2;
                                if (secondValue2 > 0) {
                                    str += "." + secondValue2;
                                }
                                mDTW.setText(str);
                            }
                        })
                        .setOnNegativeListener("取消", null).show();
                break;
            case R.id.btn_save:
                save();
                break;
        }
    }

    /**
     * Sends the form as typed; no field is checked before the request goes out, so empty strings
     * are posted as they are.
     */
    private void save() {
        // Guarded so that a second tap while a request is running does not show the dialog again.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // mCall keeps the request so that cancelling the progress dialog can abort it; tice_time
        // is in whole seconds since the epoch, and the circumference pairs go out as their "a/b"
        // text.
        mCall = UrlManager.okHttp(mActivity)
                .path("action/coachjson/member.jsp")
                .action("setMemberTice")
                .put("mem_weight", mWeight.getText().toString())
                .put("member_id", getIntent().getIntExtra(ARG_ID, 0))
                .put("tice_num", 0)
                .put("tice_time", System.currentTimeMillis() / 1000)
                .put("shebei_type", "手动")
                .put("tizhilv", mTZBFB.getText().toString())
                .put("zhifangzhongliang", mTZF.getText().toString())
                .put("gugejizhongliang", mGGJ.getText().toString())
                .put("xiongwei", mXW.getText().toString())
                .put("shangbiwei", mSBW.getText().toString())
                .put("yaowei", mYW.getText().toString())
                .put("tunwei", mTW.getText().toString())
                .put("datuiwei", mDTW.getText().toString())
                .put("xiaotuiwei", mXTW.getText().toString())
                .put("shentishuifen", mSF.getText().toString())
                .put("danbaizhi", mDBZ.getText().toString())
                .put("shentizhiliangzhishu", mZL.getText().toString())
                .put("xibaoshuifenbilv", mXBWSF.getText().toString())
                .put("summary", mSuggest.getText().toString())
                .put("wujiyan", mWJY.getText().toString())
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) {
                        // Both callbacks dismiss the dialog first, so it is closed whatever the
                        // outcome.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Chooses between a request-failed message and a no-network message.
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A null JSON object leaves the screen open with no message.
                        JSONObject object = result.jsonObject(false);
                        if (object != null) {
                            if (object.optBoolean("type", false)) {
                                // Tells MeasurementsActivity to refresh before this screen closes,
                                // so the new record shows up there.
                                EventManager.get().post(EventManager.newUpdate(MeasurementsAddActivity.class, MeasurementsActivity.class));
                                mActivity.finish();
                            } else {
                                // The server's msg text is shown as given when type is false or
                                // missing.
                                LogManager.tS(mActivity, object.optString("msg"));
                            }
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SCAN) {
            if (resultCode == RESULT_OK) {
                String sR = data.getStringExtra("ARG_RESULT");
                String[] rs = sR.split("\\?");
                if (rs.length == 2) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    String[] ps = rs[1].split("&");
                    for (int i = 0; i < ps.length; i++) {
                        String[] pss = ps[i].split("=");
                        if (pss.length == 2) {
                            map.put(pss[0], pss[1]);
                        }
                    }
                    // Expects the scan result to contain exactly one "?" followed by key=value
                    // pairs joined by "&"; pairs with no "=" or with more than one are dropped.
                    // Only the "v" entry is used, up to its first ";". A code without "v" is
                    // ignored, as one without "?" is.
                    if (!map.containsKey("v")) {
                        return;
                    }
                    // The value is cut at its first ";", upper-cased, and a colon is inserted
                    // after every two characters: "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6", with
                    // colons inserted at 2, 5, 8, 11 and 14 as the buffer grows.
                    String macStr = map.get("v").split(";")[0].toUpperCase();
                    StringBuffer sbMac = new StringBuffer(macStr);
                    for (int i = 2; i < sbMac.length(); i += 3) {
                        sbMac.insert(i, ":");
                    }
                    mDeviceAddress = sbMac.toString();
                    // mDeviceAddress is used again later by the scan handler, onLeScan and
                    // mServiceConnection, so all of them target this same scale.
                    scanDevice.startConnect(mDeviceAddress);
                }
            } else {
                // Any result other than RESULT_OK only shows a retry message.
                LogManager.tS(mActivity, "扫描失败，请重试");
            }
        }
    }

    // BLE 状态广播接收器
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogManager.i(TAG, "mGattUpdateReceiver -> action -> " + action);

            // Only updates the shared flag; the write waits for services to be discovered.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                singleton.setmConnected(true);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // On disconnect the shared flag is cleared, the state reset and the service
                // unbound, so a later connection starts from a new bind.
                if (singleton.getmConnected()) {
                    singleton.setmConnected(false);
                }
                mStatus = STATE_DISCONNECTED;
                mDevice = null;
                if (isServiceReg) {
                    mActivity.getApplicationContext().unbindService(mServiceConnection);     //注销蓝牙连接服务
                    isServiceReg = false;
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { //发现服务
                // mDevice is looked up by mDeviceAddress through mBluetoothAdapter, which is the
                // adapter onCreate obtained on API 18 and later.
                mStatus = STATE_OK;
                mDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
                // Runs off the main thread because of the 500 ms sleep. The break means the loop
                // body runs at most once, and only if the scale is connected and the service is
                // bound when the thread starts.
                Thread thread = new Thread(new Runnable() {
                    boolean flag = true;

                    @Override
                    public void run() {
                        while (singleton.getmConnected() && mBluetoothLeService != null) {
                            String strData = sendContent.replace(" ", "");
                            LogManager.i(TAG, "strData --> " + strData);
                            if (flag) {
                                // The request packet goes to "fff1"; if that characteristic is
                                // missing nothing is written, but notifications are still turned
                                // on below.
                                BluetoothGattCharacteristic characteristic = mBluetoothLeService.getCharacteristic(mBluetoothLeService.getSupportedGattServices(), "fff1");
                                if (characteristic != null && strData != null) {
                                    byte[] dataArray = hexStringToBytes(strData);
                                    characteristic.setValue(dataArray);
                                    mBluetoothLeService.wirteCharacteristic(characteristic);
                                    flag = false;
                                }

                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // After the pause, notifications on "fff4" are enabled so the scale's
                            // replies arrive as data-available broadcasts.
                            BluetoothGattCharacteristic characteristic = mBluetoothLeService.getCharacteristic(mBluetoothLeService.getSupportedGattServices(), "fff4");
                            mBluetoothLeService.setCharacteristicNotification(characteristic, true);
                            break;
                        }
                    }
                });
                thread.start();
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) { //可获取数据
                // Each byte is turned into two lower-case hex digits with no spaces.
                byte[] value = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                StringBuilder stringBuilder = new StringBuilder("");
                for (int i = 0; i < value.length; i++) {
                    int v = value[i] & 0xFF;
                    String hv = Integer.toHexString(v);
                    if (hv.length() < 2) {
                        stringBuilder.append(0);
                    }
                    stringBuilder.append(hv);
                }
                final String result = stringBuilder.toString();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //判断收消息内容是否合法
                        if (!result.startsWith("fd33")) {
                            if (result.length() >= 32 || result.startsWith("fd31")) {

                            } else {
                                if (result.startsWith("fd31")) {

                                }
                            }
                        }
                    }

                });
                // After one data packet the connection state is cleared and the service unbound,
                // so each measurement needs a new bind.
                if (singleton.getmConnected()) {
                    singleton.setmConnected(false);
                }
                mDevice = null;
                if (isServiceReg) {
                    mActivity.getApplicationContext().unbindService(mServiceConnection);     //注销蓝牙连接服务
                    isServiceReg = false;
                }
            }
        }
    };

    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName componentName, IBinder service) {
            LogManager.i(TAG, "onServiceConnected -> componentName -> " + componentName);
            // The binder is cast to the local type, so this only works with an in-process
            // BluetoothLeService.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                mActivity.finish();
            }
            // Connects to the address taken from the QR code; connect and discovery are then
            // reported through mGattUpdateReceiver.
            mBluetoothLeService.connect(mDeviceAddress);
            isServiceReg = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogManager.i(TAG, "onServiceDisconnected -> componentName -> " + componentName);
            // Clearing the field stops the write thread's loop condition and sendData from using a
            // dead service.
            mBluetoothLeService = null;
            isServiceReg = false;
        }
    };

    private static Handler mHandler;

    /**
     * One decimal place at most, using DecimalFormat's default half-even rounding: 65.25f gives
     * "65.2" and 65.0f gives "65".
     */
    private final DecimalFormat dfc = new DecimalFormat("#.#");

    /**
     * Decodes one scale packet into the form fields. Needs at least 16 bytes; a shorter array
     * throws ArrayIndexOutOfBoundsException before any field is set. Byte 16, when present, is the
     * body age; without it bodyAge stays -1 and only the log line reports the failure.
     */
    private void parse(byte[] data) {
        // byte2Int already returns 0 to 255, so the masks here do not change the value.
        int v = byte2Int(data[0]) & 0xFF;//设备类型
        // Byte 1 holds two 4-bit fields, a level in the high nibble and a unit in the low nibble;
        // byte 2 holds sex in bit 7 and age in the low 7 bits.
        int level = (byte2Int(data[1]) >> 4) & 0xF;//体指等级

        int unitLow = byte2Int(data[1]) & 0xF;//单位
        int sex = (byte2Int(data[2]) >> 7) & 0x1;  //性别 1为男 0为女
        int age = byte2Int(data[2]) & 0x7F;//测量的年龄
        int status = byte2Int(data[3]) & 0xFF;

        //体重
        int weight = (byte2Int(data[4]) << 8) | (byte2Int(data[5]) & 0xFF);
        float scale = 0.1f;
        // The device type byte picks the step: 650 gives 65.0 kg for 0xCF or 0xCE, 6.5 for 0xCB
        // and 0.65 for 0xCA. Any other type keeps the default step of 0.1.
        if (v == 0xCF) {
            scale = 0.1f;
        } else if (v == 0xCE) {
            scale = 0.1f;
        } else if (v == 0xCB) {
            scale = 0.01f;
        } else if (v == 0xCA) {
            scale = 0.001f;
        }
        float weightRec = scale * weight;
        if (weightRec < 0) {
            weightRec *= -1;
        }

        //脂肪量
        int zhifangstatus = (byte2Int(data[6]) << 8) | (byte2Int(data[7]) & 0xFF);
        float zhifangRate = (float) (zhifangstatus * 0.1);
        if (zhifangRate < 0) {
            zhifangRate *= -1;
        }

        //骨骼量
        int guge = byte2Int(data[8]) & 0xFF;
        // Bone is one byte of tenths of a kilogram, turned into a percentage of weight: 26 is 2.6
        // kg, and 2.6 / 65.0 * 100 = 4.0. A weight of 0 gives Infinity or NaN, which only reaches
        // the log line.
        float gugeRate = (float) (guge * 0.1 / (weightRec)) * 100;
        if (gugeRate < 0) {
            gugeRate *= -1;
        }

        //肌肉量
        int jirou = (byte2Int(data[9]) << 8) | (byte2Int(data[10]) & 0xFF);
        // Muscle rate is a 16-bit count of tenths, read the same way as fat.
        float jirouRate = (float) (jirou * 0.1);
        if (jirouRate < 0) {
            jirouRate *= -1;
        }

        //内脏脂肪
        int neizang = byte2Int(data[11]) & 0xFF;
        int neizanglevel = (neizang * 1);
        if (neizanglevel < 0) {
            neizanglevel *= -1;
        }

        //水分
        int water = ((byte2Int(data[12])) << 8) | (byte2Int(data[13]));
        float waterRate = water * 0.1f;
        if (waterRate < 0) {
            waterRate *= -1;
        }

        //基础代谢
        int hot = ((byte2Int(data[14])) << 8) | (byte2Int(data[15]) & 0xFF);
        if (hot < 0) {
            hot *= -1;
        }

        //身体年龄
        int bodyAge = -1;
        if (data.length > 16) {
            bodyAge = (byte2Int(data[16]) & 0xFF);
        }

        String rec = "体重:" + dfc.format(weightRec) + "Kg，骨骼:" + dfc.format(gugeRate) + "%，脂肪:"
                + dfc.format(zhifangRate) + "%，肌肉:" + dfc.format(jirouRate) + "%，水分:"
                + dfc.format(waterRate) + "%，内脏脂肪:"
                + dfc.format((neizanglevel >= 0) ? neizanglevel : -neizanglevel) + "，BMR:"
                + dfc.format((hot >= 0) ? hot : -hot) + "kcal，身体年龄:"
                + ((bodyAge < 0) ? "获取身体年龄失败" : bodyAge);

        LogManager.i(TAG, "scale_result --> " + rec);

        // Only these fields are written; the log line is the only place that shows bone, visceral
        // fat, BMR and body age.
        mWeight.setText(dfc.format(weightRec));
        mXBWSF.setText(dfc.format(waterRate));
        // Water mass is the rate times the weight divided by 100: 50.0 % of 64.0 kg gives "32".
        mSF.setText(dfc.format(waterRate * weightRec * 0.01f));
        mTZBFB.setText(dfc.format(zhifangRate));
        // Fat mass is found the same way: 20.0 % of 65.0 kg gives "13".
        mTZF.setText(dfc.format(zhifangRate * weightRec * 0.01f));
        // mGGJ gets the muscle rate applied to the weight, not the bone value computed above.
        mGGJ.setText(dfc.format(jirouRate * weightRec * 0.01f));
        User u = new User(mActivity);
        if (u.height > 0) {
            // BMI uses height in centimetres turned into metres: 65.0 / (1.7 * 1.7 = 2.89) is
            // about 22.49, shown as "22.5". A height of 0 or less leaves the field as it was.
            mZL.setText(dfc.format(weightRec / (u.height * 0.01f * u.height * 0.01f)));
        }
    }

    private BlueSingleton singleton;

    @Override
    public void onResume() {
        super.onResume();

        if (bleflag) {
            // Done in onResume so that the singleton holds mHandler; when bleflag is false
            // singleton stays null, and only messages from the singleton reach the code that uses
            // it.
            singleton = BlueSingleton.getInstance(mHandler);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause, and because the flag is static another instance sees the change;
        // the next scan hit registers the receiver again.
        if (!receiverReleased) {        // 是否已经release
            receiverReleased = true;
            mActivity.unregisterReceiver(mGattUpdateReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleans up scanning and the service binding; because the bind used the application
        // context, it would outlive this activity if it were not undone here.
        stopScan();
        if (isServiceReg) {
            mActivity.getApplicationContext().unbindService(mServiceConnection);
            isServiceReg = false;
        }
    }

    private SettingUtil settingUtil;

    // 经典蓝牙
    private BluetoothSocket socket;
    /**
     * Set when a classic socket or GATT connection succeeds and cleared on disconnect or failure.
     */
    private BluetoothDevice mDevice;

    private static final int STATE_DISCONNECTED = 0;        // 连接断开
    private static final int STATE_OK = 2;                  // 准备写数据

    private int mStatus;
    /**
     * Default request in the same spaced-hex form that bytesToHexString produces; onCreate
     * replaces it with a packet built from the user's profile when BLE is supported.
     */
    private String sendContent = "FE 01 01 00 AF 19 01 B7";

    int count = 0;
    /**
     * ret and time hold the last classic-socket packet and the time it was handled;
     * ConnectedThread compares each new packet against them.
     */
    private String ret = "";
    private long time = System.currentTimeMillis();

    @Override
    public void onLeScan(BluetoothDevice newDevice, int newRssi, byte[] newScanRecord) {
        LogManager.i(TAG, "onLeScan --> getAddress --> " + newDevice.getAddress());
        // Same match test as handler case 110, except that scanning is not stopped here.
        macAddress = newDevice.getAddress().trim().toUpperCase();
        if (macAddress != null && macAddress.equals(mDeviceAddress)) {
            if (receiverReleased) {//注册广播接收器
                mActivity.registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
                receiverReleased = false;
            }
            Intent gattServiceIntent = new Intent(mActivity, BluetoothLeService.class);
            // Binding triggers onServiceConnected, which connects to mDeviceAddress and sets
            // isServiceReg.
            mActivity.getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        } else {
            macAddress = "";
        }
    }


    // 蓝牙搜索结束
    private void stopScan() {
        if (mBTAdapter != null) {
            // Only classic mode does work here: it cancels discovery and, when the auto setting is
            // on, binds to the first listed device.
            if (bluetooth4) {

            } else {
                mBTAdapter.cancelDiscovery();
                if (settingUtil.getAuto()) {
                    if (mDeviceAdapter.mList.size() > 0) {
                        bindToDevice(mDeviceAdapter.mList.get(0).getDevice());
                    }
                }
            }
        }
    }

    // 绑定到某一蓝牙设备传统蓝牙2.0
    public void bindToDevice(BluetoothDevice device) {
        LogManager.i(TAG, "bindToDevice --> getAddress --> " + device.getAddress());
        // Both branches run the same steps; the bond state only decides which failure title is
        // shown.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            //未配对
            try {
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // 蓝牙串口通用uuid
                // Any earlier socket is closed first so that only one RFCOMM connection stays
                // open.
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                socket = device
                        .createRfcommSocketToServiceRecord(uuid);
                // connect blocks the calling thread until the connection succeeds or throws.
                socket.connect();
                mDevice = device;
                // An older reader thread is cancelled before it is replaced; closing its socket
                // ends its read loop.
                if (mConnectedThread != null) {
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                mConnectedThread = new ConnectedThread(socket, "");
                mConnectedThread.start();
                // When the auto setting is on and the type is 1, the request packet is sent right
                // after connecting.
                if (settingUtil.getAuto()) {
                    if (1 == settingUtil.getType()) {
                        autoWriteData();
                    }
                }
            } catch (Exception e) {
                // On any failure the socket and mDevice are cleared and a dialog reports it; an
                // error from closing the socket is ignored.
                try {
                    socket.close();
                } catch (IOException e2) {
                }
                socket = null;
                mDevice = null;
                new AlertDialog.Builder(mActivity).setTitle("连接不成功")
                        .setNegativeButton("确认", null).show();
            }
        } else {
            //已配对
            try {
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // 蓝牙串口通用uuid
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                socket = device
                        .createRfcommSocketToServiceRecord(uuid);
                socket.connect();
                mDevice = device;
                if (mConnectedThread != null) {
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }
                mConnectedThread = new ConnectedThread(socket, "");
                mConnectedThread.start();
                if (settingUtil.getAuto()) {
                    if (1 == settingUtil.getType()) {
                        autoWriteData();
                    }
                }
            } catch (Exception e) {
                try {
                    socket.close();
                } catch (IOException e2) {
                }
                socket = null;
                mDevice = null;
                new AlertDialog.Builder(mActivity).setTitle("配对不成功")
                        .setNegativeButton("确认", null).show();
            }
        }
    }

    /**
     *  <p> byte数组转hex </p>
     * @param src
     * @return
     */
    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        // A null or empty array gives null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns a negative byte into 0 to 255 before it is converted to hex,
            // so -2 becomes "FE" and not a sign-extended value.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads to two digits, so {0xFE, 0x0A} gives "FE 0A ", with a trailing space.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase());
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }


    private byte[] hexStringToBytes(String hexString) {
        // A null or empty string gives null; callers remove spaces first, because charToByte maps
        // any character outside 0-9 and A-F to -1.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // Two characters make one byte and an odd last character is dropped: "FE0A" gives {0xFE,
        // 0x0A}.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The first character becomes the high nibble and the second the low nibble.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private byte charToByte(char c) {
        // The lookup only holds upper-case digits, which is why hexStringToBytes upper-cases its
        // input first.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    protected int byte2Int(byte b) {
        // Treats the byte as unsigned: -2 (0xFE) becomes 254, and values from 0 to 127 are
        // returned unchanged.
        int n = b;
        if (n < 0) {
            n = b + 256;
        }
        return n;
    }


    // 向设备写入 sendContent
    private void sendData() {
        // Does nothing unless mDeviceAdapter has at least one item; the item only acts as that
        // check, and the write goes to whichever connection is currently open.
        if (mDeviceAdapter.getCount() > 0) {
            ScannedDevice device = mDeviceAdapter.getItem(0);
            if (device != null) {
                String strData = sendContent.replace(" ", "");
                LogManager.i(TAG, "sendDate --> strData --> " + strData);
                if (bluetooth4) { // 蓝牙4.0
                    if (strData.length() > 0) {
                        if (mBluetoothLeService != null) {
                            // The BLE path writes the same request to "fff1" that the
                            // service-discovery thread writes.
                            BluetoothGattCharacteristic characteristic = mBluetoothLeService.getCharacteristic(mBluetoothLeService.getSupportedGattServices(), "fff1");
                            if (characteristic != null) {
                                byte[] dataArray = hexStringToBytes(strData);
                                characteristic.setValue(dataArray);
                                mBluetoothLeService.wirteCharacteristic(characteristic);
                            }

                        }
                    }
                } else {
                    try {
                        ConnectedThread r;
                        // Copies the thread reference under the lock and then writes outside it,
                        // so a slow write does not hold the monitor; any exception, including a
                        // missing thread, is ignored.
                        synchronized (this) {
                            r = mConnectedThread;
                        }
                        // Perform the write unsynchronized
                        if (strData.length() > 0) {
                            r.write(hexStringToBytes(strData));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * 传统蓝牙开启独立线程类
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        /**
         * If getting the streams fails they stay null, and run and write then skip I/O on them.
         */
        public ConnectedThread(BluetoothSocket socket, String socketType) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        @Override
        public void run() {
            // Each read returns whatever arrived, up to 1024 bytes, so one scale packet can be
            // split across reads or several packets can arrive in one.
            byte[] buffer = new byte[1024];
            int bytes;
            while (true) {
                try {
                    if (mmInStream != null) {
                        // Blocks until data arrives; closing the socket through cancel makes it
                        // throw IOException, which ends the loop.
                        bytes = mmInStream.read(buffer);//bytes返回读入的长度
                        StringBuilder stringBuilder = new StringBuilder("");
                        for (int i = 0; i < bytes; i++) {
                            int v = buffer[i] & 0xFF;
                            String hv = Integer.toHexString(v);
                            if (hv.length() < 2) {
                                stringBuilder.append(0);
                            }
                            stringBuilder.append(hv);
                        }
                        final String result = stringBuilder.toString();
                        // The comparison with ret and time happens on the UI thread, so those two
                        // fields are only ever touched from that thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                long currtime = System.currentTimeMillis();
                                if (ret.equals(result)) {
                                    if (((time - currtime) / 1000) > 1) {
                                        if (!result.startsWith("fd33")) {
                                            if (result.length() >= 32 || result.startsWith("fd31")) {

                                            } else {
                                                if (result.startsWith("fd31")) {

                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (!result.startsWith("fd33")) {
                                        if (result.length() >= 32 || result.startsWith("fd31")) {

                                        } else {
                                            if (result.startsWith("fd31")) {
                                            }
                                        }
                                    }
                                }
                                // Every packet updates the stored time and text, whether or not it
                                // matched the previous one.
                                time = currtime;
                                ret = result;
                            }

                        });
                    }
                } catch (IOException e) {
                    break;
                }
            }
            // Streams and socket are closed one by one in separate try blocks, so a failure
            // closing one does not stop the others.
            try {
                if (mmInStream != null) {
                    mmInStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mmOutStream != null) {
                    mmOutStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The activity's socket and mDevice are cleared on the UI thread, the thread where
            // bindToDevice sets them.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDevice = null;
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        socket = null;
                    }
                }

            });

        }

        /* Call this from the main activity to send data to the remote device */
        public void write(byte[] buffer) {
            // A null stream or a failed write is ignored, so the caller gets no sign that nothing
            // was sent.
            try {
                if (mmOutStream != null) {
                    mmOutStream.write(buffer);
                }
            } catch (IOException e) {
            }
        }

        /* Call this from the main activity to shutdown the connection */
        public void cancel() {
            // Closing the socket also wakes run from its blocking read, which then goes through
            // its cleanup.
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Classic-only form of sendData, called from bindToDevice just after a connection when the
     * auto setting and type 1 are on; it has the same one-item adapter check.
     */
    private void autoWriteData() {
        if (mDeviceAdapter.getCount() > 0) {
            ScannedDevice device = mDeviceAdapter.getItem(0);
            if (device != null) {
                String strData = sendContent.replace(" ", "");
                LogManager.i(TAG, "sendDate --> strData --> " + strData);
                if (!bluetooth4) {  // 蓝牙2.0
                    try {
                        ConnectedThread r;
                        synchronized (this) {
                            r = mConnectedThread;
                        }
                        // Perform the write unsynchronized
                        if (strData.length() > 0) {
                            r.write(hexStringToBytes(strData));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

    }
}
