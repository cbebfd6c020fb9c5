// Stand-in for the host platform: writes numbers in base 39 (digits, letters, and = / +).
package kd.bos.id;

public final class Base39Coder {
    private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ=/+".toCharArray();

    private Base39Coder() {
    }

    public static String toString(long value) {
        if (value == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        long v = Math.abs(value);
        while (v > 0) {
            sb.append(DIGITS[(int) (v % DIGITS.length)]);
            v /= DIGITS.length;
        }
        if (value < 0) {
            sb.append('-');
        }
        return sb.reverse().toString();
    }
}
