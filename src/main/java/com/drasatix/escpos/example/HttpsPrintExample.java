/*
 * Command-line client that opens a session with a printer over HTTPS, prints one line followed by
 * a status request, reads the reply and closes the session. The EpsonHttpsIo calls run in a fixed
 * order, modeIn, write, read, modeOut. modeIn fills the token and handle, and every later call
 * passes both back together with the same address and verification flag. Each call's int result is
 * printed, and only a nonzero modeIn result ends the run early.
 */
package com.drasatix.escpos.example;

import com.epson.epsonio.EpsonHttpsIo;

import java.nio.charset.StandardCharsets;

/**
 * Prints a line over HTTPS and asks the printer for its status.
 * Arguments: host:port printerId password
 */
public class HttpsPrintExample {
    private static final int TIMEOUT = 5000;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: HttpsPrintExample host:port printerId password");
            return;
        }
        String address = args[0];
        // The stand-in's certificate is self-signed, so verification is off.
        boolean verify = false;

        // Filled by modeIn with the session token, whose text every later call must pass back.
        StringBuffer token = new StringBuffer();
        // One-element array through which modeIn returns the session handle used by write, read
        // and modeOut.
        int[] handle = new int[1];
        int result = EpsonHttpsIo.modeIn(address, args[1], args[2], token, verify, TIMEOUT, handle);
        System.out.println("modeIn: " + result);
        // Without a session nothing else can be sent. The tests get 8 here for a wrong password.
        if (result != 0) {
            return;
        }

        byte[] text = "Hello from the ESC/POS library\n".getBytes(StandardCharsets.US_ASCII);
        // DLE EOT 1 status request placed right after the text, so the following read has a reply
        // to collect.
        byte[] statusRequest = {0x10, 0x04, 0x01};
        byte[] data = new byte[text.length + statusRequest.length];
        System.arraycopy(text, 0, data, 0, text.length);
        System.arraycopy(statusRequest, 0, data, text.length, statusRequest.length);
        int[] written = new int[1];
        result = EpsonHttpsIo.write(data, 0, data.length, TIMEOUT, written, address, token.toString(), verify, handle[0]);
        System.out.println("write: " + result + " (" + written[0] + " bytes)");

        // Up to 16 bytes are accepted, but only read[0] of them are valid and printed.
        byte[] reply = new byte[16];
        int[] read = new int[1];
        result = EpsonHttpsIo.read(reply, 0, reply.length, TIMEOUT, read, address, token.toString(), verify, handle[0]);
        System.out.print("read: " + result + " (" + read[0] + " bytes)");
        for (int i = 0; i < read[0]; i++) {
            System.out.print(String.format(" 0x%02X", reply[i]));
        }
        System.out.println();

        result = EpsonHttpsIo.modeOut(address, token.toString(), verify, TIMEOUT, handle[0]);
        System.out.println("modeOut: " + result);
    }
}
