package app.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesCipher {

    private Cipher encryptCipher;
    private Cipher decryptCipher;
    /**
     * Passed to deriveKey as the salt, not as a key.
     */
    private byte[] passphraseBytes = "SALT_PLACEHOLDER".getBytes();
    private final int iterations = 1000;
    private final int keyLength = 24;

    // constructor
    public TripleDesCipher(String passphrase)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException {
        // apply passphrase
        byte[] key = passphrase.getBytes();
        // 24 bytes are requested because DESedeKeySpec needs at least 24 key bytes.
        key = KeyDerivation.deriveKey(key, passphraseBytes, iterations, keyLength);
        DESedeKeySpec keyspec = new DESedeKeySpec(key);
        // setup encryption
        SecretKeySpec skeyspec = new SecretKeySpec(keyspec.getKey(), "DESede");
        // Separate Cipher objects are kept because a Cipher holds a single mode; each is
        // initialised once in the constructor.
        encryptCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        decryptCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // setup initialisation vector
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);

        encryptCipher.init(Cipher.ENCRYPT_MODE, skeyspec, iv);
        // Both ciphers share one key and IV, so decrypt reverses encrypt.
        decryptCipher.init(Cipher.DECRYPT_MODE, skeyspec, iv);
    }

    public byte[] encrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        // doFinal returns the cipher to its initialised state, so each call is independent. The
        // Cipher is shared state, so concurrent calls need outside locking.
        return encryptCipher.doFinal(data);
    }

    /**
     * A wrong passphrase or altered data usually shows up as BadPaddingException.
     */
    public byte[] decrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        return decryptCipher.doFinal(data);
    }
}
