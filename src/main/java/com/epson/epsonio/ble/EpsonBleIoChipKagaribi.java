package com.epson.epsonio.ble;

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

import com.epson.epsonio.usb.RingBuffer;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to control BLE Kagaribi
 */
public class EpsonBleIoChipKagaribi extends AbstractEpsonBleIoChip {
    private static Method mOutputLogInfoMethod = null;
    private static Class<?> mClassOutputLog = null;
    //  BLE
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * Released by the GATT callbacks when open() succeeds or any setup step fails; open() waits on
     * it.
     */
    private Semaphore mOpenSemaphore;
    private int mRetryCount;
    /**
     * Released by the write chain when the whole buffer has been sent or a step fails.
     */
    private Semaphore mWriteSemaphore;
    /**
     * Payload bytes per characteristic write: the negotiated MTU minus the 3-byte ATT header.
     */
    private int mMtu;
    private RingBuffer mRingBuffer;
    // Connection status
    private int  mConnectionStatus;
    // Constants to use in process
    private final int DISCONNECTED = 0;
    /**
     * Set just before connectGatt, and moved to CONNECTED only in onDescriptorWrite. It decides
     * whether a DISCONNECTED event is a failed attempt or a dropped link.
     */
    private final int CONNECTION_IN_PROGRESS = 1;
    private final int CONNECTED = 2;
    // Service/Characteristic
    private final UUID KAGARIBI_SERVICE =
            UUID.fromString("51366f34-9fb0-4190-b774-3451f0d101b8");
    private final UUID KAGARIBI_CHARACTERISTIC_NOTIFY =
            UUID.fromString("51366f34-9fb0-4190-b774-3451f0d101ba");
    private final UUID KAGARIBI_CHARACTERISTIC_WRITE =
            UUID.fromString("51366f34-9fb0-4190-b774-3451f0d101b9");
    // Write
    private byte[] mWriteBuffer;
    /**
     * mWriteData is the chunk in flight and mWriteBuffer what remains. Each acknowledged chunk
     * adds its length to mTmpWrittenDataSize.
     */
    private byte[] mWriteData;
    private int mWriteResult;
    private int mTmpWrittenDataSize;

    static {
        try {
            // NoClassDefFoundError is caught so this class still loads when OutputLog is absent.
            initializeOutputLogFunctions();
        } catch(NoClassDefFoundError e) {
            // OutputLog is not available; logging is skipped.
        }
    }

