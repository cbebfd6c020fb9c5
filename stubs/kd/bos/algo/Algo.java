// Stand-in for the host platform: creates data sets from rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public String getKey() {
        return key;
    }

    public DataSet createDataSet(Input[] inputs) {
        RowMeta meta = inputs[0].getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            rows.addAll(in.getRows());
        }
        return new MemDataSet(meta, rows);
    }

    public DataSet createDataSet(Input input) {
        return createDataSet(new Input[]{input});
    }

    /** A data set kept by cache() under its id; null if it is gone. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return MemDataSet.cached(cacheId);
    }
}
