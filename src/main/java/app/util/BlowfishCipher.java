package app.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Storage encoding of the data files (values, flows, notifications) and of the stored lists in
 * preferences: Blowfish with the application's key, written as Base64 text.
 */
public class BlowfishCipher {

    private static final String TRANSFORMATION = "Blowfish/ECB/PKCS5Padding";

    private static final SecretKeySpec KEY =
            new SecretKeySpec("app-data-key-01".getBytes(StandardCharsets.UTF_8), "Blowfish");

    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt", e);
        }
    }

    /**
     * Throws IllegalArgumentException when the text is not something encrypt wrote.
     */
    public static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Could not decrypt", e);
        }
    }
}
