/*
 * Describes a data source by an index, a name and two entity numbers. These are set once in the
 * constructor and exposed only through getters, and instances sort by the index read as an
 * integer.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import org.jetbrains.annotations.NotNull;

public class BaseDataSource implements Comparable<BaseDataSource> {

    private String index;

    private String name;

    private String entityNum;

    private String groupEntityNum;

    public BaseDataSource(String index, String name, String entityNum, String groupEntityNum) {
        this.index = index;
        this.entityNum = entityNum;
        this.name = name;
        this.groupEntityNum = groupEntityNum;
    }

    public String getIndex() {
        return this.index;
    }

    public String getEntityNum() {
        return this.entityNum;
    }

    public String getGroupEntityNum() {
        return this.groupEntityNum;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int compareTo(@NotNull BaseDataSource o) {
        return Integer.parseInt(this.getIndex()) - Integer.parseInt(o.index);
    }
}