    /**
     * <p>
     *     Connects Kagaribi via BLE.<br>
     *     If connection succeeds, it returns successfully.<br>
     * </p>
     *
     * @param context
     *     Application context
     * @param deviceAddress
     *     Kagaribi's Bluetooth address
     * @param timeoutMillis
     *     Connection timeout duration (msec)
     * @return
     *     result<br>
     *     0: Function succeeded<br>
     *     1: Parameter error<br>
     *     3: Connection failed<br>
     *     4: Timeout<br>
     *     5: Buffer allocation failed<br>
     *     6: Bluetooth is off<br>
     *     255: System error<br>
     * @note
     *     The dependent method is as follows.<br>
     *     BluetoothManager.getAdapter()<br>
     *     BluetoothAdapter.isEnabled()<br>
     *     BluetoothAdapter.getRemoteDevice()<br>
     *     BluetoothDevice.connectGatt()<br>
     *     BluetoothGatt.disconnect()<br>
     *     BluetoothGatt.close()<br>
     */
    @Override
    public int open(final Context context,final String deviceAddress, final int timeoutMillis) {
        if(deviceAddress == null) {
            outputLogInfo();
            return 1;
        }
        if(timeoutMillis < 0) {
            outputLogInfo();
            return 1;
        }
        // Initialize internal variable use in open and etc...
        mRetryCount = 0;
        // Zero permits, so open() blocks until a callback releases it.
        mOpenSemaphore = new Semaphore(0);
        mConnectionStatus = DISCONNECTED;
        try {
            // Holds incoming indications until read() drains them. It is replaced on each open, so
            // unread data from an earlier connection is discarded.
            mRingBuffer = new RingBuffer(65536);
        } catch(Exception e) {
            outputLogInfo(e);
            return 5;
        }
        // Get bluetooth manager by getSystemService()
        mBluetoothManager = context.getApplicationContext().getSystemService(BluetoothManager.class);
        if (mBluetoothManager == null) {
            outputLogInfo();
            return 255;
        }
        // Get Bluetooth adapter by getAdapter()
        BluetoothAdapter adapter = mBluetoothManager.getAdapter();
        if (adapter == null) {
            outputLogInfo();
            return 255;
        }
        // If Bluetooth setting isn't on, return an error.
        try {
            if (!adapter.isEnabled()) {
                outputLogInfo("Bluetooth Setting OFF");
                return 6;
            }
        } catch(Exception e) {
            outputLogInfo(e);
            return 6;
        }
        // Get remote device by getRemoteDevice()
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        // Open Kagaribi.
        mConnectionStatus = CONNECTION_IN_PROGRESS;
        // autoConnect false with TRANSPORT_LE forces a direct LE connection.
        mBluetoothGatt = device.connectGatt(context, false, getBluetoothGattCallback(),
                BluetoothDevice.TRANSPORT_LE);
        // Wait for connection complete.
        try {
            // With timeoutMillis 0 this returns at once, so open times out unless a permit is
            // already available.
            if (!mOpenSemaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
                // On timeout the handle is always closed. It is disconnected first only if the
                // attempt is still alive.
                if (mConnectionStatus == CONNECTION_IN_PROGRESS ||
                        mConnectionStatus == CONNECTED) {
                    mBluetoothGatt.disconnect();
                }
                outputLogInfo();
                mBluetoothGatt.close();
                return 4;
            }
        } catch(Exception e) {
            // An interrupted wait falls through to the status checks below.
            outputLogInfo(e);
        }
        // Reaching here with status still CONNECTION_IN_PROGRESS means a setup step failed after
        // the link came up and released the semaphore early, so the link is dropped before the
        // handle is closed.
        if (mConnectionStatus == CONNECTION_IN_PROGRESS) {
            mBluetoothGatt.disconnect();
            outputLogInfo();
        }
        // Only this path keeps mBluetoothGatt open.
        if (mConnectionStatus == CONNECTED) {
            return 0;
        }
        mBluetoothGatt.close();
        return 3;
    }

    /**
     * <p>
     *     Disconnects device.
     * </p>
     *
     * @return
     *     {@code true} - Connection was closed.<br>
     *     {@code false} - Connection was not closed.<br>
     * @note
     *     The dependent method is as follows.<br>
     *     BluetoothGatt.disconnect()<br>
     */
    @Override
    public boolean close() {
        // Confirm connection has already been established.
        if (mBluetoothGatt == null || mBluetoothManager == null) {
            outputLogInfo();
            return false;
        }
        // This only starts a disconnect. gatt.close() follows in onConnectionStateChange, and true
        // is returned even when no link was up.
        if (mConnectionStatus == CONNECTED) {
            mBluetoothGatt.disconnect();
        }
        return true;
    }

