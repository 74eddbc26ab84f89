/*
 * Encrypts and decrypts short text with AES in CBC mode and packs the IV and ciphertext into one
 * Base64 string. encrypt and decrypt are the only ways to build an instance, and both get their
 * Cipher from cipher(). On a crypto or format error, both log it and hold null instead of
 * throwing.
 */
package br.com.belnevio.docsigner.cli;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.tinylog.Logger;

/**
 * AES/CBC/PKCS5Padding with a 16-character key. The encrypted form is Base64 of a random 16-byte IV
 * followed by the ciphertext. getData() is null when the text could not be processed.
 */
class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final String data;

    private AesCipher(String data) {
        this.data = data;
    }

    public static AesCipher encrypt(String secretKey, String plainText) {
        try {
            final byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            final byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, secretKey, iv)
                    .doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Worked size: a 4-byte text pads to one 16-byte block, and adding the 16-byte IV
            // gives 32 bytes, which Base64 turns into 44 characters.
            final byte[] result = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return new AesCipher(Base64.getEncoder().encodeToString(result));
        } catch (GeneralSecurityException ex) {
            Logger.error(ex);
            return new AesCipher(null);
        }
    }

    public static AesCipher decrypt(String secretKey, String cipherText) {
        try {
            final byte[] input = Base64.getDecoder().decode(cipherText);
            // The first 16 bytes are the IV that encrypt put in front. If the input is shorter,
            // copyOf pads with zeros, and the negative length on the next line makes doFinal throw
            // IllegalArgumentException, which is caught.
            final byte[] iv = Arrays.copyOf(input, IV_LENGTH);
            final byte[] decrypted = cipher(Cipher.DECRYPT_MODE, secretKey, iv)
                    .doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
            return new AesCipher(new String(decrypted, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            Logger.error(ex);
            return new AesCipher(null);
        }
    }

    private static Cipher cipher(int mode, String secretKey, byte[] iv) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key's UTF-8 bytes must number 16, 24 or 32 for AES, or init fails. So a 16-character
        // key that holds non-ASCII characters can fail too.
        cipher.init(mode, new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        return cipher;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return data;
    }
}
