/*
 * Contract shared by the chip-specific BLE classes. A caller opens with a context, an address and
 * a timeout, then moves data through offset and size windows, with each count reported in element
 * 0 of a one-element array, and finally closes.
 */
package com.epson.epsonio.ble;

import android.content.Context;

/**
 * Base of the chip-specific BLE implementations handed out by EpsonBleIoChipFactory.
 */
public abstract class AbstractEpsonBleIoChip {

    public abstract int open(Context context, String address, int timeout);

    public abstract boolean close();

    public abstract int write(byte[] writeData, int writeDataOffset, int writeDataSize, int timeout, int[] writtenDataSize);

    public abstract int read(byte[] readData, int readDataOffset, int readDataSize, int timeout, int[] readThisTime);

    public abstract boolean isPowerOn();
}
