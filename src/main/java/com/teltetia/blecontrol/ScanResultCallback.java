/*
 * Passes API-21 scan results to the IBLEScan listener of the BLEManager it was built with, making
 * one onScan() call per device for single and batched results alike; scan failures only go to the
 * superclass. BLEManager creates it only when NEW_API is on.
 */
package com.teltetia.blecontrol;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

class ScanResultCallback extends ScanCallback {
    final BLEManager bleManager;

    ScanResultCallback(BLEManager bleManager) {
        super();
        this.bleManager = bleManager;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        // Reads the listener at call time, so a listener set later is used, but it must be
        // non-null by then.
        bleManager.IBLEScan.onScan(result.getDevice(), result.getRssi());
    }

    @SuppressLint("NewApi")
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);

        for (ScanResult scanResult : results) {
            bleManager.IBLEScan.onScan(scanResult.getDevice(), scanResult.getRssi());
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }
}