    /**
     * <p>
     *     Writes the data into the device.
     * </p>
     *
     * @param data
     *     Write data
     * @param offset
     *     Write data offset
     * @param writeDataSize
     *     Write data size
     * @param timeoutMillis
     *     Write timeout duration (msec)
     * @param writtenDataSize
     *     Written data size
     * @return
     *     result<br>
     *     0: Data written successfully<br>
     *     1: Parameter error<br>
     *     4: Timeout<br>
     *     255: System error<br>
     * @note
     *     The dependent method is as follows.<br>
     *     BluetoothGattCharacteristic.setValue()<br>
     *     BluetoothGatt.writeCharacteristic()<br>
     */
    @Override
    public int write(final byte[] data,final int offset,final int writeDataSize,final int timeoutMillis,
                     final int[] writtenDataSize) {
        // Check offset
        if (offset < 0) {
            outputLogInfo();
            return 1;
        }
        // Check size
        if (writeDataSize < 0) {
            outputLogInfo();
            return 1;
        }
        // A zero-size write returns success without touching writtenDataSize.
        if (writeDataSize == 0) {
            outputLogInfo();
            return 0;
        }
        // Check offset + size
        if (offset + writeDataSize < 0) {
            outputLogInfo();
            return 255;
        }
        // Check data
        if (data == null || data.length < offset + writeDataSize) {
            outputLogInfo();
            return 1;
        }
        // Check timeout
        if (timeoutMillis < 0) {
            outputLogInfo();
            return 1;
        }
        // Check writtenDataSize
        if (writtenDataSize == null || writtenDataSize.length < 1) {
            return 1;
        }
        // Initialize function member variable use in write and etc...
        mWriteResult = 0;
        // The timer runs on its own thread. On expiry it empties the pending buffer, sets result
        // 4 and releases the semaphore, so write() returns even if the chunk in flight is never
        // acknowledged.
        final TimeoutTask task = new TimeoutTask();
        mWriteSemaphore = new Semaphore(0);
        mWriteBuffer = new byte[writeDataSize];
        // Copy the data before the timer can empty the buffer.
        System.arraycopy(data, offset, mWriteBuffer, 0, writeDataSize);
        mTmpWrittenDataSize = 0;
        writtenDataSize[0]  = 0;
        // Start timeout timer.
        task.startTimer(timeoutMillis, new Runnable(){
            @Override
            public void run() {
                outputLogInfo();
                synchronized (EpsonBleIoChipKagaribi.this) {
                    mWriteBuffer = new byte[0];
                    mWriteResult = 4;
                }
                mWriteSemaphore.release();
            }
        });
        // Write data.
        writeCharacteristic();
        try {
            // This wait has no limit of its own. It ends only when the write chain releases the
            // semaphore, on completion, failure or timer expiry.
            mWriteSemaphore.acquire();
            task.stopTimer();
        } catch(Exception e) {
            outputLogInfo(e);
            task.stopTimer();
            return 255;
        }
        // Counts only acknowledged chunks, so after a timeout or error this reports partial
        // progress.
        writtenDataSize[0] = mTmpWrittenDataSize;
        return mWriteResult;
    }

