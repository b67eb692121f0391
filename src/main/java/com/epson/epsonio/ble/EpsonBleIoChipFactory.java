/*
 * Picks the chip class that matches a service UUID: each of the two known identifiers selects its
 * own implementation.
 */
package com.epson.epsonio.ble;

import java.util.UUID;

public class EpsonBleIoChipFactory {

    public static AbstractEpsonBleIoChip getBleDevice(UUID serviceUuid) throws Exception {

        //UUIDのステータスを見て、AbstractEpsonBleIoChipの継承クラスを生成し、戻す
        if (true == (serviceUuid.equals(UuidDefinitions.RN4678_CHIP_IDENTIFIER))) {
            return new EpsonBleIoChipRn4678();
        } else if (true == (serviceUuid.equals(UuidDefinitions.KAGARIBI_CHIP_IDENTIFIER))) {
            return new EpsonBleIoChipKagaribi();
        } else {
            // Any other UUID throws, and a null serviceUuid fails at equals.
            throw new Exception("Invalid UUID: " + serviceUuid);
        }
    }
}
