/*
 * Encrypts and decrypts strings with AES and carries the ciphertext as uppercase hexadecimal text.
 * encryptString turns text into bytes, encrypts them and hex-encodes the result, and decryptString
 * undoes these steps in reverse order. generateKey derives 128-bit key bytes from a seed string,
 * and the same key bytes must be passed to both directions.
 */
package app.util;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    /**
     * Returns null when any step fails, including malformed hex or a wrong key; the error is only
     * logged.
     */
    public static String decryptString(byte[] key, String encryptedString) {
        String decryptedString = null;

        try {
            byte[] cryptedByte = CryptoUtils.hexToBytes(encryptedString);
            byte[] decryptedByte = decrypt(key, cryptedByte);
            // Uses the platform default charset, matching the getBytes call in encryptString.
            decryptedString = new String(decryptedByte);
        } catch (Exception ex) {
            Log.e("CryptoUtils", ex.getMessage(), ex);
        }

        return decryptedString;
    }

    private static byte[] decrypt(byte[] keybytes, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec sks = new SecretKeySpec(keybytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        return cipher.doFinal(data);
    }

    public static String encryptString(byte[] key, String decryptedString) {
        // Unlike decryptString, a failure here yields the empty string rather than null.
        String encryptedString = "";

        try {
            byte[] decryptedByte = decryptedString.getBytes();
            byte[] encryptedByte = encrypt(key, decryptedByte);
            encryptedString = CryptoUtils.bytesToHex(encryptedByte);
        } catch (Exception ex) {
            Log.e("CryptoUtils", ex.getMessage(), ex);
        }

        return encryptedString;
    }

    private static byte[] encrypt(byte[] keybytes, byte[] plain) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec sks = new SecretKeySpec(keybytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        return cipher.doFinal(plain);
    }

    public static byte[] generateKey(String seedStr) {
        byte[] rawKey = null;

        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.setSeed(seedStr.getBytes());
            // The key material is drawn from the seeded SecureRandom; if any step fails, null is
            // returned.
            kgen.init(128, sr);
            SecretKey skey = kgen.generateKey();
            rawKey = skey.getEncoded();
        } catch (Exception ex) {
            Log.e("CryptoUtils", ex.getMessage(), ex);
        }

        return rawKey;
    }

    public static byte[] hexToBytes(String szFrom) {

        // Two hex digits make one byte, so an odd-length string drops its last digit.
        // Integer.valueOf parses each pair and byteValue keeps the low eight bits, so "FF" parses
        // to 255 and is stored as -1.
        byte[] szTo = new byte[szFrom.length() / 2];
        for (int i = 0; i < szTo.length; i++) {
            szTo[i] = Integer.valueOf(szFrom.substring(i * 2, (i * 2) + 2), 16).byteValue();
        }

        return szTo;
    }

    public static String bytesToHex(byte[] from) {
        if (from == null) {
            return "";
        }

        int readBytes = from.length;
        StringBuffer hashData = new StringBuffer(readBytes * 2);
        for (int i = 0; i < readBytes; i++) {
            appendHexByte(hashData, from[i]);
        }

        return hashData.toString();
    }

    private static void appendHexByte(StringBuffer data, byte b) {
        final String HEX = "0123456789ABCDEF";
        // The shift picks the high nibble and the mask removes the sign-extension bits, so byte -1
        // gives indexes 15 and 15 and is written as "FF".
        data.append(HEX.charAt((b >> 4) & 0x0f));
        data.append(HEX.charAt(b & 0x0f));
    }
}
