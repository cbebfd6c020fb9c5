package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a search result: the records of the page and the total number of matches.
 */
public class Page<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<T> records;
    private final long total;

    public Page(List<T> records, long total) {
        this.records = records == null ? new ArrayList<>() : records;
        this.total = total;
    }

    public List<T> getRecords() {
        return records;
    }

    /** All matches of the search, also those beyond this page. */
    public long getTotal() {
        return total;
    }

    /** Records on this page. */
    public int getSize() {
        return records.size();
    }
}
