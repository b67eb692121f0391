/*
 * Drives one BLE link to a serial-style GATT service. open() connects, then waits on
 * mOpenSemaphore while the callback chain runs: it discovers RN4678_SERVICE, requests a 512-byte
 * MTU and enables indications on the notify characteristic. Only the last of these steps marks the
 * link CONNECTED. write() copies the caller's bytes and sends them chunk by chunk to the write
 * characteristic, each acknowledgement sending the next chunk until a semaphore wakes the caller.
 * Incoming indications land in a ring buffer that read() polls. The callbacks run on a Bluetooth
 * thread and share mConnectionStatus, the write buffers and the result fields with the calling
 * thread.
 */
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
 * For separating specific implementation in RN4678
 */
public class EpsonBleIoChipRn4678 extends AbstractEpsonBleIoChip {

    /**
     * Both are set by open() and stay null until then; close() and isPowerOn() return false while
     * either one is null.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /**
     * Filled only by onCharacteristicChanged and drained only by read(). It is created anew on
     * each open() with size argument 65536, so bytes left over from an earlier link are dropped.
     */
    private RingBuffer mRingBuffer;

    private final UUID RN4678_SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private final UUID RN4678_CHARACTERISTIC_NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private final UUID RN4678_CHARACTERISTIC_WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

    /**
     * Values of mConnectionStatus. CONNECTION_IN_PROGRESS covers the whole callback chain, from
     * connectGatt until the descriptor write succeeds, and it decides whether a disconnect
     * callback retries or closes the gatt.
     */
    private final int DISCONNECTED = 0;
    private final int CONNECTION_IN_PROGRESS = 1;
    private final int CONNECTED = 2;

    /**
     * Released by onDescriptorWrite on success, or by the first callback that fails; open() reads
     * mConnectionStatus only after the acquire returns or times out.
     */
    private Semaphore mOpenSemaphore;
    private Semaphore mWriteSemaphore;
    private int mConnectionStatus;
    /**
     * mWriteResult holds write()'s return code: 4 from the timer, 255 from send failures. mMtu is
     * the chunk size. mRetryCount counts reconnects after status 133 within one open().
     */
    private int mWriteResult;
    private int mMtu;
    private int mRetryCount;

    /**
     * mWriteBuffer holds the bytes not yet handed to the stack, mWriteData the chunk in flight,
     * and mTmpWrittenDataSize the bytes acknowledged so far, which write() copies out when it
     * wakes.
     */
    private byte[] mWriteBuffer;
    private byte[] mWriteData;
    private int mTmpWrittenDataSize;

    /**
     * Returns 1 for a null address or negative timeout, 5 if the ring buffer cannot be created,
     * 255 without a Bluetooth manager or adapter, and 6 when Bluetooth is off. It returns 4 when
     * the callback chain does not finish within timeout ms, 3 when the chain ends without reaching
     * CONNECTED, and 0 otherwise. The semaphore, status and retry count are reset first because
     * this attempt's callbacks report through them.
     */
    @SuppressWarnings("sunapi")
    @Override
    public int open(Context context, String address, int timeout) {

        if (address == null) {
            outputLogInfo();
            return 1;
        }
        else if (timeout < 0) {
            outputLogInfo();
            return 1;
        }

        mRetryCount = 0;
        mOpenSemaphore = new Semaphore(0);
        mConnectionStatus = DISCONNECTED;

        try {
            mRingBuffer = new RingBuffer(65536);
        }
        catch (Exception ex) {
            outputLogInfo(ex);
            return 5;
        }

        mBluetoothManager = context.getApplicationContext().getSystemService(BluetoothManager.class);
        if (mBluetoothManager == null) {
            outputLogInfo();
            return 255;
        }

        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            outputLogInfo();
            return 255;
        }

        try {
            if (!bluetoothAdapter.isEnabled()) {
                outputLogInfo("Bluetooth Setting OFF");
                return 6;
            }
        }
        catch (Exception ex) {
            outputLogInfo(ex);
            return 6;
        }

        // The status must read CONNECTION_IN_PROGRESS before connectGatt, because the first
        // callback can arrive on another thread and branches on it. autoConnect false with LE
        // transport starts the chain in getBluetoothGattCallback at once.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        mConnectionStatus = CONNECTION_IN_PROGRESS;
        mBluetoothGatt = device.connectGatt(context, false, getBluetoothGattCallback(), BluetoothDevice.TRANSPORT_LE);

        // On timeout the link is torn down here: disconnect only if a link may exist, then close
        // the gatt client and return 4. If the wait is interrupted, the exception is only logged
        // and the status checks below decide the result.
        try {
            if (!mOpenSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                if (mConnectionStatus == CONNECTION_IN_PROGRESS || mConnectionStatus == CONNECTED) {
                    mBluetoothGatt.disconnect();
                }
                outputLogInfo();
                mBluetoothGatt.close();
                return 4;
            }
        }
        catch (Exception ex) {
            outputLogInfo(ex);
        }

