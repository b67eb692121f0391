/*
 * Robolectric tests of the EpsonHttpsIo session calls against a local HTTPS printer server started
 * and stopped around each test. A session is opened with modeIn, which fills a token and a handle.
 * write, read and modeOut must pass both back with the same address and verification flag. The
 * tests check normal printing and status reading, refusal after a wrong password or after modeOut,
 * and an expired certificate.
 */
package com.epson.epsonio;

import com.drasatix.escpos.stubs.HttpsPrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EpsonHttpsIoTest {
    private HttpsPrinterStandIn mPrinter;
    private String mAddress;

    @Before
    public void startPrinter() throws Exception {
        mPrinter = new HttpsPrinterStandIn(0, "epson", "printer");
        mPrinter.start();
        mAddress = "127.0.0.1:" + mPrinter.getPort();
    }

    @After
    public void stopPrinter() {
        mPrinter.stop();
    }

    @Test
    public void printsAndReadsStatusInOneSession() throws Exception {
        StringBuffer token = new StringBuffer();
        int[] handle = new int[1];
        assertEquals(0, EpsonHttpsIo.modeIn(mAddress, "epson", "printer", token, false, 5000, handle));
        // A successful modeIn must fill the token buffer.
        assertTrue(token.length() > 0);

        // More than one post's worth (65535 bytes), ending in a status request DLE EOT 1.
        byte[] data = new byte[70000];
        // 70000 bytes need at least two posts of at most 65535, for example 65535 + 4465.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('A' + i % 26);
        }
        data[data.length - 3] = 0x10;
        data[data.length - 2] = 0x04;
        data[data.length - 1] = 0x01;
        int[] written = new int[1];
        assertEquals(0, EpsonHttpsIo.write(data, 0, data.length, 5000, written, mAddress, token.toString(), false, handle[0]));
        assertEquals(data.length, written[0]);
        // The server must receive all bytes in order across the posts.
        assertArrayEquals(data, mPrinter.getPrinted());

        byte[] reply = new byte[4];
        int[] read = new int[1];
        // Reading into offset 2 with room for 2 bytes places the single byte that arrives at index
        // 2 and leaves the other bytes zero.
        assertEquals(0, EpsonHttpsIo.read(reply, 2, 2, 5000, read, mAddress, token.toString(), false, handle[0]));
        assertEquals(1, read[0]);
        assertArrayEquals(new byte[] {0, 0, 0x12, 0}, reply);

        assertEquals(0, EpsonHttpsIo.modeOut(mAddress, token.toString(), false, 5000, handle[0]));
    }

    @Test
    public void refusesWrongPasswordAndEndedSession() throws Exception {
        StringBuffer token = new StringBuffer();
        int[] handle = new int[1];
        // A wrong password is reported as 8. The same token buffer and handle are then reused for
        // a successful session.
        assertEquals(8, EpsonHttpsIo.modeIn(mAddress, "epson", "wrong", token, false, 5000, handle));

        assertEquals(0, EpsonHttpsIo.modeIn(mAddress, "epson", "printer", token, false, 5000, handle));
        assertEquals(0, EpsonHttpsIo.modeOut(mAddress, token.toString(), false, 5000, handle[0]));
        // The printer no longer knows the token: write retries until its timeout, then gives up.
        int[] written = new int[1];
        byte[] text = "late".getBytes();
        // With a timeout of 1000 the call gives up with 4, nothing counted as written and nothing
        // printed.
        assertEquals(4, EpsonHttpsIo.write(text, 0, text.length, 1000, written, mAddress, token.toString(), false, handle[0]));
        assertEquals(0, written[0]);
        assertEquals(0, mPrinter.getPrinted().length);
    }

    @Test
    public void refusesExpiredCertificateWithVerificationOff() throws Exception {
        HttpsPrinterStandIn expired = new HttpsPrinterStandIn(0, "epson", "printer", true);
        expired.start();
        try {
            StringBuffer token = new StringBuffer();
            int[] handle = new int[1];
            // The expired certificate yields status 9 instead of an exception, even with
            // verification off.
            assertEquals(9, EpsonHttpsIo.modeIn("127.0.0.1:" + expired.getPort(), "epson", "printer", token, false, 5000, handle));
        }
        finally {
            expired.stop();
        }
    }
}
