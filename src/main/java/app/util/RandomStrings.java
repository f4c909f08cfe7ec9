/*
 * Builds random strings of ASCII letters and digits, using a new java.util.Random for each call.
 */
package app.util;

import java.util.Random;

/**
 * @description: Random string generation util
 */
public abstract class RandomStrings {

    public static String randomAlphanumeric(int count) {
        StringBuffer buffer = new StringBuffer();
        Random random = new Random();

        for (int i = 0; i < count; i++) {
            // Each character is a digit with even odds, otherwise an upper- or lowercase letter; a
            // count of zero or less gives an empty string.
            if (random.nextInt(2) % 2 == 0) {
                int temp = random.nextInt(2) % 2 == 0 ? 65 : 97;// 65[A-Z] 97[a-z]
                buffer.append((char) (temp + random.nextInt(26)));
            } else {
                buffer.append(String.valueOf(random.nextInt(10)));
            }
        }
        return buffer.toString();
    }
}
