/*
 * Robolectric tests of FirmwareHttpsUpdater against a local HTTPS printer server started before
 * and stopped after each test. The printer is created with id "epson" and password "printer", and
 * every updater turns certificate verification off. The tests cover the order checkSecurity,
 * preUpdate, createFirmwareFile, update and deleteFirmwareFile, refusal of a wrong password, and
 * an expired certificate.
 */
package com.epson.epos2.printer;

import android.content.Context;

import com.drasatix.escpos.stubs.HttpsPrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLHandshakeException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirmwareHttpsUpdaterTest {
    private HttpsPrinterStandIn mPrinter;
    private String mAddress;

    @Before
    public void startPrinter() throws Exception {
        mPrinter = new HttpsPrinterStandIn(0, "epson", "printer");
        mPrinter.start();
        // The address is built from the port the server reports once started.
        mAddress = "127.0.0.1:" + mPrinter.getPort();
    }

    @After
    public void stopPrinter() {
        mPrinter.stop();
    }

    /**
     * Only the password differs between tests, so a wrong password is the only reason for a
     * refusal.
     */
    private static FirmwareHttpsUpdater updater(String password) {
        FirmwareOption option = new FirmwareOption();
        option.setPrinterId("epson");
        option.setPrinterPassword(password);
        option.setDoVerification(false);
        return new FirmwareHttpsUpdater(option);
    }

    @Test
    public void uploadsFirmwareImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FirmwareHttpsUpdater updater = updater("printer");
        // Both steps return the HTTP status, and 200 here means the credentials were accepted.
        assertEquals(200, updater.checkSecurity(mAddress, 5000));
        assertEquals(200, updater.preUpdate(mAddress, 5000));

        // Larger than one 256 KiB buffer, so progress comes in steps.
        byte[] image = new byte[600 * 1024];
        // A fixed seed makes the image the same on every run.
        new Random(7).nextBytes(image);
        String file = updater.createFirmwareFile(context, image, "firmware.bin");
        List<Float> progress = new ArrayList<>();
        assertEquals(200, updater.update(context, mAddress, file, progress::add));
        assertTrue(progress.size() > 1);
        // Progress values are fractions that end exactly at 1.0 when the upload finishes.
        assertEquals(1.0f, progress.get(progress.size() - 1), 0.0f);
        // The printer must have received the image byte for byte.
        assertArrayEquals(image, mPrinter.getFirmware());

        updater.deleteFirmwareFile(file);
        assertFalse(new File(file).exists());
    }

    @Test
    public void refusesWrongPassword() throws Exception {
        FirmwareHttpsUpdater updater = updater("wrong");
        // A wrong password surfaces as HTTP 401 from both calls instead of as an exception.
        assertEquals(401, updater.checkSecurity(mAddress, 5000));
        assertEquals(401, updater.preUpdate(mAddress, 5000));
    }

    @Test
    public void refusesExpiredCertificateWithVerificationOff() throws Exception {
        HttpsPrinterStandIn expired = new HttpsPrinterStandIn(0, "epson", "printer", true);
        expired.start();
        try {
            String address = "127.0.0.1:" + expired.getPort();
            // Unlike the 401 case, a bad certificate is thrown as SSLHandshakeException even with
            // verification off.
            assertThrows(SSLHandshakeException.class, () -> updater("printer").checkSecurity(address, 5000));
        }
        finally {
            expired.stop();
        }
    }
}
