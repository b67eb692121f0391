/*
 * Talks to a printer's HTTPS firmware-update endpoints. checkSecurity and preUpdate each send one
 * authenticated GET and return the status code. update wraps a local firmware file in a multipart
 * body, POSTs it while reporting progress, and returns the status code. Every request is built by
 * one of the two createRequest overloads, which add Basic credentials from the FirmwareOption and,
 * when that option turns verification off, install a custom SSL context and hostname verifier.
 * update needs createFirmwareFileWithMultiPart to write a temporary file in the app cache
 * directory first, because that file's size fixes the request length, and it deletes the file
 * afterwards.
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Use this class to update the firmware of the printer via HTTPS.
 */
public class FirmwareHttpsUpdater {
    /**
     * Connect and read timeout in milliseconds for the upload request only. The timeout argument
     * of the GET requests does not affect it.
     */
    static final int CONNECT_READ_TIMEOUT = 30000;
    /**
     * 262,144 bytes. Used both as the copy buffer and as the BufferedInputStream size when reading
     * the firmware and multipart files.
     */
    static final int BUFFER_SIZE = 256 * 1024;
    /**
     * Read again on every request for the verification flag and the printer credentials, so later
     * changes to this object apply to later calls.
     */
    private final FirmwareOption mOption;
    /**
     * Multipart boundary token. It must be the same in the Content-Type header and in the body
     * lines written by createFirmwareFileWithMultiPart, or the printer cannot split the parts.
     */
    private final String BOUNDARY_ = "EPOS2_SDK_FIRMUPDATE";

    /**
     * <p>Class constructor</p>
     * @param option firmware update option
     */
    public FirmwareHttpsUpdater(FirmwareOption option) {
        // A null option is not rejected here. It surfaces later as an exception inside
        // createRequest, which then returns null, and the public method throws
        // IllegalArgumentException.
        mOption = option;
    }

    /**
     * Both fields stay null if the reflective lookup fails, and that makes every outputLogInfo
     * call a silent no-op.
     */
    protected static Class<?>  mClassOutputLog = null;
    protected static Method mOutputLogInfoMethod = null;

    // Initialize reflection for output log
    static {
        try {
            // Catching NoClassDefFoundError keeps a missing logging dependency from failing class
            // initialization.
            initializeOuputLogFunctions();
        }
        catch (NoClassDefFoundError error) {
        }
    }

