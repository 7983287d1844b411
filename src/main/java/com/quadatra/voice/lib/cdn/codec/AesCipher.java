/*
 * Encrypts UTF-8 text and decrypts bytes with one fixed AES key, through a single shared instance.
 * encrypt draws a fresh IV from the instance's SecureRandom for every call and puts it in front of
 * the cipher text, and decrypt reads those first 16 bytes back as the IV, so what encrypt returns
 * is exactly what decrypt takes.
 */
package com.quadatra.voice.lib.cdn.codec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 with the key shared with the CDN query service. Encrypted data is the random
 * 16-byte IV followed by the cipher text.
 */
public class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * The key is the UTF-8 bytes of a fixed string, and AES accepts only 16, 24 or 32 key bytes,
     * so a string of another byte length makes cipher.init throw.
     */
    private static final SecretKeySpec KEY =
            new SecretKeySpec("cdn-query-key-v1".getBytes(StandardCharsets.UTF_8), "AES");

    private static final AesCipher instance = new AesCipher();

    private final SecureRandom random = new SecureRandom();

    public static AesCipher getInstance() {
        return instance;
    }

    public byte[] encrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        // A new Cipher is made on each call because Cipher objects keep state and are not
        // thread-safe; the shared SecureRandom is thread-safe.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // copyOf keeps the IV in bytes 0 to 15 and zero-fills the rest, which the body then
        // overwrites from byte 16; for example, 5 bytes of text pad to one 16-byte block, so out
        // is 32 bytes.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return out;
    }

    /**
     * Throws on data shorter than the IV or that does not decrypt with the key.
     */
    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("data shorter than the iv");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
