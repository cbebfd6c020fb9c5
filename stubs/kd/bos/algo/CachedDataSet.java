// Stand-in for the host platform: a data set kept under an id so that it can be read again by pages.
package kd.bos.algo;

public interface CachedDataSet {
    String getCacheId();

    int getRowCount();

    /** The rows from index from (included) to index to (excluded). */
    java.util.Iterator<Row> iterator(int from, int to);

    void close();
}
