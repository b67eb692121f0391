/*
 * Lets a worker thread obtain the BluetoothAdapter by posting the lookup to the main looper and
 * blocking on a latch until it has run. getAdapter throws with status 255 if the wait fails or no
 * BluetoothManager exists. It returns whatever the manager gave, which may be null.
 */
package com.epson.epsonio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.epson.epsonio.EpsonIoException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the Bluetooth adapter on the main thread for callers on other threads.
 */
public class AdapterHandler extends Handler {
    private static final int ADAPTER_WAIT_TIMEOUT = 3000;

    private BluetoothAdapter mAdapter = null;
    private boolean mHasManager = false;

    public AdapterHandler() {
        // Binding to the main looper makes every posted Runnable run on the main thread.
        super(Looper.getMainLooper());
    }

    /**
     * Waits at most ADAPTER_WAIT_TIMEOUT ms for the main thread. Throws with status 255 when there
     * is no Bluetooth manager or the wait runs out.
     */
    public BluetoothAdapter getAdapter(final Context context) throws EpsonIoException {
        final CountDownLatch latch = new CountDownLatch(1);
        post(new Runnable() {
            @Override
            public void run() {
                BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (null != manager) {
                    // This flag separates "no manager" from "manager without adapter", because
                    // mAdapter alone is null in both cases.
                    mHasManager = true;
                    mAdapter = manager.getAdapter();
                }
                // Counts down on every path so the waiting thread is released even when no manager
                // exists.
                latch.countDown();
            }
        });

        try {
            // Must not be called on the main thread, since the posted Runnable could then only run
            // after this wait and the call would always end with 255.
            if (!latch.await(ADAPTER_WAIT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new EpsonIoException(255);
            }
        } catch (InterruptedException e) {
            throw new EpsonIoException(255);
        }
        // The fields are read only after the latch opens, so the values written on the main thread
        // are visible here.
        if (!mHasManager) {
            throw new EpsonIoException(255);
        }
        return mAdapter;
    }
}
