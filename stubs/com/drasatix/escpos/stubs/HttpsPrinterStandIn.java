/*
 * Stand-in for a printer's HTTPS server, for tests and for the README's example: no printer can be
 * had here. It serves the ESC/POS session (mode_in, command, mode_out) and the firmware update
 * pages from what the client sends, on 127.0.0.1, with a self-signed certificate made at start.
 *
 * Run: java stubs/com/drasatix/escpos/stubs/HttpsPrinterStandIn.java [port] [printerId] [password]
 */
package com.drasatix.escpos.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A mode_in with the right Basic login opens a session keyed by a random token. Each POST to
 * command with that token appends to both that session's log and the shared print log. Each DLE
 * EOT n found in the session's bytes queues one status byte, which the next non-POST command
 * request drains. In this stub, command and mode_out check only the token. Unlike a real printer,
 * the status is always the fixed online byte whatever its state, and a firmware upload is only
 * held in memory for getFirmware and changes nothing.
 */
public class HttpsPrinterStandIn {
    /** ESC/POS real-time status: online, no error (bits 1 and 4 are fixed to 1). */
    private static final byte STATUS_ONLINE = 0x12;

    private final String mPrinterId;
    private final String mPrinterPassword;
    private final HttpsServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();
    private volatile byte[] mFirmware;

    /** What one mode_in token has printed, and the replies that wait for it. */
    private static class Session {
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final ByteArrayOutputStream replies = new ByteArrayOutputStream();
        int scanned = 0;
    }

    /**
     * @param port TCP port on 127.0.0.1; 0 picks a free one
     */
    public HttpsPrinterStandIn(int port, String printerId, String printerPassword) throws Exception {
        this(port, printerId, printerPassword, false);
    }

    /**
     * @param expiredCertificate the certificate's validity ended days ago, as on a printer whose
     *                           certificate was never renewed
     */
    public HttpsPrinterStandIn(int port, String printerId, String printerPassword, boolean expiredCertificate)
            throws Exception {
        mPrinterId = printerId;
        mPrinterPassword = printerPassword;
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(createSelfSignedContext(expiredCertificate)));
        mServer.setExecutor(mExecutor);
        mServer.createContext("/tm/escpos/mode_in", this::modeIn);
        mServer.createContext("/tm/escpos/command", this::command);
        mServer.createContext("/tm/escpos/mode_out", this::modeOut);
        // Also serves /FIRMWAREUPDATE/ADMINCHECK: both only check the administrator's login.
        mServer.createContext("/FIRMWAREUPDATE", exchange -> reply(exchange, isAuthorized(exchange) ? 200 : 401, null));
        mServer.createContext("/DOWN/FIRMWAREUPDATE/ROM1", this::firmware);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Everything printed so far, over all sessions. */
    public byte[] getPrinted() {
        synchronized (mPrinted) {
            return mPrinted.toByteArray();
        }
    }

    /** The file part of the last firmware upload, or null. */
    public byte[] getFirmware() {
        return mFirmware;
    }

    private void modeIn(HttpExchange exchange) throws IOException {
        if (!isAuthorized(exchange)) {
            reply(exchange, 401, null);
            return;
        }
        String token = UUID.randomUUID().toString();
        mSessions.put(token, new Session());
        exchange.getResponseHeaders().set("Token", token);
        reply(exchange, 200, null);
    }

    private void command(HttpExchange exchange) throws IOException {
        Session session = sessionOf(exchange);
        if (session == null) {
            reply(exchange, 401, null);
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = readBody(exchange);
            synchronized (session) {
                session.printed.write(body, 0, body.length);
                queueStatusReplies(session);
            }
            synchronized (mPrinted) {
                mPrinted.write(body, 0, body.length);
            }
            System.out.println("printed " + body.length + " bytes: " + printable(body));
            exchange.getResponseHeaders().set("x-received-content-length", Integer.toString(body.length));
            reply(exchange, 200, null);
        }
        else {
            byte[] replies;
            synchronized (session) {
                replies = session.replies.toByteArray();
                session.replies.reset();
            }
            reply(exchange, 200, replies);
        }
    }

    private void modeOut(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        if (token == null || mSessions.remove(token) == null) {
            reply(exchange, 401, null);
            return;
        }
        reply(exchange, 200, null);
    }

    private void firmware(HttpExchange exchange) throws IOException {
        if (!isAuthorized(exchange)) {
            reply(exchange, 401, null);
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        byte[] file = at < 0 ? null : filePart(readBody(exchange), contentType.substring(at + "boundary=".length()));
        if (file == null) {
            reply(exchange, 400, null);
            return;
        }
        mFirmware = file;
        System.out.println("firmware received: " + file.length + " bytes");
        reply(exchange, 200, null);
    }

    /** Each DLE EOT n (n = 1 to 4) printed in this session queues one status byte. */
    private static void queueStatusReplies(Session session) {
        byte[] data = session.printed.toByteArray();
        int i = session.scanned;
        for (; i + 2 < data.length; i++) {
            if (data[i] == 0x10 && data[i + 1] == 0x04 && data[i + 2] >= 1 && data[i + 2] <= 4) {
                session.replies.write(STATUS_ONLINE);
                i += 2;
            }
        }
        session.scanned = i;
    }

    /** The content of the first part of a multipart/form-data body that carries a file name. */
    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= data.length && data[pos + delimiter.length] != '-') {
            int headersStart = pos + delimiter.length;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) {
                return null;
            }
            int next = indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                return Arrays.copyOfRange(data, headersEnd + 4, next);
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Session sessionOf(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("token");
        return token == null ? null : mSessions.get(token);
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (mPrinterId + ":" + mPrinterPassword).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** Sends the status with a fixed Content-Length (0 without a body); close drains the request. */
    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String printable(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(data.length, 200); i++) {
            int b = data[i] & 0xFF;
            text.append(b >= 0x20 && b < 0x7F ? String.valueOf((char) b) : String.format("\\x%02X", b));
        }
        return data.length > 200 ? text + "..." : text.toString();
    }

    /** A key pair and self-signed certificate made by the JDK's keytool; nothing is kept on disk. */
    private static SSLContext createSelfSignedContext(boolean expired) throws Exception {
        File dir = Files.createTempDirectory("printer-stand-in").toFile();
        File store = new File(dir, "printer.p12");
        String password = UUID.randomUUID().toString();
        try {
            Process keytool = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "printer", "-keyalg", "RSA", "-keysize", "2048",
                    "-startdate", expired ? "-10d" : "+0d", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", password, "-keypass", password)
                    .redirectErrorStream(true).start();
            byte[] output = keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, password.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        }
        finally {
            store.delete();
            dir.delete();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String printerId = args.length > 1 ? args[1] : "epson";
        String password = args.length > 2 ? args[2] : "printer";
        HttpsPrinterStandIn printer = new HttpsPrinterStandIn(port, printerId, password);
        printer.start();
        System.out.println("HTTPS printer stand-in on 127.0.0.1:" + printer.getPort()
                + " (id " + printerId + "); Ctrl-C stops it");
    }
}
