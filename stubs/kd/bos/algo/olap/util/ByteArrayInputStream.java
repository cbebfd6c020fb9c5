// Stand-in for the host platform: an input stream over a byte array.
package kd.bos.algo.olap.util;

public class ByteArrayInputStream extends java.io.ByteArrayInputStream {
    public ByteArrayInputStream(byte[] bytes) {
        super(bytes);
    }
}
