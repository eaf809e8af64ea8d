// Stand-in for the Ayla SDK's utility that makes random tokens.
package com.aylanetworks.aylasdk.util;

import java.security.SecureRandom;

public class ObjectUtils {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static String generateRandomToken(int length) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return token.toString();
    }
}