    /**
     * Looks up outputLogInfo(long, Object[]) by name and makes it accessible so it can be invoked
     * even if it is not public.
     */
    protected static void initializeOuputLogFunctions() {
        try {
            mClassOutputLog = Class.forName(
                                    "com.epson.epos2.OutputLog");
            mOutputLogInfoMethod = mClassOutputLog.getDeclaredMethod(
                                                        "outputLogInfo",
                                                        new Class[] {long.class, Object[].class} );
            mOutputLogInfoMethod.setAccessible(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes 0 as the long argument and the caller's varargs as the Object[] argument. If the
     * method was never found, invoke throws on the null Method and the catch swallows it, so
     * logging can never break an update.
     */
    protected static void outputLogInfo(Object... param) {
        try {
            mOutputLogInfoMethod.invoke(mClassOutputLog,
                                    new Object[] {0, param} );
        }
        catch (Exception e) {
            // Mask any Exceptions
        }
    }

    /**
     * This method checks security privileges.
     * @param ipAddress IP address of printer
     * @param timeout timeout
     * @return HTTP response code
     * @throws Exception
     */
    public int checkSecurity(String ipAddress, int timeout) throws Exception {
        // Checked before any network work, so a null address never opens a connection.
        if (null == ipAddress) {
            outputLogInfo();
            throw new IllegalArgumentException();
        }

        // Same flow as preUpdate; only the request path differs.
        String strUrl = String.format("https://%s/FIRMWAREUPDATE/ADMINCHECK", ipAddress);
        HttpsURLConnection https = createRequest(strUrl, timeout);
        // Null means building the connection failed, for example from a malformed URL, a null
        // option or a failed SSL context.
        if (null == https) {
            outputLogInfo();
            throw new IllegalArgumentException();
        }
        // Fallback value only. Because getResponseCode either returns or throws, this value is
        // never returned.
        int retCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        try {
            // Status codes such as 401 are returned as they are, not thrown. Only transport
            // failures are logged and rethrown.
            https.connect();
            retCode = https.getResponseCode();
        }
        catch (Exception ex) {
            // output error log
            outputLogInfo(ex);
            // throw exception
            throw ex;
        }
        finally {
            // Runs on both success and failure, so the connection is always released; errors while
            // disconnecting are ignored.
            try { https.disconnect(); } catch (Exception e) { }
            https = null;
        }
        return retCode;
    }

     /**
     * This method performs the pre-update processing.
     * @param ipAddress IP address of printer
     * @param timeout timeout
     * @return HTTP response code
     * @throws Exception
     */
    public int preUpdate(String ipAddress, int timeout) throws Exception {
        if (null == ipAddress) {
            outputLogInfo();
            throw new IllegalArgumentException();
        }

        // Same request shape as checkSecurity, but sent to the update path to prepare the printer
        // before the upload.
        String strUrl = String.format("https://%s/FIRMWAREUPDATE", ipAddress);
        HttpsURLConnection https = createRequest(strUrl, timeout);
        if (null == https) {
            outputLogInfo();
            throw new IllegalArgumentException();
        }
        int retCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        try {
            https.connect();
            retCode = https.getResponseCode();
        }
        catch (Exception ex) {
            // output error log
            outputLogInfo(ex);
            // throw exception
            throw ex;
        }
        finally {
            try { https.disconnect(); } catch (Exception e) { }
            https = null;
        }
        return retCode;
    }

    /**
     * This method updates the firmware.
     * @param ctx Application context
     * @param ipAddress IP address of printer
     * @param firmFilePath complete path to the firmware file
     * @param listener listener for the upload progress status
     * @return HTTP response code
     * @throws Exception
     */
    public int update(final Context ctx, String ipAddress,
                      final String firmFilePath,
                      final OnProgressListener listener)
            throws Exception {
        // All four arguments are required; the listener is called for every chunk written.
        if (null == ctx || null == ipAddress
            || null == firmFilePath || null == listener) {
            outputLogInfo();
            throw new IllegalArgumentException();
        }

        String strUrl = String.format("https://%s/DOWN/FIRMWAREUPDATE/ROM1", ipAddress);

        String postFileName = "VLEj1FDfUB";
        // Builds the multipart body in the cache directory under a fixed name, so each call
        // overwrites the previous temporary file.
        String postFile = createFirmwareFileWithMultiPart(ctx, firmFilePath, postFileName);
        if (null == postFile) {
            outputLogInfo();
            throw new IllegalArgumentException();
        }

        // The timeout overload is not used here. This overload sets a fixed-length POST with
        // CONNECT_READ_TIMEOUT.
        HttpsURLConnection https = createRequest(strUrl, postFile);
        if (null == https) {
            outputLogInfo();
            // The temporary file already exists at this point, so it is removed before throwing.
            deleteFirmwareFile(postFile);
            throw new IllegalArgumentException();
        }
        int retCode = HttpURLConnection.HTTP_INTERNAL_ERROR;

        // Running count of bytes sent. Together with flushed, it decides whether a later timeout
        // still counts as success.
        int totalLen = 0;
        long totalSize = 0;
        BufferedInputStream bis = null;
        FilterOutputStream fos = null;
        boolean flushed = false;
        try {
            https.connect();
            fos = new FilterOutputStream(https.getOutputStream());

            int size = 0;
            byte data[] = new byte[BUFFER_SIZE];

            File file = new File(postFile);
            totalSize = file.length();
            // An empty body is rejected after connecting. The IllegalArgumentException goes
            // through the generic catch, is logged and rethrown, and finally deletes the file
            // again, which does nothing because it is already gone.
            if (totalSize <= 0) {
                deleteFirmwareFile(postFile);
                throw new IllegalArgumentException();
            }

            bis = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
            while((size = bis.read(data)) != -1) {
                fos.write(data, 0, size);
                totalLen += size;
                // Reports the fraction sent, from 0 to 1. For example, a 1,048,576-byte body read
                // in full 262,144-byte chunks gives 0.25, 0.5, 0.75, 1.0, though shorter reads
                // give more, smaller steps.
                listener.OnUpdateFirmwareHttpsProgress((float) totalLen / totalSize);
            }
            // Sends the last buffered bytes before waiting for the response. The flushed flag
            // records that this step finished.
            fos.flush();
            flushed = true;

            retCode = https.getResponseCode();
        }
        catch (SocketTimeoutException e) {
            // output error log
            outputLogInfo(e);
            // a timeout after the whole file has been sent counts as success
            if (flushed && totalSize == totalLen) {
                // When the timeout comes after every byte was flushed, the method returns 200
                // instead of throwing. A timeout earlier in the upload is not rethrown either; it
                // returns the 500 fallback.
                retCode = HttpURLConnection.HTTP_OK;
            }
        }
        catch (Exception ex) {
            // output error log
            outputLogInfo(ex);
            // throw exception
            throw ex;
        }
        finally {
            // The input stream is closed before the output stream and the connection. Each close
            // is guarded, so one failure does not skip the others.
            if (null != bis) {
                try { bis.close(); } catch (Exception e) { }
                bis = null;
            }
            if (null != fos) {
                try { fos.flush(); fos.close(); } catch (Exception e) { }
                fos = null;
            }
            try { https.disconnect(); } catch (Exception e) { }
            https = null;
            // Runs on every path, so the temporary multipart file never outlives the call.
            deleteFirmwareFile(postFile);
        }
        return retCode;
    }

    private HttpsURLConnection createRequest(final String strUrl,
                                             final int timeout) {
        HttpsURLConnection https = null;
        try {
            URL url = new URL(strUrl);
            https = (HttpsURLConnection) url.openConnection();
            // Custom TLS handling is installed only when verification is turned off. Otherwise the
            // platform defaults stay in place.
            if (!mOption.getDoVerification()) {
                SSLContext sslc = createSslContext();
                HostnameVerifier hv = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        try {
                            // Rejects only that one literal name, whether it is the session's peer
                            // host or the requested host, and accepts every other hostname. A null
                            // peer host throws inside the try and also yields false.
                            if (session.getPeerHost().equals(
                                    "invalid.hostname.local.invalid")) {
                                throw new Exception();
                            } else if (hostname.equals(
                                    "invalid.hostname.local.invalid")) {
                                throw new Exception();
                            }
                            return true;
                        } catch (Exception ex) {
                            return false;
                        }
                    }
                };

                https.setHostnameVerifier(hv);
                // If createSslContext returned null, this call throws, the catch below logs it,
                // and the method returns null.
                https.setSSLSocketFactory(sslc.getSocketFactory());
            }

            https.setRequestMethod("GET");
            https.setRequestProperty("Connection", "Keep-Alive");
            // Credentials travel as an HTTP Basic header on every request, and they are not sent
            // as part of the URL.
            String authorization = createAuthString();
            https.setRequestProperty("Authorization", "Basic " + authorization);

            // The same caller-supplied value, in milliseconds, bounds both connecting and each
            // read.
            https.setConnectTimeout(timeout);
            https.setReadTimeout(timeout);
        }
        catch (Exception ex) {
            // output error log
            outputLogInfo(ex);
            // return null
            https = null;
        }
        return https;
    }

    private HttpsURLConnection createRequest(final String strUrl,
                                             final String postFile) {
        // The null check happens here, because update passes the result of
        // createFirmwareFileWithMultiPart straight through.
        if (null == strUrl || null == postFile) {
            outputLogInfo();
            return null;
        }

        HttpsURLConnection https = null;
        try {
            URL url = new URL(strUrl);
            https = (HttpsURLConnection) url.openConnection();
            if (!mOption.getDoVerification()) {
                SSLContext sslc = createSslContext();
                HostnameVerifier hv = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        try {
                            if (session.getPeerHost().equals(
                                    "invalid.hostname.local.invalid")) {
                                throw new Exception();
                            } else if (hostname.equals(
                                    "invalid.hostname.local.invalid")) {
                                throw new Exception();
                            }
                            return true;
                        } catch (Exception ex) {
                            return false;
                        }
                    }
                };

                https.setHostnameVerifier(hv);
                https.setSSLSocketFactory(sslc.getSocketFactory());
            }
            // Output must be enabled before getOutputStream is called in update.
            https.setRequestMethod("POST");
            https.setDoOutput(true);

            String authorization = createAuthString();
            File file = new File(postFile);
            // The file must already be fully written and closed. createFirmwareFileWithMultiPart
            // does this in its finally block before returning.
            long totalSize = file.length();

            https.setRequestProperty("Connection", "Keep-Alive");
            https.setRequestProperty("Authorization", "Basic " + authorization);
            https.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY_);
            // Streams the body without buffering it in memory. update must write exactly this many
            // bytes, so its loop sends the same file unchanged.
            https.setFixedLengthStreamingMode((int)totalSize);

