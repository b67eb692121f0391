/*
 * Stand-in for BLE printers, for tests under Robolectric: printers are devices and can't be had
 * here. Each printer advertises its chip's service, takes the GATT connection that the library
 * opens, keeps what the library writes, and answers each ESC/POS real-time status request
 * (DLE EOT n) with one status byte through an indication. Robolectric's Bluetooth shadows carry it.
 */
package com.drasatix.escpos.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.epson.epsonio.ble.UuidDefinitions;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each advertised printer builds a fresh GATT service with its chip's indicate and write
 * characteristics on every connection and keeps every chunk written to it. It rescans the kept
 * bytes from where the last scan stopped, so a DLE EOT n split over two writes is still answered.
 * Unlike a real printer, whose status byte follows its paper, cover and error state, this one
 * answers every request with the same fixed online byte. Its link drops only when dropLink or
 * turnOffWhilePrinting is called.
 */
public class BlePrinterStandIn {
    /** The only company id whose manufacturer data the library accepts. */
    private static final int COMPANY_ID = 64;
    /** ESC/POS real-time status: online, no error. */
    private static final byte STATUS_ONLINE = 0x12;

    /** The printers' BLE chips: advertised service, and the characteristics inside it. */
    public enum Chip {
        RN4678(UuidDefinitions.RN4678_CHIP_IDENTIFIER,
                "49535343-1E4D-4BD9-BA61-23C647249616", "49535343-8841-43F4-A8D4-ECBE34729BB3"),
        KAGARIBI(UuidDefinitions.KAGARIBI_CHIP_IDENTIFIER,
                "51366f34-9fb0-4190-b774-3451f0d101ba", "51366f34-9fb0-4190-b774-3451f0d101b9");

        final UUID service;
        final UUID notify;
        final UUID write;

        Chip(UUID service, String notify, String write) {
            this.service = service;
            this.notify = UUID.fromString(notify);
            this.write = UUID.fromString(write);
        }
    }

    private static class Printer {
        final BluetoothDevice device;
        final Chip chip;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        int scanned = 0;
        boolean offOnNextWrite = false;
        BluetoothGatt gatt;

        Printer(BluetoothDevice device, Chip chip) {
            this.device = device;
            this.chip = chip;
        }
    }

    private final BluetoothAdapter mAdapter;
    private final ShadowBluetoothManager mManager;
    private final Map<String, Printer> mPrinters = new HashMap<>();

    /** Bluetooth on, and the scan and connect permissions granted, as on a phone whose user allowed them. */
    public BlePrinterStandIn(Application application) {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter adapter = Shadow.extract(mAdapter);
        adapter.setEnabled(true);
        mManager = Shadow.extract(application.getSystemService(BluetoothManager.class));
    }

    /**
     * A device that advertises the chip's service under the name; a printer answers its GATT
     * connections. Advertising starts with the next scan.
     */
    public void advertise(String address, String name, Chip chip) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        Printer printer = new Printer(device, chip);
        mPrinters.put(address, printer);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData(name, chip.service)),
                -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(mAdapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(gatt -> accept(printer, gatt));
    }

    /** Everything that the library wrote to the printer, in order. */
    public byte[] getPrinted(String address) {
        return mPrinters.get(address).printed.toByteArray();
    }

    /** The printer is turned off: its link drops. */
    public void dropLink(String address) {
        Printer printer = mPrinters.get(address);
        ShadowBluetoothGatt gatt = Shadow.extract(printer.gatt);
        printer.gatt = null;
        relink();
        gatt.notifyDisconnection(address);
    }

    /** The printer is turned off while the next chunk is in flight: it never acknowledges it, and its link drops. */
    public void turnOffWhilePrinting(String address) {
        mPrinters.get(address).offOnNextWrite = true;
    }

    private void accept(Printer printer, BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(printer.chip.service,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(printer.chip.notify,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UuidDefinitions.DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(printer.chip.write,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);

        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new PrinterSide(printer, notify, shadowGatt.getGattCallback()));
        printer.gatt = gatt;
        relink();
        shadowGatt.notifyConnection(printer.device.getAddress());
    }

    /** The system's list of connected GATT devices: the printers that hold a link. */
    private void relink() {
        ShadowBluetoothManager.reset();
        for (Printer printer : mPrinters.values()) {
            if (printer.gatt != null) {
                mManager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, printer.device);
            }
        }
    }

    /** The printer's side of the link: it sees each write before the library's callback does. */
    private class PrinterSide extends BluetoothGattCallback {
        private final Printer mPrinter;
        private final BluetoothGattCharacteristic mNotify;
        private final BluetoothGattCallback mLibrary;

        PrinterSide(Printer printer, BluetoothGattCharacteristic notify, BluetoothGattCallback library) {
            mPrinter = printer;
            mNotify = notify;
            mLibrary = library;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && mPrinter.gatt == gatt) {
                mPrinter.gatt = null;
                relink();
            }
            mLibrary.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mLibrary.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mLibrary.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mLibrary.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Unlike a real printer, which would have received at least part of an interrupted
            // chunk, a write made while offOnNextWrite is set is neither kept nor acknowledged.
            // The library's write callback never fires for it, and only the disconnection reaches
            // the library.
            if (mPrinter.offOnNextWrite) {
                mPrinter.offOnNextWrite = false;
                dropLink(mPrinter.device.getAddress());
                return;
            }
            byte[] chunk = characteristic.getValue();
            mPrinter.printed.write(chunk, 0, chunk.length);
            byte[] data = mPrinter.printed.toByteArray();
            int i = mPrinter.scanned;
            for (; i + 2 < data.length; i++) {
                if (data[i] == 0x10 && data[i + 1] == 0x04 && data[i + 2] >= 1 && data[i + 2] <= 4) {
                    mNotify.setValue(new byte[] {STATUS_ONLINE});
                    mLibrary.onCharacteristicChanged(gatt, mNotify);
                    i += 2;
                }
            }
            mPrinter.scanned = i;
            mLibrary.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /** Flags, the complete 128-bit service list, manufacturer data and the complete local name. */
    private static byte[] advertisingData(String name, UUID service) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer data = ByteBuffer.allocate(3 + 18 + 6 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        data.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        data.put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        data.put((byte) 5).put((byte) 0xFF).putShort((short) COMPANY_ID).put((byte) 0x01).put((byte) 0x00);
        data.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        return data.array();
    }
}
