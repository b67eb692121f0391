/*
 * Keeps a static table from integer handles to opened chip objects, so callers refer to a link by
 * number. open() validates the address, scans for the device's service UUID and lets the factory
 * pick an implementation for it. It opens that implementation within whatever time the scan left,
 * and only on success stores it under the lowest free handle. close, write, read and isPowerOn
 * look up the handle and return 6 (false for isPowerOn) when it is unknown; otherwise they
 * delegate.
 */
package com.epson.epsonio.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NetBle {

    /**
     * A handle stays registered from a successful open until close() succeeds.
     */
    private static final Map<Integer, AbstractEpsonBleIoChip> mDeviceMap =
            Collections.synchronizedMap(new HashMap<Integer, AbstractEpsonBleIoChip>());
    private static final int M_INVALID_HANDLE_INDEX = -1;

    @SuppressWarnings("sunapi")
    public static int open(final Context context, final String address, int[] bleHandle, int timeout) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            outputLogInfo();
            return 1;
        }

        // The scan spends part of the caller's timeout: with timeout 5000 and a 1200 ms scan, the
        // chip gets 3800 ms. If nothing is left, 4 is returned before any connection starts.
        long startTime = System.currentTimeMillis();
        UUID uuid = BleScannerForConnection.getEpsonServiceUuid(context, address, timeout);
        long endTime = System.currentTimeMillis();
        if (uuid == null) {
            outputLogInfo();
            return 3;
        }

        int newTimeout = Math.max(0, timeout - (int)(endTime - startTime));
        if (newTimeout <= 0) {
            outputLogInfo();
            return 4;
        }

        int result;
        AbstractEpsonBleIoChip bleIo;
        try {
            bleIo = EpsonBleIoChipFactory.getBleDevice(uuid);
        }
        catch (Exception ex) {
            outputLogInfo(ex);
            return 255;
        }

        result = bleIo.open(context, address, newTimeout);

        if (result != 0) {
            outputLogInfo();
            return result;
        }

        // The search and the put run under the map's own lock, which is also the lock the
        // synchronized map uses, so two concurrent opens cannot take the same number. With handles
        // 0 and 2 in use, the new link gets 1.
        bleHandle[0] = M_INVALID_HANDLE_INDEX;
        synchronized (mDeviceMap) {
            for (int i = 0; M_INVALID_HANDLE_INDEX == bleHandle[0]; ++i) {
                if (mDeviceMap.get(i) == null) {
                    bleHandle[0] = i;
                    mDeviceMap.put(bleHandle[0], bleIo);
                }
            }
        }

        return 0;
    }

    public static int close(int bleHandle) {
        AbstractEpsonBleIoChip bleIo = mDeviceMap.get(bleHandle);
        if (bleIo == null) {
            outputLogInfo();
            return 6;
        }

        // If the chip reports a failed close, the handle stays registered so the caller can try
        // again.
        if (!bleIo.close()) {
            return 255;
        }

        mDeviceMap.remove(bleHandle);

        return 0;
    }

    public static int write(int bleHandle, byte[] writeData, int writeDataOffset, int writeDataSize,
                             int timeout, int[] writtenDataSize) {
        AbstractEpsonBleIoChip bleIo = mDeviceMap.get(bleHandle);
        if (bleIo == null) {
            outputLogInfo();
            return 6;
        }

        return bleIo.write(writeData, writeDataOffset, writeDataSize, timeout, writtenDataSize);
    }

    public static int read(int bleHandle, byte[] readData, int readDataOffset, int readDataSize,
                            int timeout, int[] readThisTime) {
        AbstractEpsonBleIoChip bleIo = mDeviceMap.get(bleHandle);
        if (bleIo == null) {
            outputLogInfo();
            return 6;
        }

        return bleIo.read(readData, readDataOffset, readDataSize, timeout, readThisTime);
    }

    public static boolean isPowerOn(int bleHandle) {
        AbstractEpsonBleIoChip bleIo = mDeviceMap.get(bleHandle);
        if (bleIo == null) {
            outputLogInfo();
            return false;
        }

        return bleIo.isPowerOn();
    }

    private static Class<?> mClassOutputLog = null;
    private static Method mOutputLogInfoMethod = null;
    static {
        try {
            initializeOutputLogFunctions();
        }
        catch (NoClassDefFoundError ex) {
        }
    }

    private static void initializeOutputLogFunctions() {
        try {
            mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");
            mOutputLogInfoMethod = mClassOutputLog.getDeclaredMethod("outputLogInfo", long.class, Object[].class);
            mOutputLogInfoMethod.setAccessible(true);
        }
        catch (Exception ex) {
        }
    }

    private static void outputLogInfo(Object... param) {
        try {
            mOutputLogInfoMethod.invoke(mClassOutputLog, 0, param);
        }
        catch (Exception ex) {
        }
    }

}
