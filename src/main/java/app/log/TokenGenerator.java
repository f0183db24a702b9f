/*
 * Produces random strings from given alphabets with a shared SecureRandom and puts them together
 * into keys of the form "CON-<hex>-<body>-<checksum>". Every section's length and alphabet is
 * picked at random, so keys differ in length and layout. The last 12 characters are a checksum
 * over everything before the final "-", so a key can be checked by hashing that part again.
 */
package app.log;

import android.support.v4.media.StringHelpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;

public abstract class TokenGenerator {

    public static final SecureRandom random = new SecureRandom();

    static {
        new SimpleDateFormat("yyyyMMdd");
    }

    /**
     * Throws IllegalArgumentException if maxLength is less than minLength, because nextInt then
     * gets a bound of zero or less.
     */
    public static String randomToken( final int minLength,  final int maxLength) {
        // Random length between minLength and maxLength characters
        int length = random.nextInt(maxLength - minLength + 1) + minLength;
        // A–F appear twice here, so those letters come up more often than the others.
        String characters = "0123456789ABCDEFABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
        return randomString(length, characters);
    }

    public static String randomLetters( final int minLength,  final int maxLength) {
        // Random length between minLength and maxLength characters
        int length = random.nextInt(maxLength - minLength + 1) + minLength;
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        return randomString(length, characters);
    }

    /**
     * Each character is drawn on its own and with repeats allowed; a length of 0 gives "", and an
     * empty alphabet makes nextInt throw.
     */
    public static String randomString( final int length,  final String characters) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(characters.charAt(random.nextInt(characters.length())));
        }
        return sb.toString();
    }

    public static String generateKey() {
        String prefixHex;
        // The hex prefix is either 8 or 16 characters long (4 + 4 + 8 in the second branch).
        if (random.nextBoolean()) {
            prefixHex = randomString(8, "0123456789ABCDEF");
        } else {
            prefixHex = String .format("%s%s", randomString(4, "0123456789ABCDEF"), randomString(4, "0123456789ABCDEF"));
            prefixHex += randomString(8, "0123456789ABCDEF");
        }
        String uppAndLetters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        String lowerCase;

        // Either 2 hex digits followed by 3 to 6 letters, or 2 hex digits followed by 1 to 3
        // letters or digits.
        if (random.nextBoolean()) {
            lowerCase = String.format("%s%s", randomString(2, "0123456789ABCDEF"), randomLetters(3, 6));
        } else {
            int randInt = random.nextInt(3) + 1;
            lowerCase = String.format("%s%s", randomString(2, "0123456789ABCDEF"), randomString(randInt, uppAndLetters));
        }

        String randFour;
        if (random.nextBoolean()) {
            // Always 3 to 6 characters, with 2 hex digits placed either first or last.
            randFour = String.format("%s%s", randomString(2, "0123456789ABCDEF"), randomLetters(1, 3));
        } else {
            randFour = String.format("%s%s", randomLetters(1, 4), randomString(2, "0123456789ABCDEF"));
        }

        String part3;
        if (random.nextBoolean()) {
            // 6 to 8 characters, where the token part may hold "-" or "_".
            part3 = String.format("%s%s", randomString(4, "0123456789ABCDEF"), randomToken(2, 3));
        } else {
            part3 = String.format("%s%s", randomToken(4, 6), randomString(2, "0123456789ABCDEF"));
        }

        String part4;
        if (random.nextBoolean()) {
            // The bracketed part holds 3 hex digits, or 3 to 5 characters from a set that includes
            // "-", "[" and "]", so the key cannot be split safely on those characters.
            part4 = String.format("[%s]", randomString(3, "0123456789ABCDEF"));
        } else {
            int length = random.nextInt(3) + 3;
            part4 = String.format("[%s]", randomString(length, "0123456789ABCDEFABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~"));
        }

        String part5;
        if (random.nextBoolean()) {
            // Either 12 to 16 token characters, or 8 hex digits followed by 2 to 4 letters.
            part5 = randomToken(12, 16);
        } else {
            part5 = String.format("%s%s", randomString(8, "0123456789ABCDEF"), randomLetters(2, 4));
        }

        String mkKey = String.format("%s-%s%s%s", lowerCase, randFour, part3, part4);
        // The last part is appended only half of the time
        if (random.nextBoolean()) {
            mkKey += StringHelpers.concat("-", part5);
        }

        // Checksum over the key without its checksum part
        String encryptHex = "CON-" + prefixHex + "-" + mkKey;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(encryptHex.getBytes());
            // 32 SHA-256 bytes become 43 URL-safe Base64 characters, of which the first 12 are
            // kept; these may contain "-" or "_", so a checker should cut a fixed 13 characters
            // off the end instead of splitting on "-".
            String base64Str = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
            encryptHex = base64Str.substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Error generating SHA-256 checksum", e);
        }
        return String.format("%s%s-%s-%s", "CON-", prefixHex, mkKey, encryptHex);
    }

}
