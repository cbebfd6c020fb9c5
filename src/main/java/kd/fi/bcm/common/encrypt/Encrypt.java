package kd.fi.bcm.common.encrypt;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes a text into a fixed-length key (the hex MD5 digest), e.g. to turn a long lock key into a
 * short one. Equal texts give equal keys; the text cannot be read back from the key.
 */
public class Encrypt implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Encrypt() {
        this("");
    }

    public Encrypt(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String ecode(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
