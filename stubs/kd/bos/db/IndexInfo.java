// Stand-in for the host platform: an index of a database table.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class IndexInfo {
    private final String indexName;
    private final List<IndexFieldInfo> indexFieldInfo = new ArrayList<>();

    public IndexInfo(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }

    public List<IndexFieldInfo> getIndexFieldInfo() {
        return indexFieldInfo;
    }

    /** A column of the index. */
    public static class IndexFieldInfo {
        private final String fieldName;

        public IndexFieldInfo(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
