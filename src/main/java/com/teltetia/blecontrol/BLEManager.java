/*
 * Front end for scanning and connecting. initBLE() checks the OS level and BLE hardware, tries to
 * switch Bluetooth on, and creates the single BLEClient and the scan callbacks. Scanning restarts
 * the legacy LE scan every 2.5 s through a Handler and can stop itself on a timer; every result
 * goes to IBLEScan.onScan(). bleConnect() stops scanning and posts BLEClient.connect() to the
 * Handler. Call initBLE() and setIBleScan() before anything else, since the client and the
 * listener are used directly.
 */
package com.teltetia.blecontrol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.teltetia.blecontrol.imp.IBLEConnectState;
import com.teltetia.blecontrol.imp.IBLEGetData;
import com.teltetia.blecontrol.imp.IBLEScan;
import com.teltetia.blecontrol.util.BLEL;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * bleManager --> bleClient
 *
 */
@SuppressLint("NewApi")
public class BLEManager{
	public static final String TAG = "BLEManager";

	//扫描间隔
	private Timer scanTimer;
	private Timer crazyScanTimer;
	//Android 21以后的新API扫描开关，当前关闭
	private static final boolean NEW_API = false;
	private final Context mContext;//上下文
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the BLEManager, so it
	 * must be built on a Looper thread such as the main thread.
	 */
	private Handler handler = new Handler();
	
	private  BluetoothAdapter ble_btAdapter;//蓝牙设备
	private ExecutorService pool;//线程池

	private BLEClient mBLEClient;
	
	public BLEManager(Context context) {//构造函数
		mContext = context;
		pool = Executors.newSingleThreadExecutor();
	}


	/**
	 * 扫描停止
	 */
	public void scanLeDeviceStop(){//这是停止扫描
		if (scanTimer!=null) {
			scanTimer.cancel();
		}
		crazyScanStop();
	}

	/***
	 * 扫描开始
	 * @param bleScanTimeOut 超时时间,小于1000表示不自动停止扫描
	 */
	public void scanLeDeviceStart(int bleScanTimeOut) {
		if (scanTimer!=null) {
			scanTimer.cancel();
		}
		scanTimer = new Timer();

		if(bleScanTimeOut >= 1000)
		scanTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				if (IBLEScan!=null) {
					IBLEScan.onScanStateChange(BLEStateCode.SS_SCAN_ED);//回调接口,到时后触发停止
				}
				crazyScanStop();
			}
		}, bleScanTimeOut);//什么时候执行任务，以毫秒为单位
		
		crazyScanStart();//这是启动扫描

	}
	//简易蓝牙扫描
	private void crazyScanStart() {
		BLEL.e(TAG,"BleManager.crazyScanStart()");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && NEW_API) {//API21
			mLEScanner.startScan(mScanCallback);
		}
		if (crazyScanTimer != null) {//终止之前的计时器
			crazyScanTimer.cancel();
		}
		crazyScanTimer = new Timer();
		//每2.5秒重启一次扫描
		crazyScanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Before initBLE() the adapter is null, and the ticks do nothing.
				if (ble_btAdapter != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ble_btAdapter.stopLeScan(mLeScanCallback);
							ble_btAdapter.startLeScan(mLeScanCallback);
						}
					});
				}
			}
		}, 1000L, 2500L);
	}
	
	private void crazyScanStop(){
		BLEL.e(TAG, "BleManager.crazyScanStop()");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && NEW_API) {
			mLEScanner.stopScan(mScanCallback);
		}
		if (crazyScanTimer != null) {
			crazyScanTimer.cancel();//先停止计时器
		}
		if (ble_btAdapter!=null) {
			handler.post(new Runnable() {//在线程中停止扫描
				@Override
				public void run() {
					ble_btAdapter.stopLeScan(mLeScanCallback);
				}
			});
		}
	}


	//初始化蓝牙
	public int initBLE() {
		// Returns -1 below API 18, -2 without the BLE feature, -3 if Bluetooth could not be
		// switched on, and 1 on success.
		if (Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN_MR2) {//    18     jellyBean 4.3系统版本
			//不支持系统版本
			System.out.println("系统版本不支持");
			return -1;
		}
		
		//判断是否支持bluetooth_le
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			//不支持ble
			System.out.println("硬件不支持");
			return -2;
		}
		
		//使用BluetoothManager 获取蓝牙配置  同时也可以检查之前的操作
		BluetoothManager bluetoothManager =	(BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		ble_btAdapter = bluetoothManager.getAdapter();//适配器
		if (ble_btAdapter==null || !ble_btAdapter.isEnabled()) {//如果没打开
			System.out.println("蓝牙未开");
			// enable() returning true means switching on has started, so the adapter may still be
			// off right after this.
			boolean enable = ble_btAdapter != null && ble_btAdapter.enable();//自动打开帮我们
			if (!enable) {
				return -3;//没打开
			}else {
				System.out.println("自动打开蓝牙成功");
			}
		}

		// Created once and reused by later initBLE() calls, so listeners set on it stay in place.
		if (mBLEClient == null) {
			mBLEClient = new BLEClient(mContext);
		}

		initCallBacke();
		return 1;
	}
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	ScanCallback mScanCallback;
	BluetoothLeScanner mLEScanner;

	//兼容性回调
	private void initCallBacke(){
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
				// Calls the listener directly, so setIBleScan() must come before scanning starts.
				IBLEScan.onScan(device, rssi);
			}
		};
		
		//API21
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && NEW_API) {
			mLEScanner = ble_btAdapter.getBluetoothLeScanner();
			mScanCallback = new ScanResultCallback(this);
		}
	}

	//连接设备
	public void bleConnect(final String address) {
		// An empty address, or a call before initBLE(), is ignored.
		if(address.length() == 0 || mBLEClient == null)
			return;

		crazyScanStop(); //停止搜索
		handler.post(new Runnable() {//为了不阻塞其他东西
			@Override
			public void run() {
				mBLEClient.connect(address);
			}
		});
	}

	//获取数据
	public void bleGetData( int group, int gender, int level, int height, int age, int company) {
		mBLEClient.bleGetData(group, gender, level, height, age, company);
	}

	/**
	 * These setters and bleGetData() need mBLEClient, so call initBLE() first; without BLE the
	 * setters are ignored, as bleConnect() is.
	 */
	public void setIBLEConnectState(IBLEConnectState IBLEConnectState) {
		if (mBLEClient != null) mBLEClient.setIBLEConnectState(IBLEConnectState);
	}

	public void setIbleGetData(IBLEGetData ibleGetData) {
		if (mBLEClient != null) mBLEClient.setIbleGetData(ibleGetData);
	}

	/**
	 * Stops scanning and closes the client but keeps it, so bleConnect() works again later;
	 * scanLeDeviceStart() makes new timers to replace the cancelled ones.
	 */
	public void bleClose() {
		//关闭所有蓝牙
		crazyScanStop();
		//关闭bLEClient
		if(mBLEClient != null) {
			mBLEClient.close();
		}
		
		
		if (crazyScanTimer != null) {
			crazyScanTimer.cancel();
		}
		if (crazyScanTimer != null) {
			crazyScanTimer.cancel();
		}
		if (scanTimer != null) {
			scanTimer.cancel();
		}
		pool.shutdownNow();
		pool = Executors.newSingleThreadExecutor();
	}


	//接口---------------------------------------------------------------------
    IBLEScan IBLEScan;

	/**
	 * The field is package-visible because ScanResultCallback reads it on each result.
	 */
	public void setIBleScan(IBLEScan IBleScan){
		IBLEScan = IBleScan;
	}

}
