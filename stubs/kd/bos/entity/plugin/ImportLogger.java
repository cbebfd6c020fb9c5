// Stand-in for the host platform: the log of an import run (messages per row, counts).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private static final kd.bos.logging.Log LOG = kd.bos.logging.LogFactory.getLog(ImportLogger.class);
    private final Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private List<int[]> delRows = new ArrayList<>();
    private int failed;
    private int total;
    private int rowIndex;
    private int lastRowIndex;

    public ImportLogger log(int row, String message) {
        lastRowIndex = row;
        LOG.info("import row " + row + ": " + message);
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).add(new ImportLog(message));
        return this;
    }

    public ImportLogger log(int row, Throwable error) {
        return log(row, error.getMessage() == null ? error.toString() : error.getMessage());
    }

    public ImportLogger logAll(int row, String... messages) {
        for (String m : messages) {
            log(row, m);
        }
        return this;
    }

    public ImportLogger logAll(int row, List<ImportLog> logs) {
        lastRowIndex = row;
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).addAll(logs);
        return this;
    }

    /** Counts the row last logged as failed. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    /** Counts one more row read. */
    public ImportLogger tick() {
        total++;
        return this;
    }

    private String errFile;

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    public int getLastRowIndex() {
        return lastRowIndex;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }

    /** One message of the import log. */
    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
