/*
 * Small helpers: MD5 hashes a string to lowercase hex, getDeviceId reads the platform ANDROID_ID,
 * and getPasswordStrength scores a password.
 */
package com.selrivan.tracker.util;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PermissionUtil {
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // The positive BigInteger drops leading zero bytes, and %032x pads them back, always
            // giving 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getPasswordStrength(String password) {
        // Scores 0 to 5: a length of 8 or more adds 2, then one point each for an uppercase
        // letter, a lowercase letter and a digit; Secret123 scores 2+3=5, Sec123 scores 0+3=3.
        int strength = password.length() >= 8 ? 2 : 0;
        if (password.chars().anyMatch(Character::isUpperCase)) strength++;
        if (password.chars().anyMatch(Character::isLowerCase)) strength++;
        if (password.chars().anyMatch(Character::isDigit)) strength++;
        return strength;
    }
}
