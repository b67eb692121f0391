/*
 * Plain holder for the administrator id, the password and the certificate-verification flag that a
 * FirmwareHttpsUpdater is built from. Id and password start as null and verification starts on, so
 * a caller sets the id and password and, as the updater test does, switches verification off where
 * needed.
 */
package com.epson.epos2.printer;

/**
 * Options of the firmware update via HTTPS.
 */
public class FirmwareOption {
    private String mPrinterId = null;
    private String mPrinterPassword = null;
    /**
     * Defaults to true, so certificates are checked unless setDoVerification(false) is called.
     */
    private boolean mDoVerification = true;

    /**
     * @param printerId printer's administrator id
     */
    public void setPrinterId(String printerId) {
        mPrinterId = printerId;
    }

    public String getPrinterId() {
        return mPrinterId;
    }

    /**
     * @param printerPassword printer's administrator password
     */
    public void setPrinterPassword(String printerPassword) {
        mPrinterPassword = printerPassword;
    }

    public String getPrinterPassword() {
        return mPrinterPassword;
    }

    /**
     * @param doVerification true to verify the printer's certificate
     */
    public void setDoVerification(boolean doVerification) {
        mDoVerification = doVerification;
    }

    public boolean getDoVerification() {
        return mDoVerification;
    }
}
