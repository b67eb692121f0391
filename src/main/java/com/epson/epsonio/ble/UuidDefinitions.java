package com.epson.epsonio.ble;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * UUIDs shared by the BLE scanners and chips.
 */
public class UuidDefinitions {

    /**
     * Service UUIDs that the printers' chips advertise.
     */
    public static final UUID RN4678_CHIP_IDENTIFIER = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    /**
     * Together with RN4678_CHIP_IDENTIFIER this forms the list that scanners match against.
     */
    public static final UUID KAGARIBI_CHIP_IDENTIFIER = UUID.fromString("51366f34-9fb0-4190-b774-3451f0d101b8");

    /**
     * The list is unmodifiable, so callers can share it but cannot change it. The order is RN4678
     * first, then KAGARIBI.
     */
    public static final List<UUID> epsonChipUuidList =
            Collections.unmodifiableList(Arrays.asList(RN4678_CHIP_IDENTIFIER, KAGARIBI_CHIP_IDENTIFIER));

    /**
     * Client Characteristic Configuration descriptor.
     */
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
