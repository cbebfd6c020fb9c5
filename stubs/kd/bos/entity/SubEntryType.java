// Stand-in for the host platform: the type of the rows of an entry under an entry row.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
