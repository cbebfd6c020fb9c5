// Stand-in for the host platform: a field of the scheme part of a filter panel.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
    private boolean initialized;

    public SchemeFilterColumn() {
    }

    protected void initProperties() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
