/*
 * Runnable that stops the BLEManager's API-21 scan for its mScanCallback, reading both fields at
 * run time.
 */
package com.teltetia.blecontrol;

import android.annotation.SuppressLint;

class ScanStopRunnable implements Runnable{

    final BLEManager bleManager;
    ScanStopRunnable(BLEManager bleManager){
        this.bleManager = bleManager;
    }

    @SuppressLint("NewApi")
    @Override
    public void run() {
        bleManager.mLEScanner.stopScan(bleManager.mScanCallback);
    }
}