    /**
     * <p>
     *     writeCharacteristic<br>
     *     The timer empties mWriteBuffer under the same lock.
     * </p>
     *
     * @note
     *     The dependent method is as follows.<br>
     *     BluetoothGattCharacteristic.setValue()<br>
     *     BluetoothGatt.writeCharacteristic()<br>
     */
    private synchronized void writeCharacteristic() {
        // Prepare write data.
        if (mWriteBuffer.length <= mMtu) {
            mWriteData = mWriteBuffer;
            mWriteBuffer = new byte[0];
        } else {
            mWriteData = new byte[mMtu];
            System.arraycopy(mWriteBuffer, 0, mWriteData, 0, mMtu);
            int after_size = mWriteBuffer.length - mMtu;
            byte[] tmp = mWriteBuffer;
            mWriteBuffer = new byte[after_size];
            System.arraycopy(tmp, mMtu, mWriteBuffer, 0, after_size);
        }
        try {
            // Wait for 20 millisecond to start the next write.
            Thread.sleep(20);
        } catch(Exception e) {
            outputLogInfo(e);
            mWriteResult = 255;
            mWriteSemaphore.release();
            return;
        }
        // Set value using setValue()
        if (!mWriteCharacteristic.setValue(mWriteData)) {
            outputLogInfo();
            mWriteResult = 255;
            mWriteSemaphore.release();
            return;
        }
        // Start write using writeCharacteristic().
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            outputLogInfo();
            mWriteResult = 255;
            mWriteSemaphore.release();
        }
    }

    /**
     * <p>
     *     Reads the data from the device specified.<br>
     *     “timeout” in this function means "timeout waiting for input”.<br>
     *     So data can be received by two or more times, though they will be processed as one data.<br>
     * </p>
     *
     * @param data
     *     Read data.
     * @param offset
     *     Read data offset
     * @param readDataSize
     *     Read data size
     * @param timeoutMillis
     *     Read timeout duration (msec)
     * @param readDataSizeActual
     *     Read data size
     * @return
     *     result<br>
     *     0: Data read successfully<br>
     *     1: Parameter error<br>
     *     4: Timeout<br>
     *     255: System error<br>
     */
    @Override
    public int read(final byte[] data, final int offset, final int readDataSize,
                    final int timeoutMillis, final int[] readDataSizeActual) {
        // Check offset
        if(offset < 0) {
            return 1;
        }
        // Check size
        if(readDataSize < 0) {
            return 1;
        }
        if (readDataSize == 0) {
            return 0;
        }
        // Check offset + size
        if (offset + readDataSize < 0) {
            outputLogInfo();
            return 255;
        }
        // Check data
        if (data == null || data.length < offset + readDataSize) {
            outputLogInfo();
            return 1;
        }
        // Check timeout
        if(timeoutMillis < 0) {
            return 1;
        }
        // Check readDataSizeActual
        if(readDataSizeActual == null || readDataSizeActual.length < 1) {
            return 1;
        }
        // Initialize readDataSizeActual
        readDataSizeActual[0] = 0;
        // Try to read data until timeout elapses.
        long startTime = System.currentTimeMillis();
        // Polls the ring buffer every 10 ms.
        while(true) {
            // リングバッファにデータがあるかを判定する関数があるので、リングバッファにデータが存在するか調べする。
            int avail = mRingBuffer.getReadableDataSize();
            // Returns as soon as any data has been collected, even less than readDataSize, and
            // that counts as success. The timeout applies only while nothing has arrived.
            if (mRingBuffer.getReadableDataSize() > 0) {
                // There is data left in the ring buffer.
                int length = Math.min(readDataSize, avail);
                // Copy data from ring buffer.
                int ret;
                try {
                    ret = mRingBuffer.dequeue(data, offset, length);
                } catch (Exception e) {
                    outputLogInfo(e);
                    return 255;
                }
                if (ret > 0) {
                    readDataSizeActual[0] += ret;
                    if (readDataSizeActual[0] >= readDataSize) {
                        break;
                    }
                    // 受信データがある場合はループ処理することで、リングバッファ内に存在するデータを集める
                    while (true) {
                        avail = mRingBuffer.getReadableDataSize();
                        if (avail <= 0) {
                            // Ring Bufferがからになれば、すぐにbreak
                            break;
                        }
                        length = Math.min(readDataSize - readDataSizeActual[0], avail);
                        try {
                            ret = mRingBuffer.dequeue(data, offset + readDataSizeActual[0], length);
                        } catch (Exception e) {
                            outputLogInfo(e);
                            return 255;
                        }
                        if (ret <= 0) {
                            break;
                        }
                        readDataSizeActual[0] += ret;
                        if (readDataSizeActual[0] >= readDataSize) {
                            break;
                        }
                    }
                    // Leaves after one drain pass even if fewer than readDataSize bytes were read.
                    break;
                }
            }
            long elapsedTime = System.currentTimeMillis() - startTime;
            // The check is strictly greater, so with timeoutMillis 0 an empty buffer still gets
            // one check and one 10 ms sleep before result 4.
            if (elapsedTime > timeoutMillis) {
                outputLogInfo();
                return 4;
            }
            try {
                Thread.sleep(10);
            } catch(Exception e) {
                outputLogInfo(e);
                return 255;
            }
        }
        return 0;
    }

    /**
     * <p>
     *     isPowerOn
     * </p>
     *
     * @return
     *     {@code true} - Power On<br>
     *     {@code false} - Power Off<br>
     * @note
     *     The dependent method is as follows.<br>
     *     BluetoothManager.getConnectionState()<br>
     */
    @Override
    public boolean isPowerOn() {
        if (mBluetoothGatt == null || mBluetoothManager == null) {
            outputLogInfo();
            return false;
        }
        BluetoothDevice device = mBluetoothGatt.getDevice();
        // Asks the system's GATT state rather than mConnectionStatus, so a dropped link shows up
        // before its callback has run.
        if(mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) ==
                BluetoothProfile.STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * <p>
     *     getBluetoothGattCallback
     * </p>
     *
     * @return BluetoothGattCallback
     */
    private BluetoothGattCallback getBluetoothGattCallback() {
        return new BluetoothGattCallback() {
            /**
             * <p>
             *     onConnectionStateChange
             * </p>
             *
             * @param gatt GATT client
             * @param status 処理の成否
             * @param newState 新しい接続ステータス
             * @note
             *     The dependent method is as follows.<br>
             *     BluetoothGatt.discoverServices()<br>
             */
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                outputLogInfo("onConnectionStateChange status: " + status + " newState: " + newState);
                // A successful connect starts the chain discover, then MTU, then descriptor write.
                // Any failing step releases the open semaphore while the status is still
                // CONNECTION_IN_PROGRESS, which open() treats as failure.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        outputLogInfo();
                        mOpenSemaphore.release();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (mConnectionStatus == CONNECTION_IN_PROGRESS) {
                        // On GATT error 133 while connecting, retry the connection up to 3 times.
                        if (status == 133 && mRetryCount < 3) {
                            outputLogInfo();
                            mRetryCount++;
                            // retry connection.
                            if (!gatt.connect()) {
                                outputLogInfo();
                                mConnectionStatus = DISCONNECTED;
                                mOpenSemaphore.release();
                            }
                        } else {
                            mConnectionStatus = DISCONNECTED;
                            mOpenSemaphore.release();
                        }
                    } else {
                        // A disconnect outside an attempt, after close() or a link loss, is where
                        // the handle is actually closed and the status reset.
                        gatt.close();
                        mConnectionStatus = DISCONNECTED;
                    }
                }
            }

            /**
             * <p>
             *     onServicesDiscovered
             * </p>
             *
             * @param gatt GATT client
             * @param status 処理の成否
             * @note
             *     The dependent method is as follows.<br>
             *     BluetoothGatt.requestMtu()<br>
             */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    outputLogInfo("status: " + status);
                    mOpenSemaphore.release();
                    return;
                }

                // Check service UUID
                for(BluetoothGattService gattService : gatt.getServices()) {
                    // Only the first matching service is used. If none matches, open fails.
                    if (!gattService.getUuid().equals(KAGARIBI_SERVICE)) {
                        continue;
                    }
                    mNotifyCharacteristic = gattService.getCharacteristic(KAGARIBI_CHARACTERISTIC_NOTIFY);
                    mWriteCharacteristic = gattService.getCharacteristic(KAGARIBI_CHARACTERISTIC_WRITE);

                    // Request MTU change.
                    if (!gatt.requestMtu(512)) {
                        outputLogInfo();
                        mOpenSemaphore.release();
                    }
                    return;
                }
                outputLogInfo();
                mOpenSemaphore.release();
            }

            /**
             * <p>
             *     onMtuChanged
             * </p>
             *
             * @param gatt GATT client
             * @param mtu 新しいMTU
             * @param status 処理の成否
             * @note
             *     The dependent method is as follows.<br>
             *     BluetoothGatt.setCharacteristicNotification()<br>
             *     BluetoothGatt.writeDescriptor()<br>
             */
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    outputLogInfo("status: " + status);
                    mOpenSemaphore.release();
                    return;
                }
                // Example: a negotiated MTU of 247 gives 244 payload bytes per write.
                mMtu = mtu - 3;

                // enable indication by setCharacteristicNotification()
                if (!gatt.setCharacteristicNotification(mNotifyCharacteristic, true)) {
                    outputLogInfo();
                    mOpenSemaphore.release();
                    return;
                }

                // Make descriptor
                final BluetoothGattDescriptor notifyDescriptor =
                        mNotifyCharacteristic.getDescriptor(UuidDefinitions.DESCRIPTOR_UUID);

                // Set indicate parameter on using setValue()
                if (!notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    outputLogInfo();
                    mOpenSemaphore.release();
                    return;
                }

                // Start enabling indication using writeDescriptor()
                if (!gatt.writeDescriptor(notifyDescriptor)) {
                    outputLogInfo();
                    mOpenSemaphore.release();
                }
            }


            /**
             * <p>
             *     onDescriptorWrite
             * </p>
             *
             * @param gatt GATT client
             * @param descriptor 書き込みが行われたデスクリプタ
             * @param status 処理の成否
             */
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Only the notify characteristic's descriptor completes setup.
                if (descriptor.getCharacteristic() == mNotifyCharacteristic) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        outputLogInfo("status: " + status);
                        mOpenSemaphore.release();
                        return;
                    }
                    mConnectionStatus = CONNECTED;
                    mOpenSemaphore.release();
                }
            }

            /**
             * <p>
             *     onCharacteristicWrite
             * </p>
             * @param gatt GATT client
             * @param characteristic 書き込みが行われたキャラクタリスティック
             * @param status 処理の成否
             */
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int
                    status) {
                if (characteristic == mWriteCharacteristic) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        outputLogInfo("status: " + status);
                        mWriteResult = 255;
                        mWriteSemaphore.release();
                        return;
                    }
                    // An empty buffer means done, including after the timer has emptied it.
                    mTmpWrittenDataSize = mTmpWrittenDataSize + mWriteData.length;
                    if (mWriteBuffer.length == 0) {
                        mWriteSemaphore.release();
                    } else {
                        writeCharacteristic();
                    }
                }
            }
            /**
             * <p>
             *     onCharacteristicChanged
             * </p>
             * @param gatt GATT client
             * @param characteristic 変更が行われたキャラクタリスティック
             */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                    characteristic) {
                // Check for event from notification characteristic.
                if (characteristic == mNotifyCharacteristic) {
                    byte[] data = mNotifyCharacteristic.getValue();

                    // リングバッファへのデータ追加
                    try {
                        // If enqueue throws, the packet is logged and dropped, and read() never
                        // sees it.
                        mRingBuffer.enqueue(data, 0, data.length);
                    } catch (Exception e) {
                        outputLogInfo(e);
                    }
                }
            }
        };
    }

    /**
     * <p>
     *     Initializes functions for OutputLog.
     * </p>
     */
    private static void initializeOutputLogFunctions() {
        try {
            mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");
            mOutputLogInfoMethod = mClassOutputLog.getDeclaredMethod(
                    "outputLogInfo",long.class, Object[].class);
            mOutputLogInfoMethod.setAccessible(true);
        } catch(Exception e) {
        }
    }

    /**
     * <p>
     *     Outputs info log using OutputLog class.
     * </p>
     *
     * @param param
     *     Arbitrary objects.
     */
    private static void outputLogInfo(Object... param){
        try {
            // The first argument 0 is the long parameter. Any failure, including a null method
            // when OutputLog was not found, is swallowed.
            mOutputLogInfoMethod.invoke(mClassOutputLog, 0, param);
        } catch(Exception e) {
            // OutputLog is not available; logging is skipped.
        }
    }

    /**
     * <p>
     *     タイムアウト関係処理のデリゲート
     * </p>
     */
    private static class TimeoutTask
    {
        private Timer timer;

        public void startTimer(long milliseconds, final Runnable task)
        {
            // Each start creates a new Timer thread. cancel() ends it and drops the task if it has
            // not yet run; if the task already ran, cancel() has no effect.
            timer = new Timer();
            timer.schedule(new TimerTask(){
                @Override
                public void run() {
                    task.run();
                }
            }, milliseconds);
        }

        public void stopTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
