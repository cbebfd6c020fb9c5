package kd.fi.bcm.business.upgrade;

import java.util.List;

/** A member whose parent chain leads back to itself, with the chain (member numbers) as found. */
public class DimensionCircleNode {

    private final long id;

    private final String number;

    private final List<String> path;

    public DimensionCircleNode(long id, String number, List<String> path) {
        this.id = id;
        this.number = number;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** The numbers from the member up its parents until the member repeats. */
    public List<String> getPath() {
        return path;
    }
}
