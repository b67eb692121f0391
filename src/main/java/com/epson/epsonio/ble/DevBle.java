/*
 * Runs a BLE device discovery session. start checks its arguments, caches the adapter, optionally
 * seeds the list with bonded LE or dual-mode devices, and starts a balanced scan filtered to the
 * chip UUIDs. getResult copies found devices out, optionally filtered by printer name, and stop
 * ends the scan. mIsFinding enforces that order: getResult and stop need a prior successful start,
 * and a second start returns 6 until stop. The bonded-device step and the scan callback both
 * append to the static mDeviceInfoList.
 */
package com.epson.epsonio.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.EpsonIoException;
import com.epson.epsonio.Finder;
import com.epson.epsonio.bluetooth.AdapterHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DevBle {

    public static final int                     TRUE                    = 1;
    public static final int                     FALSE                   = 0;
    /**
     * Holds one entry per device; the DeviceInfo device name field stores the Bluetooth address,
     * which the scan callback uses to skip repeats.
     */
    private static ArrayList<DeviceInfo>        mDeviceInfoList         = new ArrayList <DeviceInfo>();
    /**
     * Kept between start calls, and set back to null by stop and by failures after it is obtained,
     * so the next start fetches it again.
     */
    private static BluetoothAdapter             mAdapter                = null;
    private static BluetoothLeScanner           mBluetoothLeScanner     = null;
    private static Context                      mContext                = null;
    /**
     * True from a successful start until stop.
     */
    private static boolean                      mIsFinding              = false;

    protected static Class<?>                   mClassOutputLog         = null;
    protected static Method                     mOutputLogInfoMethod    = null;

    private static ScanCallback mScanCallback;

    static {
        // initialize outputLog functions
        try {
            initializeOutputLogFunctions();
        } catch (NoClassDefFoundError e) {
            //do nothing
        }

        // Built once, so startScan and stopScan get the same instance; Android identifies the scan
        // to stop by its callback object.
        mScanCallback = new ScanCallback(){
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if ((result != null) && (result.getScanRecord() != null)) {
                    BluetoothDevice bledevice = result.getDevice();

                    // Shares its lock with the clear in start and the copy in getResult, since
                    // results keep arriving during a session.
                    synchronized (mDeviceInfoList) {
                        Boolean bFind = false;
                        for (DeviceInfo devInfo : mDeviceInfoList) {
                            String work = devInfo.getDeviceName();
                            // Compares addresses case-insensitively, so a device that advertises
                            // repeatedly, or was already added from the bonded list, is kept once.
                            if (work.equalsIgnoreCase(bledevice.getAddress())) {
                                // already found this device.
                                bFind = true;
                                break;
                            }
                        }
                        if (!bFind) {
                            String printerName;
                            // A result whose name lookup throws is dropped, and a later
                            // advertisement from the same device can still be added.
                            try {
                                printerName = result.getScanRecord().getDeviceName();
                            } catch (Exception e) {
                                outputLogInfo(e);
                                return;
                            }
                            // A missing advertised name becomes an empty string, so each stored
                            // entry has a non-null printer name.
                            if (null == printerName) {
                                printerName = "";
                            }

                            DeviceInfo deviceInfo = new DeviceInfo(
                                    260,
                                    printerName,
                                    bledevice.getAddress(),
                                    "",
                                    "");
                            mDeviceInfoList.add(deviceInfo);
                        }
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                outputLogInfo();
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                outputLogInfo();
                super.onScanFailed(errorCode);
            }
        };
    }

    /**
     * Looks up OutputLog.outputLogInfo(long, Object[]) by reflection; a failure is printed and
     * leaves both fields null.
     */
    protected static void initializeOutputLogFunctions() {
        try {
            mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");
            mOutputLogInfoMethod = mClassOutputLog.getDeclaredMethod("outputLogInfo", long.class, Object[].class);
            mOutputLogInfoMethod.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the method was not found, invoke throws and the catch turns logging into a no-op; the
     * first argument is always 0 and param is passed as the Object[].
     */
    protected static void outputLogInfo(Object... param) {

        try {
            mOutputLogInfoMethod.invoke(mClassOutputLog, 0, param);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Checks run in order: an active session returns 6, and a deviceType other than 260, a
     * non-null deviceName, options other than TRUE or FALSE, or a null caller return 1. Returns 0
     * once the session starts, or the status of a failed adapter lookup.
     */
    public static final int start(Context caller, int deviceType, String deviceName, int options) {
        if (true == mIsFinding) {
            outputLogInfo();
            return 6;
        }

        if (260 != deviceType) {
            outputLogInfo();
            return 1;
        }

        if (null != deviceName) {
            outputLogInfo();
            return 1;
        }

        if (TRUE != options && FALSE != options) {
            outputLogInfo();
            return 1;
        }

        if (null == caller) {
            outputLogInfo();
            return 1;
        }

        // Drops results of any earlier session before new ones are collected.
        synchronized (mDeviceInfoList) {
            mDeviceInfoList.clear();
        }
        mContext = caller;

        if (null == mAdapter) {

            AdapterHandler handler = new AdapterHandler();
            // Off the AdapterHandler looper thread, the adapter comes through the handler, which
            // can fail with a status; on that thread it is read directly from BluetoothManager.
            if (handler.getLooper().getThread().getId() != Thread.currentThread().getId()) {
                try {
                    mAdapter = handler.getAdapter(mContext);
                } catch (EpsonIoException e) {
                    outputLogInfo(e);
                    return e.getStatus();
                }

            }
            else {
                // get adapter
                BluetoothManager manager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                if (null == manager) {
                    outputLogInfo();
                    return 255;
                }
                mAdapter = manager.getAdapter();
            }
        }

        if (null == mAdapter) {
            outputLogInfo();
            return 255;
        }

        try {
            if (!mAdapter.isEnabled()) {
                outputLogInfo("Bluetooth Setting OFF");
                // Each failure path after this clears mAdapter, so the next start looks the
                // adapter up again.
                mAdapter = null;
                return 6;
            }
        } catch (Exception e) {
            outputLogInfo(e);
            mAdapter = null;
            return 6;
        }

        if (TRUE == options) {
            Set<BluetoothDevice> pairedDevices;
            try {
                pairedDevices = mAdapter.getBondedDevices();
            } catch (Exception e) {
                outputLogInfo(e);
                mAdapter = null;
                return 6;
            }

            if (null != pairedDevices && pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    try {
                        // Only LE or dual-mode bonded devices are added, and an exception from one
                        // device is logged without ending the loop.
                        if ((device.getType() == BluetoothDevice.DEVICE_TYPE_LE) ||
                                (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {

                            String printerName = device.getName();
                            if (printerName == null) {
                                printerName = "";
                            }
                            DeviceInfo deviceInfo = new DeviceInfo(
                                    260,
                                    printerName,
                                    device.getAddress(),
                                    "",
                                    "");

                            mDeviceInfoList.add(deviceInfo);
                        }
                    } catch (Exception e) {
                        outputLogInfo(e);
                    }
                }
            }
        }

        // start scan
        try {
            mBluetoothLeScanner = mAdapter.getBluetoothLeScanner();
            if (null == mBluetoothLeScanner) {
                // With no LE scanner, options TRUE still starts a session that reports only bonded
                // devices, while options FALSE fails with 6.
                if (TRUE == options) {
                    mIsFinding = true;
                    return 0;
                }
                else {
                    outputLogInfo();
                    mAdapter = null;
                    return 6;
                }
            }
            mBluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), mScanCallback);
        } catch (Exception e) {
            outputLogInfo(e);
            mAdapter = null;
            return 6;
        }

        mIsFinding = true;
        return 0;
    }


    /**
     * errStatus must have at least one slot; a null or empty array returns null and sets nothing.
     * Slot 0 gets 0 on success, 6 with no session, or 5 if copying throws. printerSeries -2 or 1
     * keeps only names Finder.isEpson accepts; any other value keeps all. Returns copies, or null
     * when nothing is found yet, even with status 0.
     */
    public static final DeviceInfo[] getResult(int[] errStatus, int printerSeries) {
        DeviceInfo[] deviceInfoList = null;

        if ((null == errStatus) || (0 == errStatus.length)) {
            outputLogInfo();
            return null;
        }

        errStatus[0] = 255;

        if (!mIsFinding) {
            errStatus[0] = 6;
            outputLogInfo();
            return null;
        }

        try {
            synchronized (mDeviceInfoList) {
                if (mDeviceInfoList.size() > 0) {
                    ArrayList<DeviceInfo> tmpDevInfo = new ArrayList<DeviceInfo> ();

                    for (int i = 0; i < mDeviceInfoList.size(); i++) {
                        boolean setFlg = false;
                        DeviceInfo devInfo = mDeviceInfoList.get(i);

                        switch (printerSeries) {
                            case -2:
                            case 1:
                                if (Finder.isEpson(devInfo.getPrinterName()) == true){
                                    setFlg = true;
                                }
                                break;
                            default:
                                setFlg = true;
                                break;
                        }

                        // Each copy keeps type, printer name and address, with empty strings for
                        // the last two fields.
                        if (true == setFlg) {
                            DeviceInfo deviceInfo = new DeviceInfo(
                                    devInfo.getDeviceType(),
                                    devInfo.getPrinterName(),
                                    devInfo.getDeviceName(),
                                    "",
                                    "");
                            tmpDevInfo.add(deviceInfo);
                        }
                    }
                    // For example, three found entries with printerSeries 1, where Finder.isEpson
                    // accepts two names, give an array of length two.
                    deviceInfoList = tmpDevInfo.toArray(new DeviceInfo[tmpDevInfo.size()]);
                }
            }

            errStatus[0] = 0;
        } catch (Exception e) {
            outputLogInfo(e);
            errStatus[0] = 5;
        }

        return deviceInfoList;
    }


    /**
     * Returns 6 with no session, 255 if stopScan throws, else 0. mIsFinding is cleared first, so
     * even a failing stop ends the session and lets start run again.
     */
    public static final int stop() {
        if (!mIsFinding) {
            outputLogInfo();
            return 6;
        }

        mIsFinding = false;

        // stop scan
        try {
            if (null != mBluetoothLeScanner) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
        } catch (Exception e) {
            outputLogInfo(e);
            mAdapter = null;
            return 255;
        }

        mAdapter = null;
        return 0;
    }



    /**
     * One filter per chip UUID and none by address, because a ScanFilter takes one service UUID; a
     * result that matches any filter reaches mScanCallback.
     */
    private static List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();

        //AndroidではiOSのように複数のserviceUuidを一つのfiltersにすることができない
        //複数個のBuilderを作成する必要がある
        for(UUID uuid : UuidDefinitions.epsonChipUuidList) {
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setServiceUuid(new ParcelUuid(uuid));
            ScanFilter serviceFilter = builder.build();

            scanFilters.add(serviceFilter);
        }
        return scanFilters;
    }

    /**
     * Balanced mode, unlike the low-latency scan that BleScannerForConnection uses.
     */
    private static ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        return builder.build();
    }


}
