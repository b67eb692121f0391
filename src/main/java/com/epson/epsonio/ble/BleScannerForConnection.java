/*
 * Finds which chip service UUID a BLE device advertises. getEpsonServiceUuid starts a low-latency
 * scan filtered to UuidDefinitions.epsonChipUuidList, and optionally to one address, then blocks
 * on a semaphore. The scan callback takes the first matching UUID whose advertisement carries
 * manufacturer data under id 64, stops the scan and releases the semaphore. State lives in static
 * fields that each call resets, and logging goes through a reflectively found OutputLog method
 * that quietly does nothing if it is absent.
 */
package com.epson.epsonio.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BleScannerForConnection {
    private static BluetoothLeScanner mBluetoothLeScanner;
    private static ScanCallback mScanCallback;
    private static UUID mServiceUuid;
    /**
     * Created with zero permits on each call, so tryAcquire only succeeds after the callback
     * releases one on a match.
     */
    private static Semaphore mScanSemaphore;

    private static Class<?> mClassOutputLog = null;
    private static Method mOutputLogInfoMethod = null;

    static {
        try {
            // A NoClassDefFoundError is an Error, so the Exception handler inside does not catch
            // it; catching it here keeps class initialization from failing.
            initializeOutputLogFunctions();
        } catch (NoClassDefFoundError e) {
            //do nothing
        }
    }

    /**
     * Returns the matched service UUID, or null when Bluetooth is unavailable or off, no match
     * arrives within timeout milliseconds, or the wait is interrupted; a timeout of 5000 blocks
     * the caller up to five seconds.
     */
    public static UUID getEpsonServiceUuid(Context context, String address, int timeout) {
        mScanSemaphore = new Semaphore(0);

        mBluetoothLeScanner = null;
        mScanCallback = null;
        mServiceUuid = null;

        BluetoothManager bleManager = context.getApplicationContext().getSystemService(BluetoothManager.class);
        if (bleManager == null) {
            outputLogInfo();
            return null;
        }

        BluetoothAdapter adapter = bleManager.getAdapter();
        if (adapter == null) {
            outputLogInfo();
            return null;
        }

        try {
            // Any exception from isEnabled is treated the same as Bluetooth being off.
            if (!adapter.isEnabled()) {
                outputLogInfo("Bluetooth Setting OFF");
                return null;
            }
        } catch (Exception e) {
            outputLogInfo(e);
            return null;
        }

        mBluetoothLeScanner = adapter.getBluetoothLeScanner();
        mScanCallback = getScanCallback();

        mBluetoothLeScanner.startScan(buildFilters(address), buildScanSettings(), mScanCallback);

        try {
            // On timeout the scan is stopped here; on success the callback has already stopped it
            // before releasing.
            if (!mScanSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                stopScan();
            }
        } catch (Exception e) {
            outputLogInfo(e);
            stopScan();
        }

        return mServiceUuid;
    }

    private static void stopScan() {
        if (mBluetoothLeScanner != null && mScanCallback != null) {
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    /**
     * An advertisement whose matching UUID lacks manufacturer data for id 64 is ignored and
     * scanning goes on, so a later advertisement can still match. The data is logged as hex bytes,
     * so bytes 0x01 0xAB appear as "01 AB ".
     */
    private static ScanCallback getScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                //serviceUuidにfiltersのserviceUuid部分のみを格納
                if (result.getScanRecord() == null || result.getScanRecord().getServiceUuids() == null) {
                    return;
                }
                for (ParcelUuid pUuid : result.getScanRecord().getServiceUuids()) {
                    //Epsonのサービスであるか判定
                    for(UUID uuid : UuidDefinitions.epsonChipUuidList) {
                        if(pUuid.getUuid().equals(uuid)) {
                            int manufacturerId = 64;
                            byte[] manufacturerData = result.getScanRecord().getManufacturerSpecificData(manufacturerId);
                            if (manufacturerData == null || manufacturerData.length == 0) {
                                outputLogInfo();
                                return;
                            }
                            //filterの条件成立つため通信を行う
                            stopScan();
                            //ManufacturerDataをログに表示
                            StringBuilder stringBuilder = new StringBuilder();
                            for (byte b :manufacturerData) {
                                stringBuilder.append(String.format("%02X ", b));
                            }
                            // Set before release, so the waiting thread reads the UUID once
                            // tryAcquire returns.
                            mServiceUuid = pUuid.getUuid();
                            outputLogInfo("manufacturerData: " + stringBuilder);
                            outputLogInfo("UUID: " + mServiceUuid);
                            mScanSemaphore.release();
                            return;
                        }
                    }
                }
            }
        };
    }

    /**
     * A ScanFilter holds one service UUID, so one filter is built per chip UUID, and Android
     * reports a result that matches any filter. With an address, every filter also pins that
     * device, so two UUIDs give two filters with the same address.
     */
    private static List<ScanFilter> buildFilters(String address) {
        List<ScanFilter> filters = new ArrayList<>();

        //AndroidではiOSのように複数のserviceUuidを一つのfiltersにすることができない
        //複数個のBuilderを作成する必要がある
        for(UUID uuid : UuidDefinitions.epsonChipUuidList) {
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setServiceUuid(new ParcelUuid(uuid));
            if (null != address) {
                builder.setDeviceAddress(address);
            }
            filters.add(builder.build());
        }
        return filters;
    }

    private static ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        return builder.build();
    }




    private static void initializeOutputLogFunctions() {
        try {
            mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");
            mOutputLogInfoMethod = mClassOutputLog.getDeclaredMethod("outputLogInfo", long.class, Object[].class);
            mOutputLogInfoMethod.setAccessible(true);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * If the lookup failed, invoke throws inside the try and the call does nothing.
     */
    private static void outputLogInfo(Object... param) {

        try {
            mOutputLogInfoMethod.invoke(mClassOutputLog, 0, param);
        } catch (Exception e) {
            //do nothing
        }
    }
}
