// Stand-in for the host platform: a short random unique id.
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public final class Uuid16 {
    private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+/".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        char[] c = new char[16];
        for (int i = 0; i < c.length; i++) {
            c[i] = DIGITS[RANDOM.nextInt(DIGITS.length)];
        }
        return new Uuid16(new String(c));
    }

    @Override
    public String toString() {
        return value;
    }
}
