/*
 * Robolectric tests of BLE discovery (DevBle) and connections (NetBle) against simulated printers.
 * Before each test, three devices advertise: two printers with different chips and one other
 * device. Discovery must run as start, getResult, stop. A connection must run as open, then write,
 * read and isPowerOn with the returned handle, then close.
 */
package com.epson.epsonio.ble;

import android.app.Application;

import com.drasatix.escpos.stubs.BlePrinterStandIn;
import com.drasatix.escpos.stubs.BlePrinterStandIn.Chip;
import com.epson.epsonio.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String RN4678_PRINTER = "00:11:22:33:44:01";
    private static final String KAGARIBI_PRINTER = "00:11:22:33:44:02";
    /**
     * Advertised like the printers but with a name the discovery filter is expected to skip.
     */
    private static final String OTHER_DEVICE = "00:11:22:33:44:03";

    private Application mContext;
    private BlePrinterStandIn mPrinters;

    @Before
    public void advertise() {
        mContext = RuntimeEnvironment.getApplication();
        mPrinters = new BlePrinterStandIn(mContext);
        mPrinters.advertise(RN4678_PRINTER, "TM-m30III", Chip.RN4678);
        mPrinters.advertise(KAGARIBI_PRINTER, "TM-P20II", Chip.KAGARIBI);
        mPrinters.advertise(OTHER_DEVICE, "Label maker", Chip.RN4678);
    }

    @Test
    public void findsPrintersNearby() {
        // The first start returns 0, and a second start while discovery is running returns 6.
        assertEquals(0, DevBle.start(mContext, 260, null, 0));
        assertEquals(6, DevBle.start(mContext, 260, null, 0));

        int[] status = new int[1];
        Map<String, String> printers = new HashMap<>();
        // With a second argument of 1 only the two printers are listed, each with device type 260
        // and its address as device name. With 0 all three devices are listed.
        for (DeviceInfo info : DevBle.getResult(status, 1)) {
            assertEquals(260, info.getDeviceType());
            printers.put(info.getDeviceName(), info.getPrinterName());
        }
        assertEquals(0, status[0]);
        Map<String, String> expected = new HashMap<>();
        expected.put(RN4678_PRINTER, "TM-m30III");
        expected.put(KAGARIBI_PRINTER, "TM-P20II");
        assertEquals(expected, printers);
        assertEquals(3, DevBle.getResult(status, 0).length);

        // stop also returns 6 when repeated, and after stopping, getResult reports 6 through
        // status.
        assertEquals(0, DevBle.stop());
        assertEquals(6, DevBle.stop());
        DevBle.getResult(status, 1);
        assertEquals(6, status[0]);
    }

    @Test
    public void exchangesDataWithBothChips() {
        // Both chip types must behave the same through NetBle.
        for (String address : new String[] {RN4678_PRINTER, KAGARIBI_PRINTER}) {
            int[] handle = new int[1];
            assertEquals(0, NetBle.open(mContext, address, handle, 3000));

            // More than one MTU's worth (509 bytes), ending in a status request DLE EOT 1.
            byte[] data = new byte[1203];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) ('a' + i % 26);
            }
            data[1200] = 0x10;
            data[1201] = 0x04;
            data[1202] = 0x01;
            int[] written = new int[1];
            assertEquals(0, NetBle.write(handle[0], data, 0, data.length, 3000, written));
            assertEquals(data.length, written[0]);
            assertArrayEquals(data, mPrinters.getPrinted(address));

            byte[] reply = new byte[2];
            int[] read = new int[1];
            // With offset 1 and size 1 the status byte lands in reply[1].
            assertEquals(0, NetBle.read(handle[0], reply, 1, 1, 1000, read));
            assertEquals(1, read[0]);
            assertEquals(0x12, reply[1]);

            assertTrue(NetBle.isPowerOn(handle[0]));
            mPrinters.dropLink(address);
            // Dropping the link must show up at once through isPowerOn on the same handle.
            assertFalse(NetBle.isPowerOn(handle[0]));

            assertEquals(0, NetBle.close(handle[0]));
            // Closing twice returns 6, and a closed handle reports power off.
            assertEquals(6, NetBle.close(handle[0]));
            assertFalse(NetBle.isPowerOn(handle[0]));
        }
    }

    /**
     * The JUnit timeout ends the test if a write hangs instead of honoring its own timeout.
     */
    @Test(timeout = 20000)
    public void writeEndsAtItsTimeoutWhenThePrinterTurnsOff() {
        for (String address : new String[] {RN4678_PRINTER, KAGARIBI_PRINTER}) {
            int[] handle = new int[1];
            assertEquals(0, NetBle.open(mContext, address, handle, 3000));
            mPrinters.turnOffWhilePrinting(address);

            byte[] data = new byte[1203];
            int[] written = new int[1];
            // When the printer turns off mid-print, write returns 4 after its 500 timeout with
            // nothing counted as written. close still returns 0 afterward.
            assertEquals(4, NetBle.write(handle[0], data, 0, data.length, 500, written));
            assertEquals(0, written[0]);
            assertEquals(0, NetBle.close(handle[0]));
        }
    }

    @Test
    public void refusesBadOrSilentAddresses() {
        int[] handle = new int[1];
        // An address with only five octets is rejected with 1.
        assertEquals(1, NetBle.open(mContext, "00:11:22:33:44", handle, 1000));
        // A well-formed address that nothing advertises gives 3 once the 300 timeout passes.
        assertEquals(3, NetBle.open(mContext, "00:11:22:33:44:99", handle, 300));
    }
}
