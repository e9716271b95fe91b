/*
 * Runnable that starts the BLEManager's API-21 scanner with the given filters and settings and its
 * mScanCallback. Both manager fields are read when it runs, so initBLE() with NEW_API must have
 * created them first.
 */
package com.teltetia.blecontrol;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import java.util.List;

class ScanStartRunnable implements Runnable {

    final BLEManager bleManager;
    final List scanFilters;
    final ScanSettings scanSettings;

    ScanStartRunnable(BLEManager bleManager, List scanFilters, ScanSettings scanSettings) {
        this.bleManager = bleManager;
        this.scanFilters = scanFilters;
        this.scanSettings =scanSettings;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void run() {
        bleManager.mLEScanner.startScan(scanFilters, scanSettings, bleManager.mScanCallback);
    }
}