        // A failing callback releases the semaphore without changing the status. So
        // CONNECTION_IN_PROGRESS here means the chain stopped part way, for example services found
        // but the MTU request refused. The half-open link is disconnected and, not being
        // CONNECTED, closed with result 3.
        if (mConnectionStatus == CONNECTION_IN_PROGRESS) {
            mBluetoothGatt.disconnect();
            outputLogInfo();
        }

        if (mConnectionStatus == CONNECTED) {
            return 0;
        }
        else {
            mBluetoothGatt.close();
            return 3;
        }
    }

    /**
     * Only starts a disconnect. The gatt object is closed later by onConnectionStateChange, whose
     * DISCONNECTED branch closes it once the status is no longer CONNECTION_IN_PROGRESS. Returns
     * false only when open() never got as far as creating the gatt.
     */
    @Override
    public boolean close() {
        if (mBluetoothGatt == null || mBluetoothManager == null) {
            outputLogInfo();
            return false;
        }
        if (mConnectionStatus == CONNECTED) {
            mBluetoothGatt.disconnect();
        }
        return true;
    }

    /**
     * Returns 1 for bad arguments, 0 at once for zero bytes, and 255 when offset plus size
     * overflows int. Otherwise it blocks until every chunk is acknowledged, a send fails (255), or
     * timeout ms pass (4). writtenDataSize[0] gets the acknowledged count even on failure: with
     * mMtu 509 and 1200 bytes, a timer firing while the last 182-byte chunk is unacknowledged
     * yields 1018 and result 4.
     */
    @SuppressWarnings("sunapi")
    @Override
    public int write(byte[] writeData, int writeDataOffset, int writeDataSize, int timeout, int[] writtenDataSize) {
        if (writeDataOffset < 0) {
            outputLogInfo();
            return 1;
        }
        if (writeDataSize < 0) {
            outputLogInfo();
            return 1;
        }
        if (writeDataSize == 0) {
            outputLogInfo();
            return 0;
        }
        if (writeDataOffset + writeDataSize < 0) {
            outputLogInfo();
            return 255;
        }
        if (writeData == null || writeData.length < writeDataOffset + writeDataSize) {
            outputLogInfo();
            return 1;
        }
        if (timeout < 0) {
            outputLogInfo();
            return 1;
        }
        if (writtenDataSize == null || writtenDataSize.length < 1) {
            return 1;
        }

        // The caller's range is copied before the timer starts, so the callback thread only ever
        // consumes mWriteBuffer.
        mWriteResult = 0;
        TimeoutTask timeoutTask = new TimeoutTask();
        mWriteSemaphore = new Semaphore(0);
        mWriteBuffer = new byte[writeDataSize];
        System.arraycopy(writeData, writeDataOffset, mWriteBuffer, 0, writeDataSize);
        mTmpWrittenDataSize = 0;
        writtenDataSize[0] = 0;

        // On expiry the unsent bytes are discarded, the result becomes 4 and write() is released,
        // also when the chunk in flight is never acknowledged.
        timeoutTask.startTimer(timeout, new Runnable() {
            @Override
            public void run() {
                outputLogInfo();
                synchronized (EpsonBleIoChipRn4678.this) {
                    mWriteBuffer = new byte[0];
                    mWriteResult = 4;
                }
                mWriteSemaphore.release();
            }
        });

        // Sends only the first chunk; onCharacteristicWrite sends each following one on the
        // callback thread.
        writeCharacteristic();

        try {
            // The release comes from the last acknowledgement, from a failure, or from the timer.
            mWriteSemaphore.acquire();
            // Cancelling here ends the timer thread created for this call; the next write() builds
            // its own timer and semaphore.
            timeoutTask.stopTimer();
        }
        catch (Exception ex) {
            outputLogInfo(ex);
            timeoutTask.stopTimer();
            return 255;
        }

        writtenDataSize[0] = mTmpWrittenDataSize;
        return mWriteResult;
    }

    /**
     * Takes the next chunk of at most mMtu bytes from the front of mWriteBuffer. For example, with
     * mMtu 509, 1200 bytes go out as 509, 509 and 182. The timer empties mWriteBuffer under the
     * same lock.
     */
    private synchronized void writeCharacteristic() {

        // A remainder no larger than mMtu is sent whole and leaves the buffer empty, which
        // onCharacteristicWrite takes as the sign of the last chunk.
        if (mWriteBuffer.length <= mMtu) {
            mWriteData = mWriteBuffer;
            mWriteBuffer = new byte[0];
        }
        else {
            mWriteData = new byte[mMtu];
            System.arraycopy(mWriteBuffer, 0, mWriteData, 0, mMtu);
            int after_size = mWriteBuffer.length - mMtu;
            byte[] tmp = mWriteBuffer;
            mWriteBuffer = new byte[after_size];
            System.arraycopy(tmp, mMtu, mWriteBuffer, 0, after_size);
        }

        try {
            // A 20 ms pause precedes every chunk, so 1200 bytes at mMtu 509 spend at least 60 ms
            // in these pauses alone.
            Thread.sleep(20);
        }
        catch (Exception ex) {
            outputLogInfo(ex);
            mWriteResult = 255;
            mWriteSemaphore.release();
            return;
        }

        // Each failure sets 255 and releases write() directly, since no acknowledgement will
        // follow to do it.
        if (!mWriteCharacteristic.setValue(mWriteData)) {
            outputLogInfo();
            mWriteResult = 255;
            mWriteSemaphore.release();
            return;
        }

        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            outputLogInfo();
            mWriteResult = 255;
            mWriteSemaphore.release();
        }
    }

    /**
     * Polls every 10 ms until the ring buffer holds data, or returns 4 once more than timeout ms
     * have passed. After the first bytes are taken it dequeues only what is already queued and
     * returns 0, so it may return fewer than maxByteCount bytes. For example, asking for 100 while
     * 30 are queued and nothing more arrives gives readThisTime[0] 30 and result 0. A timeout of 0
     * still checks the buffer at least once.
     */
    @Override
    public int read(byte[] data, int offset, int maxByteCount, int timeout, int[] readThisTime) {
        if (offset < 0) {
            return 1;
        }
        if (maxByteCount < 0) {
            return 1;
        }
        if (maxByteCount == 0) {
            return 0;
        }
        if (offset + maxByteCount < 0) {
            outputLogInfo();
            return 255;
        }
        if (data == null || data.length < offset + maxByteCount) {
            outputLogInfo();
            return 1;
        }
        if (timeout < 0) {
            return 1;
        }
        if (readThisTime == null || readThisTime.length < 1) {
            return 1;
        }

        int readableSize;
        int readSize;
        long startTime;
        readThisTime[0] = 0;

        startTime = System.currentTimeMillis();
        while (true) {

            readableSize = mRingBuffer.getReadableDataSize();
            if (mRingBuffer.getReadableDataSize() > 0) {

                readSize = Math.min(maxByteCount, readableSize);
                try {
                    readableSize = mRingBuffer.dequeue(data, offset, readSize);
                }
                catch (Exception ex) {
                    outputLogInfo(ex);
                    return 255;
                }
                if (readableSize > 0) {
                    readThisTime[0] += readableSize;

                    if (readThisTime[0] >= maxByteCount) {
                        return 0;
                    }

                    while (true) {

                        readableSize = mRingBuffer.getReadableDataSize();
                        if (readableSize <= 0) {
                            return 0;
                        }

                        // Asks only for the space left, so no more than maxByteCount bytes are
                        // ever written past offset.
                        readSize = Math.min(maxByteCount - readThisTime[0], readableSize);
                        try {
                            // append after the bytes already read
                            readableSize = mRingBuffer.dequeue(data, offset + readThisTime[0], readSize);
                        }
                        catch (Exception ex) {
                            outputLogInfo(ex);
                            return 255;
                        }
                        if (readableSize <= 0) {
                            return 0;
                        }
                        readThisTime[0] += readableSize;

                        if (readThisTime[0] >= maxByteCount) {
                            return 0;
                        }
                    }
                }
            }

            // Reached only while nothing has been read yet; every path that read bytes has already
            // returned.
            if (System.currentTimeMillis() - startTime > timeout) {
                outputLogInfo();
                return 4;
            }

            try {
                Thread.sleep(10);
            }
            catch (Exception ex) {
                outputLogInfo(ex);
                return 255;
            }
        }
    }

    /**
     * Asks the system for the opened device's GATT connection state, independent of
     * mConnectionStatus; true only for STATE_CONNECTED.
     */
    @Override
    public boolean isPowerOn() {
        if (mBluetoothGatt == null || mBluetoothManager == null) {
            outputLogInfo();
            return false;
        }

        BluetoothDevice device = mBluetoothGatt.getDevice();

        return (mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * The callbacks advance the open chain one step each: connection, service discovery, MTU, then
     * the indication descriptor. A step that fails releases mOpenSemaphore early and leaves the
     * status CONNECTION_IN_PROGRESS for open() to detect.
     */
    private BluetoothGattCallback getBluetoothGattCallback() {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                outputLogInfo("onConnectionStateChange status: " + status + " newState: " + newState);
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        outputLogInfo();
                        mOpenSemaphore.release();
                    }
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Reconnects at most 3 times per open(), since mRetryCount is reset only
                    // there. A fourth 133, or any other status, ends the attempt as DISCONNECTED,
                    // so open() wakes and returns 3.
                    if (mConnectionStatus == CONNECTION_IN_PROGRESS) {
                        // status 133 is the generic GATT error; retry the connection
                        if (status == 133 && mRetryCount < 3) {
                            outputLogInfo();
                            mRetryCount++;
                            if (!gatt.connect()) {
                                outputLogInfo();
                                mConnectionStatus = DISCONNECTED;
                                mOpenSemaphore.release();
                            }
                        }
                        else {
                            mConnectionStatus = DISCONNECTED;
                            mOpenSemaphore.release();
                        }
                    }
                    else {
                        // Once open() is past its wait (CONNECTED, or DISCONNECTED after a
                        // failure), this is where the gatt gets closed, including after close()
                        // disconnects.
                        gatt.close();
                        mConnectionStatus = DISCONNECTED;
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    outputLogInfo("status: " + status);
                    mOpenSemaphore.release();
                    return;
                }

                // Only the service equal to RN4678_SERVICE counts; if none matches, the loop ends
                // and the semaphore is released without CONNECTED.
                for (BluetoothGattService gattService : gatt.getServices()) {
                    if (gattService.getUuid().equals(RN4678_SERVICE)) {
                        mNotifyCharacteristic = gattService.getCharacteristic(RN4678_CHARACTERISTIC_NOTIFY);
                        mWriteCharacteristic = gattService.getCharacteristic(RN4678_CHARACTERISTIC_WRITE);

                        if (!gatt.requestMtu(512)) {
                            outputLogInfo();
                            mOpenSemaphore.release();
                        }

                        // Returns right after a successful request; onMtuChanged continues the
                        // chain.
                        return;
                    }
                }

                outputLogInfo();
                mOpenSemaphore.release();
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    outputLogInfo("status: " + status);
                    mOpenSemaphore.release();
                    return;
                }

                // The 3 bytes of the ATT write header are subtracted, so a granted MTU of 512
                // gives 509-byte chunks.
                mMtu = mtu - 3;

                if (!gatt.setCharacteristicNotification(mNotifyCharacteristic, true)) {
                    outputLogInfo();
                    mOpenSemaphore.release();
                    return;
                }
                // Enabling the notification locally is not enough. The peer sends only after its
                // client configuration descriptor is written, here with the indication value.
                BluetoothGattDescriptor notifyDescriptor = mNotifyCharacteristic.getDescriptor(UuidDefinitions.DESCRIPTOR_UUID);
                if (!notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    outputLogInfo();
                    mOpenSemaphore.release();
                    return;
                }
                if (!gatt.writeDescriptor(notifyDescriptor)) {
                    outputLogInfo();
                    mOpenSemaphore.release();
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Only the notify characteristic's descriptor write ends the open chain. CONNECTED
                // is set before the release so open() sees it after waking.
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

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (characteristic == mWriteCharacteristic) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        outputLogInfo("status: " + status);
                        mWriteResult = 255;
                        mWriteSemaphore.release();
                        return;
                    }

                    // A chunk is counted only after the peer acknowledges it, which is why
                    // writtenDataSize can be lower than the bytes passed in.
                    mTmpWrittenDataSize += mWriteData.length;

                    // An empty buffer means the last chunk was acknowledged, or the timer emptied
                    // it; otherwise the next chunk goes out from this callback thread.
                    if (mWriteBuffer.length == 0) {
                        mWriteSemaphore.release();
                    }
                    else {
                        writeCharacteristic();
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (characteristic == mNotifyCharacteristic) {
                    // Each indication's bytes are appended in arrival order; if enqueue throws,
                    // that payload is lost and only logged.
                    byte[] data = mNotifyCharacteristic.getValue();
                    try {
                        mRingBuffer.enqueue(data, 0, data.length);
                    }
                    catch (Exception ex) {
                        outputLogInfo(ex);
                    }
                }
            }
        };
    }

    /**
     * Creates one Timer per startTimer call, and stopTimer cancels it, so the one-shot task runs
     * at most once, and not at all if stopped first.
     */
    private static class TimeoutTask {
        private Timer timer;

        public void startTimer(long milliseconds, final Runnable task) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    task.run(); // タイムアウト時に実行する処理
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

    /**
     * Logging is bound by reflection once, when the class loads. If the log class or method cannot
     * be found, the fields stay null and outputLogInfo throws inside its own try, silently doing
     * nothing.
     */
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
