/*
 * Encrypts text with AES in CBC mode and returns it as Base64, optionally tagged with an escape
 * prefix so it can be recognized as already encrypted. A marker is put in front of the plaintext
 * before encryption, and the helper methods add, detect and strip both the marker and the escape
 * prefix. The AES key is the MD5 digest of a fixed byte array and the IV is a fixed byte array, so
 * equal input always gives equal output. Failures are logged through FileLog and give null.
 */
package app.log;

import android.support.v4.media.StringHelpers;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.layout.XmlUtils;

public abstract class TextEncryption {
    /**
     * Hashed with MD5 before use, so any length becomes a 16-byte AES-128 key.
     */
    public static final byte[] key = "KEY_PLACEHOLDER".getBytes();
    /**
     * AES-CBC needs exactly 16 IV bytes; any other length makes init throw
     * InvalidAlgorithmParameterException, which is logged and gives null.
     */
    public static final byte[] iv = "IV_PLACEHOLDER_1".getBytes();
    private static final String XML_TOKEN = "clx2";
    private static final String CODE_TOKEN = "&#x1B;";
    /**
     * The same escape character as CODE_TOKEN, in raw form instead of as an XML character
     * reference.
     */
    private static final String ASCII_TOKEN = "\u001b";
    public static boolean enabled;

    public static String encrypt(String text, Boolean doRepr) {
        // Null and empty input are returned unchanged.
        if (text != null && !text.isEmpty()) {

            // Text already carrying either escape form is returned as is, so encrypting twice
            // leaves it untouched, though an error is still logged.
            if (hasEscapePrefix(text)) {
                String message = "Error: Text already starts with encryption prefix";
                FileLog.error("XEncryption", message);
                return text;
            } else {
                try {
                    String repr = addMarkerPrefix(text);
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    SecretKeySpec tmp = new SecretKeySpec(md.digest(key), "AES");
                    cipher.init(Cipher.ENCRYPT_MODE, tmp, new IvParameterSpec(iv));
                    // getBytes uses the platform default charset, so the same text could give
                    // different ciphertext where that default differs.
                    byte[] encrypted = cipher.doFinal(repr.getBytes());
                    if (doRepr) {
                        // Base64.DEFAULT breaks lines and ends with a newline, and the raw branch
                        // below returns that text with the newline still on it.
                        String encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
                        encoded = addEscapePrefix(encoded);
                        // The escape prefix goes on the Base64 text, not the ciphertext, so
                        // hasEscapePrefix can spot it without decoding.
                        return XmlUtils.trimTrailing(encoded);
                    } else {
                        return Base64.encodeToString(encrypted, Base64.DEFAULT);
                    }
                } catch (NoSuchAlgorithmException ex) {
                    FileLog.errorWithException("XEncryption", "No such algorithm AES", ex);
                } catch (NoSuchPaddingException ex) {
                    FileLog.errorWithException("XEncryption", "No such padding", ex);
                } catch (InvalidKeyException ex) {
                    String message = "Invalid key (invalid encoding, wrong length, uninitialized, ...).";
                    FileLog.errorWithException("XEncryption", message, ex);
                } catch (InvalidAlgorithmParameterException ex) {
                    FileLog.errorWithException("XEncryption", "Invalid algorithm parameters for AES", ex);
                } catch (IllegalBlockSizeException ex) {
                    String message = "The length of data provided to a block cipher is incorrect";
                    FileLog.errorWithException("XEncryption", message, ex);
                } catch (BadPaddingException ex) {
                    String message = "The input data is not padded properly.";
                    FileLog.errorWithException("XEncryption", message, ex);
                }
                return null;
            }
        } else {
            return text;
        }
    }

    public static String addEscapePrefix(String text) {
        return StringHelpers.concat(CODE_TOKEN, text);
    }

    public static String addMarkerPrefix(String text) {
        return StringHelpers.concat(XML_TOKEN, text);
    }

    public static boolean hasEscapePrefix(String text) {
        // Either the XML reference form or the raw escape character counts as the prefix.
        return text != null && !text.isEmpty() && (text.startsWith(CODE_TOKEN) || text.startsWith(ASCII_TOKEN));
    }

    public static String stripEscapePrefix(String text) {
        // Every occurrence of both forms is removed, not only a leading one.
        return text.replace(CODE_TOKEN, "").replace(ASCII_TOKEN, "");
    }

    public static String stripMarkerPrefix(String text) {
        // Removes only one leading marker; text without it is returned unchanged, and null input
        // throws.
        if (!text.isEmpty() && text.startsWith(XML_TOKEN)) {
            return text.substring(XML_TOKEN.length(), text.length());
        } else {
            return text;
        }
    }
}