            https.setConnectTimeout(CONNECT_READ_TIMEOUT);
            https.setReadTimeout(CONNECT_READ_TIMEOUT);
        }
        catch (Exception ex) {
            // output error log
            outputLogInfo(ex);
            // return null
            https = null;
        }
        return https;
    }

    /**
     * Encodes "id:password" with the platform's default charset. NO_WRAP keeps the header value on
     * a single line. Returns null if building it fails.
     */
    private String createAuthString() {
        String result = null;
        try {
            String idandpw = mOption.getPrinterId() + ":"
                    + mOption.getPrinterPassword();
            result = Base64.encodeToString(idandpw.getBytes(), Base64.NO_WRAP);
        }
        catch (Exception e) {
            outputLogInfo(e);
        }
        return result;
    }

    /**
     * Returns null if the context cannot be created or initialized, and the callers turn that into
     * a null connection.
     */
    private SSLContext createSslContext() {
        SSLContext sslc = null;
        try {
            TrustManager[] trustManager = new TrustManager[] {
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }

                        public void checkClientTrusted(X509Certificate[] certs,
                                String authType) throws CertificateException {
                            try {
                                if (certs == null || certs.length == 0) {
                                    throw new CertificateException();
                                }
                                for (X509Certificate cert : certs) {
                                    cert.checkValidity();
                                }
                            } catch (Exception e) {
// nop
                            }
                        }

                        // Accepts a server chain only if it is non-empty and every certificate is
                        // inside its validity dates. Any failure is rethrown as
                        // CertificateException, which aborts the handshake.
                        public void checkServerTrusted(X509Certificate[] certs,
                                String authType) throws CertificateException {
                            try {
                                if (certs == null || certs.length == 0) {
                                    throw new CertificateException();
                                }
                                for (X509Certificate cert : certs) {
                                    cert.checkValidity();
                                }
                            } catch (Exception e) {
                                throw new CertificateException(e);
                            }
                        }
                    }
            };
            sslc = SSLContext.getInstance("SSL");
            // Null key managers and a null SecureRandom tell SSLContext to use its defaults; only
            // the trust manager above is replaced.
            sslc.init(null, trustManager, null);
        }
        catch (Exception ex) {
            // output error log
            outputLogInfo(ex);
        }
        return sslc;
    }

    /**
     * This method create firmware file.
     *
     * @param ctx Application context
     * @param fwdata firmware data
     * @param fileName firmware file
     * @return complete path to the firmware file
     */
    public String createFirmwareFile(final Context ctx,
                                     final byte[] fwdata,
                                     final String fileName) {
        if (null == ctx || null == fwdata || null == fileName) {
            return null;
        }

        // The file is written to the app cache directory. Any existing file with that name is
        // deleted first, and if that delete fails the method returns null.
        String result = ctx.getCacheDir().toString() + "/" + fileName;
        File file = new File(result);
        if (file.exists()) {
            if (!file.delete()) {
                outputLogInfo();
                return null;
            }
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // createNewFile returns false if the file reappeared after the delete, and this path
            // returns null.
            if (!file.createNewFile()) {
                outputLogInfo();
                return null;
            }
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(fwdata);
        }
        catch (Exception e) {
            outputLogInfo(e);
            // return null
            result = null;
        }
        finally {
            // The buffered stream is flushed and closed before the underlying file stream, so
            // every byte reaches the file before the path is returned.
            if (null != bos) {
                try { bos.flush(); bos.close(); } catch (Exception e) { }
                bos = null;
            }
            if (null != fos) {
                try { fos.flush(); fos.close(); } catch (Exception e) { }
                fos = null;
            }
        }
        return result;
    }

    /**
     * This method create firmware file with multi part.
     *
     * @param ctx Application context
     * @param inputFilePath input file path
     * @param outputFileName output file name
     * @return complete path to the firmware file
     */
    public String createFirmwareFileWithMultiPart(final Context ctx,
                                                  final String inputFilePath,
                                                  final String outputFileName) {
        if (null == ctx || null == inputFilePath || null == outputFileName) {
            return null;
        }

        // The output name is used both as the cache file name and as the multipart filename, so
        // the printer sees the same name.
        String result = ctx.getCacheDir().toString() + "/" + outputFileName;
        File file = new File(result);
        if (file.exists()) {
            if (!file.delete()) {
                outputLogInfo();
                return null;
            }
        }

        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            if (!file.createNewFile()) {
                outputLogInfo();
                return null;
            }
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // output boundary
            final String BOUNDARY = "--%s\r\n";
            // Writes the opening delimiter "--" + BOUNDARY_ + CRLF, which is 24 bytes for the
            // 20-character token.
            bos.write(String.format(BOUNDARY, BOUNDARY_).getBytes("UTF-8"));
            // output header
            final String HEADER = "Content-Disposition: form-data; " +
                    "name=\"fname\"; filename=\"%s\"\r\n";
            bos.write(String.format(HEADER, outputFileName).getBytes("UTF-8"));
            bos.write("Content-Type: application/octet-stream\r\n".getBytes("UTF-8"));
            // The blank line produced by the second CRLF ends the part headers; the raw firmware
            // bytes follow immediately.
            bos.write("Content-Transfer-Encoding: binary\r\n\r\n".getBytes("UTF-8"));
            // merge input file
            int size = 0;
            byte data[] = new byte[BUFFER_SIZE];
            bis = new BufferedInputStream(new FileInputStream(inputFilePath), BUFFER_SIZE);
            while((size = bis.read(data)) != -1) {
                bos.write(data, 0, size);
            }
            // output boundary
            final String FOOTER = "\r\n--%s--\r\n";
            // The closing delimiter adds CRLF before "--" + BOUNDARY_ + "--" + CRLF, which is 28
            // bytes. The total file size is these framing bytes plus the input size.
            bos.write(String.format(FOOTER, BOUNDARY_).getBytes("UTF-8"));
        }
        catch (Exception e) {
            // delete temp file
            if (file.exists()) {
                // On failure the partial file is removed so a truncated body is never uploaded,
                // and the method returns null.
                if (!file.delete()) {
                    outputLogInfo();
                }
            }
            outputLogInfo(e);
            // return null
            result = null;
        }
        finally {
            if (null != bis) {
                try { bis.close(); } catch (Exception e) { }
                bis = null;
            }
            if (null != bos) {
                // Closing here flushes the buffer, so the file length read later by createRequest
                // covers the whole body.
                try { bos.flush(); bos.close(); } catch (Exception e) { }
                bos = null;
            }
        }
        return result;
    }

    /**
     * This method deletes firmware file.
     *
     * @param filePath complete path to the firmware file
     */
    public void deleteFirmwareFile(String filePath) {
        // A null path is only logged. A missing file is treated as already deleted.
        if (null == filePath) {
            outputLogInfo();
            return;
        }

        File file = new File(filePath);
        if (file.exists()) {
            if (!file.delete()) {
                outputLogInfo();
            }
        }
    }

    /**
     * Called on the thread running update after each chunk is written, so a slow listener slows
     * the upload.
     */
    public interface OnProgressListener {
        /**
         * The <code>listener</code> interface for receiving
         * firmware upload progress status.
         * @param progress upload progress
         */
        void OnUpdateFirmwareHttpsProgress(float progress);
    }
}
