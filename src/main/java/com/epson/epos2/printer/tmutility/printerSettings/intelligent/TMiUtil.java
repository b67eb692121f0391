/*
 * Encrypts and decrypts setting strings with AES-256-CBC in a salted layout of an 8-byte header,
 * an 8-byte salt and then the ciphertext. createCipher derives key and IV from the fixed
 * passphrase and the per-message salt. encodeData picks a fresh salt and returns the whole layout
 * as Base64. decodeData expects that layout already Base64-decoded and reads the salt back from
 * it. Both methods return null on any failure instead of throwing.
 */
package com.epson.epos2.printer.tmutility.printerSettings.intelligent;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 設定値の暗号化・復号化を行うクラス.
 * 暗号化文字列はOpenSSLのsalted形式("Salted__" + salt 8byte + AES-256-CBC暗号文)をBase64にしたもの.
 */
public class TMiUtil {
    private static final byte[] SALTED_HEADER = "Salted__".getBytes(StandardCharsets.US_ASCII);
    private static final int SALT_SIZE = 8;
    private static final int KEY_SIZE = 32;
    private static final int IV_SIZE = 16;
    /**
     * Fixed for every message, so the random salt is the only input that changes the derived key
     * and IV.
     */
    private static final byte[] PASSPHRASE = "TMiSettingPassphrase".getBytes(StandardCharsets.US_ASCII);

    /**
     * 平文を暗号化する.
     * @param plain 平文
     * @return Base64の暗号化文字列。失敗した場合はnull
     */
    public static String encodeData(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] salt = new byte[SALT_SIZE];
            // A fresh salt each call means the same plaintext encrypts to different output every
            // time.
            new SecureRandom().nextBytes(salt);
            byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE, salt).doFinal(plain.getBytes(StandardCharsets.UTF_8));

            // With PKCS5 padding the ciphertext is a multiple of 16 bytes. A 10-byte plaintext
            // gives 16 bytes, so the result is 8 + 8 + 16 = 32 bytes.
            byte[] result = new byte[SALTED_HEADER.length + SALT_SIZE + encrypted.length];
            System.arraycopy(SALTED_HEADER, 0, result, 0, SALTED_HEADER.length);
            System.arraycopy(salt, 0, result, SALTED_HEADER.length, SALT_SIZE);
            System.arraycopy(encrypted, 0, result, SALTED_HEADER.length + SALT_SIZE, encrypted.length);
            // NO_WRAP keeps the Base64 text on one line, so it can sit inside a JSON value.
            return Base64.encodeToString(result, Base64.NO_WRAP);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * 暗号化データを復号化する.
     * @param data Base64デコード済みの暗号化データ("Salted__"ヘッダを含む)
     * @return 平文。失敗した場合はnull
     */
    public static String decodeData(byte[] data) {
        int headerSize = SALTED_HEADER.length + SALT_SIZE;
        // At least one byte must follow the 16 header and salt bytes, and the first 8 must match
        // the header exactly, otherwise null is returned without trying to decrypt.
        if (data == null || data.length <= headerSize
                || !Arrays.equals(Arrays.copyOf(data, SALTED_HEADER.length), SALTED_HEADER)) {
            return null;
        }
        try {
            byte[] salt = Arrays.copyOfRange(data, SALTED_HEADER.length, headerSize);
            // A ciphertext whose length is not a multiple of 16, or whose padding is invalid,
            // throws here and ends as null.
            byte[] plain = createCipher(Cipher.DECRYPT_MODE, salt).doFinal(data, headerSize, data.length - headerSize);
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * OpenSSLのEVP_BytesToKey(MD5)でパスフレーズとsaltから鍵とIVを作り、AES-256-CBCのCipherを返す.
     */
    private static Cipher createCipher(int mode, byte[] salt) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] keyAndIv = new byte[KEY_SIZE + IV_SIZE];
        // Starts empty so the first round hashes only passphrase and salt. Later rounds prepend
        // the previous 16-byte digest.
        byte[] block = new byte[0];
        // 48 bytes are needed and each MD5 digest gives 16, so there are three rounds at filled =
        // 0, 16 and 32. The last copies min(16, 48 - 32) = 16 bytes.
        for (int filled = 0; filled < keyAndIv.length; filled += block.length) {
            md5.update(block);
            md5.update(PASSPHRASE);
            md5.update(salt);
            block = md5.digest();
            // digest() also resets md5, so each round starts from a clean state.
            System.arraycopy(block, 0, keyAndIv, filled, Math.min(block.length, keyAndIv.length - filled));
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Bytes 0 to 31 become the AES key and bytes 32 to 47 the IV.
        cipher.init(mode, new SecretKeySpec(keyAndIv, 0, KEY_SIZE, "AES"),
                new IvParameterSpec(keyAndIv, KEY_SIZE, IV_SIZE));
        return cipher;
    }
}
